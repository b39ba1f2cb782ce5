/*
 * Event handler installed by SelectionMoveFeature that decides which feature the move control
 * holds and when map gestures are blocked. Touching a feature with a temporary id takes that
 * feature, or releases it if it is already held. Hovering over the held feature marks it as under
 * the finger and, unless selection is required and missing, disables the gesture control. A map
 * click, removal of the held feature, or the end of a gesture, a drag or a zoom releases it.
 */
package app.location2;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;

public class SelectionEventListener implements ActionListener {

    public final SelectionMoveFeature moveFeature;

    public SelectionEventListener(SelectionMoveFeature moveFeature) {
        this.moveFeature = moveFeature;
    }

    @Override
    public boolean actionPerformed(Event e) {
        // Any non-null touched feature returns true, including one whose id is not temporary and
        // so is ignored.
        if (e.getType().equals("featuretouched")) {
            if (e.getObject() != null) {
                Feature feature = (Feature) e.getObject();
                if (moveFeature.controller.isTemporaryId(feature.getId())) {
                    /* Touching the feature already taken releases it; touching another one takes it */
                    if (moveFeature._featureTouched != null && moveFeature._featureTouched.getId().compareTo(feature.getId()) == 0) {
                        if (moveFeature._featureTouched != null && moveFeature._featureTouched.getId().compareTo(feature.getId()) == 0) {
                            moveFeature.clearFeatureTouched();
                            moveFeature._overFeature = false;
                        }
                    } else {
                        moveFeature.setFeatureTouched(feature);
                        // The start pixel is the centre of the feature's bounds, read after
                        // setFeatureTouched and also stored as the former pixel, so both positions
                        // begin at that centre.
                        moveFeature._initialPixel = moveFeature.getMap().getPixelFromCoord(moveFeature._featureTouched.getGeometry().getBounds().getCenter());
                        moveFeature._formerPx = moveFeature._initialPixel;
                        moveFeature._overFeature = false;
                    }
                }
                return true;
            }
        /* When selection a feature is possible to move it */
        } else if (e.getType().equals("featureover")) {
            if (e.getObject() != null) {
                if (moveFeature._featureTouched != null) {
                    Feature feature = (Feature) e.getObject();
                    if (moveFeature._featureTouched.getId().compareTo(feature.getId()) == 0) {
                        moveFeature._overFeature = true;
                        // With moveIfSelectedOnly, an unselected held feature is still marked as
                        // over, but gestures stay enabled.
                        if (moveFeature.moveIfSelectedOnly) {
                            if (!moveFeature._featureTouched.isSelected()) {
                                return true;
                            }
                        }
                        if (moveFeature.gestureControl != null) {
                            // The flag is set before the attempt, so it stays true even if firing
                            // the event or disabling the control throws.
                            moveFeature.gestureControlDisabled = true;
                            try {
                                moveFeature._map.getEvents().trigger(new Event("actionprocessed"));
                                moveFeature.gestureControl.setEnabled(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                return true;
            }
        /* Disable move feature when clicked on map */
        } else if (e.getType().equals("mapclicked")) {
            // A map click releases the held feature only when its layer is set to unselect
            // features on map click.
            if (moveFeature._featureTouched != null && moveFeature._featureTouched.getLayer().getUnselectFeaturesOnMapClick()) {
                moveFeature.clearFeatureTouched();
                moveFeature._overFeature = false;
            }
        } else if (e.getType().equals("removefeature")) {
            if (e.getObject() != null) {
                Feature feature = (Feature) e.getObject();
                // Only removal of the held feature clears it; removals of other features are
                // ignored.
                if (moveFeature._featureTouched != null && moveFeature._featureTouched.getId().compareTo(feature.getId()) == 0) {
                    moveFeature.clearFeatureTouched();
                    moveFeature._overFeature = false;
                }
            }
        /* On gesture end Move feature should recover to the inial state */
        } else if (e.getType().equals("mapgestureend") || e.getType().equals("mapgesturedragging") || e.getType().equals("mapgesturezooming")) {
            if (moveFeature._featureTouched != null) {
                // Unlike the other release paths, this one also unselects the feature.
                moveFeature._featureTouched.unselect();
                moveFeature.clearFeatureTouched();
                moveFeature._overFeature = false;
            }
        }
        return false;
    }
}
