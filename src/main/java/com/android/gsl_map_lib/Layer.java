package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.layer.Google;

import java.util.ArrayList;

/**
 * Base map layer. Visibility is driven by three independent mechanisms that each save and restore
 * _visibility: max extent hiding in draw, scale limit hiding in hideLayer, and resolution range in
 * inRange/display.
 */
public class Layer {
	
	public String _name = "";									// Layer name
	
	public String _type = "";									// Layer type
	
	public Map _map = null;									// Inner map
		
	public boolean _visibility = true;							// Layer visibility
	
	/**
	 * True while draw has hidden the layer because the view center left _maxExtent. The value to
	 * restore is kept in _storedVisibility.
	 */
	public boolean _hidden = false;
	
	public boolean _storedVisibility = true;					// Stored visibility (used by extent constraints)

	public String _projection = "EPSG:4326";					// Current layer projection (links to Map one)
	
	public Extent _extent = null;								// Layer extent
		
	public Extent _maxExtent;									// Max extent limit for the layer (for moving by!)
		
	public boolean _alwaysLoadAllTiles = false;					// Will load all tilesm ignoring visible ones
		
	public EventsManager _events = new EventsManager();			// Control event manager
	
	public String _transitionEffect = null;						// Transition effect
			
	public boolean _activeLoadingIconControl = true;			// Tells if this layer should affect to loading icon
	
	public ArrayList<Strategy> _strategyList = new ArrayList<Strategy>();	// Strategy list
	
	public boolean _ignored = false;							// Is ignored by map?
	
	public boolean _visibilityScaleLimited = false;				// Defines scale visibility constraints (hide layer when scale is
																// less than _maxVisibleScale)
	public double _maxVisibleScale;
	
	public boolean _scaleLimitHidden = false;					// Dependent hidden property (related to _visibilityScaleLimited)

	public boolean _scaleLimitVisibilityStored = false;				// Dependent hidden property (related to _visibilityScaleLimited)
	
	public boolean ignoreMaxExtentConstraint = false;			// If true ignores extent constraints
	
	/**
	 * Boxed so onBeforeRemove can null it. After that, getAlwaysInRange and calculateInRange throw
	 * NullPointerException on unboxing.
	 */
	public Boolean alwaysInRange = true;
	
	public Double minResolution = null;
	
	public Double maxResolution = null;
	
	public boolean inRange = false;

	public boolean display = false;

	public boolean showDefaultTileOnLoadingFail = false;

	public boolean hideIfOutOfScope = true;

	public boolean isBaseLayer = false;

	// Constructor
	public Layer() {
	}
	
	// Constructor
	public Layer(String layerName) {
		_name = layerName;
	}

	// Add a new strategie
	public void addStrategy(Strategy strategy) {
		
		// Add strategy
		_strategyList.add(strategy);
		
		// Sets strategy layer
		strategy.setLayer(this);
		
	}
	
	// Calculate if the layer is displayed according to resolution parameters
	public boolean calculateInRange() {
		// Only layers with alwaysInRange false are checked. With no map attached such a layer is
		// out of range.
		Double resolution = null;
		boolean calculatedInRange = true;
		
		if (this.alwaysInRange == false) {
			
			
			if (getMap() != null) {
				
				//Check if has google spherical mercator
				if (getMap().getBaseLayer().getClass().getSimpleName().compareTo("Google") == 0
						&& ((Google)getMap().getBaseLayer()).usesSphericalMercator()) {
					// Calculate google spherical mercator cuantic 
					resolution = ((Google)getMap().getBaseLayer()).getMercatorResolution(getMap().getZoomLvl());
					if (resolution == null)
						// Get the map resolution if is the same for all
						resolution = getMap().getResolution();
				}
				else
					// Get the map resolution if is the same for all
					resolution = getMap().getResolution();
				
				
				
				// Bounds are inclusive and a null bound is open. With minResolution 2.0 and
				// maxResolution 10.0, resolution 10.0 is in range and 10.5 is not.
				if ((minResolution != null && resolution < minResolution)
					|| (maxResolution != null && resolution > maxResolution))
					calculatedInRange = false;
			}
			else
				calculatedInRange = false;
		}
		
		return calculatedInRange;
	}

	// Change layer projection
	public void changeProjection(String newProjection) {
		
		// Set new projection
		_projection = newProjection;
		
		// Change current extent projection
		if (_extent != null)
			_extent.changeProjection(newProjection);
		
		// Change max extent projection
		if (_maxExtent != null)
			_maxExtent.changeProjection(newProjection);
		
	}

	// Clears an scale limit
	public void clearScaleLimit() {
		if (_scaleLimitHidden)
			hideLayer(false);
		this._visibilityScaleLimited = false;
		// Any value works here, since getScaleLimit returns -1.0 whenever _visibilityScaleLimited
		// is false.
		this._maxVisibleScale = -1;
	}

	// Clears layer memory propeties
	public void destroy() {
		
		_name = null;
		
		_type = null;
		
		_map = null;
		
		_projection = null;
		
		_extent = null;
		
		_maxExtent = null;
	
		if (_events != null)
			_events.destroy();
		
		_events = null;
		
		_transitionEffect = null;
		
		if (_strategyList != null)
			_strategyList.clear();
			
		_strategyList = null;		
	}

	// Activate the display
	public void display(boolean display) {
		this.display = display;
	}
	
	// Draw layer
	public void draw(Canvas canvas) {
		
		draw(canvas, 0, 0);		
	}

	// Draw layer
	public void draw(Canvas canvas, int offsetX, int offsetY) {
		
		// Integer division happens before Math.round, so odd sizes are truncated. A width of 801
		// gives a centerX of 400.
		int centerX = Math.round(_map.getWidth() / 2);
		int centerY = Math.round(_map.getHeight() / 2);
		boolean visible = false;
		
		// This draw only updates the extent-based hiding state; it paints nothing. The center
		// pixel is shifted back by the offset before testing it against _maxExtent.
		if (!ignoreExtentConstraints() && hideLayerIfOutScope()) {
			
			// We check layer max extent if it exists
			if (_maxExtent != null)
				visible = _maxExtent.contains(_map.getCoordFromPixel(centerX - offsetX, centerY - offsetY, false));
			
			// Visibility is saved only on the first hidden transition. This way a second
			// out-of-scope frame does not overwrite the saved value with false.
			if (!_hidden && _maxExtent != null && !visible) {
				_hidden = true;
				// _visibility is written directly rather than through setVisibility, so no refresh
				// or visibilitychanged event fires here.
				_storedVisibility = _visibility;
				_visibility = false;
			}
			else if (_hidden && visible) {
				_hidden = false;
				_visibility = _storedVisibility;
			}
		}		
	}
	
	// Draw layer
	public void draw(Canvas canvas, int offsetX, int offsetY, boolean drawFarTiles, boolean loadStatic, Matrix matrix) {
		draw(canvas, offsetX, offsetY);
	}
	
	// Draw layer
	public void draw(Canvas canvas, int offsetX, int offsetY, Matrix matrix) {
		draw(canvas, offsetX, offsetY);
	}
	
	// Draw layer
	public void draw(Canvas canvas, Extent extent, int offsetX, int offsetY) {
		
		// Same hiding rule as draw(Canvas, int, int), but the center pixel is converted using the
		// given extent instead of the map's current one.
		int centerX = Math.round(_map.getWidth() / 2);
		int centerY = Math.round(_map.getHeight() / 2);
		boolean visible = false;
		
		if (!ignoreExtentConstraints() && hideLayerIfOutScope()) {
			
			// We check layer max extent if it exists
			if (_maxExtent != null) {
				visible = _maxExtent.contains(_map.getCoordFromPixel(centerX - offsetX, centerY - offsetY, extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY(), extent.getProjection()));
			}
			
			if (!_hidden && _maxExtent != null && !visible) {
				_hidden = true;
				_storedVisibility = _visibility;
				_visibility = false;
			}
			else if (_hidden && visible) {
				_hidden = false;
				_visibility = _storedVisibility;
			}
		}

	}
	
	// Draw extent layer
	public void draw(Canvas canvas, Extent extent, int offsetX, int offsetY, boolean drawFarTiles, boolean loadStatic, Matrix matrix) {
		draw(canvas, extent, offsetX, offsetY);
	}
	
	// Draw extent layer
	public void draw(Canvas canvas, Extent extent, int offsetX, int offsetY, Matrix matrix) {
		draw(canvas, extent, offsetX, offsetY);
	}
	
	// Get loading icon control activation
	public boolean getActiveLoadingIconControl() {
		return _activeLoadingIconControl;
	}

	public boolean getAlwaysInRange() {
		return alwaysInRange;
	}

	public boolean getDisplay() {
		return display;
	}

	// Get Layer event manager
	public EventsManager getEvents() {
		return _events;
	}

	// Get Layer extent. If it is null, gets the Map extent
	public Extent getExtent() {
		Extent auxExtent;
		
		if (_extent == null) {
			auxExtent = getMap().getExtent();
			if (getProjection().compareTo(auxExtent.getProjection()) != 0)
				auxExtent.changeProjection(getProjection());
		}
		else
			auxExtent = _extent;
		
		return auxExtent;
	}

	// Get associated graphic object list
	public ArrayList<GraphicObject> getGraphicObjectList() {
		// Returns a new empty list each call, so adding to it has no effect on the layer.
		return new ArrayList<GraphicObject>();
	}

	public boolean getInRange() {
		return inRange;
	}

	public boolean getIsBaseLayer() {
		return isBaseLayer;
	}

	// Get the flag of loading all tiles
	public boolean getLoadAlwaysAllTiles() {
		return _alwaysLoadAllTiles;
	}

	// Get the Map object
	public Map getMap() {
		return _map;
	}

	// Get Layer max extent
	public Extent getMaxExtent() {
		return _maxExtent;
	}

	public Double getMaxResolution() {
		return maxResolution;
	}

	public Double getMinResolution() {
		return minResolution;
	}

	// Get layer name
	public String getName() {
		return _name;
	}

	// Get Layer projection
	public String getProjection() {
		return _projection;
	}

	// Get scale limit
	public double getScaleLimit() {
		if (_visibilityScaleLimited)
			return _maxVisibleScale;
		else
			return -1.0;
	}

	public boolean getShowDefaultTileOnLoadingFail() {
		return showDefaultTileOnLoadingFail;
	}

	// Get layer transition effect
	public String getTransitionEffect() {
		return _transitionEffect;
	}

	// Get Layer type
	public String getType() {
		return _type;
	}

	// Get Layer visibility
	public boolean getVisibility() {
		return _visibility;
	}

	// Sets hide property of the layer (used to display/hide scale layers)
	public void hideLayer(boolean hide) {
		if (hide) {
			// Set visibility property for scale hidden
			if (!_scaleLimitHidden)
				_scaleLimitVisibilityStored = getVisibility();
			setVisibility(false);
			this._scaleLimitHidden = true;
		}
		else {
			setVisibility(_scaleLimitVisibilityStored);
			this._scaleLimitHidden = false;
		}
	}

	public boolean hideLayerIfOutScope() {
		return hideIfOutOfScope;
	}

	// Is extent constraints ignored?
	public boolean ignoreExtentConstraints() {
		return ignoreMaxExtentConstraint;
	}

	// Is ignored by Map object?
	public boolean isIgnored() {
		return _ignored;
	}

	// Is the layer loaded?
	public boolean isLoaded() {
		return true;
	}

	// Know if the scale limit hidden property is set
	public boolean isScaleLimitHidden() {
		return _scaleLimitHidden;
	}

	// Removes all internal references to the layer
	public void onBeforeRemove() {
		
		inRange = false;
		
		_name = null;
		
		// Layer type
		_type = null;
		
		// Inner map
		_map = null;
		
		// Current layer projection
		_projection = null;
		
		// Layer extent
		_extent = null;
		
		// Max extent limit for the layer (for moving by!)
		_maxExtent = null;
				
		// Transition effect
		_transitionEffect = null;
			
		// Strategy list
		for (int i=0, len=_strategyList.size(); i<len; i++) {
			_strategyList.get(i).removeLayer(this);
		}
		_strategyList = null;
		
		alwaysInRange = null;
		
		minResolution = null;
		
		maxResolution = null;
	}

	// On activity destroy handler
	public void onDestroy() {
		
	}

	// On activity pause handler
	public void onPause() {
		
	}

	// On activity restart handler
	public void onRestart() {
		
	}
	
	// On activity resume handler
	public void onResume() {
		
	}

	// On activity start handler
	public void onStart() {
		
	}

	// On activity stop handler
	public void onStop() {
		
	}

	// Refresh layer (virtual function)
	public void refresh() {
		
	}

	// Set the activation of loading icon control
	public void setActiveLoadingIconControl(boolean active) {		
		this._activeLoadingIconControl = active;		
	}

	public void setAlwaysInRange(boolean alwaysInRange) {
		this.alwaysInRange = alwaysInRange;
	}

	// Set Layer extent
	public void setExtent(Extent extent) {
		
		// An existing _extent is updated in place, so callers holding it see the change. Otherwise
		// a clone is stored, so the caller's extent is never aliased.
		if (extent != null) {
			if (_extent == null)
				_extent = extent.clone();
			else {
				_extent.setValues(extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY(), extent.getProjection());
			}
			
			if (getProjection().compareTo(_extent.getProjection()) != 0)
				_extent.changeProjection(getProjection());
		}
		else
			_extent = null;
	}

	public void setHideLayerIfOutOfScope(boolean hide) {
		this.hideIfOutOfScope = hide;
	}

	// Set the flag for ignoring on extent constrains
	public void setIgnoreMaxExtentConstraints(boolean ignoreExtent) {
		this.ignoreMaxExtentConstraint = ignoreExtent;
	}

	// Set layer ignored
	public void setIgnored(boolean ignore) {
		_ignored = ignore;
	}

	// Set layer in range
	public void setInRange(boolean inRange) {
		this.inRange = inRange;
	}

	// Set layer is base layer
	public void setIsBaseLayer(boolean isBaseLayer) {
		this.isBaseLayer = isBaseLayer;
	}

	// Set the flag of loading always all layer tiles
	public void setLoadAlwaysAllTiles(boolean alwaysAll) {
		_alwaysLoadAllTiles = alwaysAll;
	}

	// Set map object link
	public void setMap(Map map) {
		setMap(map, true);
	}

	// Set map object link
	public void setMap(Map map, boolean refresh) {
		
		_map = map;
		_projection = map.getProjection();
		
		if (_maxExtent == null)
			_maxExtent = _map.getMaxExtent();
		
		// Scale limit hidden property set correctly when the layer is added
		if (_visibilityScaleLimited) {
			if (getMap().getActualScale() >= getScaleLimit())
				hideLayer(true);
			getMap().addScaleLimit(getScaleLimit(), getName());
		}
		
		// inRange drives display; refresh runs only when requested.
		this.inRange = calculateInRange();
		display(this.inRange);
		if (refresh)
			refresh();
	}

	// Set layer max extent
	public void setMaxExtent(Extent maxExtent) {
		_maxExtent = maxExtent;		
	}

	public void setMaxResolution(Double maxResolution) {
		
		// Setting a bound switches off alwaysInRange, but passing null leaves it unchanged.
		// refresh runs only if inRange actually flipped.
		if (maxResolution != null)
			alwaysInRange = false;
		this.maxResolution = maxResolution;
		boolean oldVal = this.inRange;
		this.inRange = calculateInRange();
		display(this.inRange);
		if (oldVal != this.inRange)
			refresh();
	}

	public void setMinResolution(Double minResolution) {
		
		if (minResolution != null)
			alwaysInRange = false;
		this.minResolution = minResolution;
		boolean oldVal = this.inRange;
		this.inRange = calculateInRange();
		display(this.inRange);
		if (oldVal != this.inRange)
			refresh();	
	}

	// Set layer name
	public void setName(String name) {
		
		_name = name;		
	}

	public void setResolutionRange(Double minResolution, Double maxResolution) {
		this.minResolution = minResolution;
		this.maxResolution = maxResolution;
		// Unlike the single setters, this always turns off alwaysInRange, even when both bounds
		// are null.
		alwaysInRange = false;
		boolean oldVal = this.inRange;
		this.inRange = calculateInRange();
		display(this.inRange);
		if (oldVal != this.inRange)
			refresh();		
	}

	// Limits the scale of visibility
	public void setScaleLimit(double maxScale) {
		
		_maxVisibleScale = maxScale;
		_visibilityScaleLimited = true;
		// We check if the scale is crossed when hide/show the layer
		
		if (getMap() != null) {
			// Hides when the current scale is at or above the limit. Shows again only if it was
			// scale-hidden and the scale dropped below.
			if ((getMap().getActualScale() >= getScaleLimit()) || (isScaleLimitHidden() && getMap().getActualScale() < getScaleLimit()))
				hideLayer(getMap().getActualScale() >= getScaleLimit());
		}
	}

	public void setShowDefaultTileOnLoadingFail(boolean show) {
		this.showDefaultTileOnLoadingFail = show;
	}	

	// Set layer transition effect
	public void setTransitionEffect(String transitionEffect) {
		_transitionEffect = transitionEffect;		
	}
	
	// Set layer type
	public void setType(String type) {		
		_type = type;		
	}

	// Set Layer visibility
	public void setVisibility(boolean visibility) {
		setVisibility(visibility, true);
	}
	
	// Set Layer visibility
	public void setVisibility(boolean visibility, boolean _refresh) {

		// The map is refreshed and the event fires only on an actual change. The refresh runs
		// before _visibility is updated.
		if (_refresh && getMap() != null) {			
			if (_visibility != visibility) { 				
				getMap().refreshMap();
			}			
		}		
		if (_visibility != visibility)
			_events.trigger(new Event("visibilitychanged", Boolean.valueOf(visibility)));
		_visibility = visibility;		
	}

}
