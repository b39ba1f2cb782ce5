package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.MainBase;

/**
 * Starts synchronization from a MainBase dialog unless one is already in progress.
 */
public class MainActivateListener implements DialogInterface.OnClickListener {
    public final MainBase mainActivity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // A click is ignored while a sync is running; a missing activity is silently
            // swallowed.
            if (!mainActivity.syncInProgress)
                mainActivity.startSynchronization();
        } catch (ActivityNotFoundException ignored) {}
    }

    public MainActivateListener(MainBase mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Creates the app's notification channel again when it is missing.
     */
    public static void refreshNotificationChannel() {
        ApplicationBase app = (ApplicationBase) ApplicationBase.getAppContext();
        app.ensureNotificationChannelId();
        app.createNotificationChannel();
    }
}
