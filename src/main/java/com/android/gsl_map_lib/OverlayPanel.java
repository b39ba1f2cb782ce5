/*
 * A LinearLayout panel that sits over a map, receives touch and key input and hands it on to
 * registered listeners. Each touch first goes to _onTouchHandler, which feeds a GestureDetector,
 * copies its tap flags into panel fields and then offers the event to the touch listeners from the
 * end of the list backwards until one consumes it. Because that handler returns false, Android
 * then calls onTouchEvent, which may fire a "mapclicked" event on the map. setMap must run before
 * touches arrive, since it creates the gesture detector and sets the map that both paths read.
 * Listener lists are guarded by a lock object shared by all panels, and destroy marks the panel so
 * later listener changes are skipped.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.util.StringUtils;

import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.tool.KeyListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OverlayPanel extends LinearLayout implements View.OnKeyListener {
	public Map _map;
	public int posX = 0;
	public int posY = 0;
	/**
	 * Pixel offset set through setImageDisplacement; it is only stored and read back here.
	 */
	public int _displacementX, _displacementY;
	public ArrayList<KeyListener> _keyListeners;
	public ArrayList<OnTouchListener> _touchListeners;
	public boolean _drawingDisabled;
	/**
	 * True from ACTION_DOWN until a late ACTION_MOVE; at ACTION_UP it decides whether a click
	 * happened.
	 */
	public boolean _clicked = false;
	/**
	 * When true, the next completed click is not reported and touch is turned back on instead.
	 */
	public boolean _ignoreTouch = false;
	public boolean _triggerMapClick = false;
	/**
	 * Return value of onTouchEvent, which tells Android whether the panel claims the gesture.
	 */
	public boolean _consumeTouchEvent = false;
	/**
	 * Time of the last ACTION_DOWN, used to measure how long before a move cancels the click; it
	 * is null outside a gesture.
	 */
	public Date touchDownTime = null;
	/**
	 * Tap flags copied from the gesture listener for one event, so touch listeners can read them
	 * through the getters; when a map is set, the handler clears them again before it returns.
	 */
	public boolean singleTapped = false;
	public boolean doubleTapped = false;
	public boolean singleTapConfirmed = false;
	public boolean panelClicked = false;
	public boolean featureClicked = false;
	public GestureListenerExtended gestureListener = null;
	public GestureDetector gestureDetector = null;
	public float _scaleFactor = 0;
	public boolean backgroundTiled = false;
	public Integer backgroundResourceId = null;
	/**
	 * Set when a touch listener consumes the second ACTION_DOWN of a double tap, so the ACTION_UP
	 * that follows skips the listeners once.
	 */
	public boolean doubleTappedProcessed = false;
	public Matrix updateMatrix = new Matrix();
	public boolean _destroyed = false;
	public int leftViewMargin = 0;
	public int topViewMargin = 0;

	/**
	 * Static, so this one lock serialises listener-list changes across every OverlayPanel
	 * instance.
	 */
	public static final Object mListenerUpdaterToken = new Object();
	/**
	 * Listeners registered with the DragPan or GestureControl type; updateGestureListeners keeps
	 * them at the end of the list so they are asked first.
	 */
	public OnTouchListener mDragPanListener;
	public OnTouchListener mGestureListener;
	public OnTouchListener _onTouchHandler = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A hidden panel ignores touches entirely but still returns false.
			if (getVisibility() == View.VISIBLE) {
				// panelClicked is reset for every event and set only when this event completes a
				// tap, so onTouchEvent sees a fresh value.
				setPanelClicked(false);		
				// Android's GestureDetector calls onDoubleTap on the second ACTION_DOWN and
				// onSingleTapUp on ACTION_UP, which is why each flag is checked against that
				// action.
				gestureDetector.onTouchEvent(event);
				
				if (gestureListener.getDoubleTapped() && event.getAction() == MotionEvent.ACTION_DOWN && _map != null) {
					setDoubleTapped(true);
					setPanelClicked(true);
				} else if(gestureListener.getSingleTapped() && event.getAction() == MotionEvent.ACTION_UP && _map != null) {
					setSingleTapped(true);
					setPanelClicked(true);
				}
				
				// The ACTION_UP after a consumed double tap is not offered to listeners, and the
				// flag is cleared here so the next gesture is handled normally.
				if (doubleTappedProcessed && event.getAction() == MotionEvent.ACTION_UP) {
					doubleTappedProcessed = false;
				} else {
					processMotionEvent(v, event);
				}
				
				// Flags are cleared after dispatch so they describe only the event just processed.
				gestureListener.setSingleTapped(false);
				gestureListener.setDoubleTapped(false);
				gestureListener.setSingleTapConfirmed(false);

				if (_map != null) {
					setSingleTapped(false);
					setDoubleTapped(false);
					setSingleTapConfirmed(false);
				}


			}
			// Returning false makes Android call onTouchEvent next.
			return false;
	}
	};
	/**
	 * Basic constructor to create the OverlayPanel.
	 * 
	 * @param context
	 *            Context object to create the OverlayPanel.
	 * @constructor
	 */
	public OverlayPanel(Context context) {
		super(context);
		_displacementX = 0;
		_displacementY = 0;
		_keyListeners = new ArrayList<KeyListener>();
		_touchListeners = new ArrayList<OnTouchListener>();
		_drawingDisabled = false;
		backgroundTiled = false;
		
		// ViewGroups skip onDraw by default, and clearing that flag lets the panel draw. init runs
		// here, before any subclass field initialisers, so an override must not rely on them.
		this.setWillNotDraw(false);
		this.init();
		// Focusable, so key events reach onKey through the key listener set below.
		setFocusable(true);
		setOnKeyListener(this);
		setOnTouchListener(_onTouchHandler);
	}

	/**
	 * Constructor to create the OverlayPanel with style.
	 * 
	 * @param context
	 *            Context object to create the OverlayPanel.
	 * @param attrs
	 *            Attribute set used as style for the OverlayPanel.
	 * @constructor
	 */
	public OverlayPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		_displacementX = 0;
		_displacementY = 0;
		_keyListeners = new ArrayList<KeyListener>();
		_touchListeners = new ArrayList<OnTouchListener>();
		_drawingDisabled = false;
		backgroundTiled = false;
		
		this.setWillNotDraw(false);
		this.init();
		setFocusable(true);
		setOnKeyListener(this);
		setOnTouchListener(_onTouchHandler);
	}

	/**
	 * Constructor to create the OverlayPanel with style and default style.
	 * 
	 * @param context
	 *            Context object to create the OverlayPanel.
	 * @param attrs
	 *            Attribute set used to create a style.
	 * @param defStyle
	 *            Default style used for the OverlayPanel.
	 * @constructor
	 */
	public OverlayPanel(Context context, AttributeSet attrs, int defStyle) {
		// Passes 0 as the default style resource.
		super(context, attrs, defStyle, 0);
		_displacementX = 0;
		_displacementY = 0;
		_keyListeners = new ArrayList<KeyListener>();
		_touchListeners = new ArrayList<OnTouchListener>();
		_drawingDisabled = false;
		backgroundTiled = false;
		
		this.setWillNotDraw(false);
		this.init();
		setFocusable(true);
		setOnKeyListener(this);
		setOnTouchListener(_onTouchHandler);
	}

	private void processMotionEvent(View v, MotionEvent event) {
		// The map's extent is exposed on the view's tag while listeners run and cleared
		// afterwards. This reads _map, so setMap must have been called first.
		v.setTag(_map.getExtent());
		
		int i;
		int index;
		List<Integer> indexesToDestroy = null;
		
		// Walks from the last listener to the first, so the listener nearest the end gets the
		// event first, and one returning true stops the rest. Example: with [A, B, C], C is asked
		// first; if C returns true, A and B never see the event.
		for (i = this._touchListeners.size() - 1; i >= 0; --i) {
			OnTouchListener listener = this._touchListeners.get(i);
			
			// Null entries are collected rather than removed mid-loop, so the loop's indexes stay
			// valid.
			if (listener == null) {
				if (indexesToDestroy == null) {
					indexesToDestroy = new ArrayList<Integer>();
				}
				
				indexesToDestroy.add(i);
			} else {
				if (listener.onTouch(v, event)) {
					
					// A double tap consumed on ACTION_DOWN marks its ACTION_UP to be skipped.
					if (this.getDoubleTapped()) {
						this.doubleTappedProcessed = true;
					}
					
					// reset gesture flags
					this.gestureListener.setSingleTapped(false);
					this.gestureListener.setDoubleTapped(false);
					this.gestureListener.setSingleTapConfirmed(false);		
					
					if (_map != null) {
						setSingleTapped(false);
						setDoubleTapped(false);
						setSingleTapConfirmed(false);
					}
					
					break;
				}
			}				
		}
		
		// remove null touch listeners (indexes are collected in descending order)
		if (indexesToDestroy != null) {
			synchronized(mListenerUpdaterToken) {
				// the panel may have been destroyed while the listeners were running
				if (_destroyed == false) {
					for (int x = 0; x < indexesToDestroy.size(); ++x) {
						index = indexesToDestroy.get(x);
						// index is an int, so this removes by position, not by object.
						_touchListeners.remove(index);
					}
					indexesToDestroy.clear();
				}
			}
		}

		v.setTag(null);
		
		if (_map != null) {
			// Fired after every processed event, whether or not a listener consumed it.
			StringUtils.triggerEvent("motioneventprocessed", _map.getEvents());
		}
			

	}

	/**
	 * Empty hook called from each constructor.
	 */
	public void init() {
	}

	/**
	 * Returns if the drawing on this panel is disabled or not.
	 * 
	 * @return Disabled status on this panel.
	 */
	public boolean isDrawingDisabled() {
		return _drawingDisabled;
	}

	/**
	 * Adds a KeyListener to this panel.
	 * 
	 * @param listener
	 *            KeyListener to be added to this panel.
	 */
	public void addKeyListener(KeyListener listener) {
		_keyListeners.add(listener);
	}

	/**
	 * Removes a KeyListener from this panel.
	 * 
	 * @param listener
	 *            KeyListener to be removed from this panel.
	 */
	public void removeKeyListener(KeyListener listener) {
		int i = _keyListeners.indexOf(listener);
		if (i >= 0) {
			// Only the first occurrence is removed.
			_keyListeners.remove(i);
		}
	}

	/**
	 * Returns the number of Key Listeners in this panel.
	 * 
	 * @return int Number of Key Listeners in this panel.
	 */
	public int getNumKeyListeners() {
		return _keyListeners.size();
	}

	/**
	 * Called when a hardware key is dispatched to a view. Passes the event to
	 * every key listener of this panel and never consumes it.
	 * 
	 * @param keyCode
	 *            Event's key code
	 * @param event
	 *            Event Object
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		for (int i = 0; i < _keyListeners.size(); i++) {
			_keyListeners.get(i).onKey(keyCode, event);
		}

		return false;
	}

	/**
	 * Adds an OnTouchListener to this panel.
	 * 
	 * @param listener
	 *            OnTouchListener to be added to this panel.
	 */
	public void addTouchListener(OnTouchListener listener) {
		// null selects the Class overload, so the listener is appended with no type.
		this.addTouchListener(listener, null);
	}
	
	public void addTouchListener(OnTouchListener listener, int index) {
		this.addTouchListener(listener, index, null);
	}

	/**
	 * Removes an OnTouchListener from this panel.
	 * 
	 * @param listener
	 *            OnTouchListener to be removed from this panel.
	 */
	public void removeTouchListener(OnTouchListener listener) {
		synchronized(mListenerUpdaterToken) {
			if (this._destroyed == true) {
				return;
			}
	
			int i = _touchListeners.indexOf(listener);
			
			// Also clears the typed DragPan or GestureControl reference, so updateGestureListeners
			// stops moving a listener that has been removed.
			if (i >= 0) {
				_touchListeners.remove(i);
			}
			
			if (this.mDragPanListener == listener) {
				this.mDragPanListener = null;
			}
			
			if (this.mGestureListener == listener) {
				this.mGestureListener = null;
			}
		}
	}
	
	public void removeTouchListeners(List<OnTouchListener> listeners) {
		synchronized(mListenerUpdaterToken) {
			if (this._destroyed == true) {
				return;
			}
			
			// removeAll drops every occurrence of each listener.
			this._touchListeners.removeAll(listeners);
			
			for (OnTouchListener listener: listeners) {
				if (this.mDragPanListener == listener) {
					this.mDragPanListener = null;
				}
				
				if (this.mGestureListener == listener) {
					this.mGestureListener = null;
				}
			}
		}
	}

	/**
	 * Returns the number of Touch Listeners in this panel.
	 * 
	 * @return int Number of Touch Listeners in this panel.
	 */
	public int getNumTouchListeners() {
		synchronized(mListenerUpdaterToken) {
			// Returns 0 after destroy, when the list is null.
			if (this._destroyed == true || this._touchListeners == null) {
				return 0;
			}
			
			return this._touchListeners.size();
		}
	}

	public int getTouchListenerIndex(OnTouchListener listener) {
		synchronized(mListenerUpdaterToken) {
			if (this._destroyed == true) {
				// Returns -1 after destroy, the same result as for a listener that is not in the
				// list.
				return -1;
			}
			
			return this._touchListeners.indexOf(listener);
		}
	}

	/**
	 * Sets the map of this panel and prepares its gesture detection.
	 * 
	 * @param map
	 *            Map this panel belongs to.
	 */
	public void setMap(Map map) {
		this._map = map;
		
		final Map map2 = this._map;
		// Marks the panel when the map fires "featureclicked" while the panel is visible;
		// onTouchEvent then skips "mapclicked" for that gesture and clears the flag on ACTION_UP.
		ActionListener dblTapListener = new ActionListener() {
			public boolean actionPerformed(Event evt) {
				if (getVisibility() == View.VISIBLE) {
					if(evt.getType().compareTo("featureclicked") == 0) {
						setFeatureClicked(true);
					}
				}
				return false;
			}
		};
		
		_map.getEvents().register(dblTapListener, "featureclicked");
		
		// the gesture detector is created on the UI thread
		((Activity)this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gestureListener = new GestureListenerExtended();
				// The map is passed as dispatcher, so confirmed single taps are reported as
				// "singletapconfirmed" map events.
				gestureDetector = new GestureDetector(map2.getContext(), gestureListener);
				gestureListener.setEventDispatcher(map2);				
			}
		});
		
		// Uses a software layer when the map asks for hardware acceleration to be off.
		if (_map.getDisableHardwareAcceleration()) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public Map getMap() {
		return this._map;
	}

	public int getDisplacementX() {
		return _displacementX;
	}

	public int getDisplacementY() {
		return _displacementY;
	}

	public void setImageDisplacement(int displacementX, int displacementY) {
		_displacementX = displacementX;
		_displacementY = displacementY;
	}

	public void setImageDisplacement(double displacementX, double displacementY) {
		// Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
		_displacementX = (int) Math.round(displacementX);
		_displacementY = (int) Math.round(displacementY);
	}

	public void resetPanel() {
	}

	public void refreshPanel() {
		// post queues invalidate on the view's UI thread, so this can be called from any thread.
		this.post(new Runnable() {
			public void run() {
				invalidate();
			}
		});
	}

	public void enableDrawing() {
		this._drawingDisabled = false;
		if(backgroundResourceId != null){
			// setBackgroundResource loads a fresh drawable, so tiling is applied again when the
			// flag is set.
			setBackgroundResource(backgroundResourceId);
			if(backgroundTiled){
				setBackgroundRepeat();
			}
		}
	}

	public void disableDrawing() {
		this._drawingDisabled = true;
		if(backgroundResourceId != null){
			// Resource 0 removes the background; the id is kept so enableDrawing can restore it.
			setBackgroundResource(0);
		}
	}

	public void setBackgroundTiled(boolean backgroundTiledFlag) {

		// Only a change of state does anything. Switching tiling off just clears the flag, and the
		// next enableDrawing reloads the background untiled.
		if (backgroundTiledFlag != backgroundTiled) {
			if (backgroundTiledFlag)
				setBackgroundRepeat();

			backgroundTiled = backgroundTiledFlag;
		}
	}

	public void setBackgroundRepeat() {
		Drawable bg = this.getBackground();
		// Only bitmap backgrounds can be tiled; other backgrounds are left unchanged.
		if (bg != null && bg instanceof BitmapDrawable) {
			BitmapDrawable bitmap = (BitmapDrawable) bg;

			// mutate gives this drawable its own state, so the tile mode does not spread to other
			// drawables loaded from the same resource.
			bitmap.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	public boolean getFeatureClicked() {
		return this.featureClicked;
	}
	
	public void setFeatureClicked(boolean featureClicked) {
		this.featureClicked = featureClicked;
	}
	
	public void setTriggerMapClick(boolean triggerMapClick) {
		this._triggerMapClick = triggerMapClick;
	}
	
	public void setPanelClicked(boolean panelClicked) {
		this.panelClicked = panelClicked;
	}
	
	public boolean getPanelClicked() {
		return this.panelClicked;
	}
	
	public void setConsumeTouchEvent(boolean consume) {
		this._consumeTouchEvent = consume;
	}

	public void setDoubleTapped(boolean doubleTapped) {
		this.doubleTapped = doubleTapped;
	}
	
	public boolean getDoubleTapped() {
		return this.doubleTapped;
	}

	public void enableTouch(boolean enable) {
		this._ignoreTouch = !enable;
	}
	
	public void setSingleTapped(boolean singleTapped) {
		this.singleTapped = singleTapped;
	}
	
	public boolean getSingleTapped() {
		return this.singleTapped;
	}

	public void setSingleTapConfirmed(boolean singleTapConfirmed) {
		this.singleTapConfirmed = singleTapConfirmed;
	}
	
	public boolean getSingleTapConfirmed() {
		return this.singleTapConfirmed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All click detection is skipped unless setTriggerMapClick(true) was called; the method
		// still returns _consumeTouchEvent.
		if (_triggerMapClick) {
			Date currentTime = null;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				currentTime = new Date();
				_clicked = true;
				touchDownTime = currentTime;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				currentTime = new Date();

				// A move cancels the click once more than getTouchMoveDelayMinTime milliseconds
				// have passed since ACTION_DOWN, or when no down time was recorded. Example: with
				// a limit of 200, a move at 150 ms keeps the click and one at 250 ms drops it.
				if ((touchDownTime != null
						&& ((currentTime.getTime() - touchDownTime.getTime()) > getMap()
								.getTouchMoveDelayMinTime()))
						|| touchDownTime == null)
					_clicked = false;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (_clicked) {
					// An ignored click is not reported and only turns touch back on, so ignoring
					// lasts for one click.
					if (!_ignoreTouch) {
						// Only taps the handler flagged, and not feature clicks, become
						// "mapclicked", carrying the double-tap flag and the touch position.
						if (getPanelClicked() && !getFeatureClicked())
							_map.getEvents().trigger(
									new Event("mapclicked", getDoubleTapped(),
											event.getX(), event.getY()));
					} else {
						enableTouch(true);
					}
				}

				// Reset on every ACTION_UP, so a feature click affects only one gesture.
				setFeatureClicked(false);
				touchDownTime = null;
			}
		}

		// Returning false on ACTION_DOWN, while the touch listener also returns false, leaves the
		// gesture unclaimed by this panel.
		return _consumeTouchEvent;
	}
	
	/**
	 * Records GestureDetector tap callbacks as flags that the panel copies; every callback returns
	 * false.
	 */
	public class GestureListenerExtended extends GestureDetector.SimpleOnGestureListener {
		public boolean singleTapped;
		public boolean doubleTapped;
		public boolean singleTapConfirmed;
		public Map eventDispatcher;
		
		public GestureListenerExtended() {
			super();
			this.singleTapped = false;
			this.doubleTapped = false;
			this.singleTapConfirmed = false;
			this.eventDispatcher = null;
		}
		
		public void setEventDispatcher(Map eventDispatcher) {
			this.eventDispatcher = eventDispatcher;
		}
			
		@Override
		public boolean onDoubleTap(MotionEvent ev) {
			this.setDoubleTapped(true);
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {
			// Nothing is reported until setMap's runnable sets the dispatcher; the MotionEvent
			// itself is the event payload.
			if (eventDispatcher != null) {
				eventDispatcher.getEvents().trigger(new Event("singletapconfirmed", ev, ev.getX(), ev.getY()));
			}
			return false;	
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			this.setSingleTapped(true);
			return false;
		}
		
		public void setSingleTapped(boolean singleTapped) {
			this.singleTapped = singleTapped;
		}
		
		public boolean getSingleTapped() {
			return this.singleTapped;
		}
		
		public void setDoubleTapped(boolean doubleTapped) {
			this.doubleTapped = doubleTapped;
		}
		
		public boolean getDoubleTapped() {
			return this.doubleTapped;
		}
		
		public void setSingleTapConfirmed(boolean singleTapConfirmed) {
			this.singleTapConfirmed = singleTapConfirmed;
		}
		
		public boolean getSingleTapConfirmed() {
			return this.singleTapConfirmed;
		}
	}

	public Integer getBackgroundResourceId() {
		return backgroundResourceId;
	}

	public void setBackgroundResourceId(Integer backgroundResourceId) {
		this.backgroundResourceId = backgroundResourceId;
	}

	public void setUpdateMatrix(Matrix updateMatrix) {
		// Copies the matrix, so later changes by the caller do not affect the panel.
		this.updateMatrix = new Matrix(updateMatrix);
	}

	public void addTouchListener(OnTouchListener listener,
			Class<?> type) {
		synchronized(mListenerUpdaterToken) {
			if (this._destroyed == false) {
				// Appends only if the listener is absent; a listener already in the list keeps its
				// position.
				if (this._touchListeners.indexOf(listener) < 0) {
					this._touchListeners.add(listener);
				}
				
				this.updateGestureListeners(listener, type);
			}
		}
	}
	
	public void addTouchListener(OnTouchListener listener, int index, Class<?> type) {
		synchronized(mListenerUpdaterToken) {
			if (this._destroyed == false) {
				// An existing entry is moved, not duplicated, and index is checked against the
				// list after that removal. For [A, B, C], adding B at 2 gives [A, C, B]; an index
				// past the size throws IndexOutOfBoundsException.
				if (this._touchListeners.indexOf(listener) >= 0) {
					this._touchListeners.remove(listener);
				}
				this._touchListeners.add(index, listener);
				
				this.updateGestureListeners(listener, type);
			}		
		}
	}
	
	/**
	 * The add methods call this while holding mListenerUpdaterToken. After any addition, the
	 * stored DragPan listener and then the GestureControl listener are moved to the end unless
	 * they are the one just added, so the gesture listener is asked first. Example: with D then G
	 * registered as [G, D], adding L gives [G, D, L], then [G, L, D], then [L, D, G].
	 */
	public void updateGestureListeners(OnTouchListener listener, Class<?> type) {
		if (type != null) {
			// The type is compared by identity, so subclasses of DragPan or GestureControl are not
			// recorded.
			if (type == DragPan.class) {
				this.mDragPanListener = listener;
			}
			if (type == GestureControl.class) {
				this.mGestureListener = listener;
			}
		}		
		
		if (this.mDragPanListener != null && this.mDragPanListener != listener) {
			_touchListeners.remove(this.mDragPanListener);
			_touchListeners.add(this.mDragPanListener);
		}
		
		if (this.mGestureListener != null && this.mGestureListener != listener) {
			_touchListeners.remove(this.mGestureListener);
			_touchListeners.add(this.mGestureListener);
		}
	}
	
	public void destroy() {
		synchronized(mListenerUpdaterToken) {
			// mark as destroyed so later listener updates are skipped
			this._destroyed = true;
			
			// The lists are set to null after clearing; the synchronized listener methods check
			// _destroyed first, so they return before touching them.
			this._map = null;
			
			if (this._keyListeners != null) {
				this._keyListeners.clear();
			}
			this._keyListeners = null;
			
			if (this._touchListeners != null) {
				this._touchListeners.clear();
			}
			this._touchListeners = null;
			
			this.touchDownTime = null;
		}
	}
}
