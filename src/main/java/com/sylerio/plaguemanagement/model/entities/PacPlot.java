/*
 * Holds one plot record mapped both to JSON and to a table through paired annotations, with the
 * FIELD_* constants supplying the JSON property names and some column names. The derived getters
 * are all marked @JsonIgnore, so they are never serialized. They build a hyphen-joined code from
 * the location fields, a display name and a numeric area. isPacCodeValid checks that every
 * location field parses as an int, which is exactly what getValuePacCode needs to run without
 * throwing, so callers can check it first. update copies another plot's data into this instance.
 */
package com.sylerio.plaguemanagement.model.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rennera.ada.annotations.TableField;

/**
 * Unknown JSON properties are skipped on read, and the listed names are kept out of JSON in both
 * directions.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {
        "ID", "lazyLoaded", "parent", "status", "validationResult", "validationResultString"})
public class PacPlot extends JsonCEntity {

    public final static String FIELD_COSECHA = "ParcelaCosecha";

    // Each constant is the JSON property name of one field below; where a constant is also passed
    // as the TableField name, it sets the column name too.
    public final static String FIELD_ID = "ParcelaId";
    public final static String FIELD_COSECHA_ID = "ParcelaCosechaId";
    public final static String FIELD_PROVINCIA = "ParcelaProvinciaDescripcion";
    public final static String FIELD_PROVINCIA_ID = "ParcelaProvinciaId";
    public final static String FIELD_MUNICIPIO = "ParcelaMunicipioDescripcion";
    public final static String FIELD_MUNICIPIO_ID = "ParcelaMunicipioId";
    public final static String FIELD_AGREGADO = "ParcelaAgregado";
    public final static String FIELD_ZONA = "ParcelaZona";
    public final static String FIELD_POLIGONO = "ParcelaPoligono";
    public final static String FIELD_PARCELA = "Parcela";
    public final static String FIELD_PARAJE = "ParcelaParaje";
    public final static String FIELD_RECINTO = "ParcelaRecinto";
    public final static String FIELD_SUPERFICIE = "ParcelaSuperficieCultivo";
    public final static String FIELD_CROP_ID = "ParcelaCultivoId";
    public final static String FIELD_CROP_NAME = "ParcelaCultivoDescripcion";
    public final static String FIELD_MAGRAMA_ID = "ParcelaCultivosEnFitosanitariosId";
    public final static String FIELD_MAGRAMA_NAME = "ParcelaCultivosEnFitosanitarios";

    @JsonProperty(value = FIELD_ID, required = true)
    @TableField(datatype = 7, name = FIELD_ID, required = true)
    public String plotId;

    @JsonProperty(value = FIELD_COSECHA, required = true)
    @TableField(datatype = 2, name = FIELD_COSECHA, required = true)
    public Integer season;

    @JsonProperty(value = FIELD_COSECHA_ID, required = true)
    @TableField(datatype = 7, name = FIELD_COSECHA_ID, required = true)
    public String seasonId;

    @JsonProperty(FIELD_PROVINCIA)
    @TableField(datatype = 7)
    public String provincia;

    @JsonProperty(value = FIELD_PROVINCIA_ID, required = true)
    @TableField(datatype = 7, required = true)
    public String provinciaId;

    @JsonProperty(FIELD_MUNICIPIO)
    @TableField(datatype = 7)
    public String municipio;

    @JsonProperty(value = FIELD_MUNICIPIO_ID, required = true)
    @TableField(datatype = 7, required = true)
    public String municipioId;

    @JsonProperty(value = FIELD_AGREGADO, required = true)
    @TableField(datatype = 7, required = true)
    public String agregado;

    @JsonProperty(value = FIELD_ZONA, required = true)
    @TableField(datatype = 7, required = true)
    public String zona;

    @JsonProperty(value = FIELD_POLIGONO, required = true)
    @TableField(datatype = 7, required = true)
    public String poligono;

    @JsonProperty(value = FIELD_PARCELA, required = true)
    @TableField(datatype = 7, required = true)
    public String parcela;

    @JsonProperty(FIELD_PARAJE)
    @TableField(datatype = 7)
    public String paraje;

    @JsonProperty(FIELD_RECINTO)
    @TableField(datatype = 7)
    public String recinto;

    @JsonProperty(FIELD_SUPERFICIE)
    @TableField(datatype = 7)
    public String superficie;

    @JsonProperty(value = FIELD_CROP_ID, required = true)
    @TableField(datatype = 7, name = FIELD_CROP_ID, required = true)
    public String cropId;

    @JsonProperty(FIELD_CROP_NAME)
    @TableField(datatype = 7, name = FIELD_CROP_NAME)
    public String cropName;

    @JsonProperty(value = FIELD_MAGRAMA_ID, required = true)
    @TableField(datatype = 7, name = FIELD_MAGRAMA_ID, required = true)
    public String magramaId;

    @JsonProperty(FIELD_MAGRAMA_NAME)
    @TableField(datatype = 7)
    public String magramaName;

    @JsonIgnore
    public String getPacCode() {
        // Joins the six location fields with hyphens in fixed order, keeping their text as stored,
        // so leading zeros survive; a null field becomes the text null through string
        // concatenation. For example provinciaId 07, municipioId 012, agregado 0, zona 0, poligono
        // 5, parcela 33 and recinto 2 give 07-012-0-0-5-33-2.
        String plotUniqueId = provinciaId + "-"
                + municipioId + "-"
                + agregado + "-"
                + zona + "-"
                + poligono + "-"
                + parcela;
        // recinto is optional here: a null or whitespace-only value leaves the code at six parts.
        if (recinto != null && !recinto.trim().isEmpty()) {
            plotUniqueId += "-" + recinto;
        }
        return plotUniqueId;
    }

    @JsonIgnore
    public String getValuePacCode() {
        // Same layout as getPacCode, but each part goes through Integer.parseInt, which drops
        // leading zeros, so 07-012-0-0-5-33-2 becomes 7-12-0-0-5-33-2. A null, non-numeric,
        // out-of-int-range or space-padded part throws NumberFormatException, and isPacCodeValid
        // returning true rules that out for every part.
        String plotUniqueId = Integer.parseInt(provinciaId) + "-"
                + Integer.parseInt(municipioId) + "-"
                + Integer.parseInt(agregado) + "-"
                + Integer.parseInt(zona) + "-"
                + Integer.parseInt(poligono) + "-"
                + Integer.parseInt(parcela);
        if (recinto != null && !recinto.trim().isEmpty()) {
            plotUniqueId += "-" + Integer.parseInt(recinto);
        }
        return plotUniqueId;
    }

    @JsonIgnore
    public String getPlotName() {
        // A null municipio or provincia appears as the text null in the result.
        return municipio + " (" + provincia + ")";
    }

    @JsonIgnore
    public String getPlotFullName() {
        return cropName + " - " + municipio + " (" + provincia + ")";
    }

    @JsonIgnore
    public Float getPlotArea() {
        try {
            // Float.parseFloat accepts surrounding whitespace and forms such as 12.5 or 1e2. Any
            // unparsable text logs a stack trace and yields 0, so a returned 0 does not tell a
            // real zero area apart from missing or bad data.
            return Float.parseFloat(superficie);
        } catch (NumberFormatException | NullPointerException ex) {
            ex.printStackTrace();
            // A null superficie makes Float.parseFloat throw NullPointerException, which this
            // catch also handles.
            return 0f;
        }
    }

    // Checks the fields in the order municipioId, provinciaId, agregado, zona, poligono, parcela,
    // recinto and returns false at the first one that is null, blank or not parseable as an int.
    // Unlike getPacCode, this check requires recinto. Negative numbers such as -3 pass. A value
    // with spaces around it, such as " 5", passes the blank test but fails parseInt.
    public boolean isPacCodeValid() {
        if (municipioId == null) {
            return false;
        }
        if (municipioId.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(municipioId);
        } catch (NumberFormatException e) {
            return false;
        }
        if (provinciaId == null) {
            return false;
        }
        if (provinciaId.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(provinciaId);
        } catch (NumberFormatException e) {
            return false;
        }
        if (agregado == null) {
            return false;
        }
        if (agregado.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(agregado);
        } catch (NumberFormatException e) {
            return false;
        }
        if (zona == null) {
            return false;
        }
        if (zona.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(zona);
        } catch (NumberFormatException e) {
            return false;
        }
        if (poligono == null) {
            return false;
        }
        if (poligono.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(poligono);
        } catch (NumberFormatException e) {
            return false;
        }
        if (parcela == null) {
            return false;
        }
        if (parcela.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(parcela);
        } catch (NumberFormatException e) {
            return false;
        }
        if (recinto == null) {
            return false;
        }
        if (recinto.trim().isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(recinto);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    // Overwrites this plot's season, location, area, crop and magrama fields with those of plot by
    // copying references; plotId and recinto keep their current values. A null plot throws
    // NullPointerException at the first read.
    public void update(PacPlot plot) {
        seasonId = plot.seasonId;
        season = plot.season;

        provinciaId = plot.provinciaId;
        provincia = plot.provincia;
        municipioId = plot.municipioId;
        municipio = plot.municipio;
        agregado = plot.agregado;
        zona = plot.zona;
        poligono = plot.poligono;
        parcela = plot.parcela;
        paraje = plot.paraje;
        superficie = plot.superficie;

        cropId = plot.cropId;
        cropName = plot.cropName;

        magramaId = plot.magramaId;
        magramaName = plot.magramaName;
    }
}
