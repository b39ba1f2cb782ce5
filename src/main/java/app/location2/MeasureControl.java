package app.location2;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.control.ViewSelector;
import com.sylerio.plaguemanagement.xarxaficat.R;

/**
 * Implementación de la clase MeasureControl. Pinta las medidas del mapa con el color
 * y el estilo de texto definidos por la aplicación.
 */

public class MeasureControl extends RouteMapController {

    /**
     * Constructor con parámetros de la clase.
     *
     * @param facade                      facade de mapa
     * @param normalViewSelector          capas visibles en mapa real
     * @param googleVectorViewSelector    capas visibles en mapa de google
     */
    public MeasureControl(Facade facade, ViewSelector normalViewSelector, ViewSelector googleVectorViewSelector) {
        // Selection settings are left to the superclass defaults.
        super(facade, normalViewSelector, googleVectorViewSelector);
    }

    /**
     * Constructor con parámetros de la clase.
     *
     * @param facade                      facade de mapa
     * @param normalViewSelector          capas visibles en mapa real
     * @param googleVectorViewSelector    capas visibles en mapa de google
     * @param enableSelection             selección de elementos en mapa habilitada
     */
    public MeasureControl(Facade facade, ViewSelector normalViewSelector, ViewSelector googleVectorViewSelector, SelectType enableSelection) {
        // enableSelection sets which kind of selection the controller allows.
        super(facade, normalViewSelector, googleVectorViewSelector, enableSelection);
    }

    @Override
    public Paint createMeasurePaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // The color is read from app resources through the map's context.
        paint.setColor(facade.getMap().getContext().getResources().getColor(R.color.map_measure_control_color));
        // The size 40 is in pixels and is not scaled to screen density.
        paint.setTextSize(40);
        // Centred alignment puts the text's x position at the middle of the label.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        return paint;
    }

}
