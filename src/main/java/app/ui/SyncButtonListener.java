package app.ui;

import android.view.View;

import com.sylerio.plaguemanagement.SynchronizeBase;

/**
 * Handles the sync activity's finish button click in SynchronizeBase.
 */
public class SyncButtonListener implements View.OnClickListener {
    public final SynchronizeBase syncActivity;

    public SyncButtonListener(SynchronizeBase syncActivity) {
        this.syncActivity = syncActivity;
    }

    @Override
    public void onClick(View v) {
        // Ends the sync on every click.
        syncActivity.finishSync();
    }
}
