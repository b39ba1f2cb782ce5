package app.tabs;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import app.activitytab.RouteMapFragment;

import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Adaptador de las pestañas de la actividad de ruta. Se encarga de proporcionar los distintos elementos
 * que puede tener la pestaña del mapa.
 *
 */
public class RouteTabAdapter extends ComponentRegistry {

    /**
     * Enumeración de tipos de fragmentos utilizados en las pestañas.
     */
    public enum TabType {
        MAP
    }

    /**
     * Pages come from the fragment manager passed in; the page count follows TabType.
     */
    public RouteTabAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public int getCount() {
        // One page per TabType value, so adding an enum constant adds a page.
        return TabType.values().length;
    }

    @Override
    public Fragment getItem(int position) {
        return new RouteMapFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return an existing fragment rather than a new one, so the map
        // reference is refreshed on every call.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

        // Rellenamos la referencia al mapa.
        if (TabType.values()[position] == TabType.MAP && context instanceof RouteMapActivity) {
            mapFragment = (RouteMapFragment) createdFragment;
        }

        return createdFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without a context no string resource can be read, so an empty title is returned.
        if (context != null) {
            switch (TabType.values()[position]) {
                case MAP:
                    return context.getString(R.string.title_fragment_map);
                default:
                    return "";
            }
        } else {
            return "";
        }
    }
}
