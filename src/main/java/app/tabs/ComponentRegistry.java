package app.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.activitytab.RouteMapFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Implementación de la clase ComponentRegistry. Se encarga de mantener referencias
 * a fragments para actualizarlos directamente desde otras actividades sin tener que crearlos nuevamente
 *
 */


public abstract class ComponentRegistry extends FragmentPagerAdapter {

    // Contexto de la actividad.
    public Context context;

    // Referencia al mapa muestra en el fragmento de mapa.
    public RouteMapFragment mapFragment;

    /**
     * Keeps the activity context so subclasses can resolve page titles and check the host activity
     * type.
     */
    public ComponentRegistry(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Función que devuelve el fragmento que se especifica por parametro.
     *
     * @param type tipo de fragmento a devolver.
     *
     * @return el fragmento solicitado. Si no existe, devuelve null.
     */
    public Fragment findFragment(Class<?> type) {
        // Only the map fragment is tracked; any other class returns null, so callers must handle
        // null.
        if (type == RouteMapFragment.class) {
            return mapFragment;
        } else {
            return null;
        }
    }
}
