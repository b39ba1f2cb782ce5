package app.tiles;

/**
 * Información global sobre el TileMatrixSet en el contexto de un WMTS.
 */
public class TileMatrixSetInfo {

    public String identifier;
    public String title;
    public String layer;
    public String style;
    public String format;
    public String[][] dimensions;
    public String crs;
    public double[] boundingBox;
    public String wellKnownScaleSet;
    public TileMatrixInfo[] tileMatrixInfos;

    /**
     * Constructor principal de la clase.
     *
     * @param identifier Identificador del TileMatrixSet.
     * @param title Título del TileMatrixSet.
     * @param layer Capa del TileMatrixSet.
     * @param style Estilo del TileMatrixSet.
     * @param format Formato en el que se ofrece el TileMatrixSet.
     * @param dimensions Lista de dimensiones donde cada entrada asocia un identificador con una lista de valores.
     * @param crs Identificador del sistema de referencia de coordenadas del TileMatrixSet.
     * @param boundingBox Extensión del TileMatrixSet.
     * @param wellKnownScaleSet Conjunto de escalas del TileMatrixSet.
     * @param descs Información del conjuntos de matrices de tiles asociado al TileMatrixSet.
     */
    public TileMatrixSetInfo(String identifier, String title, String layer, String style, String format, String[][] dimensions,
            String crs, double[] boundingBox, String wellKnownScaleSet, TileMatrixInfo[] descs) {

        this.identifier = identifier;
        this.title = title;
        this.layer = layer;
        this.style = style;
        this.format = format;
        this.dimensions = dimensions;

        // Dimension identifiers are upper-cased in place, which changes the caller's array too.
        // Each entry must have at least one element and a non-null identifier.
        if (dimensions != null) {
            // Dimensiones en mayúsculas.
            for (int i = 0; i < this.dimensions.length; i++) {
                this.dimensions[i][0] = this.dimensions[i][0].toUpperCase();
            }
        } else {
            // Dimensiones nulas.
            this.dimensions = new String[0][2];
        }

        this.crs = crs;
        // When a box is supplied it is kept as the same array, not copied, and the matrices are
        // not checked against it.
        this.boundingBox = boundingBox;
        this.wellKnownScaleSet = wellKnownScaleSet;
        this.tileMatrixInfos = descs;

        // Si no se proporciona el bounding box del TileMatrixSet, lo obtenemos a partir
        // de los bounding box de cada tileMatrix.
        if (boundingBox == null) {

            double xMin = tileMatrixInfos[0].getBoundingBox()[0];
            double yMin = tileMatrixInfos[0].getBoundingBox()[1];
            double xMax = tileMatrixInfos[0].getBoundingBox()[2];
            double yMax = tileMatrixInfos[0].getBoundingBox()[3];

            // The result is the union of all matrix boxes. For example, (0,0,10,10) and
            // (-5,2,8,20) give (-5,0,10,20).
            for (int i = 1; i < tileMatrixInfos.length; i++) {
                if (tileMatrixInfos[i].getBoundingBox()[0] < xMin) {
                    xMin = tileMatrixInfos[i].getBoundingBox()[0];
                }
                if (tileMatrixInfos[i].getBoundingBox()[1] < yMin) {
                    yMin = tileMatrixInfos[i].getBoundingBox()[1];
                }
                if (tileMatrixInfos[i].getBoundingBox()[2] > xMax) {
                    xMax = tileMatrixInfos[i].getBoundingBox()[2];
                }
                if (tileMatrixInfos[i].getBoundingBox()[3] > yMax) {
                    yMax = tileMatrixInfos[i].getBoundingBox()[3];
                }
            }

            this.boundingBox = new double[4];
            this.boundingBox[0] = xMin;
            this.boundingBox[1] = yMin;
            this.boundingBox[2] = xMax;
            this.boundingBox[3] = yMax;

        }

    }

    /**
     * Retorno del bounding box del TileMatrixSet.
     *
     * @return Bounding box del TileMatrixSet.
     */
    public double[] getBoundingBox() {
        return boundingBox;
    }

    /**
     * Retorno del identificador del sistema de referencia de las coordenadas del WMTS.
     *
     * @return Identificador del CRS de este WMTS.
     */
    public String getCRS() {
        return this.crs;
    }

    /**
     * Retorno de la lista de dimensiones donde cada entrada asocia un identificador con una lista
     * de valores.
     *
     * @return Lista de dimensiones.
     */
    public String[][] getDimensions() {
        return dimensions;
    }

    /**
     * Retorno del formato común de los tiles de este WMTS.
     *
     * @return Formato de los tiles de este WMTS.
     */
    public String getFormat() {
        return this.format;
    }

    /**
     * Retorno del identificador de este WMTS.
     *
     * @return Identificador de este WMTS.
     */
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Retorno del identificador de capa (en el contexto del WMTS) de este WMTS.
     *
     * @return Identificador de la capa de este WMTS.
     */
    public String getLayer() {
        return this.layer;
    }

    /**
     * Retorno del identificador de estilo (en el contexto del WMTS) de este WMTS.
     *
     * @return Identificador del estilo de este WMTS.
     */
    public String getStyle() {
        return this.style;
    }

    /**
     * Retorno de la lista de descriptores de las matrices de tiles que usa este WMTS.
     *
     * @return Lista de descriptores de las matrices de tiles de este WMTS.
     */
    public TileMatrixInfo[] getTileMatrixInfos() {
        return tileMatrixInfos;
    }

    /**
     * Retorno del título de este WMTS.
     *
     * @return Título de este WMTS.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Retorno de una descripción del estándar de escalas de este WMTS.
     *
     * @return Descripción del estándar de escalas de este WMTS.
     */
    public String getWellKnownScaleSet() {
        return this.wellKnownScaleSet;
    }

    @Override
    public String toString() {
        String resultado = new StringBuilder().append(TileMatrixSetInfo.class.getSimpleName())
                .append(":").append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - identificador: ").append(identifier).append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - titulo: ").append(title).append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - capa: ").append(layer).append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - estilo: ").append(style).append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - formato: ").append(format).append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - dimensiones: ").append("\n").toString();
        // Only the first two elements of each dimension entry are printed.
        for (int i = 0; i < dimensions.length; i++) {
            resultado = new StringBuilder().append(resultado).append("    ")
                    .append(dimensions[i][0]).append(": ").append(dimensions[i][1]).append("\n").toString();
        }
        resultado = new StringBuilder().append(resultado).append(" - CRS: ").append(crs).append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - well known scale set: ").append(wellKnownScaleSet).append("\n").toString();
        // toString needs a four-element boundingBox and non-null tileMatrixInfos; otherwise it
        // throws.
        resultado = new StringBuilder().append(resultado).append(" - bounding box: (")
                .append(boundingBox[0]).append(", ").append(boundingBox[1]).append(", ")
                .append(boundingBox[2]).append(", ").append(boundingBox[3]).append(")")
                .append("\n").toString();
        resultado = new StringBuilder().append(resultado).append(" - tile matrices: ").append("\n").toString();
        for (int i = 0; i < tileMatrixInfos.length; i++) {
            resultado = new StringBuilder().append(resultado).append(getTileMatrixInfos()[i].toString()).toString();
            // A newline goes between matrices but not after the last one, so the text ends without
            // a trailing newline.
            if (i < tileMatrixInfos.length - 1) {
                resultado = new StringBuilder().append(resultado).append("\n").toString();
            }
        }
        return resultado;
    }

}
