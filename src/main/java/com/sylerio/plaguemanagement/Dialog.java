/*
 * An activity shown as a dialog. onCreate installs a shell layout, hides the native title or
 * action bar, and stops touches outside the window from finishing it. setContentView is overridden
 * to inflate layouts into dialog_content_parent inside that shell instead of replacing it, and
 * setTitle writes to the shell's dialog_title. Subclasses must therefore call super.onCreate
 * before either method.
 */
package com.sylerio.plaguemanagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.plaguemanagement.xarxaficat.R;

public class Dialog extends AppCompatActivity {

	public Dialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calls super directly because the override below needs the shell's content parent, which
		// does not exist yet.
		super.setContentView(R.layout.dialog);

		View titleView = findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
			ViewGroup titleViewGroup = (ViewGroup) titleView.getParent();
			// The sibling directly after the title is hidden as well.
			if (titleViewGroup.getChildCount() > 1) {
				titleViewGroup.getChildAt(1).setVisibility(View.GONE);
			}
		} else {
			ActionBar windowActionBar;

			windowActionBar = this.getSupportActionBar();

			// Prefers the support action bar and falls back to the platform action bar only when
			// no support one exists.
			if (windowActionBar != null) {
				this.getSupportActionBar().hide();
			} else {
				if (this.getActionBar() != null) {
					this.getActionBar().hide();
				}
			}

		}

		super.setFinishOnTouchOutside(false);
	}

	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = this.getLayoutInflater();
		// Passing the parent as root attaches the inflated layout to it, keeping the shell in
		// place.
		inflater.inflate(layoutResID, (ViewGroup) findViewById(R.id.dialog_content_parent));
	}

	@Override
	public void setTitle(int titleId) {
		TextView title = (TextView) this.findViewById(R.id.dialog_title);
		// Requires the shell layout to be set. Without dialog_title the lookup returns null and
		// this throws.
		title.setText(titleId);
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) this.findViewById(R.id.dialog_title)).setText(title);
	}
}
