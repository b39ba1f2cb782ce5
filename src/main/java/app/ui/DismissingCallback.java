package app.ui;

/**
 * Dialog callback that dismisses the dialog, then runs the optional callback with null.
 */
public final class DismissingCallback extends c.a.a.g_2.b_2 {

	public final DialogUtils.Callback callback;

	public DismissingCallback(final DialogUtils.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void c(final c.a.a.g_2 dialog) {
		dialog.dismiss();
		if (callback != null) callback.onHandle(null);
	}

}
