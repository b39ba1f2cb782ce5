/*
 * Once the sync service is bound, stores it on the activity, shows preparation progress text,
 * keeps the screen on and decides between downloading and uploading. A download is chosen when the
 * logged-in user differs from the user name saved with the first stored Plague; it first asks for
 * an entity or municipality choice when the activity holds such lists. Otherwise local plots are
 * uploaded.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.services.SynchronizeService;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;

import java.util.List;

/**
 * Manages service connection for SynchronizeBase, starts downloads or uploads.
 */
public class SyncServiceConnection implements ServiceConnection {
    public final SynchronizeBase syncActivity;

    public SyncServiceConnection(SynchronizeBase syncActivity) {
        this.syncActivity = syncActivity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        SynchronizeService.SyncBinder binder = (SynchronizeService.SyncBinder) serviceBinder;
        syncActivity.synchronizeService = binder.getService();
        syncActivity.getProgressTitleView().setText(R.string.sync_data);
        syncActivity.getProgressMessageView().setText(R.string.synchronize_prepare_download_data_message);
        try {
            Window window = syncActivity.getWindow();
            if (window != null)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            boolean downloadDataFlag = false;
            final String currentUser = ApplicationBase.getCurrentUser().getLogin();
            final List<Entity> allPlagues = new Select().from(Plague.class).execute(ApplicationBase.getDataContext().plagueSet);
            // With no stored plagues the current user is used as the stored name, so the
            // comparison matches and an upload follows; for example stored user A and current user
            // B lead to a download.
            final String storedUserName = (allPlagues != null && allPlagues.size() > 0) ? ((Plague) allPlagues.get(0)).getUserName() : currentUser;
            if (currentUser.compareTo(storedUserName) != 0)
                downloadDataFlag = true;
            if (downloadDataFlag) {
                // Entity choices take precedence over municipality choices; with neither list,
                // synchronization starts directly with a null measurement array.
                if (syncActivity.entityKeys != null && !syncActivity.entityKeys.isEmpty()) {
                    syncActivity.showSelectionDialog(syncActivity.entityKeys, syncActivity.entityValues, new SynchronizeMeasurementsHandler(syncActivity), new SynchronizeStartHandler(syncActivity), SynchronizeBase.SelectionType.ENTITY);
                } else {
                    if (syncActivity.municipalityCodes != null && !syncActivity.municipalityCodes.isEmpty()) {
                        syncActivity.showSelectionDialog(syncActivity.municipalityCodes, syncActivity.municipalityNames, new SynchronizeMeasurementsRetryHandler(syncActivity), new SynchronizeStartRetryHandler(syncActivity), SynchronizeBase.SelectionType.MUNICIPALITY);
                    } else {
                        syncActivity.startSynchronization((Measurement[])null);
                    }
                }
            } else {
                syncActivity.uploadPlots();
            }
        } catch (AdaFrameworkException e) {
            // A failed Plague query records a download failure and its message id instead of
            // propagating.
            e.printStackTrace();
            syncActivity.downloadOk = false;
            syncActivity.errorMessageResId = R.string.sync_error_prepare_route_modifications;
        }
        // The bound flag is set even after a failed query, and onServiceDisconnected clears it.
        syncActivity.serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        syncActivity.serviceBound = false;
    }
}
