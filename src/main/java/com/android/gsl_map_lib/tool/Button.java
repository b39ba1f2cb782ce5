/*
 * Tool button whose ImageView swaps between two drawable resources while pressed. When clicked
 * while the tool is activated, it calls onBeforeActivate on each control and then activates them
 * all.
 */
package com.android.gsl_map_lib.tool;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;

/**
 * Map button: an image with a normal and a pressed drawable that activates its control when
 * clicked.
 */
public class Button extends GraphicTool {

	public int _normalResId;

	public int _pressedResId;

	public Button(int normalResId, int pressedResId, Control control, RelativeLayout.LayoutParams layoutParams) {
		super(control, layoutParams);
		_normalResId = normalResId;
		_pressedResId = pressedResId;
	}

	@Override
	public void initImageView(ImageView imageView) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, imageView.getResources().getDrawable(_pressedResId));
		// The empty state set matches any state, so it has to be added after the pressed state or
		// the pressed image would never show.
		states.addState(new int[] {}, imageView.getResources().getDrawable(_normalResId));
		imageView.setImageDrawable(states);
		imageView.setClickable(true);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks on a tool that is not activated do nothing.
				if (isActivated()) {
					for (int i = 0; i < getNumControls(); i++)
						getControl(i).onBeforeActivate();
					activateControls();
				}
			}
		});
	}
}
