package com.android.gsl_map_lib.control;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import app.util.StringUtils;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.dialog.LoadingDialog;
import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;

import java.util.ArrayList;

/**
 * While the map is loading, this class displays a loading indicator to show the user that the map is loading.
 * <p>
 * - Show the loading dialog or icon when the map is loading <br>
 * - Hide it when the layers are loaded <br>
 * - Update the loading bitmaps <br>
 * <p>
 */
public class LoadingMap extends Control
					implements ActionListener {
	
	/** The Bitmaps to display in loop when we are loading */
	public ArrayList<Bitmap> 			_loadingBitmapList;
	
	/** If we have to use the Android dialog to display the loading, or the own one **/
	public boolean						_useAndroidLoading = true;
	
	/** Spinning progress dialog to show when the map is loading data */
	public ProgressDialog 				_androidProgressDialog;
	
	public LoadingDialog 				_androidLoadingDialog;
	
	/** Select which android loading to use **/
	public int							_androidLoadingType = LOADING_SPINNER;
	
	/** Enum the loading types **/
	private static final int LOADING_BAR 	= 0;
	private static final int LOADING_SPINNER = 1;
	
	/** Hide on the first layer loaded event instead of waiting for all the tiles to be loaded */
	public boolean						_hideOnFirstLoad = true;
	
	/** Only show the loading indicator while the map is loading */
	public boolean						_showOnLoadOnly = true;
	
	/** The text for the icon loading */
	public String						_loadingMessage = "Loading. Please wait...";
	
	/** The icon reference to add and remove (as hidden) */
	public GraphicObject					_loadingIcon;
	
	//___________________________________________________________________
	
	/**
	 * Constructor
	 */
	public LoadingMap(){
		_loadingBitmapList = null;
		_useAndroidLoading = true;
		_androidLoadingType = LOADING_SPINNER;
	}
	
	public LoadingMap(int androidLoadingType){
		_loadingBitmapList = null;
		_useAndroidLoading = true;
		if(androidLoadingType == LOADING_BAR)
			_androidLoadingType = LOADING_BAR;
		else
			_androidLoadingType = LOADING_SPINNER;
	}
	
	public LoadingMap(String message){
		_loadingBitmapList = null;
		_useAndroidLoading = true;
		_loadingMessage = StringUtils.concat(message, "");
	}
	
	//___________________________________________________________________
	/**
	 * Constructor with list of items that we are loading
	 */
	public LoadingMap(ArrayList<Bitmap> loadingBitmapList){
		_loadingBitmapList = loadingBitmapList;
		_useAndroidLoading = false;
	}
	
	//___________________________________________________________________
	/**
	 * Constructor with the loading message and the android loading type
	 */
	public LoadingMap(String message, int androidLoadingType){
		_loadingBitmapList = null;
		_useAndroidLoading = true;
		if(androidLoadingType == LOADING_BAR)
			_androidLoadingType = LOADING_BAR;
		else
			_androidLoadingType = LOADING_SPINNER;
		_loadingMessage = StringUtils.concat(message, "");
	}
	
	
	@Override
	public void setMap(Map map) {
		super.setMap(map);
		
		// Registering for "addlayer" lets layers added after this control still get their loading
		// events wired in actionPerformed.
		_map.getEvents().register(this, "addlayer");		//For auto register 
		_map.getEvents().register(this, "removelayer");
		_map.getEvents().register(this, "resize");	//For calculate where to place.
		_map.getEvents().register(this, "timeout"); //When this happen, I dismiss the icon
		Layer currentLayer;
		
		// Only layers already on the map are wired here; a layer whose active loading icon control
		// is off never shows or hides the indicator.
		for (int i = 0, layerCount = _map.getNumLayers(); i < layerCount; i++) {
			currentLayer = _map.getLayer(i);
			if (currentLayer.getActiveLoadingIconControl()) {
				currentLayer.getEvents().register(this, "layerloaded");
				currentLayer.getEvents().register(this, "alltilesloaded");
				currentLayer.getEvents().register(this, "layerloading");
				currentLayer.getEvents().register(this, "loadingerror");  
			}
		}
		
		//Init the resources
		if(_useAndroidLoading){
			// Only one of the two dialogs is created, so showIcon and hideIcon must test the same
			// _androidLoadingType to reach the non-null one.
			if(_androidLoadingType == LOADING_BAR){
				//Progress bar
				_androidProgressDialog = new ProgressDialog(getMap().getContext());
				_androidProgressDialog.setMessage(_loadingMessage);
				_androidProgressDialog.setIndeterminate(true);
				_androidProgressDialog.setCancelable(true);
				_androidProgressDialog.setTitle("");
			}else{
				//Android spinner
				_androidLoadingDialog = new LoadingDialog(getMap().getContext());
				_androidLoadingDialog.setCancelable(true);
				_androidLoadingDialog.setTitle("");
			}
		}else{
			// The bitmap mode builds an AnimatedGraphicObject from _loadingBitmapList, so that
			// list must be set before the map is attached.
			createLoadingIcon();
		}	
	}

	//___________________________________________________________________
	/**
	 * To token the messaging of the event handler.
	 * The map widget will send us different messages. We filter here what we have to do
	 * 
	 * @param event		An event containing the information to decide
	 */
	@Override
	public boolean actionPerformed(Event event) {
		if (event == null)
			return false;
		
		// Returning false for every event type leaves the event free for other registered
		// listeners.
		if (event.getType().equals("addlayer")) {
			//The layer will implement the loadingIconControl
			if (event.getObject() != null && event.getObject() instanceof Layer) {
				// Layers added later are registered for the same loading events as the layers
				// wired in setMap, so any of them can hide the icon.
				if (((Layer)event.getObject()).getActiveLoadingIconControl()) {
					((Layer)event.getObject()).getEvents().register(this, "layerloaded");
					((Layer)event.getObject()).getEvents().register(this, "alltilesloaded");
					((Layer)event.getObject()).getEvents().register(this, "layerloading");
					((Layer)event.getObject()).getEvents().register(this, "loadingerror");
				}
			}
			return false;
		}	
		
		//Show the loading icon in every revirement
		if (event.getType().equals("layerloading") && (!_showOnLoadOnly || getMap().isMapLoading())) {
			// With _showOnLoadOnly set, a "layerloading" event shows the indicator only while the
			// map itself reports that it is loading.
			showIcon();
		
		//if we have the loading icon shown and it is resize keep it in the centre
		}else if(event.getType().equals("resize")){
			// The Android dialogs centre themselves, so only the map-drawn icon needs
			// repositioning on resize.
			if(!_useAndroidLoading){
				centerIconInMap();
			}
		}else if (
				event.getType().equals("loadingerror") ||
				event.getType().equals("timeout") || 
				(!_hideOnFirstLoad && event.getType().equals("alltilesloaded")) || 
				(_hideOnFirstLoad && event.getType().equals("layerloaded")) ){
			
			// Errors and timeouts hide the indicator whatever _hideOnFirstLoad says, so a failed
			// load never leaves it on screen.
			hideIcon();
			return false;
		}
		
		return false;
	}
	
	
	
	
	
	/**
	 * Automatic position the icon
	 */
	public void centerIconInMap(){
		//TODO: set the x and y based on center or not
		int x = (_map.getWidth()-101) / 2;
		// With a 640x480 map the icon is placed at x = (640-101)/2 = 269 and y = (480-13)/2 - 13 =
		// 220.
		int y = ((_map.getHeight()-13) / 2) - 13;
		_loadingIcon.setPixel(new Pixel(x,y ));
	}

	/*** Utils functions to modify the bitmaps that user need */
	public void addLoadingBitmap(Bitmap b){
		// This throws when the control was built without a bitmap list, because _loadingBitmapList
		// is then null.
		_loadingBitmapList.add(b);
	}
	
	public ArrayList<Bitmap> getLoadingBitmapList(){
		return _loadingBitmapList;
	}
	
	
	
	
	
	
	/**---------------------------------------------------------------------
	 * Implementations
	 * 
	 * --------------------------------------------------------------------*/
	/**
	 * Show the loading dialog or icon
	 */
	public void showIcon(){
		
		if(_useAndroidLoading){
			if(_androidLoadingType == LOADING_BAR){
				// The isShowing check keeps repeated "layerloading" events from stacking show
				// calls.
				if(_androidProgressDialog != null && !_androidProgressDialog.isShowing()){
					_androidProgressDialog.show();
				}
			}else{
				if(_androidLoadingDialog != null && !_androidLoadingDialog.isShowing()){
					// The spinner dialog is replaced by a new one from LoadingDialog.show on each
					// display, and that new instance is the one hideIcon later dismisses.
					_androidLoadingDialog = LoadingDialog.show(getMap().getContext(), "", _loadingMessage, true, true, null);
					
				}
			}
		}else{
			if(_loadingIcon !=null)
				_loadingIcon.setVisibility(true);
		}
	}
	
	/**
	 * Hide the loading dialog or icon
	 */
	public void hideIcon(){
		
		if(_useAndroidLoading){
			if(_androidLoadingType == LOADING_BAR){
				if(_androidProgressDialog != null && _androidProgressDialog.isShowing()){
					_androidProgressDialog.dismiss();
				}
			}else{
				if(_androidLoadingDialog != null && _androidLoadingDialog.isShowing()){
					_androidLoadingDialog.dismiss();
				}
			}
		}else{
			if(_loadingIcon !=null)
				_loadingIcon.setVisibility(false);
		}
	}
	
	
	public void setHideOnFirstLoad(boolean v){
		_hideOnFirstLoad = v;
	}
	
	/**
	 * Sets whether the loading indicator is only shown while the map is loading
	 * @param v
	 */
	public void setShowOnLoadOnly(boolean v){
		_showOnLoadOnly = v;
	}
	
	/**
	 * Creates the loading icon
	 */
	private void createLoadingIcon(){
		_loadingIcon = new AnimatedGraphicObject(_loadingBitmapList);
		_loadingIcon.setVisibility(false);
		// With no map yet the icon is only created; it is added and centred later.
		if (getMap() != null)
			addIconToMap();
	}
	
	private void addIconToMap(){
		_map.addGraphicObject(_loadingIcon);
		centerIconInMap();
	}

    
}
