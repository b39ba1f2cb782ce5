package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.StringUtils;

/**
 * Class to manage maps which use only the bitmap maps
 */
public class BitmapPanel extends ImageView {

	public Map _map = null;
	public boolean updatePanel = false;
	public int leftViewMargin = 0;
	public int topViewMargin = 0;
	public Matrix updateMatrix = new Matrix();
	public int displacementX = 0;
	public int displacementY = 0;
	public boolean ignoreMapSizeChange = false;
	public boolean tileListenerActive = false;
	public boolean captureRequested = false;

	public BitmapPanel(Context context) {
		super(context);
		init();
	}

	public BitmapPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BitmapPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
	}

	/**
	 * Sets the tileListenerActive atribute to true. This method will cause to the
	 * next screen capture of the bitmap panel to be sent to the technology
	 * @Example
	 * <pre>
	 * 	myMap.getBitmapLayerContainerView().activateTileListener();	
	 * </pre>	
	 */
	public void activateTileListener() {
		if(_map!=null) {
			if(_map.getUpdateTilesOnScreenCaptureView()==true)
				tileListenerActive = true;
		}
	}
	
	/**
	 * Resets the update flag and hides the panel
	 */
	public void clear() {
		setUpdatePanel(false);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets the tileListenerActive atribute to false. This method will cause to stop
	 * sending screen captures from the bitmap panel to the technology
	 * @Example
	 * <pre>
	 * 	myMap.getBitmapLayerContainerView().deactivateTileListener();	
	 * </pre>	
	 */
	public void deactivateTileListener() {
		tileListenerActive = false;
	}
	
	/**
	 * Free the memory used by the object
	 */
	public void destroy() {
		clear();
		_map = null;
	}

	/**
	 * Returns the tileListenerActive attribute
	 * @return <code>tileListenerActive</code> value
	 */
	public boolean getTileListenerActive() {
		return tileListenerActive;
	}
	
	public boolean getUpdatePanel() {
		return updatePanel;
	}

	/**
	 * Returns the ignoreMapSizeChanges flag value associated with this object
	 * @return <code>ignoreMapSizeChanges</code> flag
	 */
	public boolean ignoreMapSizeChanges() {
		return ignoreMapSizeChange;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Capture takes two draws: the first draws the layers into the panel, and the next one
		// reads back the drawing cache. updatePanel switches between the two.
		if (getTileListenerActive() && captureRequested) {
			if (getUpdatePanel() == true) {
				// first pass: draw the visible non-vector layers into the panel
				updateMatrix.reset();
				// When the Google Maps view is shown, no layers are drawn, and the pass only
				// resets the flag.
				if (!_map.googleMapsViewVisible()) {
					final int nlayers = _map.getNumLayers();
					for(int i=0; i<nlayers; i++) {
						try {
							if (_map.getLayers().get(i).getVisibility() == true
									&& _map.getLayers().get(i).getType().compareTo("Vector") != 0) {
								// Extent limits are lifted only for this draw and restored right
								// after, so normal rendering is unaffected.
								_map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
								_map.getLayers().get(i).draw(canvas, 0, 0);
								_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
							}
						} catch (Exception e) {
							StringUtils.logException(e,
								StringUtils.newBuilder("Exception (onDraw): "), "[BitmapPanel]");
						}
					}
					updateMatrix.postTranslate(leftViewMargin, topViewMargin);
				}
				setUpdatePanel(false);
			} else {
				// second pass: capture the drawn panel and hand it to the screen capture view
				this.setDrawingCacheEnabled(true);
				// Sets the flag so that the next capture cycle starts again with a layer-drawing
				// pass.
				setUpdatePanel(true);
					try {
						Bitmap currentMap = this.getDrawingCache();
						if (currentMap != null && _map != null
								&& _map.getMainScreenCaptureView() != null) {
							_map.getMainScreenCaptureView().clearCurrentScreen();
							_map.getMainScreenCaptureView().setScreenBitmap(
									Bitmap.createBitmap(currentMap));
						}
					} catch (OutOfMemoryError oome) {
						oome.printStackTrace();
						if (_map != null
								&& _map.getMainScreenCaptureView() != null) {
							// If memory runs out, the old screen is cleared and the capture is
							// skipped.
							System.gc();
							_map.getMainScreenCaptureView().clearCurrentScreen();
						}
					}
				this.setDrawingCacheEnabled(false);
				captureRequested = false;
				// Hidden again until the next "tileloaded" event asks for another capture.
				setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Ensure that the background bitmap will be able to be fully rendered when moved
	 */
	public void setBackgroundRepeat() {
		Drawable backgroundDrawable = getBackground();
		if(backgroundDrawable != null && backgroundDrawable instanceof BitmapDrawable) {
			BitmapDrawable backgroundBitmapDrawable = (BitmapDrawable) backgroundDrawable;
			backgroundBitmapDrawable.mutate();
			Shader.TileMode repeat = Shader.TileMode.REPEAT;
			backgroundBitmapDrawable.setTileModeXY(repeat, repeat);
		}
	}

	/**
	 * Turns on/off the ignoreMapSizeChanges flag
	 * @Example
	 * <pre>
	 * 	myMap.getBitmapLayerContainerView().setIgnoreMapSizeChanges(true);
	 * </pre>
	 * @param ignoreMapSizeChange Indicate if the bitmapLayerContainerView will ignore any changes in the map size
	 */
	public void setIgnoreMapSizeChanges(boolean ignoreMapSizeChange) {
		this.ignoreMapSizeChange = ignoreMapSizeChange;
	}

	/**
	 * Set related Map object
	 * @param map
	 */
	public void setMap(Map map) {
		_map = map;
		
		class LocalActionListener implements
		ActionListener {
			public boolean actionPerformed(Event ev) {
				// Registration is only for "tileloaded", so this branch runs only if the events
				// manager also delivers other types.
				if (ev.getType().compareTo("mapviewresized") == 0 && !ignoreMapSizeChanges()) {
					final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ev
							.getObject();
					setViewDisplacement(layoutParams.leftMargin, layoutParams.topMargin);
				}
				
				if (ev.getType().compareTo("tileloaded") == 0) {
					if (getTileListenerActive()) {
						try {
							// Posted so that the view changes happen on the UI thread; becoming
							// visible triggers the onDraw capture.
							post(new Runnable() {

								@Override
								public void run() {
									try {
									captureRequested = true;
									setVisibility(View.VISIBLE);
									}catch(Exception e) {
										setVisibility(View.INVISIBLE);
										captureRequested = false;
										setUpdatePanel(false);
									}
								}
								});
						} catch (Exception e) {
							StringUtils.logException(e,
									StringUtils.newBuilder("Exception (listening to 'tileloaded'): "),
									"[BitmapPanel]");
						}
					}
				}
				// Returning false leaves the event unconsumed.
				return false;
			}
		}
		
		_map.getEvents()
				.register(new LocalActionListener(),
					"tileloaded");
		
		if (_map.getDisableHardwareAcceleration()) {
		    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public void setUpdatePanel(boolean updatePanel) {
		this.updatePanel = updatePanel;
	}

	/**
	 * Sets the left and top margins to move the bitmap panel through the view screen
	 * @param leftMargin Leftmost margin to set
	 * @param topMargin Top margin to set
	 */
	public void setViewDisplacement(int leftMargin, int topMargin) {
		// Layout is updated when either margin differs from the stored values.
		if (leftMargin != leftViewMargin || topMargin != topViewMargin) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
			layoutParams.leftMargin = leftMargin;
			layoutParams.topMargin = topMargin;
			setLayoutParams(layoutParams);
		}
		leftViewMargin = leftMargin;
		topViewMargin = topMargin;
	}

	/**
	 * @description Set visibility of this panel
	 * @param visible State of this panel
	 */
	public void setVisible(boolean visible) {
		setVisibility(visible == true?View.VISIBLE:View.INVISIBLE);
		invalidate();
	}

}
