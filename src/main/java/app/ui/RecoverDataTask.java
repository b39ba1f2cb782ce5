/*
 * Database recovery task that keeps a reference to the recovery screen alongside the progress bar
 * and the two text views it hands to the base task.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import app.sync.DataBaseRecoveryTask;
import com.sylerio.plaguemanagement.RecoverDataBase;

public class RecoverDataTask extends DataBaseRecoveryTask {

	public final RecoverDataBase recoverBase;

	public RecoverDataTask(final RecoverDataBase recoverBase, final ProgressBar progressBar, final TextView progressTitleView, final TextView progressMessageView) {
		super(progressBar, progressTitleView, progressMessageView);
		this.recoverBase = recoverBase;
	}

}
