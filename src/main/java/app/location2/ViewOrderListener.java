/*
 * On a map resize, an added overlay element or a view change, brings the app's map views forward
 * and then its map buttons, so the buttons end up above the views. A view change also notifies the
 * app.
 */
package app.location2;

import android.view.View;
import android.widget.ImageButton;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;

import java.util.ArrayList;

public class ViewOrderListener implements ActionListener {
    public final RouteMapController owner;

    public ViewOrderListener(RouteMapController owner) {
        this.owner = owner;
    }

    @Override
    public boolean actionPerformed(Event e) {
        if (e.getType().compareTo("mapviewresized") == 0 || e.getType().compareTo("addoverlayedelement") == 0 || e.getType().compareTo("viewchanged") == 0){
            ArrayList<View> views = owner.appInterface.getAppMapViews();
            int size = views.size();
            // Each bringToFront moves a view to the top of its parent's drawing order, so the last
            // item in each list ends up frontmost.
            for (int i = 0; i < size; i++){
                views.get(i).bringToFront();
            }
            ArrayList<ImageButton> buttons = owner.appInterface.getAppMapButtons();
            size = buttons.size();
            for (int i = 0; i < size; i++){
                buttons.get(i).bringToFront();
            }
            if (e.getType().compareTo("viewchanged") == 0){
                owner.appInterface.onViewChanged();
            }
        }
        return false;
    }
}
