/*
 * Tool with an image view on the map. asignToMap builds the view once, lets initImageView set it
 * up and adds it to the map's main view with the stored layout parameters. destroy detaches the
 * view before the base tool is destroyed.
 */
package com.android.gsl_map_lib.tool;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * Tool shown on the map as an image. Assigning it to a map places the image on the map view with
 * its layout parameters.
 */
public class GraphicTool extends Tool {

	public ImageView _imageView = null;

	public RelativeLayout.LayoutParams _layoutParams = null;

	public GraphicTool(Control control, RelativeLayout.LayoutParams layoutParams) {
		super(control);
		_isGraphic = true;
		_layoutParams = layoutParams;
	}

	@Override
	public void asignToMap(Map map) {
		// Read before super.asignToMap sets _map, so the view is built only on the first
		// assignment and not on later ones.
		boolean firstMap = (_map == null);
		super.asignToMap(map);
		// No view is built when the map has no main view; getImageView then returns null and
		// setVisibility does nothing.
		if (firstMap && _map != null && _map.getMainView() != null) {
			_imageView = new ImageView(_map.getContext());
			initImageView(_imageView);
			_map.getMainView().addView(_imageView, _layoutParams);
		}
	}

	@Override
	public void destroy() {
		// The view is removed from whatever ViewGroup currently holds it.
		if (_imageView != null && _imageView.getParent() instanceof android.view.ViewGroup)
			((android.view.ViewGroup) _imageView.getParent()).removeView(_imageView);
		_imageView = null;
		super.destroy();
	}

	public ImageView getImageView() {
		return _imageView;
	}

	// Sets up the image of the tool (subclasses give it its drawables and listeners)
	public void initImageView(ImageView imageView) {
	}

	public void setVisibility(boolean visible) {
		if (_imageView != null)
			_imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
