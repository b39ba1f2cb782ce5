/*
 * Callback with a single method that receives the key code and the KeyEvent of each key.
 */
package com.android.gsl_map_lib.tool;

import android.view.KeyEvent;

/**
 * Receives the hardware keys dispatched to an overlay panel.
 */
public interface KeyListener {
	void onKey(int keyCode, KeyEvent event);
}
