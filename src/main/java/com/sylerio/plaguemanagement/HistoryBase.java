/*
 * Shows one field's measured history for a plot and plague as a time chart. onCreate reads the
 * plague, plot and field ids and an optional simulated value from the intent extras, then calls
 * loadPlot and buildMeasureFilter, in that order, to query the plot's measurements by date. From
 * each measurement it keeps the first usable measure of the selected field, and it sorts these
 * into synchronized and unsynchronized lists by whether the measurement id is positive. Each value
 * becomes a double, the axis ranges come from the minimum, maximum and first and last dates, and
 * up to two achartengine time series are drawn. The zoom handlers act on the resulting chart view.
 */
package com.sylerio.plaguemanagement;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.DialogUtils;

import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.CustomCombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Plots the historical evolution of a measure
 */
public class HistoryBase extends AppCompatActivity {

    /** The graphical view */
    public GraphicalView chart;

    /** The surveyed plot data */
    public Plot plot;

    /** The persistent measurements for this plot */
    public List<Date> synchronizedDates = new ArrayList<>();
    /**
     * Each measure list runs parallel to the date list above it: index i of a dates list is the
     * date of index i of its measures list, and onCreate appends to both together.
     */
    public List<Measure> synchronizedMeasures = new ArrayList<>();
    public List<Date> unsynchronizedDates = new ArrayList<>();
    public List<Measure> unsynchronizedMeasures = new ArrayList<>();

    /** Legend views */
    public View synchronizedLegend, unsynchronizedLegend, thresholdsLegend;

    /** The id of the plague to show the history for */
    public Long plagueId;


    /** The surveyed field */
    public Field selectedField;

    /** The value of the simulated new measure */
    public Object fieldValue = null;

    /**
     * Builds measure filter clause
     * @param plagueId the plague id
     */
    public String buildMeasureFilter(Long plagueId) {
        // Concatenates the plot id and plagueId straight into a where clause. plot must already be
        // set by loadPlot, or this call dereferences null.
        return "swofi_plot_id = " + plot.getId() + " AND " +
               "plague" + " = " + plagueId;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        // Set up the toolbar as action bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setTitle(String.format(this.getString(R.string.act_label_history),
                        (String) getIntent().getExtras().get("plagueName")));
            }
        }

        ObjectSet<Field> fieldSet = ApplicationBase.getDataContext().fieldSet;
        ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;

        // Get the plague id
        if (plagueId == null) {
            // Falls back to -1 when the extra is missing, so the check below catches the missing
            // extra too.
            plagueId = getIntent().getLongExtra("plagueID", -1);
        }
        if (plagueId == -1){
            showErrorAndFinish(this.getString(R.string.history_error_get_measures));
        }

        // Try to fetch the measures
        try {
            // Get the plot information
            loadPlot();

            // Check we got the plot
            if (plot == null) {
                showErrorAndFinish(this.getString(R.string.history_error_get_measures));
                return;
            }

            // Build the survey filter
            String surveyFilter = buildMeasureFilter(plagueId);

            // Check we got the filtered series
            if (surveyFilter == null) {
                showErrorAndFinish(this.getString(R.string.history_error_get_measures));
                return;
            }

            // Set the selected field
            selectedField = fieldSet.getElementByID((Long) getIntent().getExtras().get("fieldID"));
            String fieldValueString = getIntent().getExtras().getString("fieldValue");
            if (fieldValueString != null && !fieldValueString.isEmpty()) {
                // Parses the simulated value by ordinal position: 0 and 4 become Double, 1 and 5
                // become Long, and 3 and 6 become Boolean. Any other ordinal leaves fieldValue
                // null, so no point is replaced.
                Field.FieldType fieldType = Field.FieldType.values()[selectedField.getFieldType().ordinal()];
                // Parse the simulated value according to the field type position
                switch (fieldType.ordinal()){
                    case 0:
                    case 4:
                        fieldValue = Double.parseDouble(fieldValueString);
                        break;
                    case 1:
                    case 5:
                        fieldValue =  Long.parseLong(fieldValueString);
                        break;
                    case 3:
                    case 6:
                        fieldValue = Boolean.parseBoolean(fieldValueString);
                        break;
                    default:
                        break;
                }
            }


            // Extract the persistent plot measurements
            List<Entity> surveyList = new Select()
                    .from(Measurement.class)
                    .where(surveyFilter)
                    .orderBy("date ASC")
                    .execute(measurementSet);

            // Check we got the survey data
            if (surveyList == null || surveyList.size() == 0) {
                showErrorAndFinish(this.getString(R.string.history_error_no_measures));
                return;
            }

            // Get the measurement and measures for the selected field from each survey
            for (Entity element : surveyList) {

                // A measurement flagged as not measurable adds no point, even if it holds a
                // measure for the field.
                final Measurement measurement = (Measurement) element;

                // Skip non measurable measurements
                if (measurement.getNotMeasurable())
                    continue;

                final List<Measure> measures = measurement.getMeasures();

                if (measures == null)
                    continue;

                for (Measure measure : measures) {

                    if (measure.getFieldId().longValue() != selectedField.getId().longValue())
                        continue;

                    // A measure of the selected field with none of its five typed values set is
                    // passed over, and the loop keeps looking in the same measurement.
                    if (!(
                          (measure.getDoubleMeasure() != null)
                          || (measure.getLongMeasure() != null)
                          || (measure.getBooleanMeasure() != null)
                          || (measure.getStringMeasure() != null)
                          || (measure.getVectorMeasure() != null))) {
                        continue;
                    }

                    // Extract the measure
                    final Date date = measurement.getDate();
                    // A positive id counts as synchronized, and any other id as unsynchronized.
                    // For example, ids 12 and 0 land in the old and new lists respectively.
                    if (measurement.getId() > 0) {
                        synchronizedDates.add(date);
                        synchronizedMeasures.add(measure);
                    }
                    else {
                        unsynchronizedDates.add(date);
                        unsynchronizedMeasures.add(measure);
                    }

                    // Only the first usable measure per measurement is taken, so each measurement
                    // adds at most one date and one value. This keeps the date and measure lists
                    // aligned.
                    break;
                }
            }

            // Check data exist
            if ((synchronizedMeasures.size() == 0) && (unsynchronizedMeasures.size() == 0)) {
                showErrorAndFinish(this.getString(R.string.history_error_no_measures_for_parameter));
                return;
            }

        } catch (AdaFrameworkException e) {
            e.printStackTrace();
            showErrorAndFinish(this.getString(R.string.history_error_get_measures));
            return;
        }

        // Fill the title header
        TextView historyTitle = (TextView) findViewById(R.id.history_title);
        historyTitle.setText(selectedField.getLabel());

        // Get the legend views
        synchronizedLegend = findViewById(R.id.history_chart_legend_synchronized);
        unsynchronizedLegend = findViewById(R.id.history_chart_legend_unsynchronized);
        thresholdsLegend = findViewById(R.id.history_chart_legend_thresholds);

        // Set legend labels
        ((TextView) findViewById(R.id.history_chart_legend_synchronized_text))
                .setText(getOldMeasuresLabel());
        ((TextView) findViewById(R.id.history_chart_legend_unsynchronized_text))
                .setText(getNewMeasuresLabel());
        ((TextView) findViewById(R.id.history_chart_legend_thresholds_text))
                .setText(getThresholdsLabel());

        // Convert measures to graphable format
        ArrayList<Date[]> dates = new ArrayList<Date[]>();
        ArrayList<double[]> measures = new ArrayList<double[]>();

        // min and max start at 0. If there are no synchronized points, the unsynchronized loop
        // compares against this 0, so the computed range then always includes 0.
        double min = 0;
        double max = 0;
        boolean isBool = false;
        final int synchronizedMeasuresSize = synchronizedMeasures.size();

        // Get the maximum and minimum measures first
        Date[] dateArr = new Date[synchronizedMeasuresSize];
        double[] measureArr = new double[synchronizedMeasuresSize];
        Object value;
        VectorMeasure vectorMeasure;
        // Converts each synchronized value to a double. Longs and Doubles are used as they are,
        // and Booleans become 1 or 0 and set isBool. Otherwise the vector measure is averaged for
        // ordinals 4 and 5, and ordinals 6 and 7 end the activity with a data type error.
        for (int i = 0; i < synchronizedMeasuresSize; i++) {
            dateArr[i] = synchronizedDates.get(i);
            value = synchronizedMeasures.get(i).getValue();
            if (value instanceof Long){
                measureArr[i] = (Long)value;
            }
            else {
                if (value instanceof Double){
                    measureArr[i] = (Double)value;
                }
                else{
                    if (value instanceof Boolean){
                        measureArr[i] = ((boolean)value) ? 1 : 0;
                        isBool = true;
                    }
                    else{
                        // This vector branch is reached only when getValue returned none of Long,
                        // Double or Boolean. A null vector or vector value ends the activity.
                        vectorMeasure = synchronizedMeasures.get(i).getVectorMeasure();
                        if (vectorMeasure != null && vectorMeasure.getVectorValue() != null){
                            switch (selectedField.getFieldType().ordinal()){
                                case 4: {
                                    measureArr[i] = averageDoubles(vectorMeasure.getVectorDoubleValues());
                                }
                                break;
                                case 5: {
                                    measureArr[i] = averageLongs(vectorMeasure.getVectorLongValues());
                                }
                                break;
                                case 6:
                                case 7: {
                                    // Unsupported vector type
                                    showErrorAndFinish(getString(R.string.history_error_data_type));
                                    return;
                                }
                                default:
                                    break;
                            }
                        }
                        else {
                            showErrorAndFinish(getString(R.string.history_error_data_type));
                            return;
                        }
                    }
                }
            }
            // The first point seeds both bounds. Later points update at most one bound, because of
            // the else-if chain. For example, 3, 1, 7 gives min 1 and max 7.
            if (i == 0) {
                max = min = measureArr[i];
            } else if (measureArr[i] < min) {
                min = measureArr[i];
            } else if (measureArr[i] > max) {
                max = measureArr[i];
            }
        }
        final int unsynchronizedMeasuresSize = unsynchronizedMeasures.size();
        Date[] dateArr2 = new Date[unsynchronizedMeasuresSize];
        double[] measureArr2 = new double[unsynchronizedMeasuresSize];
        // Same conversion as the synchronized loop. The only difference is that the last point
        // takes fieldValue instead of its stored value when a simulated value was supplied.
        for (int i = 0; i < unsynchronizedMeasuresSize; i++) {
            dateArr2[i] = unsynchronizedDates.get(i);
            Object valueM;
            boolean simulated = false;
            // For example, with three unsynchronized measures and fieldValue 5L, index 2 is
            // plotted at 5 on the last stored date, not at its own stored value.
            if (i == unsynchronizedMeasuresSize - 1 && fieldValue != null){
                valueM = fieldValue;
                simulated = true;
            }
            else
                valueM = unsynchronizedMeasures.get(i).getValue();

            if (valueM instanceof Long){
                measureArr2[i] = (Long)valueM;
            }
            else {
                if (valueM instanceof Double){
                    measureArr2[i] = (Double)valueM;
                }
                else{
                    if (valueM instanceof Boolean){
                        measureArr2[i] = ((boolean)valueM) ? 1 : 0;
                        isBool = true;
                    }
                    else{
                        vectorMeasure = unsynchronizedMeasures.get(i).getVectorMeasure();
                        if (vectorMeasure != null && vectorMeasure.getVectorValue() != null){
                            switch (selectedField.getFieldType().ordinal()){
                                case 4: {
                                    if (!simulated)
                                        measureArr2[i] = averageDoubles(vectorMeasure.getVectorDoubleValues());
                                    else
                                        measureArr2[i] = (double)fieldValue;
                                }
                                break;
                                case 5: {
                                    if (!simulated)
                                        measureArr2[i] = averageLongs(vectorMeasure.getVectorLongValues());
                                    else
                                        measureArr2[i] = Double.parseDouble((((Long)fieldValue) + ""));
                                }
                                break;
                                case 6:
                                case 7: {
                                    // Unsupported vector type
                                    showErrorAndFinish(getString(R.string.history_error_data_type));
                                    return;
                                }
                                default:
                                    break;
                            }
                        }
                        else {
                            showErrorAndFinish(getString(R.string.history_error_data_type));
                            return;
                        }
                    }
                }
            }
            // There is no seeding step here, so these points widen the range already built from
            // the synchronized series. If that series is empty, they widen the initial 0..0.
            if (measureArr2[i] < min) {
                min = measureArr2[i];
            } else if (measureArr2[i] > max) {
                max = measureArr2[i];
            }
        }
        // Series order is fixed: synchronized first, then unsynchronized. Titles, colors, styles,
        // chart types and series renderers below all follow the same order, and the dataset loop
        // pairs them by index.
        if (synchronizedMeasuresSize > 0) {
            dates.add(dateArr);
            measures.add(measureArr);
        }
        // Each legend entry is shown only when its series has points.
        synchronizedLegend.setVisibility(synchronizedMeasuresSize > 0 ? View.VISIBLE : View.GONE);
        if (unsynchronizedMeasuresSize > 0) {
            dates.add(dateArr2);
            measures.add(measureArr2);
        }
        unsynchronizedLegend.setVisibility(unsynchronizedMeasuresSize > 0 ? View.VISIBLE : View.GONE);

        // Hide the threshold legend for now
        thresholdsLegend.setVisibility(View.GONE);

        // Get series colors
        int synchronizedColor = getResources().getColor(R.color.data_chart_synchronized_color);
        int unsynchronizedColor = getResources().getColor(R.color.data_chart_unsynchronized_color);
        int thresholdColor = getResources().getColor(R.color.data_chart_threshold_color);

        // Create the series renderers
        int[] colors;
        PointStyle[] styles;
        String[] titles;
        // The three arrays built in each branch must stay the same length and order as the dates
        // list, because the series renderers and the dataset are built from them index by index.
        if (synchronizedMeasuresSize > 0 && unsynchronizedMeasuresSize > 0) {
            titles = new String[]{getOldMeasuresLabel(), getNewMeasuresLabel()};
            colors = new int[]{synchronizedColor, unsynchronizedColor};
            styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.CIRCLE};
        }
        else
        if (synchronizedMeasuresSize > 0) {
            titles = new String[]{getOldMeasuresLabel()};
            colors = new int[]{synchronizedColor};
            styles = new PointStyle[]{PointStyle.CIRCLE};
        }
        else
        if (unsynchronizedMeasuresSize > 0) {
            titles = new String[]{getNewMeasuresLabel()};
            colors = new int[]{unsynchronizedColor};
            styles = new PointStyle[]{PointStyle.CIRCLE};
        }
        else {
            titles  = new String[] {};
            colors = new int[] {};
            styles = new PointStyle[] {};
        }

        // firstX takes the first date of whichever series is at index 0. That is the synchronized
        // series whenever it has points.
        double lastX, firstX;
        // Get the first measure of the series measure dates
        if (synchronizedMeasuresSize > 0)
            firstX = dates.get(0)[0].getTime();
        else
        if (unsynchronizedMeasuresSize > 0)
            firstX = dates.get(0)[0].getTime();
        else
            firstX =  0;

        // Get the last measure of the series measure dates
        if (unsynchronizedMeasuresSize > 0) {
            // The unsynchronized series sits at index 1 when synchronized points exist and at
            // index 0 otherwise. So lastX comes from the last unsynchronized date when there is
            // one, and otherwise from the last synchronized date.
            if (synchronizedMeasuresSize > 0)
                lastX = dates.get(1)[unsynchronizedMeasuresSize - 1].getTime();
            else
                lastX = dates.get(0)[unsynchronizedMeasuresSize - 1].getTime();
        }
        else
        if (synchronizedMeasuresSize > 0)
            lastX = dates.get(0)[synchronizedMeasuresSize-1].getTime();
        else
            lastX = 0;

        // pad is 5% of the time span in milliseconds. For example, a 10 day span of 864,000,000 ms
        // gives 43,200,000 ms, which is 12 hours.
        long pad = Math.round((lastX - firstX) * 0.05);
        // The y headroom is 5% of the value range, or 10% of max when all values are equal. For
        // example, values 2 to 12 give 0.5 and an axis top of 12.5, and a flat 4 gives 0.4 and a
        // top of 4.4. A flat 0 gives no headroom.
        double delta = (max - min);
        if (delta != 0)
            delta = Math.abs(delta * 0.05);
        else
            delta = max * 0.1;

        // Create the renderer
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        // Parameters for the chart title, coordinate and numbers text size
        float size;
        // These sizes and the margins set just below are overwritten further down by the
        // resource-based text sizes and margins.
        float legendSize = 15, labelsSize = 15, pointSize = 5;
        float titleSize = 16;
        size = 20;

        // Set some renderer properties
        renderer.setAxisTitleTextSize(titleSize);
        renderer.setChartTitleTextSize(size);
        renderer.setLabelsTextSize(labelsSize);
        renderer.setLegendTextSize(legendSize);
        renderer.setPointSize(pointSize);
        renderer.setMargins(new int[] { 10, 50, 20, 10 });
        renderer.setShowLegend(false);

        // Parameters for the series renderers
        int length = colors.length;

        // Apply renderer properties to the series
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }

        // Set chart dates
        String unitM = selectedField.getUnitOfMeasure();
        // Moves the start of the x axis back one day (86,400,000 ms). The end is pushed forward by
        // at least 2 hours (7,200,000 ms), or by pad if pad is larger, so that points at either
        // end are not drawn against the edge.
        firstX = firstX-24*60*60*1000;
        lastX = lastX + Math.max(pad, 2*60*60*1000);

        // Avoids points on max to be drawn partially
        // 2h offset over last measure to set drawing area
        double maxX = lastX;
        max = max + delta;

        renderer.setChartTitle("");
        renderer.setXTitle("");
        renderer.setYTitle(unitM);
        renderer.setXAxisMin(firstX);
        renderer.setXAxisMax(maxX);
        // The y axis always starts at 0, whatever the minimum is. The pan and zoom limits use the
        // same 0 and the padded max, so the view cannot be moved past these bounds.
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(max);
        renderer.setAxesColor(Color.GRAY);
        renderer.setLabelsColor(Color.LTGRAY);
        renderer.setPanLimits(new double[]{firstX, maxX, 0, max});
        renderer.setZoomLimits(new double[]{firstX, maxX, 0, max});

        //if value is binary (boolean?), show false and true values in y axis
        if (isBool){
            renderer.setYLabels(0);
            renderer.addYTextLabel(0, getString(R.string.history_chart_bool_false));
            renderer.addYTextLabel(1, getString(R.string.history_chart_bool_true));
        }

        // Flag required to be able to customize the margin color
        renderer.setApplyBackgroundColor(true);

        // Set chart color-scheme
        int backgroundColor = getResources().getColor(R.color.plaguemanagementtheme_chart_background_color);
        renderer.setMarginsColor(backgroundColor);
        renderer.setBackgroundColor(getResources().getColor(R.color.history_chart_background_color));
        renderer.setShowGrid(true);
        renderer.setGridColor(getResources().getColor(R.color.history_chart_grid_color));
        renderer.setAxesColor(getResources().getColor(R.color.history_chart_grid_color));
        // The resource strings are upper-cased and passed to Paint.Align.valueOf. They must name
        // an Align constant such as left, center or right in any case, or valueOf throws
        // IllegalArgumentException.
        renderer.setXLabelsAlign(Paint.Align.valueOf(getResources().getString(R.string.history_chart_x_labels_align).toUpperCase()));
        renderer.setYLabelsAlign(Paint.Align.valueOf(getResources().getString(R.string.history_chart_y_labels_align).toUpperCase()));

        // Get text sizes from resources (and transform them to screen pixels)
        float[] chartTextDimensions = DialogUtils.dpToPxFloats(new float[] { getResources().getInteger(R.integer.history_chart_text_size),
                                                                              getResources().getInteger(R.integer.history_chart_legend_text_size) },
                                                                              this);
        float chartTextSize = chartTextDimensions[0];
        float chartLegendTextSize = chartTextDimensions[1];

        // Set the rendering text size
        renderer.setAxisTitleTextSize(chartTextSize);
        renderer.setChartTitleTextSize(chartTextSize);
        renderer.setChartValuesTextSize(chartTextSize);
        renderer.setLabelsColor(getResources().getColor(R.color.history_chart_grid_color));
        renderer.setLabelsTextSize(chartTextSize);
        renderer.setLegendTextSize(chartLegendTextSize);

        // Set chart margins
        renderer.setMargins(DialogUtils.dpToPxInts(new int[] {getResources().getInteger(R.integer.history_chart_margin_top), // top
                                                                 getResources().getInteger(R.integer.history_chart_margin_left), // left
                                                                 getResources().getInteger(R.integer.history_chart_margin_bottom), // bottom
                                                                 getResources().getInteger(R.integer.history_chart_margin_right)}, // right
                                                                 this));

        // Set x axis labels margin
        renderer.setXLabelsPadding(DialogUtils.dpToPxInts(new int[] { getResources().getInteger(R.integer.history_chart_margin_x_axis_margin) }, this)[0]);

        // Set x axis labels color
        renderer.setXLabelsColor(getResources().getColor(R.color.history_chart_x_labels_color));

        // Take first series of y axis as illustrative of all series range
        if ((synchronizedMeasuresSize > 0) || (unsynchronizedMeasuresSize > 0))
            renderer.setYLabelsColor(0, getResources().getColor(R.color.history_chart_y_labels_color));

        // Set single point symbol
        TypedValue pointSizeValue = new TypedValue(); // Create buffer to hold the value
        getResources().getValue(R.dimen.history_chart_point_size, pointSizeValue, true); // Get the value
        renderer.setPointSize(getResources().getDimension(R.dimen.history_chart_point_size_dimen));

        // Enable zooming
        renderer.setZoomButtonsVisible(true);

        // Draw different series accordingly
        int seriesWithDisplayValues = 0;
        final int synchronizedStrokeWidth = getResources().getInteger(R.integer.history_chart_old_measures_line_width);
        final int unsynchronizedStrokeWidth = getResources().getInteger(R.integer.history_chart_new_measures_point_width);
        final int thresholdStrokeWidth = getResources().getInteger(R.integer.history_chart_thresholds_width);
        XYSeriesRenderer seriesRenderer;
        // The synchronized series is drawn as filled points joined by a line. The unsynchronized
        // series is drawn as hollow points with zero line width. seriesWithDisplayValues records
        // how many renderers later get value labels.
        if (synchronizedMeasuresSize > 0 && unsynchronizedMeasuresSize > 0) {
            seriesWithDisplayValues = 2;
            // Synchronized series rendering configuration
            seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
            seriesRenderer.setLineWidth(synchronizedStrokeWidth); // Joining points line width
            seriesRenderer.setFillPoints(true); // Points are filled
            seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(1);
            seriesRenderer.setLineWidth(0); // Joining points line width
            seriesRenderer.setPointStrokeWidth(unsynchronizedStrokeWidth); // Points stroke width
            seriesRenderer.setFillPoints(false); // Points are not filled
        }
        else
        if (synchronizedMeasuresSize > 0) {
            seriesWithDisplayValues = 1;
            // Synchronized series rendering configuration
            seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
            seriesRenderer.setLineWidth(synchronizedStrokeWidth); // Joining points line width
            seriesRenderer.setFillPoints(true); // Points are filled
        }
        else
        if (unsynchronizedMeasuresSize > 0) {
            seriesWithDisplayValues = 1;
            // Unsynchronized series rendering configuration
            seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
            seriesRenderer.setLineWidth(0); // Joining points line width
            seriesRenderer.setPointStrokeWidth(unsynchronizedStrokeWidth); // Points stroke width
            seriesRenderer.setFillPoints(false); // Points are not filled
        }

        // Every series is drawn as a TimeChart. There is one chart type entry per non-empty
        // series, in the same order as the dataset.
        String[] chartTypes;
        if (synchronizedMeasuresSize > 0 && unsynchronizedMeasuresSize > 0) {
            chartTypes = new String[]{TimeChart.TYPE, TimeChart.TYPE};
        }
        else
        if (synchronizedMeasuresSize > 0) {
            chartTypes = new String[]{TimeChart.TYPE};
        }
        else
        if (unsynchronizedMeasuresSize > 0) {
            chartTypes = new String[]{TimeChart.TYPE};
        }
        else
            chartTypes = new String[] {};

        // Create the dataset
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // Builds one TimeSeries per title, taking dates and values from the same index of the
        // dates and measures lists.
        length = titles.length;
        for (int i = 0; i < length; i++) {
            TimeSeries series = new TimeSeries(titles[i]);
            Date[] dat = dates.get(i);  // Grab the right dataset dates
            double[] mes = measures.get(i); // Grab the right dataset measures
            int sizej = dat.length;
            for (int j = 0; j < sizej; j++) {
                series.add(dat[j], mes[j]); // Measures per dataset
            }
            dataset.addSeries(series);
        }

        // Check series counts match
        if (dataset.getSeriesCount() != chartTypes.length) {
            throw new IllegalArgumentException("Dataset, renderer and types should be not null and the datasets series count should be equal to the types length");
        }
        else
        if (dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
        // The pattern formats the x axis dates as day/month/year.
        XYChart chart1 = new CustomCombinedXYChart(dataset, renderer, chartTypes, "dd/MM/yyyy");  // X labels formatter pattern
        // The chart's own zoom buttons are hidden and external zoom is enabled. graphZoomIn,
        // graphZoomOut and graphZoomFit take a View argument, so they can be used as click
        // handlers to drive zoom instead.
        chart1.getRenderer().setZoomButtonsVisible(false);
        chart1.getRenderer().setExternalZoomEnabled(true);

        chart = new GraphicalView(this, chart1);

        final ViewGroup layout = (ViewGroup) findViewById(R.id.graph_container);
        layout.addView(chart);
        // On versions below Android Q, the chart view is switched to a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            chart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Each drawn series shows its point values as text, except boolean data, where the values
        // would only be 0 or 1.
        for (int i = 0; i < seriesWithDisplayValues; i++) {
            renderer.getSeriesRendererAt(i).setDisplayChartValues(!isBool);
        }
    }

    /**
     * Averages an array of double values
     * @param array an array of values
     * @return the average of values
     */
    public final Double averageDoubles(Double[] array){
        // A null or empty array returns 0.0 rather than dividing by zero.
        Double avg = 0.0d;
        if (array != null && array.length > 0){
            for (Double aValue : array) {
                avg += aValue;
            }
            // Sums the values, divides by the count and rounds half up to the number of decimals
            // in config_significantDecimals. For example, 1.0, 2.0 and 4.0 give 7/3, which is
            // about 2.33 at two decimals.
            avg = DialogUtils.roundHalfUp(avg / array.length, Integer.parseInt(getString(R.string.config_significantDecimals)));
        }
        return avg;
    }

    /**
     * Averages an array of long values
     * @param array an array of long values
     * @return the average of values
     */
    public final Long averageLongs(Long[] array){
        // The sum is accumulated as a Double. A null or empty array returns 0.
        Double avg = 0.0d;
        if (array != null && array.length > 0){
            for (Long aValue : array) {
                avg += aValue;
            }
            avg = DialogUtils.roundHalfUp(avg / array.length, Integer.parseInt(getString(R.string.config_significantDecimals)));
        }
        // The average is rounded twice: first to the configured decimals, then to a whole number
        // by Math.round. For example, 1 and 2 give 1.5, which becomes 2.
        return Math.round(avg);
    }

    /**
     * Shows an error message and exit from this activity
     *
     * @param errorMessage
     *            the error message to be shown
     */
    public void showErrorAndFinish(String errorMessage) {
        // Uses the application context, not this activity, which finish is about to close. Callers
        // in onCreate return right after this call so that no more of the setup runs.
        Toast.makeText(ApplicationBase.getAppContext(), errorMessage, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * @return The label for the new measures legend.
     */
    public String getNewMeasuresLabel() {
        return getString(R.string.history_chart_new_measures);
    }

    /**
     * @return The label for the old measures legend.
     */
    public String getOldMeasuresLabel() {
        return getString(R.string.history_chart_old_measures);
    }

    /**
     * Loads the plot
     */
    public void loadPlot(){
        final ObjectSet<Plot> plotSet = ApplicationBase.getDataContext().plotSet;

        // The lookup by id is kept only if the query below returns nothing. Otherwise the first
        // row matching swofi_id replaces it, so plot is null only when both attempts find nothing.
        plot = plotSet.getElementByID((Long) (getIntent().getExtras().get("plotID")));
        List<Entity> plotList = new Select().
                from(Plot.class).
                where("swofi_id = " + getIntent().getExtras().get("plotID")).
                execute(plotSet);
        if ((plotList != null) && (plotList.size() > 0))
            plot = (Plot)plotList.get(0);
    }

    /**
     * @return The label for the thresholds legend.
     */
    public String getThresholdsLabel() {
        return getString(R.string.history_chart_thresholds);
    }

    /**
     * Zooms to fit the selected plot data
     *
     * @param v
     *            the view which was clicked
     */
    public void graphZoomFit(View v) {
        // chart is null until onCreate has built it, and stays null if setup ended early, so every
        // zoom handler checks it first.
        if (chart != null) {
            // Resets zoom to the original axis ranges set in onCreate.
            chart.zoomReset();
        }
    }

    /**
     * Zooms in the plot graph
     *
     * @param v
     *            the view which was clicked
     */
    public void graphZoomIn(View v) {
        if (chart != null) {
            chart.zoomIn();
        }
    }

    /**
     * Zooms out the plot graph
     *
     * @param v
     *            the view which was clicked
     */
    public void graphZoomOut(View v) {
        if (chart != null) {
            chart.zoomOut();
        }
    }

    /**
     * Handles presses on the action bar items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home, or up, button closes the history screen. The item is still passed to the
            // superclass afterwards.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
