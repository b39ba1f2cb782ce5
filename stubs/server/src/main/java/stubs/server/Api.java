/*
 * Part of the stand-in for the app's back-end server (not the real server): the REST API under
 * /api/ (login, catalog and plot downloads, uploads, measurements and photos, database recovery,
 * technicians) and the files under /files/. Every /api/ call but technicians/* checks HTTP Basic
 * credentials against the seeded users.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import stubs.server.StubServer.Call;
import stubs.server.StubServer.HttpError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Api {
    // Login result codes, as agreed with the app's constant_login_result_* values.
    static final int OK = 1, REGISTER = 3, FREE = 4, INACTIVE = 5, UPDATE = 6, HARVEST_FINISHED = 8, UNAUTHORIZED = 9;
    private static final Map<String, Integer> STATUS_RESULTS = Map.of("free", FREE, "harvestFinished", HARVEST_FINISHED, "unauthorized", UNAUTHORIZED);
    private static final String[] ROLES = {"seedsAuditor", "seedsSupervisor", "nurseryAuditor", "postcontrolAuditor", "agrovalueAuditor"};

    private final StubServer server;
    private final Store store;

    Api(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void handle(Call c) throws Exception {
        String[] p = c.path;
        String resource = p.length > 0 ? p[0] : "";
        String last = p.length > 1 ? p[p.length - 1] : "";
        synchronized (store) {
            if (resource.equals("technicians")) {
                technicians(c, last);
                return;
            }
            if (resource.equals("login") && c.method.equals("POST")) {
                login(c);
                return;
            }
            ObjectNode user = c.user(store);
            if (!user.path("status").asText().equals("active")) throw new HttpError(403, "User not active");
            if (last.equals("recoverIds") || last.equals("recoverAdd")) {
                recover(c, user, p);
                return;
            }
            switch (c.method + " " + resource + (p.length > 1 ? "/" + (isId(p[1]) ? "{id}" : p[1]) : "") + (p.length > 2 ? "/" + p[2] : "")) {
                case "GET plagues" -> c.json(views(store.plagues));
                case "GET crops" -> c.json(views(store.crops));
                case "GET plots" -> c.json(visiblePlots(user));
                case "POST plots/filter", "POST plots/criteria" -> c.json(chosenPlots(c, user, p[1].equals("criteria")));
                case "POST plots" -> c.json(addPlots(c, user));
                case "GET plots/{id}/measurements" -> c.json(plotMeasurements(c, user, Long.parseLong(p[1])));
                case "GET routes" -> c.json(routes(user));
                case "POST routes/{id}/addPlots" -> c.json(addPlotsToRoute(c, user, Long.parseLong(p[1])));
                case "GET measurements", "GET measurements/filter", "GET measurements/criteria" -> c.json(measurements(c, user));
                case "GET measurements/count", "GET measurements/count/filter", "GET measurements/count/criteria" -> c.json(measurements(c, user).size());
                case "POST measurements" -> c.json(addMeasurements(c, user));
                case "GET measurements/{id}/photos" -> c.json(photos(user, Long.parseLong(p[1])));
                case "POST measurements/{id}/photos" -> c.json(addPhoto(c, user, Long.parseLong(p[1])));
                default -> throw new HttpError(404, "No such call: " + c.method + " /api/" + String.join("/", p));
            }
        }
    }

    private static boolean isId(String s) {
        return s.matches("-?\\d+");
    }

    // ---- login

    private void login(Call c) throws Exception {
        ObjectNode user = c.user(store);
        JsonNode body = c.json();
        String deviceId = body.path("deviceId").asText(null);
        String name = body.path("name").asText(null);
        int appVersion = body.path("appVersion").asInt(0);
        if (deviceId == null || deviceId.isEmpty()) throw new HttpError(400, "No deviceId");
        ObjectNode device = store.devices.get(deviceId);
        String status = user.path("status").asText();

        ObjectNode reply = StubServer.JSON.createObjectNode();
        reply.put("deviceId", deviceId).put("appVersion", appVersion);
        reply.put("name", device != null ? device.path("name").asText(null) : name);
        int httpStatus = 200;
        int result;
        if (status.equals("inactive")) {
            result = INACTIVE;
        } else if (device != null && !device.path("_active").asBoolean(true)) {
            result = INACTIVE;
            if (device.path("_redirect").asBoolean()) httpStatus = 302;
        } else if (appVersion < user.path("minAppVersion").asInt(store.minAppVersion)) {
            result = UPDATE;
        } else if (STATUS_RESULTS.containsKey(status)) {
            result = STATUS_RESULTS.get(status);
        } else if (device == null && (name == null || name.trim().isEmpty())) {
            result = REGISTER;
        } else {
            if (device == null) {
                device = StubServer.JSON.createObjectNode().put("deviceId", deviceId).put("_active", true);
                store.devices.put(deviceId, device);
            }
            if (name != null && !name.trim().isEmpty()) device.put("name", name.trim());
            device.put("appVersion", appVersion).put("_login", user.path("login").asText());
            reply.put("name", device.path("name").asText(null));
            result = OK;
            reply.set("municipalityCodes", user.path("municipalityCodes").deepCopy());
            reply.set("municipalityNames", user.path("municipalityNames").deepCopy());
            reply.set("entities", user.path("entities").deepCopy());
            for (String role : ROLES) reply.put(role, user.path(role).asBoolean(false));
        }
        reply.put("result", result);
        c.json(httpStatus, reply);
    }

    // ---- plots and routes

    private List<ObjectNode> views(TreeMap<Long, ObjectNode> map) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode n : map.values()) list.add(store.view(n, server.baseUrl));
        return list;
    }

    private List<ObjectNode> visiblePlots(ObjectNode user) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode plot : store.plots.values()) if (store.plotVisible(plot, user)) list.add(store.view(plot, server.baseUrl));
        return list;
    }

    /** The visible plots whose entity (criteria) or municipality (filter) is among the posted keys, and those the login created. */
    private List<ObjectNode> chosenPlots(Call c, ObjectNode user, boolean byEntity) {
        List<String> keys = new ArrayList<>();
        for (JsonNode key : array(c.json())) keys.add(key.asText());
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode plot : store.plots.values()) {
            String key = byEntity ? plot.path("atriaId").asText() : Store.municipality(plot.path("pacCode").asText(null));
            if (Store.owned(plot, user) || store.plotVisible(plot, user) && keys.contains(key)) list.add(store.view(plot, server.baseUrl));
        }
        return list;
    }

    /** Stores each posted plot under a new id; 0 for a null entry or one naming unknown plagues. */
    private List<Long> addPlots(Call c, ObjectNode user) {
        List<Long> ids = new ArrayList<>();
        for (JsonNode n : array(c.json())) {
            if (!(n instanceof ObjectNode plot) || !plaguesKnown(plot.path("plagues"))) {
                ids.add(0L);
                continue;
            }
            long id = store.newId();
            plot.put("id", id).put("_owner", user.path("login").asText());
            store.put(store.plots, store.clean(plot));
            ids.add(id);
        }
        return ids;
    }

    private boolean plaguesKnown(JsonNode plagueIds) {
        for (JsonNode id : plagueIds) if (!store.plagues.containsKey(id.asLong())) return false;
        return true;
    }

    private List<ObjectNode> routes(ObjectNode user) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode route : store.routes.values())
            if (Store.owned(route, user)) list.add(store.view(route, server.baseUrl));
        return list;
    }

    /** Appends the plot ids to the user's route; 0 for a plot that is unknown or not the user's. */
    private List<Long> addPlotsToRoute(Call c, ObjectNode user, long routeId) {
        ObjectNode route = store.routes.get(routeId);
        if (route == null || !Store.owned(route, user)) throw new HttpError(404, "No route " + routeId);
        ArrayNode plots = route.withArray("plots");
        List<Long> result = new ArrayList<>();
        for (Long id : Store.ids(c.json())) {
            if (id == null || !store.plotVisible(store.plots.get(id), user)) {
                result.add(0L);
                continue;
            }
            if (!Store.ids(plots).contains(id)) plots.add(id);
            result.add(id);
        }
        route.put("modificationDate", System.currentTimeMillis());
        return result;
    }

    // ---- measurements and photos

    private List<ObjectNode> measurements(Call c, ObjectNode user) {
        long lastId = c.param("lastId") == null ? Long.MIN_VALUE : Long.parseLong(c.param("lastId"));
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode m : store.measurements.tailMap(lastId, false).values())
            if (store.measurementVisible(m, user)) list.add(store.measurementView(m));
        return list;
    }

    private List<ObjectNode> plotMeasurements(Call c, ObjectNode user, long plotId) {
        if (!store.plotVisible(store.plots.get(plotId), user)) throw new HttpError(404, "No plot " + plotId);
        long lastId = c.param("lastId") == null ? Long.MIN_VALUE : Long.parseLong(c.param("lastId"));
        int size = c.param("size") == null ? Integer.MAX_VALUE : Integer.parseInt(c.param("size"));
        int page = c.param("page") == null ? 0 : Integer.parseInt(c.param("page"));
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode m : store.measurements.tailMap(lastId, false).values())
            if (m.path("plot").asLong() == plotId) list.add(store.measurementView(m));
        int from = (int) Math.min(list.size(), (long) page * size);
        return list.subList(from, (int) Math.min(list.size(), (long) from + size));
    }

    /** Stores each posted measurement under a new, increasing id, owned by the user. */
    private List<Long> addMeasurements(Call c, ObjectNode user) {
        List<Long> ids = new ArrayList<>();
        for (JsonNode n : array(c.json())) {
            if (!(n instanceof ObjectNode m)) {
                ids.add(0L);
                continue;
            }
            long id = store.newId();
            m.put("id", id).put("owner", user.path("login").asText());
            m.remove("hasPhotos");
            store.put(store.measurements, store.clean(m));
            ids.add(id);
        }
        return ids;
    }

    private ObjectNode visibleMeasurement(ObjectNode user, long id) {
        ObjectNode m = store.measurements.get(id);
        if (!store.measurementVisible(m, user)) throw new HttpError(404, "No measurement " + id);
        return m;
    }

    private List<ObjectNode> photos(ObjectNode user, long measurementId) {
        visibleMeasurement(user, measurementId);
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode photo : store.photos.values())
            if (photo.path("_measurement").asLong() == measurementId) list.add(store.photoView(photo, server.baseUrl));
        return list;
    }

    private long addPhoto(Call c, ObjectNode user, long measurementId) {
        ObjectNode m = visibleMeasurement(user, measurementId);
        long id = store.newId();
        storePhoto(c, id, measurementId, m.path("plot").asLong());
        return id;
    }

    private void storePhoto(Call c, long id, long measurementId, long plot) {
        if (c.param("size") != null && Long.parseLong(c.param("size")) != c.body.length) throw new HttpError(400, "Size does not match the body");
        ObjectNode photo = StubServer.JSON.createObjectNode().put("id", id).put("name", c.param("name"))
                .put("description", c.param("description")).put("plot", plot)
                .put("_measurement", measurementId).put("_type", c.param("type") == null ? "image/jpeg" : c.param("type"));
        if (c.param("date") != null) photo.put("modificationDate", Long.parseLong(c.param("date")));
        store.put(store.photos, photo);
        store.photoBytes.put(id, c.body);
    }

    // ---- database recovery: ids the server lacks, then upserts by id

    private void recover(Call c, ObjectNode user, String[] p) throws Exception {
        String type = String.join("/", java.util.Arrays.copyOf(p, p.length - 1));
        boolean ids = p[p.length - 1].equals("recoverIds");
        if (!c.method.equals("POST")) throw new HttpError(405, "POST only");
        if (type.equals("measurements/photos")) {
            if (ids) {
                c.json(lacking(c, store.photos.keySet()));
            } else {
                long id = Long.parseLong(c.param("id"));
                long measurementId = Long.parseLong(c.param("measurement"));
                ObjectNode m = store.measurements.get(measurementId);
                storePhoto(c, id, measurementId, m == null ? 0 : m.path("plot").asLong());
                c.json(true);
            }
            return;
        }
        TreeMap<Long, ObjectNode> map = switch (type) {
            case "fields" -> store.fields;
            case "plagues" -> store.plagues;
            case "crops" -> store.crops;
            case "plots" -> store.plots;
            case "measurements" -> store.measurements;
            case "routes" -> store.routes;
            default -> throw new HttpError(404, "Nothing to recover at " + type);
        };
        if (ids) {
            c.json(lacking(c, type.equals("fields") ? store.fieldIds() : map.keySet()));
            return;
        }
        for (JsonNode n : array(c.json())) {
            if (!(n instanceof ObjectNode entity) || entity.path("id").isNull() || entity.path("id").isMissingNode()) continue;
            ObjectNode old = map.get(entity.path("id").asLong());
            if (old != null) old.fields().forEachRemaining(e -> {
                if (e.getKey().startsWith("_") && !entity.has(e.getKey())) entity.set(e.getKey(), e.getValue());
            });
            if ((type.equals("plots") || type.equals("routes")) && !entity.has("_owner")) entity.put("_owner", user.path("login").asText());
            if (type.equals("measurements") && !entity.hasNonNull("owner")) entity.put("owner", user.path("login").asText());
            entity.remove("hasPhotos");
            store.put(map, store.clean(entity));
        }
        c.json(true);
    }

    private List<Long> lacking(Call c, Set<Long> held) {
        List<Long> result = new ArrayList<>();
        for (Long id : Store.ids(c.json())) if (id != null && !held.contains(id)) result.add(id);
        return result;
    }

    // ---- technicians, no credentials

    private void technicians(Call c, String op) throws Exception {
        if (!c.method.equals("POST")) throw new HttpError(405, "POST only");
        JsonNode body = c.json();
        String userName = body.path("userName").asText(null);
        if (userName == null || userName.isEmpty()) throw new HttpError(400, "No userName");
        ObjectNode found = null;
        for (ObjectNode t : store.technicians.values())
            if (t.path("userName").asText().equals(userName)
                    && (body.path("atriaId").isNull() || t.path("atriaId").isNull() || t.path("atriaId").asLong() == body.path("atriaId").asLong())) found = t;
        switch (op) {
            case "check" -> c.json(found == null ? -1L : found.path("id").asLong());
            case "create" -> {
                if (found == null) {
                    found = StubServer.JSON.createObjectNode().put("id", store.newId()).put("userName", userName);
                    found.set("atriaId", body.path("atriaId").isMissingNode() ? null : body.get("atriaId"));
                    found.put("password", body.path("password").asText(null));
                    store.put(store.technicians, found);
                }
                c.json(found.path("id").asLong());
            }
            default -> throw new HttpError(404, "No such call: technicians/" + op);
        }
    }

    // ---- files: photo bytes and map images, with credentials

    void file(Call c) throws Exception {
        ObjectNode image;
        synchronized (store) {
            c.user(store);
            if (c.path.length != 2 || !isId(c.path[1])) throw new HttpError(404, "No such file");
            long id = Long.parseLong(c.path[1]);
            if (c.path[0].equals("photos") && store.photoBytes.containsKey(id)) {
                c.send(200, store.photos.get(id).path("_type").asText("image/jpeg"), store.photoBytes.get(id));
                return;
            }
            image = c.path[0].equals("mapimages") ? store.mapImages.get(id) : null;
            if (image == null) throw new HttpError(404, "No such file");
        }
        c.send(200, "image/jpeg", MapService.mapImage(image, store));
    }

    private static JsonNode array(JsonNode body) {
        if (!body.isArray()) throw new HttpError(400, "Expected a JSON array");
        return body;
    }
}
