package app.location2;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Map;

/**
 * Implementación de la clase MapFacade. Se encarga de ofrecer un facade para clases separadas de
 * Map que requieren de componentes del mapa para su funcionamiento o inicialización.
 *
 */
public class MapFacade extends Facade {

    /**
     * Only passes the map to Facade so helper classes can reach map components.
     */
    public MapFacade(Map map) {
        super(map);
    }

}
