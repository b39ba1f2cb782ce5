/*
 * Part of the stand-in for the app's back-end server (not the real server): the in-memory data,
 * seeded from stubs/server/seed.json. Entities are kept as the JSON the app reads and writes; keys
 * starting with '_' belong to the server (owner, links) and are never sent.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {
    final Map<String, ObjectNode> users = new LinkedHashMap<>();
    final Map<String, ObjectNode> devices = new LinkedHashMap<>();
    final TreeMap<Long, ObjectNode> plagues = new TreeMap<>();
    final TreeMap<Long, ObjectNode> fields = new TreeMap<>();
    final TreeMap<Long, ObjectNode> crops = new TreeMap<>();
    final TreeMap<Long, ObjectNode> plots = new TreeMap<>();
    final TreeMap<Long, ObjectNode> routes = new TreeMap<>();
    final TreeMap<Long, ObjectNode> mapImages = new TreeMap<>();
    final TreeMap<Long, ObjectNode> measurements = new TreeMap<>();
    final TreeMap<Long, ObjectNode> photos = new TreeMap<>();
    final Map<Long, byte[]> photoBytes = new LinkedHashMap<>();
    final TreeMap<Long, ObjectNode> technicians = new TreeMap<>();
    final List<ObjectNode> parcels = new ArrayList<>();
    final int minAppVersion;
    private long lastId;

    Store() throws IOException {
        JsonNode seed;
        try (InputStream in = Store.class.getResourceAsStream("/stubs/server/seed.json")) {
            seed = StubServer.JSON.readTree(in);
        }
        minAppVersion = seed.path("minAppVersion").asInt(0);
        for (JsonNode u : seed.path("users")) users.put(u.path("login").asText(), (ObjectNode) u);
        for (JsonNode d : seed.path("devices")) devices.put(d.path("deviceId").asText(), (ObjectNode) d);
        load(seed, "plagues", plagues);
        load(seed, "crops", crops);
        load(seed, "plots", plots);
        load(seed, "routes", routes);
        load(seed, "mapImages", mapImages);
        load(seed, "measurements", measurements);
        load(seed, "photos", photos);
        for (JsonNode p : seed.path("parcels")) parcels.add((ObjectNode) p);
        for (Long id : photos.keySet()) photoBytes.put(id, MapService.placeholderPhoto(id));
    }

    private void load(JsonNode seed, String name, TreeMap<Long, ObjectNode> into) {
        for (JsonNode n : seed.path(name)) put(into, (ObjectNode) n);
    }

    /** Stores the entity under its id; later new ids stay above every id seen. */
    void put(TreeMap<Long, ObjectNode> into, ObjectNode entity) {
        long id = entity.path("id").asLong();
        lastId = Math.max(lastId, id);
        into.put(id, entity);
    }

    /** The next id: ids only ever increase, across all kinds of entity. */
    long newId() {
        return ++lastId;
    }

    ObjectNode user(String login, String password) {
        ObjectNode user = login == null ? null : users.get(login);
        return user != null && user.path("password").asText().equals(password) ? user : null;
    }

    /** "50-297" for a pacCode "50-297-0-0-12-34-5" (the app sends it with ':' instead of '-'). */
    static String municipality(String pacCode) {
        String[] parts = pacCode == null ? new String[0] : pacCode.split("[-:]");
        return parts.length > 1 ? parts[0] + "-" + parts[1] : "";
    }

    /** Whether the user created (or recovered) this plot or route. */
    static boolean owned(ObjectNode entity, ObjectNode user) {
        return user.path("login").asText().equals(entity.path("_owner").asText());
    }

    /** A user sees the plots of their municipalities and the plots they created. */
    boolean plotVisible(ObjectNode plot, ObjectNode user) {
        if (plot == null) return false;
        if (owned(plot, user)) return true;
        String code = municipality(plot.path("pacCode").asText(null));
        for (JsonNode c : user.path("municipalityCodes")) if (c.asText().equals(code)) return true;
        return false;
    }

    boolean measurementVisible(ObjectNode measurement, ObjectNode user) {
        return measurement != null && plotVisible(plots.get(measurement.path("plot").asLong()), user);
    }

    Set<Long> fieldIds() {
        Set<Long> ids = new HashSet<>(fields.keySet());
        for (ObjectNode p : plagues.values()) for (JsonNode f : p.path("fields")) ids.add(f.path("id").asLong());
        return ids;
    }

    // ---- what the app gets: a copy without the server's keys, with links filled in

    ObjectNode view(ObjectNode entity, String baseUrl) {
        ObjectNode copy = entity.deepCopy();
        List<String> own = new ArrayList<>();
        copy.fieldNames().forEachRemaining(k -> { if (k.startsWith("_")) own.add(k); });
        copy.remove(own);
        if (entity.has("_mapImage")) {
            ObjectNode image = mapImages.get(entity.path("_mapImage").asLong());
            if (image != null) copy.set("mapImage", image.deepCopy().put("url", baseUrl + "/files/mapimages/" + image.path("id").asLong()));
        }
        return copy;
    }

    ObjectNode measurementView(ObjectNode m) {
        long id = m.path("id").asLong();
        return view(m, null).put("hasPhotos", photos.values().stream().anyMatch(p -> p.path("_measurement").asLong() == id));
    }

    ObjectNode photoView(ObjectNode photo, String baseUrl) {
        return view(photo, baseUrl).put("url", baseUrl + "/files/photos/" + photo.path("id").asLong());
    }

    // ---- what the app posts: nested objects the app reads strictly keep only their keys

    ObjectNode clean(ObjectNode entity) {
        retain(entity.get("location"), "type", "coordinates");
        if (entity.get("geometry") instanceof ObjectNode) retain(entity.get("geometry"), "type", "coordinates");
        JsonNode image = entity.remove("mapImage");
        if (image != null && mapImages.containsKey(image.path("id").asLong())) entity.put("_mapImage", image.path("id").asLong());
        for (JsonNode t : entity.path("thresholds")) retain(t, "fieldId", "cropId", "values");
        retain(entity.get("valueList"), "id", "name", "fieldType", "values");
        for (JsonNode f : entity.path("fields")) retain(f.get("valueList"), "id", "name", "fieldType", "values");
        return entity;
    }

    private static void retain(JsonNode node, String... keys) {
        if (node instanceof ObjectNode) ((ObjectNode) node).retain(keys);
    }

    static List<Long> ids(JsonNode array) {
        List<Long> ids = new ArrayList<>();
        if (array instanceof ArrayNode) for (Iterator<JsonNode> it = array.elements(); it.hasNext(); ) {
            JsonNode n = it.next();
            ids.add(n.isNull() ? null : n.asLong());
        }
        return ids;
    }
}
