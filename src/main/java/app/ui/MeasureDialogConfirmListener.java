/*
 * Removes the photo view captured at construction from the measure activity when any button of the
 * dialog is clicked; the listener holds both references until then.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import com.sylerio.plaguemanagement.PlagueMeasureBase;

/**
 * Confirms photo removal in PlagueMeasureBase.
 */
public class MeasureDialogConfirmListener implements DialogInterface.OnClickListener {
    public final PlagueMeasureBase measureActivity;
    public final View anchorView;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        measureActivity.removePhotoView(anchorView, false);
    }

    public MeasureDialogConfirmListener(PlagueMeasureBase measureActivity, View anchorView) {
        this.measureActivity = measureActivity;
        this.anchorView = anchorView;
    }
}
