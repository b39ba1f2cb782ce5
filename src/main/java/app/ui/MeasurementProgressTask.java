/*
 * Progress task that passes its progress bar and title and message views to ProgressTask. It keeps
 * the synchronizer and measurements as final fields and adds no behaviour of its own.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import app.sync.ProgressTask;

import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;

public class MeasurementProgressTask extends ProgressTask {

	public final Measurement [] measurements;
	public final SynchronizeBase synchronizer;
	
	public MeasurementProgressTask(SynchronizeBase synchronizer, ProgressBar progressBar,
			TextView progressTitleView, TextView progressMessageView,
			Measurement [] measurements) {
		super(progressBar, progressTitleView, progressMessageView);
		
		this.synchronizer = synchronizer;
		this.measurements = measurements;
	}
}
