/*
 * Callback that takes a shown AlertDialog and copies the padding of its built-in message view onto
 * textView. It then appends textView to the message view's parent, so the extra text lines up with
 * the message.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylerio.plaguemanagement.MeasureSelectorBase;

public class DialogTextStyler implements DialogUtils.Callback {

	public final TextView textView;
	
	public DialogTextStyler(MeasureSelectorBase owner, TextView textView) {
		this.textView = textView;
	}
	
	@Override
	public void onHandle(Object param) {
		// Any other param, null included, is ignored, and a dialog without a message view is left
		// unchanged.
		if ( param instanceof AlertDialog ) {
			AlertDialog dialog = (AlertDialog)param;
			View messageView = dialog.findViewById(android.R.id.message);
			
			if ( messageView != null ) {
				textView.setPadding(messageView.getPaddingLeft(), messageView.getPaddingTop(),
						messageView.getPaddingRight(), messageView.getPaddingBottom());
				
				// textView must not already have a parent, or addView throws
				// IllegalStateException.
				if ( messageView.getParent() instanceof ViewGroup ) {
					((ViewGroup)messageView.getParent()).addView(textView);
				}
			}
		}
	}
}
