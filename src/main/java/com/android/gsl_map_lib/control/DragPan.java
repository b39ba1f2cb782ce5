/*
 * Pans a map by dragging. One touch listener is attached to the map panel and the Google overlay
 * panel while the control is active, and it runs a press, move, release sequence. A press records
 * the start pixel, captures the screen into a bitmap view and suspends feature touching. Moves
 * shift that bitmap as the finger travels, subject to step thresholds and the map's maximum
 * extent. The release recentres the map once by the accepted offset, fires "mapdragend" and
 * restores drawing. Processed-action and feature-touched events from the map also dismiss the
 * capture.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.util.StringUtils;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.ImageViewPanel;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.google.android.gms.maps.GoogleMap;

public class DragPan extends Control {
    /**
     * Screen pixel where the current drag was pressed. Every offset is measured from it.
     */
    public Pixel _initPx;
    /**
     * Last move position that passed the threshold and extent checks. The release recentres the
     * map to this point, not to the release point.
     */
    public Pixel _formerPx;
    /**
     * When false, moves are ignored. The bitmap never shifts, and the release sees no displacement
     * from the press.
     */
    public boolean _panned = true;
    /**
     * Set on press and cleared on release. Moves and the release's map update are skipped unless a
     * press was handled first.
     */
    public boolean _panStarted = false;
    /**
     * Feature-touching state saved at press, so the release can restore it after the drag suspends
     * it.
     */
    public boolean _mapTouchingFeaturesEnabled;
    /**
     * Minimum offset in pixels on either axis from the press point before movement counts as a
     * drag rather than a tap.
     */
    public double _minDisplacement = 2;
    /**
     * Minimum step in pixels on either axis from the last accepted point before a move is
     * accepted. Smaller steps are skipped, so the bitmap moves in jumps.
     */
    public double _displacementPrecision = 25;
    public ImageViewPanel screenCaptureView = null;
    public boolean enabled = true;
    public ViewGroup mParent;

    /**
     * Returns _consumeEvent in every branch, and init sets that to false.
     */
    public View.OnTouchListener _handler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Touches while the control is inactive or disabled pass through without starting or
            // tracking a drag.
            if (!_active || !enabled) {
                return _consumeEvent;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (mParent != null) {
                    // Keeps the parent ViewGroup from intercepting the rest of this gesture, for
                    // example as a scroll.
                    mParent.requestDisallowInterceptTouchEvent(true);
                }

                _panStarted = true;
                _initPx = new Pixel((int) event.getX(), (int) event.getY());
                _formerPx = new Pixel((int) event.getX(), (int) event.getY());
                screenCaptureView = _map.getScreenCaptureView();

                // With the plain map, drawing is paused and the capture view is refreshed from the
                // panel. With the Google view visible, the bitmap comes from an asynchronous
                // snapshot, so it may arrive after the first moves.
                if (!_map.googleMapsViewVisible()) {
                    if (screenCaptureView != null) {
                        _map.getMainPanel().disableDrawing();
                        screenCaptureView.updateView();
                        screenCaptureView.requestFocus();
                    }
                } else {
                    if (screenCaptureView != null) {
                        _map.getGoogleView().getGoogleMapObject().setDrawingCacheEnabled(true);
                        _map.getGoogleView().getGoogleMapObject().getGoogleMap().snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                screenCaptureView.setScreenBitmap(bitmap);
                                screenCaptureView.updateView();
                                screenCaptureView.requestFocus();
                            }
                        });
                    }
                }

                //Deactivate FeatureTouching
                _mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
                // Feature touching is turned off only if it was on. The release writes the saved
                // value back either way.
                if (_mapTouchingFeaturesEnabled) {
                    _map.setTouchingFeaturesEnabledValue(false);
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {

                if (mParent != null) {
                    mParent.requestDisallowInterceptTouchEvent(true);
                }

                if (_panStarted) {
                    Pixel px = new Pixel((int) event.getX(), (int) event.getY());
                    // The offset uses the last accepted move point, so a small slide after it does
                    // not move the map. Example: press at (100,100), accepted move at (130,100),
                    // release at (135,100): dx is 30 and the map is recentred for (130,100).
                    double dx = _formerPx.getX() - _initPx.getX();
                    double dy = _formerPx.getY() - _initPx.getY();
                    // A release within _minDisplacement of the start, or exactly at the start,
                    // counts as a tap and does not move the map; neither does a cancelled gesture.
                    if (!(Math.abs(dx) > _minDisplacement || Math.abs(dy) > _minDisplacement)
                            || px.getX() == _initPx.getX() && px.getY() == _initPx.getY()
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        //do nothing
                    } else {
                        _move(_formerPx);
                    }
                    // These finishing steps also run for taps and cancels, so listeners get
                    // "mapdragend" after each press handled here.
                    getMap().setDragging(false);
                    if (_map.googleMapsViewVisible()) {
                        _map.getGoogleView().redrawOverlay();
                    }

                    StringUtils.fireEvent("mapdragend",_map.getEvents());

                    _map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
                    _panStarted = false;
                }

                // Runs even when no pan started, so the capture bitmap is always dismissed on
                // release or cancel.
                _map.deactivateBitmapPanel();

                // With the Google view, the capture view is only hidden and kept. Otherwise the
                // reference is dropped and the panel, paused at press, draws again.
                if (_map.googleMapsViewVisible()) {
                    if (screenCaptureView != null) {
                        screenCaptureView.setVisible(false);
                    }
                } else {
                    screenCaptureView = null;
                    _map.getMainPanel().enableDrawing();
                    _map.getMainPanel().invalidate();
                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (_panned && _panStarted) {
                    if (mParent != null) {
                        mParent.requestDisallowInterceptTouchEvent(true);
                    }

                    // Fired on each move event while a drag is in progress, before the thresholds
                    // are checked.
                    StringUtils.fireEvent("mapdragging",_map.getEvents());
                    getMap().setDragging(true);

                    // dx and dy are the total offset from the press point. The displacement
                    // variables below are the step since the last accepted point.
                    double dx = (double) ((int)event.getX() - _initPx.getX());
                    double dy = ((int)event.getY() - _initPx.getY());

                    double horizontalDisplacement = ((int)event.getX() - _formerPx.getX());
                    double verticalDisplacement = ((int)event.getY() - _formerPx.getY());

                    // Example with the defaults 2 and 25: press at (100,100), then a move to
                    // (110,100) gives a total of 10 but a step of only 10, so it is skipped. A
                    // move to (130,100) gives a step of 30 and is accepted.
                    if ((Math.abs(dx) > _minDisplacement || Math.abs(dy) > _minDisplacement) &&
                            (Math.abs(horizontalDisplacement) > _displacementPrecision ||
                                    Math.abs(verticalDisplacement) > _displacementPrecision)) {

                        // centerAhead is the screen pixel that would become the map centre after
                        // this drag, found by shifting the centre against the offset.
                        Pixel center = new Pixel(Math.round(_map.getWidth() / 2),
                                Math.round(_map.getHeight() / 2));
                        Pixel centerAhead = new Pixel(((center.getX() - (int) dx)),
                                (center.getY() - (int) dy));

                        // Accepted only when no maximum extent is set, or when both the view
                        // extent after panning to this point and the coordinate under centerAhead
                        // lie within it. Otherwise _formerPx keeps its last value, so the pan
                        // stops at the boundary.
                        if ((_map.getMaxExtent() == null
                                || _map.getMaxExtent().contains(getMoveExtent(new Pixel((int)event.getX(),(int)event.getY())), true)) &&
                                (_map.getMaxExtent() == null
                                        || _map.getMaxExtent().contains(_map.getCoordFromPixel(centerAhead,false)))) {

                            _formerPx.setX((int)event.getX());
                            _formerPx.setY((int)event.getY());

                            // move the screen capture bitmap along with the drag
                            if (screenCaptureView != null) {
                                // Shifted by the total offset from the press, not by the step.
                                screenCaptureView.displaceImage(dx, dy);
                            }
                        }
                    }
                }
            }
            return _consumeEvent;
        }
    };

    public DragPan() {
        super();
        init();
    }

    public DragPan(boolean isToggle) {
        super(isToggle);
        init();
    }

    public DragPan(boolean isToggle, ViewGroup parent) {
        super(isToggle);
        mParent = parent;
        init();
    }

    /**
     * Converts the press and target pixels to map coordinates and moves the centre opposite to
     * their difference, so the content under the finger follows it. Example: if the target lies 50
     * units east of the press point, the centre moves 50 units west.
     */
    private void _move(Pixel px) {
        Coordinates initCoord = _map.getCoordFromPixel(_initPx,false);
        Coordinates endCoord = _map.getCoordFromPixel(px,false);
        double dx = endCoord.getX() - initCoord.getX();
        double dy = endCoord.getY() - initCoord.getY();
        double newCenterX = _map.getCenter().getX() - dx;
        double newCenterY = _map.getCenter().getY() - dy;
        Coordinates newCenter = new Coordinates(newCenterX, newCenterY,endCoord.getProjection());
        _map.moveTo(newCenter);
    }

    /**
     * Same arithmetic as _move, but returns the extent the map would show at that centre without
     * moving it. Used for the bound check during drags.
     */
    private Extent getMoveExtent(Pixel px) {
        Coordinates initCoord = _map.getCoordFromPixel(_initPx,false);
        Coordinates endCoord = _map.getCoordFromPixel(px,false);
        double dx = endCoord.getX() - initCoord.getX();
        double dy = endCoord.getY() - initCoord.getY();
        double newCenterX = _map.getCenter().getX() - dx;
        double newCenterY = _map.getCenter().getY() - dy;
        Coordinates newCenter = new Coordinates(newCenterX, newCenterY, endCoord.getProjection());
        return _map.calculateExtent(newCenter);
    }

    @Override
    public void activate() {
        // Registers the handler on the map panel and, when present, on the Google overlay panel,
        // so drags work over either view. Nothing is registered if no map or panel is attached at
        // activation.
        super.activate();
        if ( _map != null && _map.getPanel() != null) {
            _map.getPanel().addTouchListener(_handler, DragPan.class);
            if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null) {
                _map.getGoogleView().getOverlayPanel().addTouchListener(_handler, DragPan.class);
            }
        }
    }

    @Override
    public void deactivate() {
        // Removes the handler from both panels before the base deactivation runs.
        if ( _map != null && _map.getPanel() != null) {
            _map.getPanel().removeTouchListener(_handler);
            if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null) {
                _map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
            }
        }
        super.deactivate();
    }


    /**
     * Shared setup for every constructor: handler results are not consumed, and the control is
     * marked as a toggle and an excluder.
     */
    public void init() {
        _consumeEvent = false;
        _isToggle = true;
        _isExcluder = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDisplacementPrecision(double displacementPrecision) {
        _displacementPrecision = displacementPrecision;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setMap (final Map map) {
        super.setMap(map);

        // When the map reports a processed action or a touched feature, the capture is dismissed
        // and normal drawing resumes, as on release.
        ActionListener _actionListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getType().compareTo("actionprocessed") == 0 ||
                        event.getType().compareTo("featuretouched") == 0) {
                    if (_map.googleMapsViewVisible()) {
                        if (screenCaptureView != null) {
                            screenCaptureView.setVisible(false);
                        }
                    } else {
                        _map.deactivateBitmapPanel();
                        _map.getMainPanel().enableDrawing();
                        _map.getMainView().invalidate();
                    }
                }
                return false;
            }
        };

        // Uses _map, which must be set by super.setMap. Each call registers a new listener.
        _map.getEvents().register(_actionListener,"actionprocessed");
        _map.getEvents().register(_actionListener,"featuretouched");
    }

    public void setMinDisplacement(double minDisplacement) {
        _minDisplacement = minDisplacement;
    }

    public void setPanned(boolean panned) {
        this._panned = panned;
    }
}
