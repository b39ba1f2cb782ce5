/*
 * Click listener that opens one measurement photo in the photo viewer, passing its file path as
 * the path extra.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.sylerio.plaguemanagement.PhotoViewer;
import com.sylerio.plaguemanagement.PlagueMeasureHistoryBase;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;

public class PhotoOpenClickListener implements View.OnClickListener {

    public final PlagueMeasureHistoryBase history;

    public final MeasurementPhoto photo;

    public PhotoOpenClickListener(final PlagueMeasureHistoryBase history,
                                  final MeasurementPhoto photo) {
        this.history = history;
        this.photo = photo;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the history screen has the viewer disabled. Otherwise any open
        // toast is cancelled before the viewer starts.
        if (history.photoViewerEnabled) {
            Intent intent = new Intent();
            intent.setClass(history, PhotoViewer.class);
            intent.putExtra("path", photo.getPath());
            history.cancelToast();
            history.startActivity(intent);
        }
    }

}
