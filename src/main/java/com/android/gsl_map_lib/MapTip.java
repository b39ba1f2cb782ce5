package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.util.StringUtils;

import com.android.gsl_map_lib.graphicobject.Marker;

/**
 * <p>This class represents a View with dynamic behavior and relative position adapted to the current Map view. </p>
 * <p>Place a MapTip in a Map is an easy mechanism to associate content to a interested position
 * maintaining the association despite any Map movement (moving, zooming,...). Associate any Feature to a MapTip displays your content when you need and hide it automatically when
 * you need. <p/>
 * <p/>
 *
 */
public class MapTip extends RelativeLayout {

    /**
     * Initializes the MapTip status. The status changes, from "NONE", after a Map Event.
     * @see #getStatus
     */
    public final static int NONE=0;
    /**
     * Indicates a gesture beginning Map Event in the MapTip status.
     * @see #getStatus
     */
    public final static int BEGINGESTURE=1;
    /**
     * Indicates a gesture moving state over the Map in the MapTip status.
     * @see #getStatus
     */
    public final static int MOVINGGESTURE=2;
    /**
     * Indicates a gesture ending Map Event in the MapTip status.
     * @see #getStatus
     */
    public final static int ENDGESTURE=3;
    /**
     * Indicates a view changing state over the Map in the MapTip status.
     * @see #getStatus
     */
    public final static int CHANGINGVIEW=4;
    /**
     * Indicates that the view of this MapTip has been changed in the MapTip status.
     * @see #getStatus
     */
    public final static int CHANGEDVIEW=5;

    //Layout stuff
    public RelativeLayout.LayoutParams _layoutParams = null;//The RelativeLayout parameters for This View MapTip.
    public Context _context;//Context where the MapTip works. Needed for some View operations.
    public Coordinates _coords = null;//Coordinates point associate to this MapTip.
    public Map _map = null;//Map associate to this MapTip. Important to know where draw it's content.
    public boolean _drawContent = true;//Indicates if this MapTip has to draw it's content or no.
    public Integer _contentWidth = null;//Actual content view width.
    public Integer _contentHeight = null;//Actual content view height.
    public Integer _offsetTopPosition = null;//Optional top offset of the content view respect to the associate coordinates point.
    public Integer _offsetBottomPosition = null;//Optional bottom offset of the content view respect to the associate coordinates point.
    public Integer _offsetLeftPosition = null;//Optional left offset of the content view respect to the associate coordinates point.
    public Integer _offsetRightPosition = null;//Optional right offset of the content view respect to the associate coordinates point.
    public Integer _topPosition = null;//Top position where to place the relative layout view with content.
    public Integer _leftPosition = null;//Left position where to place the relative layout view with content.
    public boolean _outOfBounds = false;//This MapTip has an anchor point out of view?
    public boolean _drawOnTop = true;//Draw the MapTip above anchor point or below anchor point?
    public boolean _closeOnClick = false;//close the MapTip if the container view of this MapTip is clicked?
    public boolean _closeOnMapClick = true;//close the MapTip if the Map is clicked?
    public boolean _calculatingDimension = false;//The MapTip is calculting it's content view height and width dimensions in the first draw.
    public boolean _calculatingPosition = false;//The MapTip is calculting it's content view position in the first draw.
    public Feature _feature = null;//Feature associated to this MapTip.
    public View viewBubble = null;//The content container view of the MapTip.
    public View _contentView = null;//The View set as content of the MapTip.
    public boolean _hidden = false;//This MapTip is hidden?
    public boolean _forceVisibility = false;//This MapTip need to change it's visibility to visible?
    public boolean _changingView = false;//This MapTip marked as is changing the view?
    public String _viewToChange = null;//The view name received with the delayedchangeview event.

    public boolean _removeFromMapOverlayedList = false;//The MapTip going to be removed from the map overlayed list or added?
    public ActionListener _actionListener = null;//Action listener to receive the Map Events.
    public boolean _exclusive = true;//Only one MapTip can be open at the same time?
    public boolean _adjustToGeometry = false;//Adjust the MapTip based on its geometry
    public boolean _evaluatePosition = false;//The MapTip need to evaluate it's position? when it's drawOnTop changes to true, it's need to evaluate the position.

    public Coordinates _centerTo = null;//Indicates if the Map has to relocate it's center to some other coordinates point.

    //Status stuff
    public int status=NONE;// the actual MapTip status for treatment when it's detected a gesture with status in the Map.
    public int lastStatus=NONE;// the last MapTip status
    public Extent moveExtent = null;//Extent received while the Map is being moved; null when the Map is not moving.


    //Flag
    public boolean keepInvisible = false;//Indicates when it's need to disable a MapTip visibility change
    public boolean _destroyed = false;//Indicates if the MapTip is in destroying state to ignore Map Actions
    /**
     * This method starts a new MapTip instanciated without a Coordinates point. To start using it's content and funcionality, need to associate a valid Coordinates point
     * using the function setCoordinates.
     * @param ctx Context where this MapTip should work.
     * @see #setCoordinates
     */
    public MapTip(Context ctx){
        super(ctx);
        _context = ctx;
        setLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * This method starts a new MapTip instanciated without a Coordinates point. To start using it's content and funcionality, need to associate a valid Coordinates point
     * using the function setCoordinates. In addition set the offset values of this MapTip computed from its content view.
     * @param ctx Context where this MapTip should work.
     * @param offsetTopMaptip offset sum to the top in the MapTip location.
     * @param offsetLeftMaptip offset sum to the left in the MapTip location.
     * @param offsetBottomMaptip offset sum to the bottom in the MapTip location.
     * @param offsetRightMaptip offset sum to the right in the MapTip location.
     * @see #setCoordinates
     * @see #setOffsetValues
     */
    public MapTip(Context ctx, int offsetTopMaptip, int offsetLeftMaptip, int offsetBottomMaptip, int offsetRightMaptip){
        super(ctx);
        _context = ctx;
        _offsetTopPosition = offsetTopMaptip;
        _offsetBottomPosition = offsetBottomMaptip;
        _offsetLeftPosition = offsetLeftMaptip;
        _offsetRightPosition = offsetRightMaptip;
        setLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * This method starts a new MapTip instanciated with a Coordinates point. To start using it's content and funcionality.
     * @param ctx Context where this MapTip should work.
     * @param pntCoords Coordinates point where this MapTip should be located.
     * @see #setCoordinates
     */
    public MapTip(Context ctx, Coordinates pntCoords){
        super(ctx);
        _context = ctx;
        _coords = pntCoords;
        setLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * This method starts a new MapTip instanciated with a Coordinates point. To start using it's content and funcionality. In addition set the offset values of
     * this MapTip computed from its content view.
     * @param ctx Context where this MapTip should work.
     * @param pntCoords Coordinates point where this MapTip should be located.
     * @param offsetTopMaptip offset sum to the top in the MapTip location.
     * @param offsetLeftMaptip offset sum to the left in the MapTip location.
     * @param offsetBottomMaptip offset sum to the bottom in the MapTip location.
     * @param offsetRightMaptip offset sum to the right in the MapTip location.
     * @see #setCoordinates
     * @see #setOffsetValues
     */
    public MapTip(Context ctx, Coordinates pntCoords, int offsetTopMaptip, int offsetLeftMaptip, int offsetBottomMaptip, int offsetRightMaptip){
        super(ctx);
        _context = ctx;
        _coords = pntCoords;
        _offsetTopPosition = offsetTopMaptip;
        _offsetBottomPosition = offsetBottomMaptip;
        _offsetLeftPosition = offsetLeftMaptip;
        _offsetRightPosition = offsetRightMaptip;
        setLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * Control the functionality to process all the MapTip required draw process.
     *
     * @param amILastMapTip defines if the current MapTip is the last MapTip to be processed.
     */
    public void processDraw (boolean amILastMapTip) {
        // Runs on every dispatchDraw. The first branch finishes a view change or repeats
        // measurement until size and position settle. The second branch pans the map when redraw
        // asked for a recentre. Any exception clears both measuring flags, so one bad pass cannot
        // keep the tip re-measuring forever.
        try{
            if( _destroyed ){
                return;
            }
            if( getDrawContent() && !_outOfBounds ){
                // Set by "delayedchangeview". Each tip takes one off the map's overlay counter.
                // Only the pass that brings it to zero, on the last tip processed, falls through
                // to refreshView. Every other pass returns early and, if a view name was received,
                // tells the map to continue the change.
                if( _removeFromMapOverlayedList ){
                    if( _map.getOverlayedElements() > 0 ){
                        //Control MapTips Stack
                        _map.removeOverlayedElement();
                        if( _map.getOverlayedElements() != 0 ){
                            return;
                        }
                        if( !amILastMapTip ){
                            if( _viewToChange != null && _map.getEvents() != null ){
                                _map.getEvents().trigger(new Event("continueviewchange", _viewToChange));
                            }
                            return;
                        }
                    }else{
                        if( _viewToChange != null && _map.getEvents() != null ){
                            _map.getEvents().trigger(new Event("continueviewchange", _viewToChange));
                        }
                        return;
                    }
                }else{
                    if( viewBubble == null ){
                        return;
                    }
                    // Measuring phase. The bubble's real size is only known after a layout pass,
                    // so each draw reads it, repositions, and invalidates again until the size and
                    // margins stop changing.
                    if( _calculatingDimension ){
                        Integer oldWidth = _contentWidth;
                        Integer oldHeight = _contentHeight;
                        _contentWidth = viewBubble.getWidth();
                        _contentHeight = viewBubble.getHeight();

                        RelativeLayout.LayoutParams params;
                        // Below-anchor tips are positioned through the bubble's own params and
                        // above-anchor tips through this view's params. The margins before this
                        // redraw are read from whichever one redraw will write.
                        if( !_drawOnTop ){
                            params = (RelativeLayout.LayoutParams) viewBubble.getLayoutParams();
                        }else{
                            params = (RelativeLayout.LayoutParams) getLayoutParams();
                        }
                        int topMargin = params.topMargin;
                        int leftMargin = params.leftMargin;

                        // Keep looping while the size is still 0x0, this is the first measurement,
                        // width and height both differ from the last pass, or the position has not
                        // settled yet.
                        if(  (_contentWidth == 0 && _contentHeight == 0  )
                                ||
                                oldWidth == null ||
                                oldHeight == null ||
                                (_contentWidth.intValue() != oldWidth.intValue() && _contentHeight.intValue() != oldHeight.intValue()) ||
                                _calculatingPosition ) {
                            //Add to MapTip Stack
                            redraw();
                            refreshView();
                            // Position counts as settled once the margins before this redraw equal
                            // the ones redraw just stored. For example, 180/40 before and 180/40
                            // after means settled.
                            if( _topPosition != null && _leftPosition != null ){
                                if( topMargin == _topPosition && leftMargin == _leftPosition  ){
                                    _calculatingPosition = false;
                                }else{
                                    _calculatingPosition = true;
                                }
                            }else{
                                _calculatingPosition = false;
                            }
                        }else{
                            // Size is stable, so leave the measuring phase. This last redraw runs
                            // with _calculatingDimension false, which lets redraw evaluate the fit
                            // and make the bubble visible.
                            if( _calculatingDimension ){
                                _calculatingDimension = false;
                                redraw();
                            }
                        }
                        return;
                    }
                    // Outside measuring, the only work here is a pending forced show, for example
                    // for a tip whose feature layer is ignored or after a zoom. It is held back
                    // while the map is moving or a double-tap zoom asked to keep it invisible.
                    if( getFeature() != null && getFeature().getLayer() != null ){
                        if( _forceVisibility ){
                            if( !_hidden ){
                                if(moveExtent == null && !keepInvisible ){
                                    viewBubble.setVisibility(VISIBLE);
                                }
                            }
                            _forceVisibility = false;
                        }
                    }
                    return;
                }
            }else{
                // Reached when content is off or the tip is out of bounds. The recentre below only
                // runs when redraw turned content off and stored a target centre.
                if( getDrawContent() || _centerTo == null ) {
                    return;
                }
                // Two passes. The first moves the map and marks _forceVisibility. The next draw
                // sees the flag, repositions at the new centre, clears the target and turns
                // content back on.
                if( !_forceVisibility ){
                    //It's need to change the Map view to the new coordinate
                    _map.moveTo(_centerTo);
                    _forceVisibility = true;
                    refreshView();
                    if( _map.getEvents() != null ){
                        _map.getEvents().trigger(new Event("movedfrommaptip"));
                    }
                    return;
                }else{
                    redraw();
                    _centerTo = null;
                    setDrawContent(true);
                    _changingView = false;
                    _forceVisibility = true;
                }
            }
            refreshView();
        }catch (Exception e){
            e.printStackTrace();
            _calculatingDimension = false;
            _calculatingPosition = false;
        }
    }

    /**
     * Paints the View component of this MapTip on the Canvas.
     * @param canvas Canvas where the view should be painted.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        processDraw(true);
        super.dispatchDraw(canvas);
    }

    /**
     * Invalidation is posted to the UI thread, so this may be called from map event callbacks.
     * getContext() must be an Activity or the cast throws.
     */
    private void refreshView(){
        ((Activity)getContext()).runOnUiThread(new Runnable(){
            public void run(){
                invalidate();
            }
        });

    }

    /**
     * Restarts the measuring loop in processDraw. Above-anchor tips also re-check whether they fit
     * inside the map once measuring ends.
     */
    private void resetDimensions(){

        _calculatingDimension = true;
        _calculatingPosition = true;
        if( _drawOnTop ){
            _evaluatePosition = true;
        }
    }

    /**
     * This method destroys the relative view and its values which represent this MapTip.
     */
    public void destroy(){
        // Flag set first so draws and redraws queued before the cleanup runs do nothing. The
        // listener is removed right away so no further map events reach this tip.
        _destroyed = true;
        if( !_map.isDestroyingMap() && _actionListener!=null && _map.getEvents() != null ){
            _map.getEvents().unregister(_actionListener);
        }
        // Cleanup is posted to run after pending UI work. Overlay and visible-tip bookkeeping is
        // only undone if the tip is not hidden, because hide already undid it.
        post(new Runnable(){
            public void run() {
                try {
                    if( !_map.isDestroyingMap() ) {
                        if(!_hidden) {
                            _map.removeOverlayedElement();
                            if (_feature != null) {
                                if( _feature.getLayer() != null ) {
                                    _feature.getLayer().removeShowingMapTip();
                                }
                            }
                            _map.removeMapTipVisible(MapTip.this);
                        }

                        if (viewBubble != null && _contentView != null) {
                            ((FrameLayout) viewBubble).removeView(_contentView);
                            _contentView = null;
                        }

                        if (_map != null && viewBubble != null) {
                            _map.getMainView().removeView(viewBubble);
                            viewBubble = null;
                        }

                        _map.getMainView().removeView(MapTip.this);

                    }
                    // References are dropped even while the map itself is being destroyed. After
                    // this, methods that dereference _map throw.
                    _context = null;
                    _layoutParams = null;
                    _coords = null;
                    _map = null;
                    _contentWidth = null;
                    _contentHeight = null;
                    _offsetTopPosition = null;
                    _offsetBottomPosition = null;
                    _offsetLeftPosition = null;
                    _offsetRightPosition = null;
                    _topPosition = null;
                    _leftPosition = null;
                    _feature = null;
                    viewBubble = null;
                    _contentView = null;
                    _viewToChange = null;
                    _centerTo = null;
                    moveExtent = null;

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This method obtains the coordinate point where the anchor of this MapTip is evaluated to draw it.
     * @return anchor Coordinates point associated to this MapTip.
     */
    public Coordinates getAnchor() {
        return _coords;
    }

    /**
     * This value defines if the MapTip should be closed when it's Map is clicked.
     * @return Close on Map Click value of this MapTip.
     */
    public boolean getCloseOnMapClick(){
        return _closeOnMapClick;
    }

    /**
     * Contents the view to use in the MapTip representation.
     * @return View of this MapTip.
     */
    public View getContent(){
        return _contentView;
    }

    /**
     * Defines if the content of this MapTip should be drawn.
     * @return the current MapTip drawContent.
     */
    public boolean getDrawContent() {
        return _drawContent;
    }

    /**
     * Obtains the feature associated to this MapTip.
     * @return feature associated to this MapTip.
     */
    public Feature getFeature() {
        return _feature;
    }

    /**
     * Obtain the last status of the current MapTip.<br>
     * <br>value can be NONE,BEGINGESTURE,MOVINGGESTURE,ENDGESTURE,CHANGINGVIEW,CHANGEDVIEW
     *
     * @return last MapTip status at this moment.
     */
    public String getLastStatus() {
        // Unknown values map to "NONE", the same as the initial state.
        switch ( this.lastStatus ){
            case BEGINGESTURE:
                return "BEGINGESTURE";
            case MOVINGGESTURE:
                return "MOVINGGESTURE";
            case ENDGESTURE:
                return "ENDGESTURE";
            case CHANGINGVIEW:
                return "CHANGINGVIEW";
            case CHANGEDVIEW:
                return "CHANGEDVIEW";
            default:
                return "NONE";
        }
    }

    /**
     * This function return the current RelativeLayout.LayoutParams to know the position and dimensions of the MapTip.
     * @return the actual RelativeLayout.LayoutParams.
     */
    public RelativeLayout.LayoutParams getMapTipLayoutParams(){
        return _layoutParams;
    }

    /**
     * Obtains the current status of the current MapTip.<br>
     * <br>value can be NONE,BEGINGESTURE,MOVINGGESTURE,ENDGESTURE,CHANGINGVIEW,CHANGEDVIEW
     *
     * @return MapTip status at this moment.
     */
    public String getStatus() {
        switch ( this.status ){
            case BEGINGESTURE:
                return "BEGINGESTURE";
            case MOVINGGESTURE:
                return "MOVINGGESTURE";
            case ENDGESTURE:
                return "ENDGESTURE";
            case CHANGINGVIEW:
                return "CHANGINGVIEW";
            case CHANGEDVIEW:
                return "CHANGEDVIEW";
            default:
                return "NONE";
        }
    }

    /**
     * Define if the view associate to the MapTip is visible,.
     * @return true if the View of this MapTip is visible.
     */
    public boolean getViewVisibility(){
        // Throws if called before setMap has built the bubble or after destroy has cleared it.
        return viewBubble.getVisibility() == View.VISIBLE;
    }

    /**
     * Hide the MapTip content.
     * @see #show
     */
    public void hide(){
        if( viewBubble != null ){
            // Captured before posting so repeated hide calls undo the overlay counter and the
            // visible-tip registration only once.
            final boolean alreadyHidden;
            if( !_hidden ){
                _hidden = true;
                alreadyHidden = false;
            }else{
                alreadyHidden = true;
            }
            post( new Runnable(){
                public void run(){
                    if( !alreadyHidden ){
                        if( viewBubble != null ){
                            viewBubble.setVisibility(INVISIBLE);
                        }
                        if( _map != null ){
                            //Control MapTips Stack
                            _map.removeOverlayedElement();
                            // Assumes a feature is set. Only its layer is null-checked.
                            if (_feature.getLayer() != null) {
                                _feature.getLayer().removeShowingMapTip();
                            }
                            _map.removeMapTipVisible(MapTip.this);
                        }
                    }
                    // Any hide or show ends the double-tap "keep invisible" request.
                    keepInvisible = false;
                }
            } );
        }
    }

    /**
     * Indicates if this MapTip is exclusive in the Map context. If it's exclusive, only one MapTip can be open at the same time in the current Map.
     * @return exclusive value of this MapTip.
     * @see #setExclusive
     */
    public boolean isExclusive(){
        return _exclusive;
    }

    /**
     * The coordinate point where this MapTip is located is in the range view of the Map?
     * @return is this MapTip in the range view of the Map?
     */
    public boolean isInViewRange(){
        // In view when the top edge or the bottom edge lies inside the map height and the left or
        // right edge lies inside the map width. So a tip that sticks out on one side still counts
        // as in view.
        int top = getTop();
        int bottom = getBottom();
        int left = getLeft();
        int right = getRight();

        int mapHeight = _map.getActualHeight();
        int mapWidth = _map.getActualWidth();

        return ( (top >= 0) && (top < mapHeight) && ((left >= 0 && left < mapWidth) || (right >= 0 && right < mapWidth)) )
                ||
                ( (bottom > 0) && (bottom <= mapHeight) && ((left >= 0 && left < mapWidth) || (right >= 0 && right < mapWidth)) );
    }

    /**
     * This function define if the MapTip is visible. Visible means not closed or hidden.
     * @return true if this maptip is visible.
     */
    public boolean isVisible(){
        return !_hidden;
    }

    /**
     * Adjust the measure of this MapTip View to overwrite the ViewGroup method. This override is needed to control the dimension of the MapTip and it automatically.
     * @param widthMeasureSpec width of the MapTip view to draw.
     * @param heightMeasureSpec height of the MapTip view to draw.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Overrides the parent's size when this tip's own params ask for more, so the
        // full-map-sized tip set in setMap is not shrunk. For example, params width 1080 against
        // an offered 720 measures EXACTLY 1080.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if( _layoutParams != null ){
            if( _layoutParams.width > width ){
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(_layoutParams.width, MeasureSpec.EXACTLY);
            }
            if( _layoutParams.height > height ){
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(_layoutParams.height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This method repositions the relative view associated to this MapTip based on its anchor location and drawOnTop definition.
     * @see #refresh
     * @see #resizeContent
     * @see #setDrawOnTop
     */
    public void redraw() {
        if( _destroyed ){
            return;
        }
        if(_coords != null && _map != null && !_hidden){
            if( viewBubble != null ){
                Pixel pntPixel;
                // While measuring with an unknown or zero size, the bubble is laid out at the
                // origin so its natural size can be read without the anchor placement clipping it.
                if( _calculatingDimension ){
                    if( _contentHeight == null && _contentWidth == null ){
                        pntPixel = new Pixel(0,0);
                    }else{
                        if( _contentHeight != null && _contentWidth != null && (_contentHeight == 0 || _contentWidth == 0) ){
                            pntPixel = new Pixel(0,0);
                        }else{
                            pntPixel = _map.getPixelFromCoord(_coords);
                        }
                    }
                }else{
                    pntPixel = _map.getPixelFromCoord(_coords);
                }

                int topMapMargin = ((RelativeLayout.LayoutParams)_map.getPanel().getLayoutParams()).topMargin;
                int leftMapMargin = ((RelativeLayout.LayoutParams)_map.getPanel().getLayoutParams()).leftMargin;

                int mapWidth = _map.getWidth();
                int mapHeight = _map.getHeight();

                // Above-anchor mode positions this whole view. Below-anchor mode positions only
                // the bubble inside it.
                if( _drawOnTop ){
                    //place the MapTip over the coordinate point
                    _layoutParams.topMargin  = pntPixel.getY() + topMapMargin/*Valor inicial del layout padre*/;
                    if( _offsetTopPosition != null  ){
                        _layoutParams.topMargin += _offsetTopPosition;
                    }
                    if( _contentHeight != null ){
                        _layoutParams.topMargin -= _contentHeight; //occultate MapTip behind coordinate point
                    }

                    // Example: anchor x 100, panel left margin 0, no offset, width 120 gives
                    // leftMargin 100-60 = 40, so the bubble is horizontally centred on the anchor.
                    _layoutParams.leftMargin = pntPixel.getX() + leftMapMargin/*Valor inicial del layout padre*/;
                    if( _offsetLeftPosition != null  ){
                        _layoutParams.leftMargin += _offsetLeftPosition;
                    }
                    if( _contentWidth != null ){
                        _layoutParams.leftMargin -= _contentWidth/2; //Place MapTip in the center of the coordinate point
                    }

                    //set a rightMargin when the MapTip goes beyond the map width.
                    if( _layoutParams.leftMargin + _layoutParams.width > mapWidth ){
                        _layoutParams.rightMargin = _layoutParams.leftMargin + _layoutParams.width;
                    }else{
                        _layoutParams.rightMargin = 0;
                    }

                    //set a bottomMargin when the MapTip goes beyond the map height.
                    if( _layoutParams.topMargin + _layoutParams.height > topMapMargin + mapHeight ){
                        _layoutParams.bottomMargin = _layoutParams.topMargin + _layoutParams.height;
                    }else{
                        _layoutParams.bottomMargin = 0;
                    }
                    Feature feat = getFeature();
                    // For point features with a marker graphic, the tip is lifted by the marker's
                    // gravity point Y so it sits above the marker rather than at the anchor pixel.
                    if( feat != null && _adjustToGeometry && feat.getGeometry().getType().compareTo("Point") == 0 ){
                        Marker marker = feat.getCurrentMarker() ;
                        if( marker != null ){
                            if( marker.getGraphic() != null && marker.getGravityPoint() != null ){
                                _layoutParams.topMargin -= marker.getGravityPoint().getY();
                            }
                        }
                    }

                    // Stored so processDraw can tell whether the position changed between
                    // measuring passes.
                    _topPosition = _layoutParams.topMargin;
                    _leftPosition = _layoutParams.leftMargin;
                    setLayoutParams(_layoutParams);

                    if( viewBubble != null ){
                        if( !_calculatingDimension ){
                            if( getDrawContent() ){

                                // Runs once after show or a resize. It checks whether the measured
                                // bubble fits in the map area. This assumes _contentHeight and
                                // _contentWidth are set, which the finished measuring phase
                                // guarantees.
                                if( _evaluatePosition ){
                                    int adjustY = 0;
                                    int adjustX = 0;
                                    //Move the map when the MapTip does not fit inside the map view.
                                    int localTopPosition = topMapMargin;
                                    int localBottomPosition = topMapMargin+mapHeight;
                                    int localLeftPosition = 0;
                                    int localRightPosition = mapWidth;
                                    //Correct bellow view
                                    if( _layoutParams.topMargin < localTopPosition ){
                                        adjustY = _layoutParams.topMargin - localTopPosition;
                                        //Make absolute ...
                                        adjustY = -adjustY;
                                    }else{
                                        //Correct above view
                                        if( _layoutParams.topMargin + _contentHeight > localBottomPosition ){
                                            adjustY = (localBottomPosition - (_layoutParams.topMargin + _contentHeight) );
                                            //adjustY is negative ...
                                        }
                                    }

                                    //Correct left view
                                    if( _layoutParams.leftMargin < localLeftPosition ){
                                        adjustX = _layoutParams.leftMargin - localLeftPosition;
                                        //Make absolute ...
                                        adjustX = -adjustX;
                                    }else{
                                        //Correct right view
                                        if( _layoutParams.leftMargin + _contentWidth > localRightPosition ){
                                            adjustX = (localRightPosition - (_layoutParams.leftMargin + _contentWidth) );
                                            //adjustX is negative ...
                                        }
                                    }
                                    _evaluatePosition = false;

                                    //There is a need to adjust the screen? then make it
                                    if( adjustX != 0 || adjustY != 0 ){
                                        Pixel currMapCenterPixel = _map.getPixelFromCoord(_map.getCenter());
                                        Pixel newMapCenterPixel = new Pixel(currMapCenterPixel.getX() - adjustX, currMapCenterPixel.getY() - adjustY);
                                        Coordinates newCenterCoord = _map.getCoordFromPixel(newMapCenterPixel,false );
                                        setDrawContent(false);
                                        _changingView = true;
                                        viewBubble.setVisibility(INVISIBLE);
                                        _centerTo = newCenterCoord;
                                        _forceVisibility = false;

                                        //Force a cleaning and clipping of the clip area
                                        refreshView();

                                        return;
                                    }
                                }
                                // A recentre is still pending, so stay invisible until processDraw
                                // finishes it.
                                if( _centerTo != null ){
                                    return;
                                }else{
                                    // Tips on ignored layers are shown through processDraw's
                                    // forced-visibility path rather than directly here.
                                    if( getFeature() != null && getFeature().getLayer() != null && getFeature().getLayer().isIgnored( ) ){
                                        //If the layer is ignored then force visibility ...
                                        _forceVisibility = true;
                                        refreshView();
                                        return;
                                    }
                                    if( !_hidden  ){
                                        viewBubble.setVisibility(VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // Below-anchor mode only: an anchor outside the current extent marks the tip
                    // out of bounds, which makes processDraw skip it until the anchor returns.
                    if( !_map.getViewExtent().contains(_coords) || pntPixel == null ){
                        if( !_outOfBounds ) {
                            _outOfBounds = true;
                        }
                        return;
                    }else{
                        _outOfBounds = false;
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewBubble.getLayoutParams();
                    if( params == null ){
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    params.leftMargin = pntPixel.getX();
                    params.topMargin = pntPixel.getY() + topMapMargin;
                    String bubbleId = "MIDDLE";
                    //Adjust the position to make able de MapTip to be placed over the coordinate.
                    if( _contentWidth != null ){
                        if( params.leftMargin > leftMapMargin + _contentWidth/2 && params.leftMargin < mapWidth - _contentWidth/2 ){
                            params.leftMargin -= _contentWidth/2; //center the MapTip on the coordinate point.
                            bubbleId = "MIDDLE";
                        }else{
                            if( params.leftMargin <= leftMapMargin + _contentWidth/2 ){
                                if ( _offsetLeftPosition != null ) {
                                    params.leftMargin += _offsetLeftPosition; //apply the left offset.
                                }
                                bubbleId = "LEFT";
                            }else{
                                if( params.leftMargin >= mapWidth - _contentWidth/2 ){
                                    params.leftMargin -= _contentWidth; //avoid MapTip to be out right view.
                                    if ( _offsetRightPosition != null ) {
                                        params.leftMargin += _offsetRightPosition; //apply the right offset.
                                    }
                                    bubbleId = "RIGHT";
                                }
                            }
                        }
                    }

                    if( _contentHeight != null ){
                        params.topMargin -= _contentHeight; //set the MapTip 'behind' the coordinate point.
                    }
                    if( _offsetTopPosition  != null ){
                        params.topMargin += _offsetTopPosition; //apply the top offset.
                    }

                    // No room above, so flip below the anchor. The background image switches
                    // between the upper and lower bubble variants to match the side and alignment
                    // chosen.
                    if( params.topMargin < topMapMargin ){
                        params.topMargin = pntPixel.getY() + topMapMargin; //set the MapTip below the coordinate point.
                        if( _offsetBottomPosition != null ) {
                            params.topMargin += _offsetBottomPosition; //apply the bottom offset.
                        }

                        if( _contentView != null ){
                            if( bubbleId.compareTo("MIDDLE") == 0 ){
                                _contentView.setBackgroundResource(_map.getContext().getResources().getIdentifier("bub_dc","drawable", _map.getContext().getPackageName()));
                            }else if( bubbleId.compareTo("LEFT") == 0 ){
                                _contentView.setBackgroundResource(_map.getContext().getResources().getIdentifier("bub_dl","drawable", _map.getContext().getPackageName()));
                            }else{
                                _contentView.setBackgroundResource(_map.getContext().getResources().getIdentifier("bub_dr","drawable", _map.getContext().getPackageName()));
                            }
                        }
                    }else{
                        if( _contentView != null ){
                            if( bubbleId.compareTo("MIDDLE") == 0 ){
                                _contentView.setBackgroundResource(_map.getContext().getResources().getIdentifier("bub_uc","drawable", _map.getContext().getPackageName()));
                            }else if( bubbleId.compareTo("LEFT") == 0 ){
                                _contentView.setBackgroundResource(_map.getContext().getResources().getIdentifier("bub_ul","drawable", _map.getContext().getPackageName()));
                            }else{
                                _contentView.setBackgroundResource(_map.getContext().getResources().getIdentifier("bub_ur","drawable", _map.getContext().getPackageName()));
                            }
                        }
                    }

                    _topPosition = params.topMargin;
                    _leftPosition = params.leftMargin;
                    // While the map is moving, the stored position is computed but not applied,
                    // and the bubble stays hidden until the gesture ends.
                    if( moveExtent == null ){
                        viewBubble.setLayoutParams(params);
                    }else{
                        viewBubble.setVisibility(INVISIBLE);
                    }

                    if( viewBubble != null ){
                        if( !_calculatingDimension ){
                            //Control the MapTips after the control of the size and position
                            if( getDrawContent() ){
                                if( getFeature() != null && getFeature().getLayer() != null && getFeature().getLayer().isIgnored( ) ){
                                    //If the layer is ignored then force visibility ...
                                    _forceVisibility = true;
                                    refreshView();
                                    return;
                                }
                                if( !_hidden){
                                    viewBubble.setVisibility(VISIBLE);
                                }
                            }
                        }
                    }

                }
            }
        }else{
            // No anchor, no map, or hidden: keep the bubble invisible.
            if( viewBubble!= null ){
                viewBubble.setVisibility(INVISIBLE);
            }
        }

    }

    /**
     * Called to complete redraw of the MapTip if is already visible and in view.
     */
    public void refresh(){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                redraw();
            }
        });
    }

    /**
     * Called to complete resize of the MapTip.
     * @see #refresh
     */
    public void resizeContent(){
        // A visible tip is hidden and re-measured on the UI thread. A hidden one only gets its
        // flags reset, so it is re-measured when it is shown.
        if( isVisible() ){
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if( viewBubble != null ){
                        viewBubble.setVisibility(INVISIBLE);
                    }
                    resetDimensions();
                    invalidate();
                }
            });
        }else{
            resetDimensions();
        }
    }

    /**
     * Define if the MapTip have to adjust to its underlying feature type geometry point.
     * By default its false.
     * @param adjustToGeometry define if the MapTip have to adjust to its geometry ( point ) if the geometry is a Point.
     */
    public void setAdjustToGeometry(Boolean adjustToGeometry) {
        // A null argument leaves the current value unchanged. The same applies to the other
        // Boolean setters.
        if( adjustToGeometry != null ){
            this._adjustToGeometry = adjustToGeometry;
        }
    }

    /**
     * Define if the MapTip should be closed when it's container view is clicked.
     * @param closeOnClick define if the MapTip should be closed when it's container view is clicked.
     */
    public void setCloseOnClick(Boolean closeOnClick) {
        if( closeOnClick != null ){
            this._closeOnClick = closeOnClick;
        }
    }

    /**
     * Define if the MapTip should be closed when it's Map is clicked.
     * @param closeOnMapClick define if the MapTip should be closed when it's Map is clicked.
     */
    public void setCloseOnMapClick(Boolean closeOnMapClick) {
        if( closeOnMapClick != null ){
            this._closeOnMapClick = closeOnMapClick;
        }
    }

    /**
     * Settings of Content View.
     * @param contentView new view to set as the MapTip content. Not null.
     */
    public void setContent(View contentView){
        _contentView = contentView;
    }

    /**
     * Settings of anchor Coordinates.
     * @param nx new X coordinates to set as anchor for this MapTip.
     * @param ny new Y coordinates to set as anchor for this MapTip.
     * @param pntProjection projection of the new anchor coordinates for this MapTip.
     */
    public void setCoordinates(double nx, double ny, String pntProjection) {
        // Updates the existing instance in place, so any other holder of that Coordinates object
        // sees the new values too.
        if( _coords == null ){
            _coords = new Coordinates( nx, ny, pntProjection );
        }else{
            _coords.setValues(nx,ny, pntProjection);
        }
    }

    /**
     * Settings of anchor Coordinates.
     * @param pntCoords new coordinates to set as anchor for this MapTip.
     */
    public void setCoordinates(Coordinates pntCoords) {
        // Copies the values rather than keeping pntCoords, unless no anchor existed yet and a new
        // one is created.
        setCoordinates(pntCoords.getX(), pntCoords.getY(), pntCoords.getProjection());
    }

    /**
     * Defines if the content of this MapTip should be drawn.
     * @param drawContent indicates if the content of this MapTip should be drawn or not.
     */
    public void setDrawContent(boolean drawContent){
        _drawContent = drawContent;
    }

    /**
     * Define if the MapTip is on top or below the anchor point.
     * @param drawOnTop define if the MapTip is on top or below the anchor point.
     */
    public void setDrawOnTop(Boolean drawOnTop) {
        if( drawOnTop != null ){
            this._drawOnTop = drawOnTop;
        }
    }

    /**
     * Activate a visual behavior mode for this MapTip ( closing others ) or not.
     * @param exclusive indicates if this MapTip have a exclusive behavior mode in its Map context.
     * @see #isExclusive()
     */
    public void setExclusive(Boolean exclusive){
        if( exclusive != null ){
            _exclusive = exclusive;
        }
    }

    /**
     * Settings of Features.
     * @param nfeature new feature to set as associated element of this MapTip.
     */
    public void setFeature(Feature nfeature) {
        _feature = nfeature;
    }

    /**
     * Settings of LayoutParams for this MapTip representation.
     * @param wd new width of the RelativeLayout.LayoutParams to set as this MapTip layout.
     * @param hg new height of the RelativeLayout.LayoutParams to set as this MapTip layout.
     */
    public void setLayoutParams( int wd, int hg ){
        _layoutParams = new RelativeLayout.LayoutParams(wd, hg);
    }

    /**
     * Settings of LayoutParams for this MapTip representation.
     * @param wd new width of the RelativeLayout.LayoutParams to set as this MapTip layout.
     * @param hg new height of the RelativeLayout.LayoutParams to set as this MapTip layout.
     * @param left new left position of the start point of the marker.
     * @param top new top position of the start point of the marker.
     */
    public void setLayoutParams( int wd, int hg, int left, int top ){
        setLayoutParams ( wd, hg );
        setLayoutPosition( left, top );
    }

    /**
     * Settings of MapTip position.
     * @param left new left position of the start point of the marker.
     * @param top new top position of the start point of the marker.
     * @see Pixel
     */
    public void setLayoutPosition( int left, int top ){
        if( _layoutParams != null ){
            _layoutParams.leftMargin = left;
            _layoutParams.topMargin = top;
        }
    }

    /**
     * Define the Map component associated to this MapTip.
     * @param aMap the Map associated to this MapTip.
     */
    public void setMap(Map aMap) {
        // Must be called once, after the feature and content are set. It registers the listener,
        // builds the bubble, adds this tip to the map's main view and increments the overlay
        // counters.
        _map = aMap;
        // Sent before this tip's own listener is registered, so this tip does not receive its own
        // close request.
        if(_exclusive && _map.getEvents() != null){
            StringUtils.trigger("forceclosemaptip", _map.getEvents());
        }

        //Action listener and associated objects
        _actionListener = new ActionListener(){
            public boolean actionPerformed(Event evtAction) {

                if( evtAction.getType().compareTo("zoomchanged") == 0 ||
                        evtAction.getType().compareTo("extentchanged") == 0 ){

                    // Skipped during a view change, whose end is handled by "viewchanged".
                    if( !_changingView && !_hidden ){
                        // Only to evaluate in zoom and position changes and if this MapTip is viewVisible.
                        redraw();
                    }
                }else if(evtAction.getType().compareTo("mapdragbegin") == 0 ||
                        evtAction.getType().compareTo("mapdragging") == 0 ||
                        evtAction.getType().compareTo("beginzooming") == 0 ||
                        evtAction.getType().compareTo("mapgesturebegin") == 0 ||
                        evtAction.getType().compareTo("mapgesturedragging") == 0 ||
                        evtAction.getType().compareTo("mapgesturezooming") == 0){

                    // A non-null moveExtent marks a map movement in progress. redraw and
                    // processDraw use it to keep the bubble hidden.
                    moveExtent = (Extent)evtAction.getObject();

                    if( getDrawContent() && !_outOfBounds ){
                        if( !_hidden ){
                            setDrawContent(false);
                            if( viewBubble != null ){
                                viewBubble.setVisibility(INVISIBLE);
                                refreshView();
                            }
                        }
                    }

                    // lastStatus keeps the previous state so getLastStatus can report the
                    // transition.
                    lastStatus = status;

                    if(evtAction.getType().compareTo("mapdragging") == 0 ||
                            evtAction.getType().compareTo("mapgesturedragging") == 0 ||
                            evtAction.getType().compareTo("mapgesturezooming") == 0) status = MOVINGGESTURE;
                    else status = BEGINGESTURE;
                }else if(evtAction.getType().compareTo("mapdragend") == 0 ||
                        evtAction.getType().compareTo("endzooming") == 0 ||
                        evtAction.getType().compareTo("mapgestureend") == 0){

                    moveExtent = null;
                    if( !_outOfBounds && !_hidden){
                        setDrawContent(true);
                        if( viewBubble != null ){
                            if( getFeature() != null && getFeature().getLayer() != null && getFeature().getLayer().isIgnored( ) ){
                                //If the layer is ignored then force visibility ...
                                _forceVisibility = true;
                                refreshView();
                            }else{
                                // After a drag the bubble is shown at once. After a zoom it waits
                                // for the forced-visibility path in processDraw, once the new
                                // position is known.
                                if( evtAction.getType().compareTo("mapdragend") == 0 || evtAction.getType().compareTo("mapgestureend") == 0  ){
                                    if(!_hidden){
                                        viewBubble.setVisibility(VISIBLE);
                                    }
                                }else{
                                    _forceVisibility = true;
                                    refreshView();
                                }
                            }
                        }
                    }
                    lastStatus = status;
                    status = ENDGESTURE;
                }else if(evtAction.getType().compareTo("delayedchangeview") == 0 ){
                    //Hide the MapTip while the view is being changed.
                    if( !_hidden ){
                        // The bubble is hidden and processDraw is armed to take this tip off the
                        // overlay counter. An out-of-range tip may not be drawn, so its
                        // processDraw is called directly.
                        viewBubble.setVisibility(INVISIBLE);
                        _removeFromMapOverlayedList = true;

                        _viewToChange = (String)evtAction.getObject();
                        _changingView = true;

                        //Force a cleaning and clipping of the clip area
                        if( !isInViewRange() ){
                            processDraw(false);
                        }else{
                            refreshView();
                        }
                    }
                    lastStatus = status;
                    status = CHANGINGVIEW;

                }else if(evtAction.getType().compareTo("viewchanged") == 0 ){
                    //Used to place MapTip on top of the Map after a view change.
                    if( !_hidden ){
                        // Only tips that went through "delayedchangeview" re-register on the
                        // overlay counter, so it stays balanced.
                        if( _removeFromMapOverlayedList ){
                            _removeFromMapOverlayedList = false;
                            _map.addOverlayedElement();
                            if( _map.getEvents() != null ){
                                StringUtils.trigger("addoverlayedelement", _map.getEvents());
                            }
                            _viewToChange = null;
                            redraw();
                            _changingView = false;
                        }
                    }
                    lastStatus = status;
                    status = CHANGEDVIEW;
                }else if(evtAction.getType().compareTo("resize") == 0 ){
                    //Resize the MapTip
                    _layoutParams.width = _map.getWidth();
                    _layoutParams.height = _map.getHeight();
                    setLayoutParams(_layoutParams);
                    if( !_hidden ){
                        hide();
                        show();
                    }
                }else if(evtAction.getType().compareTo("doubletapzooming") == 0 ){
                    //Stop the MapTip visibility change
                    keepInvisible = true;
                }
                // Returning false lets other listeners also receive the event.
                return false;
            }
        };

        if( _map.getEvents() != null ){
            _map.getEvents().register(_actionListener, "zoomchanged");  //Update position and dimension
            _map.getEvents().register(_actionListener, "extentchanged"); //Update position and dimension
            _map.getEvents().register(_actionListener, "mapdragbegin");
            _map.getEvents().register(_actionListener, "mapdragging");
            _map.getEvents().register(_actionListener, "mapdragend");
            _map.getEvents().register(_actionListener, "viewchanged");
            _map.getEvents().register(_actionListener, "delayedchangeview");  //Update visibility
            _map.getEvents().register(_actionListener, "beginzooming");  //Update visibility when zooming.
            _map.getEvents().register(_actionListener, "endzooming");  //Update visibility when zooming.
            _map.getEvents().register(_actionListener, "mapgesturebegin");
            _map.getEvents().register(_actionListener, "mapgesturedragging");
            _map.getEvents().register(_actionListener, "mapgesturezooming");
            _map.getEvents().register(_actionListener, "mapgestureend");
            _map.getEvents().register(_actionListener, "resize");
            _map.getEvents().register(_actionListener, "doubletapzooming");
        }

        //Build the container view the first time.
        if( viewBubble == null ){
            viewBubble = new FrameLayout(_context);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewBubble.setLayoutParams(params);
            if( _contentView != null ){
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                _contentView.setBackgroundResource(aMap.getContext().getResources().getIdentifier("bub_uc","drawable",aMap.getContext().getPackageName()));
                if( _contentView.getParent() != null ){
                    ((ViewGroup)_contentView.getParent()).removeView(_contentView);
                }
                //Notify that the MapTip is going to be shown.
                if( _map.getEvents() != null  ){
                    _map.getEvents().trigger( new Event("onbeforeshowmaptip", getFeature()) );
                }

                //Set the component view to the container of the MapTip.
                ((FrameLayout)viewBubble).addView(_contentView,params);
            }
            //Settings action on the MapTip.
            //If the MapTip should be closed when the MapTip component is clicked.
            if( _closeOnClick ){
                // Closing on click and swallowing touches are exclusive. Without close-on-click,
                // touches on the bubble are consumed so they do not reach the map underneath.
                viewBubble.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hide();
                    }
                });
            }else{
                //Consume the touches on the MapTip component.
                viewBubble.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true; // prevent event propagation
                    }
                });
            }

            //Add this component to the view.
            _layoutParams.topMargin = 0;
            _layoutParams.leftMargin = 0;
            _layoutParams.width = _map.getWidth();
            _layoutParams.height = _map.getHeight();

            this.addView(viewBubble);

            _map.getMainView().addView(this, _layoutParams);
            // Starts invisible. It is shown only after the measuring loop in processDraw has
            // settled its size and position.
            viewBubble.setVisibility(INVISIBLE);

            _calculatingDimension = true;
            _calculatingPosition = true;
            if( _drawOnTop ){
                _evaluatePosition = true;
            }

            //Control MapTips Stack
            _map.addOverlayedElement(); //Increase the MapTip counter
            // Requires a feature with a layer. Unlike hide and show, this is not null-checked.
            _feature.getLayer().addShowingMapTip();
            _map.addMapTipVisible(this);

            if( _map.getEvents() != null ){
                StringUtils.trigger("addoverlayedelement", _map.getEvents());
            }
        }
    }

    /**
     * Sets the offset values of this MapTip computed from its content view.
     */
    public void setOffsetValues(Integer offsetTopMaptip, Integer offsetLeftMaptip, Integer offsetBottomMaptip, Integer offsetRightMaptip){
        _offsetTopPosition = offsetTopMaptip;
        _offsetBottomPosition = offsetBottomMaptip;
        _offsetLeftPosition = offsetLeftMaptip;
        _offsetRightPosition = offsetRightMaptip;
    }

    /**
     * Shows the content of the MapTip over its anchor point.
     * @see #hide
     * @see #setCoordinates
     */
    public void show(){
        if( _destroyed ){
            return;
        }
        if( viewBubble != null ){
            post( new Runnable(){
                public void run(){
                    // Acting only when hidden keeps the overlay counter and visible-tip
                    // registration from being incremented twice for one show.
                    if( _hidden ){
                        if(_exclusive && _map.getEvents() != null){
                            StringUtils.trigger("forceclosemaptip", _map.getEvents());
                        }
                        if( _map.getEvents() != null  ){
                            _map.getEvents().trigger( new Event("onbeforeshowmaptip", getFeature()) );
                        }

                        if( _drawOnTop ){
                            _evaluatePosition = true;
                        }

                        _hidden = false;
                        // Re-attaches the content to the bubble if something else took it. This
                        // assumes setContent was called with a non-null view.
                        ViewGroup pr = (ViewGroup) _contentView.getParent();
                        if( pr != null ){
                            if( viewBubble != pr ){
                                ((ViewGroup)_contentView.getParent()).removeView(_contentView);
                                ((FrameLayout)viewBubble).addView(_contentView);
                            }
                        }
                        redraw();

                        // If redraw scheduled a recentre, visibility is restored later by
                        // processDraw.
                        if(_centerTo == null){
                            viewBubble.setVisibility(VISIBLE);
                        }

                        if( _map != null ){
                            _map.addOverlayedElement();
                            if (_feature.getLayer() != null) {
                                _feature.getLayer().addShowingMapTip();
                            }
                            _map.addMapTipVisible(MapTip.this);
                            if( _map.getEvents() != null ){
                                StringUtils.trigger("addoverlayedelement", _map.getEvents());
                            }
                        }
                    }
                    keepInvisible = false;
                }
            } );
        }
    }
}
