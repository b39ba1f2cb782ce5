package app.activitytab;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.sylerio.plaguemanagement.RouteMap;
import com.sylerio.plaguemanagement.activity.RouteMapActivity;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Fragmento de actividad de mapa.
 *
 */

public class RouteMapFragment extends LocalActivityFragment {

    // Referencia a la vista del mapa inflada.
    public View mapView;

    // Referencia a la actividad principal.
    public RouteMapActivity activity;

    /**
     * Función que devuelve el mapa de la actividad seleccionada.
     *
     * @return la actividad del mapa o null.
     */
    public RouteMap getMapActivityReference() {
        // Returns null before onCreate has built the manager.
        if (localActivityManager != null) {
            return (RouteMap) localActivityManager.getCurrentActivity();
        } else {
            return null;
        }
    }

    /**
     * Función que actualiza los elementos de la GUI.
     */
    public void updateMapControls() {
        if (localActivityManager != null) {
            RouteMap m = (RouteMap) localActivityManager.getCurrentActivity();

            if (m != null) {
                // The parent map view is updated only when the hosted map is inside
                // RouteMapActivity.
                if (m.getParent() instanceof RouteMapActivity) {
                    RouteMapActivity parent = (RouteMapActivity) m.getParent();
                    parent.updateMapView();
                    parent.getMapFragment();
                }
                // A resize happens only if the map asks for it and its container exists; the
                // height is passed before the width.
                if (m.resizeOnUpdate) {
                    if (m.mapContainer != null) {
                        m.resizeMap(m.mapContainer.getHeight(), m.mapContainer.getWidth());
                    }
                }

                if (m.mapButton != null) {
                    m.mapButton.setVisibility(View.VISIBLE);
                }
                // This checks secondaryMapButton before using it.
                if (m.secondaryMapButton != null) {
                    m.secondaryMapButton.setVisibility(View.VISIBLE);
                }
                // The image is shown and moved above its siblings so the map does not hide it.
                if (m.mapImage != null) {
                    m.mapImage.setVisibility(View.VISIBLE);
                    m.mapImage.bringToFront();
                }
                if (m.refreshOnUpdate) {
                    m.refreshMap();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = inflater.inflate(R.layout.fragment_map, container, false);
        activity = (RouteMapActivity) getActivity();

        TabHost tabHost = (TabHost) mapView.findViewById(android.R.id.tabhost);
        // The tab host must be set up with the manager before a tab with intent content is added.
        tabHost.setup(localActivityManager);

        // Construimos el intent para invocar a la siguiente actividad de mapa.
        Intent mapIntent = new Intent(getActivity(), getMapClass());

        // Obtenemos el intent por el que ha sido invocada la actividad principal.
        Intent receivedIntent = activity.getIntent();

        // Pasamos los datos recibidos en el intent principal a la actividad de mapa.

        // Si se ha invocado con un id de ruta, se pasa.
        if (receivedIntent.hasExtra("route_id")) {
            // A route_id extra is forwarded only when present, so RouteMap sees it as absent
            // otherwise.
            mapIntent.putExtra("route_id", receivedIntent.getLongExtra("route_id", -1L));
        }
        // Si se ha invocado con un id de parcela, se pasa.
        if (receivedIntent.hasExtra("plot_id")) {
            mapIntent.putExtra("plot_id", receivedIntent.getLongExtra("plot_id", -1L));
        }
        // Si se ha invocado con una lista de parcelas, se pasa.
        if (receivedIntent.hasExtra("plot_id_list")) {
            mapIntent.putExtra("plot_id_list", receivedIntent.getLongArrayExtra("plot_id_list"));
        }
        // Se pasa si la invocación a la actividad de mapa es para seleccionar una parcela o para ver el mapa simplemente.
        mapIntent.putExtra("creation_enabled", receivedIntent.getBooleanExtra("creation_enabled", false));
        // Inicialización del mapa.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("map")
                .setIndicator("map")
                .setContent(mapIntent);
        tabHost.addTab(tabSpec);

        // Se asigna la referencia al mapa.
        activity.mapFragment = (RouteMapFragment) activity.tabAdapter.findFragment(RouteMapFragment.class);

        return mapView;
    }

    /**
     * Función que devuelve la clase utilizada como mapa en la aplicación.
     *
     * @return clase de mapa a ejecutar.
     */
    public Class<?> getMapClass() {
        // Subclasses can override this to host another map activity.
        return RouteMap.class;
    }

}
