/*
 * Describes one zoom level of a tiled map: its tile size in pixels, its resolution and the number
 * of tile columns and rows, anchored at a top left corner in CRS units. All geometry comes from
 * pixelSpan times the tile size, which gives the span of one tile. locateTile turns an extent into
 * a tile coordinate, and getTileBounds turns a coordinate back into an extent. Both go through
 * convertOrigin, so callers may count rows from the top or from the bottom.
 */
package app.tiles;

/**
 * Información de una matriz de tiles (un nivel de zoom) de un TileMatrixSet.
 *
 * The matrix starts at its top left corner: column numbers grow to the right (east) and, with a
 * TOP_LEFT_CORNER origin, row numbers grow downwards (south). A BOTTOM_LEFT_CORNER origin counts
 * the rows upwards from the bottom of the matrix.
 */
public class TileMatrixInfo {

    public String identifier;
    public int zoomLevel;
    public double scaleDenominator;
    public double pixelSpan;
    /**
     * Two values, x then y. The y is the top edge of the matrix, so the rows extend below it.
     */
    public double[] topLeftCorner;
    public int tileWidth;
    public int tileHeight;
    public long matrixWidth;
    public long matrixHeight;
    /**
     * Ordered minX, minY, maxX, maxY; it covers the whole matrix, not a single tile.
     */
    public double[] boundingBox;

    /**
     * Constructor principal de la clase.
     *
     * @param identifier Identificador de la matriz.
     * @param zoomLevel Nivel de zoom.
     * @param scaleDenominator Denominador de escala.
     * @param pixelSpan Tamaño de un píxel en unidades del CRS (resolución).
     * @param topLeftCorner Esquina superior izquierda (x, y).
     * @param tileWidth Ancho de los tiles en píxeles.
     * @param tileHeight Alto de los tiles en píxeles.
     * @param matrixWidth Número de columnas de tiles.
     * @param matrixHeight Número de filas de tiles.
     * @param boundingBox Extensión (minX, minY, maxX, maxY); si es null se calcula de la matriz.
     */
    public TileMatrixInfo(String identifier, int zoomLevel, double scaleDenominator, double pixelSpan, double[] topLeftCorner,
            int tileWidth, int tileHeight, long matrixWidth, long matrixHeight, double[] boundingBox) {
        this.identifier = identifier;
        this.zoomLevel = zoomLevel;
        this.scaleDenominator = scaleDenominator;
        this.pixelSpan = pixelSpan;
        this.topLeftCorner = topLeftCorner;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.matrixWidth = matrixWidth;
        this.matrixHeight = matrixHeight;
        // Example: corner (0, 1000), pixelSpan 2 and 256 pixel tiles give a 512 unit tile span; a
        // 4x3 matrix then yields (0, -536, 2048, 1000).
        if (boundingBox == null) {
            boundingBox = new double[] {topLeftCorner[0], topLeftCorner[1] - getTileSpanY() * matrixHeight,
                    topLeftCorner[0] + getTileSpanX() * matrixWidth, topLeftCorner[1]};
        }
        this.boundingBox = boundingBox;
    }

    /**
     * Retorno de la coordenada con el origen indicado (TOP_LEFT_CORNER o BOTTOM_LEFT_CORNER). Una
     * coordenada sin origen se toma como TOP_LEFT_CORNER.
     */
    public TileCoordinate convertOrigin(TileCoordinate coordinate, String origin) {
        // Only the target origin is upper-cased, so the comparison is case-sensitive on the
        // coordinate's own origin. Any difference between the two flips the row.
        String from = coordinate.getOrigin() != null ? coordinate.getOrigin() : "TOP_LEFT_CORNER";
        long row = coordinate.getY();
        if (from.compareTo(origin.toUpperCase()) != 0) {
            // Rows counted from the other edge: the first row becomes the last one
            row = matrixHeight - 1 - row;
        }
        return new TileCoordinate(origin, coordinate.getX(), row, coordinate.getZoomLevel());
    }

    public double[] getBoundingBox() {
        return boundingBox;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Retorno de la extensión (minX, minY, maxX, maxY) del tile.
     */
    public double[] getTileBounds(TileCoordinate coordinate) {
        // The arithmetic below assumes rows grow downwards, so the coordinate is normalised to
        // that origin first.
        TileCoordinate topLeft = convertOrigin(coordinate, "TOP_LEFT_CORNER");
        double minX = topLeftCorner[0] + topLeft.getX() * getTileSpanX();
        // Subtracting moves south from the top edge. With the matrix above, col 1 row 2 gives minX
        // 512 and maxY -24, and so the bounds (512, -536, 1024, -24).
        double maxY = topLeftCorner[1] - topLeft.getY() * getTileSpanY();
        return new double[] {minX, maxY - getTileSpanY(), minX + getTileSpanX(), maxY};
    }

    public int getTileHeightInPixels() {
        return tileHeight;
    }

    // Ancho de un tile en unidades del CRS
    public double getTileSpanX() {
        return pixelSpan * tileWidth;
    }

    // Alto de un tile en unidades del CRS
    public double getTileSpanY() {
        return pixelSpan * tileHeight;
    }

    public int getTileWidthInPixels() {
        return tileWidth;
    }

    /**
     * Retorno del tile cuya extensión es el bounding box (minX, minY, maxX, maxY), con el origen
     * indicado, o null si el bounding box no coincide con un tile de la matriz. Se admite un error
     * de un centésimo de píxel.
     *
     * @throws TileException Si el bounding box cae fuera de la matriz.
     */
    public TileCoordinate locateTile(double[] bbox, String origin) throws TileException {
        // Positions are measured in whole tiles from the corner, for example (512 - 0) / 512 = 1.
        // The row uses the top edge bbox[3], because rows count downwards.
        double colPosition = (bbox[0] - topLeftCorner[0]) / getTileSpanX();
        double rowPosition = (topLeftCorner[1] - bbox[3]) / getTileSpanY();
        // Rounding comes before the range check. A position such as -0.4 rounds to 0 and passes
        // the range check, then fails the tolerance test and gives null instead of an exception.
        long col = Math.round(colPosition);
        long row = Math.round(rowPosition);
        if (col < 0 || row < 0 || col >= matrixWidth || row >= matrixHeight) {
            throw new TileException("", "Tile fuera de los l\ufffdmites del mapa");
        }
        // Tolerance is a fraction of a tile equal to a hundredth of a pixel; for 256 pixel tiles
        // that is 0.01 / 256, about 0.00004 of a tile.
        double tolerance = 0.01 / Math.max(tileWidth, tileHeight);
        // The extent must start on a tile boundary and also measure exactly one tile in width and
        // height, so an extent covering two tiles gives null.
        if (Math.abs(colPosition - col) > tolerance || Math.abs(rowPosition - row) > tolerance
                || Math.abs((bbox[2] - bbox[0]) / getTileSpanX() - 1) > tolerance
                || Math.abs((bbox[3] - bbox[1]) / getTileSpanY() - 1) > tolerance) {
            return null;
        }
        // The matrix arithmetic works in top-left rows, so the result is converted only at the end
        // into the origin the caller asked for.
        return convertOrigin(new TileCoordinate("TOP_LEFT_CORNER", col, row, zoomLevel), origin);
    }

    @Override
    public String toString() {
        return new StringBuilder().append(TileMatrixInfo.class.getSimpleName()).append(": ").append(identifier)
                .append(" - zoom: ").append(zoomLevel).append(" - escala: 1:").append(scaleDenominator)
                .append(" - resolución: ").append(pixelSpan).append(" - tiles: ").append(tileWidth).append("x").append(tileHeight)
                .append(" - matriz: ").append(matrixWidth).append("x").append(matrixHeight).toString();
    }
}
