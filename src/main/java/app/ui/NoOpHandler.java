/*
 * Callback that ignores its input and takes no action when invoked.
 */
package app.ui;

import com.sylerio.plaguemanagement.MainBase;

public class NoOpHandler implements DialogUtils.Callback {

	public NoOpHandler(MainBase mainActivity) {
	}

	@Override
	public void onHandle(Object data) {
		////NO OP
	}

}
