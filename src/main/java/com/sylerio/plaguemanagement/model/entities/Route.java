/*
 * Holds a route record that the Entity framework stores through its annotated fields and that
 * Jackson reads and writes as JSON. The geometry is kept twice: as a JSON string in dbGeometry for
 * storage and as a parsed MultiLineString in geometry for JSON. setDbGeometry parses the string
 * into the object, and setGeometry writes the object back into the string. Plot-like elements live
 * in several typed lists, and getPlotElementList and setPlotElementList move them to and from the
 * general plotList. The modification time is kept both as a Date and as an epoch-millisecond Long,
 * and their accessors keep the two in step.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.plaguemanagement.model.MultiLineString;
import com.rennera.ada.Entity;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ignoreUnknown lets incoming JSON carry properties this class lacks, and the listed names are
 * left out of JSON in both directions.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString" })
public class Route extends Entity {

    @JsonIgnore
    @TableField(name = "plots_to_delete", datatype = 7)
    public String plotsToDelete = null;

    @JsonIgnore
    public String getPlotsToDelete() {
        return plotsToDelete;
    }

    @JsonIgnore
    public void setPlotsToDelete(String plotsToDelete) {
        this.plotsToDelete = plotsToDelete;
    }

    // The column name comes from the SWOFI_ID constant declared near the end of the class, and the
    // column is marked unique in the Entity mapping.
    @TableField(name = SWOFI_ID, datatype = 3, unique = true)
    public Long id;

    @TableField(name = "name", datatype = 7)
    public String name;

    @TableField(name = "description", datatype = 7)
    public String description;

    // Creates and stores an empty list on first read, so callers never get null and anything they
    // add stays in the field.
    public List<Long> getPlots() {
        if (plots == null) {
            plots = new ArrayList<>();
        }
        return plots;
    }

    public void setPlots(List<Long> plotElementList) {
        this.plots = plotElementList;
    }

    // Excluded from JSON; after getPlotElementList runs, it may hold elements of any Plot subtype
    // copied from the typed lists.
    @JsonIgnore
    @TableField(name = "plot_list", datatype = 13)
    public List<Plot> plotList;

    // Public column-name constant, so code outside this class can refer to the column without
    // repeating the string.
    public static final String POSTCONTROL_PLOT_LIST_FIELD = "postcontrol_plot_list";

    @JsonIgnore
    @TableField(name = POSTCONTROL_PLOT_LIST_FIELD, datatype = 13)
    public List<PostcontrolPlot> postcontrolPlotList;

    public static final String AGROVALUE_PLOT_LIST_FIELD = "agrovalue_plot_list";
    @JsonIgnore
    @TableField(name = AGROVALUE_PLOT_LIST_FIELD, datatype = 13)
    public List<AgrovaluePlot> agrovaluePlotList;

    public static final String NURSERY_LIST_FIELD = "nursery_list";

    @JsonIgnore
    @TableField(name = NURSERY_LIST_FIELD, datatype = 13)
    public List<Nursery> nurseryList;

    public static final String ORDER_NUMBER_LIST_FIELD = "order_number_list";

    @JsonIgnore
    @TableField(name = ORDER_NUMBER_LIST_FIELD, datatype = 13)
    public List<OrderNumber> orderNumberList;

    @JsonIgnore
    @TableField(name = "map_image", datatype = 13)
    public MapImage mapImage;

    @JsonIgnore
    public MapImage getMapImage() {
        return mapImage;
    }

    // The field and getter are JSON-ignored, but this setter is explicitly named, so Jackson still
    // reads an incoming "mapImage" property while never writing one.
    @JsonProperty("mapImage")
    public void setMapImage(MapImage mapImage) {
        this.mapImage = mapImage;
    }

    // Stored JSON text of the geometry; setDbGeometry and setGeometry keep it and the geometry
    // field in step.
    @JsonIgnore
    @TableField(name = "geometry", datatype = 7)
    public String dbGeometry;

    /*
     * JSON ATTRIBUTES
     */
    public MultiLineString geometry;

    @TableField(name = "editable", datatype = 1)
    public Boolean editable;

    @TableField(name = "enable_creation", datatype = 1)
    public Boolean enableCreation;

    @JsonIgnore
    @TableField(name = "plot_order", datatype = 7)
    public String plotOrder;

    @JsonIgnore
    @TableField(name = "modification_date", datatype = 14)
    public Date modDate;

    // Epoch-millisecond form of modDate, used in JSON because modDate itself is ignored there.
    public Long modificationDate;

    // Plot ids exchanged through JSON; there is no TableField, so they are not stored as a column.
    public List<Long> plots;

    /**
     * Flag que indica que la ruta esta modificada
     */
    @JsonIgnore
    @TableField(name = "modified", datatype = 2)
    public Integer modified = 0;

    // Returns 0 when the stored flag is null.
    @JsonIgnore
    public Integer getModified() {
        if (modified != null)
            return modified;
        return 0;
    }

    @JsonIgnore
    public void setModified(Integer modified) {
        this.modified = modified;
    }

    @JsonIgnore
    @TableField(name = "hidden", datatype = 2)
    public Integer hiddenRoute = 0;

    // Unboxes hiddenRoute, so the field must not be null here; the setter can only store a
    // non-null value.
    @JsonIgnore
    public int getHiddenRoute() {
        return hiddenRoute;
    }

    @JsonIgnore
    public void setHiddenRoute(int hiddenRoute) {
        this.hiddenRoute = hiddenRoute;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonIgnore
    public List<Plot> getPlotList() {
        if (plotList == null) plotList = new ArrayList<Plot>();
        return plotList;
    }

    @JsonIgnore
    public void setPlotList(List<Plot> plotList) {
        this.plotList = plotList;
    }

    @JsonIgnore
    public List<PostcontrolPlot> getPostcontrolPlotList() {
        if (postcontrolPlotList == null) postcontrolPlotList = new ArrayList<PostcontrolPlot>();
        return postcontrolPlotList;
    }

    @JsonIgnore
    public void setPostcontrolPlotList(List<PostcontrolPlot> plotList) {
        this.postcontrolPlotList = plotList;
    }

    @JsonIgnore
    public List<AgrovaluePlot> getAgrovaluePlotList() {
        if (agrovaluePlotList == null) agrovaluePlotList = new ArrayList<AgrovaluePlot>();
        return agrovaluePlotList;
    }

    @JsonIgnore
    public void setAgrovaluePlotList(List<AgrovaluePlot> plotList) {
        this.agrovaluePlotList = plotList;
    }

    @JsonIgnore
    public List<Nursery> getNurseryList() {
        if (nurseryList == null) nurseryList = new ArrayList<>();
        return nurseryList;
    }

    @JsonIgnore
    public void setNurseryList(List<Nursery> plotList) {
        this.nurseryList = plotList;
    }

    @JsonIgnore
    public List<OrderNumber> getOrderNumberList() {
        if (orderNumberList == null) orderNumberList = new ArrayList<>();
        return orderNumberList;
    }

    @JsonIgnore
    public void setOrderNumberList(List<OrderNumber> plotList) {
        this.orderNumberList = plotList;
    }

    // If plotList already has elements, they are returned unchanged. Otherwise exactly one typed
    // list is appended, checked in order: order numbers, nurseries, postcontrol plots, agrovalue
    // plots. For example, with plotList empty, two order numbers and three nurseries, plotList
    // ends up holding only the two order numbers. Once filled, later calls return plotList without
    // merging again, even if the typed lists change.
    @JsonIgnore
    public List<Plot> getPlotElementList() {
        if (plotList == null || plotList.isEmpty()) {
            if (orderNumberList == null || orderNumberList.isEmpty()) {
                if (nurseryList == null || nurseryList.isEmpty()) {
                    if (postcontrolPlotList == null || postcontrolPlotList.isEmpty()) {
                        if (agrovaluePlotList == null || agrovaluePlotList.isEmpty()) {
                            return getPlotList();
                        }
                    }
                }
            }

            // Makes sure plotList exists before addAll.
            getPlotList();
            if (orderNumberList != null && !orderNumberList.isEmpty()) {
                plotList.addAll(orderNumberList);
            } else if (nurseryList != null && !nurseryList.isEmpty()) {
                plotList.addAll(nurseryList);
            } else if (postcontrolPlotList != null && !postcontrolPlotList.isEmpty()) {
                plotList.addAll(postcontrolPlotList);
            } else {
                // Reached only when agrovaluePlotList is non-empty, because the nested checks
                // above return early when every typed list is empty.
                plotList.addAll(agrovaluePlotList);
            }
        }
        return getPlotList();
    }

    // The class of the first element picks which typed list is refilled. Every element is cast to
    // that class, so all elements must share it, or a ClassCastException is thrown. An empty list
    // changes nothing. Null clears plotList, orderNumberList and nurseryList, but leaves the
    // postcontrol and agrovalue lists untouched.
    @JsonIgnore
    public void setPlotElementList(List<Plot> plotElementList) {
        if (plotElementList != null && !plotElementList.isEmpty()) {
            if (plotElementList.get(0) instanceof OrderNumber) {
                // The getter creates the list when it is missing, so it can be cleared and
                // refilled.
                getOrderNumberList();
                if (orderNumberList != null) {
                    orderNumberList.clear();
                    for (Plot p : plotElementList) {
                        orderNumberList.add((OrderNumber) p);
                    }
                }
            } else if (plotElementList.get(0) instanceof Nursery) {
                getNurseryList();
                if (nurseryList != null) {
                    nurseryList.clear();
                    for (Plot p : plotElementList) {
                        nurseryList.add((Nursery) p);
                    }
                }
            } else if (plotElementList.get(0) instanceof PostcontrolPlot) {
                getPostcontrolPlotList();
                if (postcontrolPlotList != null) {
                    postcontrolPlotList.clear();
                    for (Plot p : plotElementList) {
                        postcontrolPlotList.add((PostcontrolPlot) p);
                    }
                }
            } else if (plotElementList.get(0) instanceof AgrovaluePlot) {
                getAgrovaluePlotList();
                if (agrovaluePlotList != null) {
                    agrovaluePlotList.clear();
                    for (Plot p : plotElementList) {
                        agrovaluePlotList.add((AgrovaluePlot) p);
                    }
                }
            }
            // Stores the caller's list object itself, so later changes the caller makes to it show
            // up in plotList.
            plotList = plotElementList;
        } else if (plotElementList == null) {
            plotList = null;
            orderNumberList = null;
            nurseryList = null;
        }
    }

    @JsonIgnore
    public String getDbGeometry() {
        return dbGeometry;
    }

    // Expects an object with a "type" string and a "coordinates" array of lines, each line an
    // array of points. Only the first two numbers of each point are read. For example,
    // {"type":"MultiLineString","coordinates":[[[1,2],[3,4]]]} gives one line with the points
    // (1,2) and (3,4). dbGeometry keeps the given string even when parsing fails.
    @JsonIgnore
    public void setDbGeometry(String dbGeometry) {
        this.dbGeometry = dbGeometry;

        // Resetting first means a null or unparsable string never leaves the previous geometry
        // behind.
        geometry = new MultiLineString();
        if (dbGeometry == null)
            return;
        //Parseo JSONObject
        // create a new JSONObject from the JSON string
        try {
            JSONObject geoObject = new JSONObject(dbGeometry);
            geometry.setType(geoObject.getString("type"));

            JSONArray coordinates = geoObject.getJSONArray("coordinates");

            ArrayList<ArrayList<double[]>> geoCoordinates = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                ArrayList<double[]> tmpCoordinates = new ArrayList<>();

                JSONArray tmp = coordinates.getJSONArray(i);
                for (int j = 0; j < tmp.length(); j++) {
                    double[] coord = new double[2];

                    JSONArray point = tmp.getJSONArray(j);
                    coord[0] = point.getDouble(0);
                    coord[1] = point.getDouble(1);
                    tmpCoordinates.add(coord);
                }
                geoCoordinates.add(tmpCoordinates);
            }
            geometry.setCoordinates(geoCoordinates);

        } catch (JSONException err) {
            // Drops a partly built geometry, whose type may already have been set before the
            // error.
            geometry = new MultiLineString();
        }
    }

    /**
     * Funcion que retorna un arreglo de numeros con el cuadrante donde se encuentra ubicada la ruta
     * Se encuentra definida en el orden [minX, minY, maxX, maxY]
     */
    @JsonIgnore
    public double[] getBoundingBox() {

        double[] bbox = null;

        String dbGeometryString = mapImage!=null?mapImage.getDbBoundingGeometry():null;

        // Usa la geometria de la imagen del mapa si existe; si no, la de la ruta y sus parcelas
        if (dbGeometryString != null && !"".equals(dbGeometryString)) {
            bbox = mapImage.getBoundingGeometry().getBoundingBox();
        } else if (geometry != null) {
            // Starts from the first plot when the route has no coordinates, and gives zeros when
            // there are no plots either. For example, one plot at (5, 7) gives [5, 7, 5, 7].
            bbox = null;
            // The geometry's own box is used only when it has at least one line; the plot loop
            // below can then widen it.
            if (geometry.getCoordinates() != null && geometry.getCoordinates().size() > 0)
                bbox = geometry.getBoundingBox();

            // May fill plotList from a typed list as a side effect, and every plot's location must
            // be non-null.
            List<Plot> plots = getPlotElementList();
            for (Plot plot : plots) {
                double actualX = plot.location.x;
                double actualY = plot.location.y;

                if (bbox == null)
                    bbox = new double[]{actualX, actualY, actualX, actualY};

                //amplio los limites con la posicion de la parcela
                if (actualX < bbox[0]) {
                    bbox[0] = actualX;//minX
                } else if (actualX > bbox[2]) {
                    bbox[2] = actualX;//maxX
                }

                if (actualY < bbox[1]) {
                    bbox[1] = actualY;//minY
                } else if (actualY > bbox[3]) {
                    bbox[3] = actualY;//maxY
                }

            }
            if (bbox == null)
                bbox = new double[]{0, 0, 0, 0};
        }
        // Null only when the map image has no bounding geometry string and geometry is null.
        return bbox;
    }

    public MultiLineString getGeometry() {
        return geometry;
    }


    /**
     * Recibe un MultiLineString y el setea en el atributo geometry y lo serializa en dbGeometry
     *
     * @param geometry
     */
    public void setGeometry(MultiLineString geometry) {
        // A null argument yields an empty MultiLineString and an empty string; otherwise
        // dbGeometry is whatever MultiLineString.toString returns, which setDbGeometry later
        // parses as JSON.
        String dbGeometry;
        if (geometry == null) {
            this.geometry = new MultiLineString();
            dbGeometry = new String();
        } else {
            this.geometry = geometry;
            dbGeometry = geometry.toString();
        }
        this.dbGeometry = dbGeometry;
    }

    public Boolean getEditable() {
        if (editable != null)
            return editable;
        return false;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean getEnableCreation() {
        if (enableCreation != null)
            return enableCreation;
        return false;
    }

    public void setEnableCreation(Boolean enableCreation) {
        this.enableCreation = enableCreation;
    }

    // Stores and returns an empty string in place of null.
    public String getPlotOrder() {
        if (plotOrder == null)
            plotOrder = new String();
        return plotOrder;
    }

    public void setPlotOrder(String plotOrder) {
        //Reemplaza los dobles espacios con uno
        this.plotOrder = plotOrder;
        // One left-to-right pass, so runs longer than two spaces are only shortened: three spaces
        // become two and four become two.
        if (plotOrder != null)
            this.plotOrder = plotOrder.replaceAll("  ", " ");
    }

    //Fecha de modificación
    @JsonIgnore
    public Date getModDate() {

        // When no Date exists, it is built from getModificationDate, which falls back to the
        // current time; so a first read with no stored time puts the same "now" into both fields.
        if (modDate == null) {
            modDate = new Date();
            modDate.setTime(getModificationDate());
        }

        return modDate;
    }

    @JsonIgnore
    public void setModDate(Date modDate) {
        this.modDate = modDate;
    }

    // Column name used by the id field's TableField.
    public static final String SWOFI_ID = "swofi_id";

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Derived from modDate when present, otherwise from the current time, and cached in the field
    // for later reads.
    public Long getModificationDate() {

        if (modificationDate == null) {
            modificationDate = (modDate != null ? modDate : new Date()).getTime();
        }

        return modificationDate;
    }

    // A null argument clears only the Long and leaves the previous modDate as it was; a value of 0
    // gives a Date at the epoch.
    public void setModificationDate(Long modificationDate) {
        this.modificationDate = modificationDate;
        if (modificationDate != null) {
            modDate = new Date();
            modDate.setTime(modificationDate);
        }
    }

}
