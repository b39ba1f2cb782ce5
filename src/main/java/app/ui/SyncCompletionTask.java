/*
 * Writes the outcome of a measurement sync onto the synchronizer's screen. On failure it shows an
 * error title that includes the result code, and shows a log summary if there is one. On success
 * it checks the synchronizer's download, upload and route flags and lists to decide whether
 * anything is left to report. Both paths fill the progress bar, enable okButton and set finished,
 * and the message view is shown only when something was written to it.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.sync.MeasurementTask;

import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.xarxaficat.R;

public class SyncCompletionTask extends MeasurementTask {

	public final SynchronizeBase synchronizer;
	
	public SyncCompletionTask(SynchronizeBase synchronizer, ProgressBar progressBar,
			TextView progressTitleView, TextView progressMessageView, Measurement [] measurements) {
		super(progressBar, progressTitleView, progressMessageView, measurements);

		this.synchronizer = synchronizer;
	}
	
	@Override
	public void onSyncFinished(Boolean success) {
		String subtitle = "";
		boolean summary = false;
		
		// Hand the task's result code over to the synchronizer
		synchronizer.resultCode = resultCode;
		
		// A null success counts as failure.
		if ( (success == null) || !success ) {
			String error = synchronizer.getString(R.string.sync_error_measurements);
			String errorCode = synchronizer.getString(R.string.sync_error_code_caption);

			// The code is passed as a string into the caption's format slot, so resultCode 5 fills
			// it with "5".
			error += " (" + String.format(errorCode, synchronizer.resultCode + "") + ")";
			
			// A max of 1 with progress 1 draws the bar full, however far the sync got.
			synchronizer.progressBar.setMax(1);
			synchronizer.progressBar.setProgress(1);

			subtitle = synchronizer.buildMessage(false, true);
			if ( (error != null) && (!error.isEmpty()) ) {
				subtitle += " - " + error;
			}

			// The colon and line break are added only when subtitle is non-empty.
			synchronizer.progressTitleView.setText(synchronizer.getString(R.string.sync_error) +
					(!subtitle.isEmpty() ? ":\n" : "") + subtitle);
			synchronizer.progressTitleView.setTextColor(synchronizer.getResources().getColor(R.color.data_synchronize_error_color));
			synchronizer.progressTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			
			String log = synchronizer.buildMessage(true, false);
			if ( !log.isEmpty() ) {
				synchronizer.showSummary(log);
				summary = true;
			}
			
			// The message view is shown only if showSummary was called with a non-empty log.
			synchronizer.progressMessageView.setVisibility(summary ? View.VISIBLE : View.GONE);

			synchronizer.okButton.setEnabled(true);
			synchronizer.finished = true;
		} else {
			synchronizer.progressBar.setMax(1);
			synchronizer.progressBar.setProgress(1);

			// Everything was synchronized and nothing is left to report
			boolean complete = ( !synchronizer.downloadOk || (synchronizer.notUploadedItems == null)
					|| (synchronizer.notUploadedItems.size() <= 0) )
				&& synchronizer.downloadOk && synchronizer.uploadOk
				&& ( !synchronizer.routesOk || ((synchronizer.noPoiRoutes.size() <= 0)
					&& (synchronizer.noGeomRoutes.size() <= 0) && (synchronizer.noMapRoutes.size() <= 0)
					&& (synchronizer.noMapControlPoints.size() <= 0)) )
				&& synchronizer.routesOk;

			// An incomplete sync shows buildMessage(true, true) as a summary, but only if it is
			// non-empty.
			if ( !complete ) {
				subtitle = synchronizer.buildMessage(true, true);
				
				if ( (subtitle != null) && !subtitle.isEmpty() ) {
					synchronizer.showSummary(subtitle);
					summary = true;
				}
			} else if ( (synchronizer.errorCode == synchronizer.getResources().getInteger(R.integer.config_result_code_upload_measure_uploading_photo_error)) ) {
				String text = "(" + synchronizer.getString(R.string.sync_error_upload_photos) + ")";
				
				synchronizer.progressMessageView.setGravity (Gravity.START);
				synchronizer.progressMessageView.setText (text);
				summary = true;
			}
			
			// sync_success needs all three flags to be true; otherwise the title is sync_finished,
			// even on this non-error path.
			synchronizer.progressTitleView.setText((synchronizer.downloadOk &&
			synchronizer.routesOk && synchronizer.uploadOk) ? R.string.sync_success :
				R.string.sync_finished);
			synchronizer.progressMessageView.setVisibility(summary ? View.VISIBLE : View.GONE);

			synchronizer.okButton.setEnabled(true);
			synchronizer.finished = true;
		}

		// Mark as finished
		synchronizer.finished = true;
	}
}
