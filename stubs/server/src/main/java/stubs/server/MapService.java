/*
 * Part of the stand-in for the app's back-end server (not the real server): the map side. /plotinfo
 * answers the seeded cadastral parcels that intersect a bounding box as GeoJSON; /wms answers
 * GetMap with an image drawn for the BBOX (background, grid, parcels, plots and routes); map images
 * of plots and routes are drawn the same way.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import stubs.server.StubServer.Call;
import stubs.server.StubServer.HttpError;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MapService {
    private static final double R = 6378137.0;
    private static final String[] CADASTRAL = {"provincia", "municipio", "agregado", "zona", "poligono", "parcela", "recinto"};

    // ---- /plotinfo

    static void plotInfo(Call c, Store store) throws IOException {
        if (!c.method.equals("POST") && !c.method.equals("GET")) throw new HttpError(405, "POST or GET");
        if (c.exchange.getRequestHeaders().getFirst("Authorization") == null) throw new HttpError(401, "No credentials");
        JsonNode q = c.json();
        String operation = q.path("operation").asText();
        boolean enclosures = operation.startsWith("recintos");
        if (!enclosures && !operation.startsWith("parcelas")) throw new HttpError(400, "Unknown operation " + operation);
        double[] box = {q.path("xmin").asDouble(), q.path("ymin").asDouble(), q.path("xmax").asDouble(), q.path("ymax").asDouble()};
        if (isMercator(q.path("epsgCode").asText("4326"))) box = lonLat(box);
        String province = q.path("provincia").asText("");

        ObjectNode answer = StubServer.JSON.createObjectNode().put("type", "FeatureCollection");
        answer.putObject("crs").put("type", "EPSG").putObject("properties").put("code", "4326");
        ArrayNode features = answer.putArray("features");
        List<ObjectNode> parcels;
        synchronized (store) {
            parcels = new ArrayList<>(store.parcels);
        }
        for (ObjectNode parcel : parcels) {
            if (!province.isEmpty() && !province.equals(parcel.path("provincia").asText())) continue;
            if (!intersects(bounds(parcel.get("geometry")), box)) continue;
            ObjectNode feature = features.addObject().put("type", "Feature");
            StringBuilder id = new StringBuilder();
            ObjectNode props = StubServer.JSON.createObjectNode();
            for (String key : CADASTRAL) {
                if (key.equals("recinto") && !enclosures) continue;
                props.put(key, parcel.path(key).asInt());
                id.append(id.length() == 0 ? "" : "-").append(parcel.path(key).asInt());
            }
            feature.put("id", id.toString());
            feature.set("geometry", parcel.get("geometry").deepCopy());
            feature.set("properties", props);
        }
        c.json(answer);
    }

    // ---- /wms GetMap

    static void wms(Call c, Store store) throws IOException {
        Map<String, String> q = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        q.putAll(c.query);
        if (!"WMS".equalsIgnoreCase(q.get("SERVICE")) || !"GetMap".equalsIgnoreCase(q.get("REQUEST")))
            throw new HttpError(400, "Only SERVICE=WMS&REQUEST=GetMap is served");
        // LAYERS, STYLES, TRANSPARENT and BGCOLOR are never read, so every GetMap gets the same
        // opaque picture of background, grid, parcels, plots and routes, whereas a WMS server
        // draws only the layers named in LAYERS, in the given order and styles, and reports a
        // layer it does not offer as an error.
        String format = q.getOrDefault("FORMAT", "image/png");
        if (!format.equals("image/png") && !format.equals("image/jpeg")) throw new HttpError(400, "Unsupported FORMAT " + format);
        // Any CRS is accepted here: the three Mercator codes are projected and every other code is
        // drawn as longitude/latitude degrees, whereas a WMS server answers a CRS it does not
        // offer with an InvalidCRS exception.
        String crs = q.getOrDefault("CRS", q.getOrDefault("SRS", "EPSG:4326"));
        String[] b = q.getOrDefault("BBOX", "").split(",");
        double[] box = new double[4];
        for (int i = 0; i < 4 && b.length == 4; i++) box[i] = Double.parseDouble(b[i].trim());
        if (!(box[0] < box[2] && box[1] < box[3])) throw new HttpError(400, "BBOX needs minx,miny,maxx,maxy");
        // WMS 1.3.0 gives geographic boxes in latitude/longitude order
        if (q.getOrDefault("VERSION", "1.1.1").compareTo("1.3.0") >= 0 && crs.equalsIgnoreCase("EPSG:4326"))
            box = new double[]{box[1], box[0], box[3], box[2]};
        int width = size(q.get("WIDTH")), height = size(q.get("HEIGHT"));
        c.send(200, format, encode(draw(store, box, isMercator(crs), width, height), format));
    }

    private static int size(String value) {
        int n = value == null ? 0 : Integer.parseInt(value.trim());
        if (n < 1 || n > 4096) throw new HttpError(400, "WIDTH and HEIGHT must be 1..4096");
        return n;
    }

    /** The JPEG of a plot's or route's map image: its bounding box drawn at its size. */
    static byte[] mapImage(ObjectNode image, Store store) throws IOException {
        double[] box = bounds(image.get("boundingGeometry"));
        BufferedImage img = draw(store, box, false, image.path("width").asInt(256), image.path("height").asInt(256));
        return encode(img, "image/jpeg");
    }

    /** A plain JPEG standing in for a seeded measurement photo. */
    static byte[] placeholderPhoto(long id) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(90, 140, 60));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(id), 8, 28);
        g.dispose();
        try {
            return encode(img, "image/jpeg");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BufferedImage draw(Store store, double[] box, boolean mercator, int width, int height) {
        List<JsonNode> parcels = new ArrayList<>(), plots = new ArrayList<>(), routes = new ArrayList<>();
        synchronized (store) {
            for (ObjectNode p : store.parcels) parcels.add(p.get("geometry"));
            for (ObjectNode p : store.plots.values()) {
                // a plot's geometry is a FeatureCollection of its cadastral parcels
                JsonNode geometry = parse(p.path("geometry").asText(null));
                if (geometry != null && geometry.has("features")) {
                    for (JsonNode feature : geometry.get("features")) plots.add(feature.get("geometry"));
                }
                plots.add(p.get("location"));
            }
            for (ObjectNode r : store.routes.values()) routes.add(r.get("geometry"));
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF1EEDF));
        g.fillRect(0, 0, width, height);
        double sx = width / (box[2] - box[0]), sy = height / (box[3] - box[1]);
        // grid
        g.setColor(new Color(0xD4CFBA));
        double step = niceStep((box[2] - box[0]) / 6);
        for (double x = Math.ceil(box[0] / step) * step; x < box[2]; x += step) g.drawLine((int) ((x - box[0]) * sx), 0, (int) ((x - box[0]) * sx), height);
        step = niceStep((box[3] - box[1]) / 6);
        for (double y = Math.ceil(box[1] / step) * step; y < box[3]; y += step) g.drawLine(0, (int) ((box[3] - y) * sy), width, (int) ((box[3] - y) * sy));
        Color[] colors = {new Color(0x8A9A5B), new Color(0x2E7D32), new Color(0x1565C0)};
        List<List<JsonNode>> layers = List.of(parcels, plots, routes);
        for (int i = 0; i < 3; i++) {
            g.setColor(colors[i]);
            g.setStroke(new BasicStroke(i == 0 ? 1f : 2f));
            for (JsonNode geometry : layers.get(i)) {
                for (List<double[]> path : paths(geometry == null ? null : geometry.get("coordinates"))) {
                    Path2D.Double shape = new Path2D.Double();
                    for (double[] pt : path) {
                        double[] xy = mercator ? mercator(pt) : pt;
                        double px = (xy[0] - box[0]) * sx, py = (box[3] - xy[1]) * sy;
                        if (shape.getCurrentPoint() == null) shape.moveTo(px, py); else shape.lineTo(px, py);
                    }
                    if (path.size() == 1) {
                        g.fillOval((int) shape.getCurrentPoint().getX() - 4, (int) shape.getCurrentPoint().getY() - 4, 8, 8);
                    } else {
                        g.draw(shape);
                    }
                }
            }
        }
        g.dispose();
        return img;
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format.equals("image/jpeg") ? "jpeg" : "png", out);
        return out.toByteArray();
    }

    private static double niceStep(double rough) {
        double pow = Math.pow(10, Math.floor(Math.log10(rough)));
        double f = rough / pow;
        return (f < 2 ? 1 : f < 5 ? 2 : 5) * pow;
    }

    // ---- geometry helpers (GeoJSON coordinates, lon/lat)

    private static JsonNode parse(String json) {
        try {
            return json == null ? null : StubServer.JSON.readTree(json);
        } catch (IOException e) {
            return null;
        }
    }

    /** Every coordinate sequence under a GeoJSON coordinates array (a Point gives a one-point path). */
    static List<List<double[]>> paths(JsonNode coords) {
        List<List<double[]>> out = new ArrayList<>();
        if (coords == null || !coords.isArray() || coords.size() == 0) return out;
        if (coords.get(0).isNumber()) {
            out.add(List.of(new double[]{coords.get(0).asDouble(), coords.get(1).asDouble()}));
        } else if (coords.get(0).isArray() && coords.get(0).size() > 0 && coords.get(0).get(0).isNumber()) {
            List<double[]> path = new ArrayList<>();
            for (JsonNode pt : coords) path.add(new double[]{pt.get(0).asDouble(), pt.get(1).asDouble()});
            out.add(path);
        } else {
            for (JsonNode part : coords) out.addAll(paths(part));
        }
        return out;
    }

    static double[] bounds(JsonNode geometry) {
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (List<double[]> path : paths(geometry == null ? null : geometry.get("coordinates")))
            for (double[] p : path) b = new double[]{Math.min(b[0], p[0]), Math.min(b[1], p[1]), Math.max(b[2], p[0]), Math.max(b[3], p[1])};
        return b;
    }

    private static boolean intersects(double[] a, double[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    private static boolean isMercator(String crs) {
        String code = crs.toUpperCase(Locale.ROOT).replace("EPSG:", "");
        return code.equals("3857") || code.equals("900913") || code.equals("102100");
    }

    private static double[] mercator(double[] lonLat) {
        return new double[]{R * Math.toRadians(lonLat[0]), R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lonLat[1]) / 2))};
    }

    private static double[] lonLat(double[] box) {
        double[] out = new double[4];
        for (int i = 0; i < 4; i += 2) {
            out[i] = Math.toDegrees(box[i] / R);
            out[i + 1] = Math.toDegrees(2 * Math.atan(Math.exp(box[i + 1] / R)) - Math.PI / 2);
        }
        return out;
    }
}
