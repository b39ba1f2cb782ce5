/*
 * Stand-in for the app's back-end server (not the real server): a small working HTTP server on the
 * JDK's com.sun.net.httpserver with its data in memory, seeded from stubs/server/seed.json. It
 * serves the REST API under /api/, photo and map image files under /files/, plot info at
 * /plotinfo, WMS GetMap at /wms, a payment page stand-in at /sermepa (unpaid unless a test says
 * otherwise), and starts an FTP server for database backups on port 18021.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int DEFAULT_PORT = 18080;
    public static final int FTP_PORT = 18021;
    static final ObjectMapper JSON = new ObjectMapper();

    private static volatile boolean paymentsPaid = false;

    final Store store;
    final String baseUrl;
    private final HttpServer http;
    private final ExecutorService executor;
    private final BackupFtp ftp;

    private StubServer(int port) throws IOException {
        store = new Store();
        baseUrl = "http://localhost:" + port;
        ftp = new BackupFtp(FTP_PORT);
        try {
            http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            ftp.stop();
            throw e;
        }
        Api api = new Api(this);
        context("/api/", api::handle);
        context("/files/", api::file);
        context("/plotinfo", c -> MapService.plotInfo(c, store));
        context("/wms", c -> MapService.wms(c, store));
        context("/sermepa", PaymentPage::handle);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on localhost:port, and the backup FTP server on localhost:18021. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** Stops both servers; the payment page answers unpaid again. */
    public void stop() {
        paymentsPaid = false;
        http.stop(0);
        executor.shutdownNow();
        ftp.stop();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server on " + server.baseUrl + " (API " + server.baseUrl + "/api/), backup FTP on localhost:" + FTP_PORT);
        Thread.currentThread().join();
    }

    // ---- for tests

    /** Only a test's own call makes the payment page stand-in answer paid (until stop()); it answers unpaid otherwise. */
    public static void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    static boolean paymentsPaid() {
        return paymentsPaid;
    }

    /**
     * Copies of the stored entities of a kind, as the server holds them (keys starting with '_' are
     * the server's own): users, devices, plagues, fields (recovered ones), crops, plots, routes,
     * mapImages, measurements, photos, technicians, parcels.
     */
    public List<JsonNode> stored(String kind) {
        synchronized (store) {
            Collection<ObjectNode> all = switch (kind) {
                case "users" -> store.users.values();
                case "devices" -> store.devices.values();
                case "plagues" -> store.plagues.values();
                case "fields" -> store.fields.values();
                case "crops" -> store.crops.values();
                case "plots" -> store.plots.values();
                case "routes" -> store.routes.values();
                case "mapImages" -> store.mapImages.values();
                case "measurements" -> store.measurements.values();
                case "photos" -> store.photos.values();
                case "technicians" -> store.technicians.values();
                case "parcels" -> store.parcels;
                default -> throw new IllegalArgumentException(kind);
            };
            List<JsonNode> copies = new ArrayList<>();
            for (ObjectNode n : all) copies.add(n.deepCopy());
            return copies;
        }
    }

    /** The stored bytes of a photo, or null. */
    public byte[] photoBytes(long photoId) {
        synchronized (store) {
            return store.photoBytes.get(photoId);
        }
    }

    /** Forgets the stored plagues, fields, crops, plots, routes, measurements and photos (users stay). */
    public void clearData() {
        synchronized (store) {
            for (Map<Long, ?> m : List.of(store.plagues, store.fields, store.crops, store.plots, store.routes,
                    store.measurements, store.photos, store.photoBytes)) m.clear();
        }
    }

    /** The files uploaded to the backup FTP server, relative to its home directory. */
    public List<Path> backupFiles() {
        return ftp.files();
    }

    // ---- HTTP plumbing

    interface Handler {
        void handle(Call call) throws Exception;
    }

    private void context(String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                try {
                    handler.handle(new Call(exchange));
                } catch (HttpError e) {
                    Call.send(exchange, e.status, "text/plain;charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                    Call.send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
    }

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path segments after the context, decoded query and body. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String[] path;
        final Map<String, String> query;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String p = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            path = p.replaceAll("^/+|/+$", "").isEmpty() ? new String[0] : p.replaceAll("^/+|/+$", "").split("/+");
            query = parseForm(exchange.getRequestURI().getRawQuery(), true);
            body = exchange.getRequestBody().readAllBytes();
        }

        /**
         * Decodes a=b&c=d as form encoding does, + as a space. With twice, a value still holding
         * %XX or + after one pass (the app form-encodes it before its HTTP client encodes the
         * query again) is decoded once more.
         */
        static Map<String, String> parseForm(String raw, boolean twice) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (twice && value.matches("(?s).*(%[0-9A-Fa-f]{2}|\\+).*")) value = decode(value);
                map.put(key, value);
            }
            return map;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String param(String name) {
            return query.get(name);
        }

        JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new HttpError(400, "Body is not JSON: " + e.getMessage());
            }
        }

        /** The user named by valid HTTP Basic credentials; 401 otherwise. */
        ObjectNode user(Store store) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            ObjectNode user = null;
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                    int colon = pair.indexOf(':');
                    if (colon > 0) user = store.user(pair.substring(0, colon), pair.substring(colon + 1));
                } catch (IllegalArgumentException ignored) {
                    // not Base64: no user
                }
            }
            if (user == null) throw new HttpError(401, "Bad credentials");
            return user;
        }

        void json(Object value) throws IOException {
            json(200, value);
        }

        void json(int status, Object value) throws IOException {
            send(exchange, status, "application/json;charset=UTF-8", JSON.writeValueAsBytes(value));
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            send(exchange, status, type, bytes);
        }

        static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
