// Stand-in for the tracking server (test support, not part of the app).
// A server that commands real trackers cannot be had, so this small program plays it: HTTPS on
// port 44343 for every API host name the app uses, HTTPS on port 443 for the distributor logos
// (fleet.example, tracking-service.example) and nominatim.openstreetmap.org's /reverse, and a
// plain WebSocket on port 2021 (see LiveFeed).
// Every answer is computed from the request and the in-memory Store, seeded from
// stubs/server/seed.json; changes are kept until reset() reloads the seed.
//
// API for tests and the start command:
//   TrackingServer.start()  starts all listeners once (later calls do nothing) and returns when
//                           they are up; reads stubs/server/seed.json relative to the working
//                           directory (the project root).
//   TrackingServer.reset()  reloads the store from the seed (times are relative to this moment)
//                           and forgets issued tokens.
//   TrackingServer.main()   starts it and blocks.
//   TrackingServer.lastPullPositions()  the body of the last PullPositions request since
//                           reset(), or null (the range the app asked for).
// System properties (all optional): stub.seed, stub.logo, stub.keystore,
//   stub.keystorePassword (stubpass), stub.bind (0.0.0.0), stub.apiPort (44343),
//   stub.webPort (443), stub.wsPort (2021), stub.reportMillis (2000),
//   stub.commandReplyMillis (800), stub.geocodeRadiusMeters (1000), stub.timeZone (JVM default),
//   stub.verbose (false; main() turns it on).
// The app side needs -Djdk.net.hosts.file=stubs/hosts and
//   -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=stubpass
//
// The TLS material in stubs/tls was made with these commands (run from the project root):
//   SAN="dns:tracker.example,dns:api.example,dns:api.tracker.example,dns:service.example,dns:fleet-service.example,dns:geo-service.example,dns:gps-server.example,dns:gps-service.example,dns:tracking.example,dns:tracking-server.example,dns:fleet.example,dns:tracking-service.example,dns:fleet-portal.example,dns:www.vehicle-tracker.example,dns:nominatim.openstreetmap.org,dns:maps.google.com,dns:cafebazaar.ir,dns:localhost,ip:127.0.0.1"
//   keytool -genkeypair -alias trackingstub -keyalg RSA -keysize 2048 -validity 7300 \
//       -dname "CN=tracker.example, OU=Stand-in, O=Tracking server stand-in" -ext "SAN=$SAN" \
//       -keystore stubs/tls/server.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass
//   keytool -exportcert -rfc -alias trackingstub -keystore stubs/tls/server.p12 -storetype PKCS12 \
//       -storepass stubpass -file /tmp/trackingstub.pem
//   keytool -importcert -noprompt -alias trackingstub -file /tmp/trackingstub.pem \
//       -keystore stubs/tls/truststore.p12 -storetype PKCS12 -storepass stubpass
package trackingstub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {

    static final Object LOCK = new Object();

    private static volatile Store store;
    private static boolean started;
    private static LiveFeed liveFeed;
    private static byte[] logo;
    private static String lastPullPositions;

    // ---------------------------------------------------------------- public API

    public static void start() {
        synchronized (TrackingServer.class) {
            if (started) {
                return;
            }
            try {
                reset();
                logo = Files.readAllBytes(Paths.get(prop("stub.logo", "stubs/server/logo.png")));
                SSLContext ssl = sslContext(prop("stub.keystore", "stubs/tls/server.p12"),
                        prop("stub.keystorePassword", "stubpass"));
                String bind = prop("stub.bind", "0.0.0.0");
                ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "stub-https");
                        t.setDaemon(true);
                        return t;
                    }
                });

                HttpsServer api = HttpsServer.create(new InetSocketAddress(bind, intProp("stub.apiPort", 44343)), 50);
                api.setHttpsConfigurator(new HttpsConfigurator(ssl));
                api.createContext("/", new Handler(true));
                api.setExecutor(pool);

                HttpsServer web = HttpsServer.create(new InetSocketAddress(bind, intProp("stub.webPort", 443)), 50);
                web.setHttpsConfigurator(new HttpsConfigurator(ssl));
                web.createContext("/", new Handler(false));
                web.setExecutor(pool);

                liveFeed = new LiveFeed(new InetSocketAddress(bind, intProp("stub.wsPort", 2021)),
                        intProp("stub.reportMillis", 2000));
                liveFeed.open();
                api.start();
                web.start();
                started = true;
                log("tracking-server stand-in up: https " + api.getAddress() + ", https " + web.getAddress()
                        + ", ws " + liveFeed.getAddress());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("tracking-server stand-in could not start: " + e, e);
            }
        }
    }

    public static void reset() {
        try {
            String zoneId = System.getProperty("stub.timeZone");
            TimeZone zone = zoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
            Store fresh = Store.load(prop("stub.seed", "stubs/server/seed.json"), System.currentTimeMillis(), zone);
            synchronized (LOCK) {
                store = fresh;
                lastPullPositions = null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("tracking-server stand-in could not load its seed: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("stub.verbose") == null) {
            System.setProperty("stub.verbose", "true");
        }
        start();
        new CountDownLatch(1).await();
    }

    public static String lastPullPositions() {
        synchronized (LOCK) {
            return lastPullPositions;
        }
    }

    // The users that the open live-feed connections are logged in as, one entry a connection.
    public static List<Integer> liveUsers() {
        return liveFeed.users();
    }

    // A device's status changes (it goes offline or comes back): stored, and sent to its watchers.
    public static void reportStatus(int deviceId, String status) throws Exception {
        liveFeed.reportStatus(deviceId, status);
    }

    static Store store() {
        return store;
    }

    static void log(String line) {
        if (Boolean.getBoolean("stub.verbose")) {
            System.out.println("[stub] " + line);
        }
    }

    // ---------------------------------------------------------------- plumbing

    static String prop(String name, String fallback) {
        String v = System.getProperty(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    static int intProp(String name, int fallback) {
        return Integer.parseInt(prop(name, String.valueOf(fallback)));
    }

    static SSLContext sslContext(String path, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static class Reply {
        int status;
        String contentType;
        byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply message(int status, String text) {
        try {
            JSONObject o = new JSONObject();
            o.put("message", text);
            return json(status, o);
        } catch (JSONException e) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static class Request {
        String method;
        String path;
        String[] parts;
        Map<String, String> query = new HashMap<String, String>();
        String authorization;
        String body;

        String part(int i) {
            return i < parts.length ? parts[i] : null;
        }
    }

    static class Handler implements HttpHandler {
        private final boolean api;

        Handler(boolean api) {
            this.api = api;
        }

        public void handle(HttpExchange ex) throws IOException {
            Reply reply;
            Request req = new Request();
            try {
                req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                URI uri = ex.getRequestURI();
                String path = uri.getPath();
                while (path.length() > 1 && path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                req.path = path;
                req.parts = path.substring(1).split("/");
                if (uri.getRawQuery() != null) {
                    for (String pair : uri.getRawQuery().split("&")) {
                        int eq = pair.indexOf('=');
                        String k = eq < 0 ? pair : pair.substring(0, eq);
                        String v = eq < 0 ? "" : pair.substring(eq + 1);
                        req.query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                    }
                }
                req.authorization = ex.getRequestHeaders().getFirst("Authorization");
                req.body = readAll(ex.getRequestBody());
                synchronized (LOCK) {
                    reply = api ? routeApi(req) : routeWeb(req);
                }
            } catch (JSONException e) {
                reply = message(400, "Malformed JSON: " + e.getMessage());
            } catch (Exception e) {
                reply = message(500, e.toString());
            }
            log(req.method + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()
                    + (req.body == null || req.body.isEmpty() ? "" : " " + req.body.replaceAll("\\s+", " "))
                    + " -> " + reply.status);
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- routing

    // Paths are matched without regard to case, as the real server's routes are.
    static Reply routeApi(Request r) throws Exception {
        String[] p = new String[r.parts.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = r.parts[i].toLowerCase(Locale.ROOT);
        }
        boolean get = r.method.equals("GET");
        boolean post = r.method.equals("POST");
        if (p.length < 2 || !p[0].equals("api")) {
            return message(404, "Not found");
        }
        String area = p[1];
        String action = p.length > 2 ? p[2] : "";

        if (area.equals("login")) {
            if (post && action.equals("authenticate") && p.length == 3) {
                return authenticate(r);
            }
            if (post && action.equals("addexistingdevice") && p.length == 3) {
                return addExistingDevice(r);
            }
            if (post && action.equals("changepassword") && p.length == 3) {
                return changePassword(r);
            }
        } else if (area.equals("devices")) {
            if (get && action.equals("getuserdeviceswithlastposition") && p.length == 4) {
                return userDevices(r, p[3]);
            }
            if (get && action.equals("getdevicewithlastposition") && p.length == 4) {
                return deviceWithLastPosition(r, p[3]);
            }
            if (post && action.equals("pullpositions") && p.length == 3) {
                return pullPositions(r);
            }
            if (post && action.equals("update") && p.length == 4) {
                return updateDevice(r, p[3]);
            }
            if (post && action.equals("setdeviceaccumulator") && p.length == 6) {
                return setAccumulator(r, p[3], p[4], p[5]);
            }
        } else if (area.equals("services")) {
            if (post && p.length == 2) {
                return addService(r);
            }
            if (get && action.equals("getbydeviceid") && p.length == 4) {
                return servicesOfDevice(r, p[3]);
            }
            if (get && action.equals("getbystatus") && p.length == 5) {
                return servicesByStatus(r, p[3], p[4]);
            }
            if (post && action.equals("delete") && p.length == 4) {
                return deleteService(r, p[3]);
            }
        } else if (area.equals("sharetrack")) {
            if (post && p.length == 2) {
                return shareTrack(r);
            }
        } else if (area.equals("commands")) {
            if (post && action.equals("send") && p.length == 3) {
                return sendCommand(r);
            }
        } else if (area.equals("users")) {
            if (get && action.equals("getallusertree") && p.length == 4) {
                return userTree(r, p[3]);
            }
            if (post && action.equals("update") && p.length == 4) {
                return updateUser(r, p[3]);
            }
            if (get && p.length == 3) {
                return userContact(r, p[2]);
            }
        }
        return message(404, "No such API: " + r.method + " " + r.path);
    }

    static Reply routeWeb(Request r) throws Exception {
        if (!r.method.equals("GET")) {
            return message(405, "Method not allowed");
        }
        String lower = r.path.toLowerCase(Locale.ROOT);
        if (lower.startsWith("/assets/distlogo/") && r.parts.length == 3) {
            return logo(r.parts[2]);
        }
        if (lower.equals("/reverse")) {
            return reverseGeocode(r);
        }
        return message(404, "Not found");
    }

    // ---------------------------------------------------------------- helpers for handlers

    // The user the bearer token was issued to, or null.
    static Store.User caller(Request r) {
        if (r.authorization == null || !r.authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Integer id = store.tokens.get(r.authorization.substring(7).trim());
        return id == null ? null : store.users.get(id);
    }

    static Integer number(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Reply unauthorized() {
        return message(401, "Unauthorized");
    }

    static Reply forbidden() {
        return message(403, "Forbidden");
    }

    // Looks a key up without regard to case (the app writes "DeviceId", "deviceId", "userid").
    static Object field(JSONObject o, String key) throws JSONException {
        JSONArray names = o.names();
        if (names == null) {
            return null;
        }
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            if (name.equalsIgnoreCase(key)) {
                return o.isNull(name) ? null : o.get(name);
            }
        }
        return null;
    }

    static String fieldText(JSONObject o, String key) throws JSONException {
        Object v = field(o, key);
        return v == null ? null : v.toString();
    }

    static Integer fieldInt(JSONObject o, String key) throws JSONException {
        Object v = field(o, key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null ? null : number(v.toString().trim());
    }

    // ---------------------------------------------------------------- login and users

    // POST /api/login/Authenticate {username, password}
    static Reply authenticate(Request r) throws Exception {
        JSONObject in = new JSONObject(r.body);
        String username = fieldText(in, "username");
        String password = fieldText(in, "password");
        Store.User u = username == null ? null : store.userByName(username);
        if (u == null) {
            return message(404, "User not found");
        }
        if (password == null || !password.equals(u.password)) {
            return message(401, "Password mismatch");
        }
        JSONObject out = new JSONObject();
        out.put("token", store.newToken(u.id));
        out.put("user", store.userJson(u));
        return json(200, out);
    }

    // POST /api/login/AddExistingDevice
    //   {userid, imei, and the device's details as an update sends them}: NewDeviceActivity
    //     gives a free device to an existing user;
    //     453 no such user, 450 unknown IMEI, 452 already this user's, 451 another user's.
    //   {username, password, imei}: UserActivationActivity makes a new user with a free device;
    //     450 unknown IMEI, 451 IMEI taken, 455 user cannot be made (empty username or
    //     password), 454 username taken.
    // Both answer 200 with the user. The app sends no token here.
    static Reply addExistingDevice(Request r) throws Exception {
        JSONObject in = new JSONObject(r.body);
        String imei = fieldText(in, "imei");
        imei = imei == null ? "" : imei.trim();
        long now = System.currentTimeMillis();
        if (field(in, "userid") != null) {
            Integer userId = fieldInt(in, "userid");
            Store.User u = userId == null ? null : store.users.get(userId);
            if (u == null) {
                return message(453, "User does not exist");
            }
            Store.Device d = store.deviceByImei(imei);
            if (d == null) {
                return message(450, "Device not found");
            }
            if (d.userId != null && d.userId == u.id) {
                return message(452, "Device already belongs to this user");
            }
            if (d.userId != null) {
                return message(451, "Device belongs to another user");
            }
            Reply refused = setDetails(d, in);
            if (refused != null) {
                return refused;
            }
            claim(d, u, now);
            return json(200, store.userJson(u));
        }
        Store.Device d = store.deviceByImei(imei);
        if (d == null) {
            return message(450, "Device not found");
        }
        if (d.userId != null) {
            return message(451, "Device belongs to another user");
        }
        String username = fieldText(in, "username");
        String password = fieldText(in, "password");
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            return message(455, "User could not be created");
        }
        username = username.trim();
        if (store.userByName(username) != null) {
            return message(454, "Username already exists");
        }
        Store.User u = new Store.User();
        u.id = store.users.isEmpty() ? 1 : Collections.max(store.users.keySet()) + 1;
        u.parentId = d.dealerId;
        u.typeId = 2;
        u.type = "Member";
        u.username = username;
        u.password = password;
        u.fullname = username;
        u.genderId = 0;
        u.gender = "Unknown";
        u.isTrusted = false;
        store.users.put(u.id, u);
        claim(d, u, now);
        return json(200, store.userJson(u));
    }

    static void claim(Store.Device d, Store.User u, long now) {
        d.userId = u.id;
        d.activateDate = now;
        d.enableDate = now;
        if (d.sellDate == 0) {
            d.sellDate = now;
        }
        d.expiryDate = now + 365 * Store.DAY;
        if (d.name == null || d.name.isEmpty()) {
            d.name = d.imei;
        }
    }

    // POST /api/login/ChangePassword {UserId, OldPassword, NewPassword}
    static Reply changePassword(Request r) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        JSONObject in = new JSONObject(r.body);
        Integer userId = fieldInt(in, "UserId");
        Store.User u = userId == null ? null : store.users.get(userId);
        if (u == null) {
            return message(404, "User not found");
        }
        if (u.id != me.id) {
            return forbidden();
        }
        String oldPassword = fieldText(in, "OldPassword");
        String newPassword = fieldText(in, "NewPassword");
        if (oldPassword == null || !oldPassword.equals(u.password)) {
            return message(401, "Password mismatch");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return message(400, "New password is empty");
        }
        u.password = newPassword;
        return message(200, "Password changed");
    }

    // GET /api/users/{id}: the About dialog reads the parent's contact from here.
    static Reply userContact(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Integer id = number(idText);
        Store.User u = id == null ? null : store.users.get(id);
        if (u == null) {
            return message(404, "User not found");
        }
        // A user may read itself, its sub-users and the users above it.
        if (!store.inTree(me.id, u.id) && !store.inTree(u.id, me.id)) {
            return forbidden();
        }
        return json(200, store.userJson(u));
    }

    // POST /api/users/update/{id}: profile edit. Username, names and contact fields change;
    // parentId, typeId and isTrusted in the body are ignored.
    static Reply updateUser(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Integer id = number(idText);
        Store.User u = id == null ? null : store.users.get(id);
        if (u == null) {
            return message(404, "User not found");
        }
        if (!store.inTree(me.id, u.id)) {
            return forbidden();
        }
        JSONObject in = new JSONObject(r.body);
        String username = fieldText(in, "username");
        if (username != null) {
            username = username.trim();
            if (username.isEmpty()) {
                return message(400, "Username is empty");
            }
            Store.User other = store.userByName(username);
            if (other != null && other.id != u.id) {
                return message(409, "Username already exists");
            }
            u.username = username;
        }
        if (in.has("fullname")) {
            u.fullname = fieldText(in, "fullname");
        }
        if (in.has("genderId") && fieldInt(in, "genderId") != null) {
            u.genderId = fieldInt(in, "genderId");
        }
        if (in.has("mobile")) {
            u.mobile = fieldText(in, "mobile");
        }
        if (in.has("website")) {
            u.website = fieldText(in, "website");
        }
        if (in.has("image1")) {
            u.image1 = fieldText(in, "image1");
        }
        if (in.has("image2")) {
            u.image2 = fieldText(in, "image2");
        }
        if (in.has("address")) {
            u.address = fieldText(in, "address");
        }
        if (in.has("nationalCode")) {
            u.nationalCode = fieldText(in, "nationalCode");
        }
        if (in.has("email")) {
            u.email = fieldText(in, "email");
        }
        return json(200, store.userJson(u));
    }

    // GET /api/users/GetAllUserTree/{id}: the user and all its sub-users; an empty list for a
    // user with no sub-users (the app then says the user has none).
    static Reply userTree(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Integer id = number(idText);
        if (id == null || store.users.get(id) == null) {
            return message(404, "User not found");
        }
        if (!store.inTree(me.id, id)) {
            return forbidden();
        }
        JSONArray out = new JSONArray();
        List<Store.User> tree = store.tree(id);
        for (Store.User u : tree.size() > 1 ? tree : new ArrayList<Store.User>()) {
            out.put(store.memberJson(u));
        }
        return json(200, out);
    }

    // ---------------------------------------------------------------- devices and positions

    // GET /api/devices/GetUserDevicesWithLastPosition/{userId}: the user's devices and its
    // sub-users' devices, each with its last position.
    static Reply userDevices(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Integer id = number(idText);
        if (id == null || store.users.get(id) == null) {
            return message(404, "User not found");
        }
        if (!store.inTree(me.id, id)) {
            return forbidden();
        }
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (Store.Device d : store.devicesOf(id)) {
            out.put(store.lastPositionJson(d, now));
        }
        return json(200, out);
    }

    // GET /api/devices/GetDeviceWithLastPosition/{id}
    static Reply deviceWithLastPosition(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Store.Device d = visibleDevice(me, idText);
        if (d == null) {
            return message(404, "Device not found");
        }
        return json(200, store.lastPositionJson(d, System.currentTimeMillis()));
    }

    static Store.Device visibleDevice(Store.User me, String idText) {
        Integer id = number(idText);
        Store.Device d = id == null ? null : store.devices.get(id);
        if (d == null || d.userId == null || !store.inTree(me.id, d.userId)) {
            return null;
        }
        return d;
    }

    static Store.Device visibleDevice(Store.User me, Integer id) {
        return id == null ? null : visibleDevice(me, String.valueOf(id));
    }

    // POST /api/devices/PullPositions [{deviceId, From, To}] with UTC times
    // ("yyyy-MM-ddTHH:mm:ssZ"): the stored positions between From and To, oldest first.
    static Reply pullPositions(Request r) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        String body = r.body.trim();
        lastPullPositions = body;
        JSONArray in = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        List<JSONObject> found = new ArrayList<JSONObject>();
        final Map<JSONObject, Long> times = new HashMap<JSONObject, Long>();
        for (int i = 0; i < in.length(); i++) {
            JSONObject q = in.getJSONObject(i);
            Store.Device d = visibleDevice(me, fieldInt(q, "deviceId"));
            if (d == null) {
                return message(404, "Device not found");
            }
            Long from = parseTime(fieldText(q, "From"));
            Long to = parseTime(fieldText(q, "To"));
            if (from == null || to == null) {
                return message(400, "From and To must be times like 2026-01-31T20:30:00Z");
            }
            for (Store.Position p : d.positions) {
                if (p.time >= from && p.time <= to) {
                    JSONObject o = store.positionJson(d, p, false);
                    found.add(o);
                    times.put(o, p.time);
                }
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(times.get(a), times.get(b));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject o : found) {
            out.put(o);
        }
        return json(200, out);
    }

    static Long parseTime(String text) {
        if (text == null) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date date = f.parse(text.trim(), pos);
                if (date != null && pos.getIndex() == text.trim().length()) {
                    return date.getTime();
                }
            } catch (RuntimeException e) {
                // try the next form
            }
        }
        return null;
    }

    // POST /api/devices/update/{id}: the car editor. Name, SIM, plaque, icon and fuel use
    // change; the other keys it echoes are checked only for the IMEI.
    static Reply updateDevice(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Store.Device d = visibleDevice(me, idText);
        if (d == null) {
            return message(404, "Device not found");
        }
        JSONObject in = new JSONObject(r.body);
        String imei = fieldText(in, "imei");
        if (imei != null && !imei.equals(d.imei)) {
            return message(400, "IMEI does not match the device");
        }
        Reply refused = setDetails(d, in);
        return refused != null ? refused : json(200, store.deviceJson(d));
    }

    // The details a device update, or an add, carries; the keys that are absent stay as they are.
    static Reply setDetails(Store.Device d, JSONObject in) throws JSONException {
        if (in.has("deviceName")) {
            String name = fieldText(in, "deviceName");
            if (name == null || name.trim().isEmpty()) {
                return message(400, "Device name is empty");
            }
            d.name = name;
        }
        if (in.has("simNumber")) {
            d.simNumber = fieldText(in, "simNumber");
        }
        if (in.has("plaque")) {
            d.plaque = fieldText(in, "plaque");
        }
        if (in.has("iconName") && fieldText(in, "iconName") != null) {
            d.iconName = fieldText(in, "iconName");
        }
        if (in.has("fuelPer100km") && field(in, "fuelPer100km") instanceof Number) {
            d.fuelPer100km = ((Number) field(in, "fuelPer100km")).doubleValue();
        }
        if (in.has("fuelPer1h") && field(in, "fuelPer1h") instanceof Number) {
            d.fuelPer1h = ((Number) field(in, "fuelPer1h")).doubleValue();
        }
        return null;
    }

    // POST /api/devices/SetDeviceAccumulator/{deviceId}/{totalMileage}/{hours}: odometer in km
    // and engine hours in hours, the units the service screen shows. The device's last
    // position takes the new values and later reports go on from them.
    static Reply setAccumulator(Request r, String idText, String kmText, String hoursText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Store.Device d = visibleDevice(me, idText);
        if (d == null) {
            return message(404, "Device not found");
        }
        double km;
        double hours;
        try {
            km = Double.parseDouble(kmText);
            hours = Double.parseDouble(hoursText);
        } catch (NumberFormatException e) {
            return message(400, "Mileage and hours must be numbers");
        }
        if (km < 0 || hours < 0) {
            return message(400, "Mileage and hours must not be negative");
        }
        long meters = Math.round(km * 1000);
        long millis = Math.round(hours * Store.HOUR);
        d.baseDistance = meters;
        d.baseHours = millis;
        Store.Position last = store.lastPosition(d);
        if (last != null) {
            last.totalDistance = meters;
            last.hours = millis;
        }
        JSONObject out = new JSONObject();
        out.put("deviceId", d.id);
        out.put("totalDistance", meters);
        out.put("hours", millis);
        return json(200, out);
    }

    // ---------------------------------------------------------------- services

    // GET /api/services/GetByDeviceId/{id}
    static Reply servicesOfDevice(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Store.Device d = visibleDevice(me, idText);
        if (d == null) {
            return message(404, "Device not found");
        }
        JSONArray out = new JSONArray();
        for (Store.Service s : store.services.values()) {
            if (s.deviceId == d.id) {
                out.put(store.serviceJson(s));
            }
        }
        return json(200, out);
    }

    // GET /api/services/GetByStatus/{userId}/{status}: services of the user's devices (and its
    // sub-users' devices) whose alarm status is {status} (2 due, 1 near, 0 fine).
    static Reply servicesByStatus(Request r, String idText, String statusText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Integer id = number(idText);
        Integer status = number(statusText);
        if (id == null || store.users.get(id) == null) {
            return message(404, "User not found");
        }
        if (status == null) {
            return message(400, "Status must be a number");
        }
        if (!store.inTree(me.id, id)) {
            return forbidden();
        }
        JSONArray out = new JSONArray();
        for (Store.Service s : store.services.values()) {
            Store.Device d = store.devices.get(s.deviceId);
            if (d != null && d.userId != null && store.inTree(id, d.userId) && store.alarmStatus(s) == status) {
                out.put(store.serviceJson(s));
            }
        }
        return json(200, out);
    }

    // POST /api/services {DeviceId, Name, Km, NotifyThreshold}: the service starts at the
    // device's current odometer.
    static Reply addService(Request r) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        JSONObject in = new JSONObject(r.body);
        Store.Device d = visibleDevice(me, fieldInt(in, "DeviceId"));
        if (d == null) {
            return message(404, "Device not found");
        }
        String name = fieldText(in, "Name");
        Integer km = fieldInt(in, "Km");
        if (name == null || name.trim().isEmpty() || km == null || km <= 0) {
            return message(400, "Name and a positive Km are needed");
        }
        Integer threshold = fieldInt(in, "NotifyThreshold");
        Store.Service s = new Store.Service();
        s.id = store.services.isEmpty() ? 1 : Collections.max(store.services.keySet()) + 1;
        s.deviceId = d.id;
        s.name = name.trim();
        s.km = km;
        s.notifyThreshold = threshold == null ? 10 : threshold;
        s.regDate = System.currentTimeMillis();
        s.regOdometerKm = store.odometerKm(d);
        store.services.put(s.id, s);
        return json(200, store.serviceJson(s));
    }

    // POST /api/services/delete/{id}
    static Reply deleteService(Request r, String idText) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        Integer id = number(idText);
        Store.Service s = id == null ? null : store.services.get(id);
        if (s == null || visibleDevice(me, s.deviceId) == null) {
            return message(404, "Service not found");
        }
        store.services.remove(s.id);
        return message(200, "Service deleted");
    }

    // ---------------------------------------------------------------- share link and commands

    // POST /api/sharetrack {UserId, DeviceId, expiresIn (minutes), SendBy, Reciever}
    static Reply shareTrack(Request r) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        JSONObject in = new JSONObject(r.body);
        Integer userId = fieldInt(in, "UserId");
        if (userId == null || !store.inTree(me.id, userId)) {
            return forbidden();
        }
        Store.Device d = visibleDevice(me, fieldInt(in, "DeviceId"));
        if (d == null) {
            return message(404, "Device not found");
        }
        Integer minutes = fieldInt(in, "expiresIn");
        if (minutes == null || minutes <= 0) {
            return message(400, "expiresIn must be a positive number of minutes");
        }
        Store.Share s = new Store.Share();
        s.code = store.randomText(12, "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789");
        s.userId = userId;
        s.deviceId = d.id;
        s.expiresIn = minutes;
        s.expiresAt = System.currentTimeMillis() + minutes * Store.MINUTE;
        s.sendBy = fieldText(in, "SendBy");
        s.reciever = fieldText(in, "Reciever");
        Store.User owner = store.users.get(userId);
        JSONObject out = new JSONObject();
        out.put("userId", s.userId);
        out.put("deviceId", s.deviceId);
        out.put("expiresIn", s.expiresIn);
        out.put("trackCode", s.code);
        out.put("expiresAt", Store.serverTime(s.expiresAt));
        out.put("sendBy", s.sendBy == null ? "" : s.sendBy);
        out.put("reciever", s.reciever == null ? "" : s.reciever);
        out.put("deviceIMEI", d.imei);
        out.put("deviceName", Store.orNull(d.name));
        out.put("userFullname", owner == null ? JSONObject.NULL : Store.orNull(owner.fullname));
        return json(200, out);
    }

    // POST /api/commands/send {deviceId, data, type, description, textChannel}
    // An online device takes the command at once (200); for an offline one the answer is the
    // server's 202 "queued" (the stand-in keeps nothing for it).
    // The device keeps the SOS and centre numbers it is sent ("sos,a,N#", "sos,a,,N#",
    // "sos,a,,,N#", "sos,d,k#", "center,a,N#", "center,d#"); "sos#" and "center#" make it send
    // back "SOS1:a,SOS2:b,SOS3:c" or "CENTER:n" as a commandResult event on the socket.
    static Reply sendCommand(Request r) throws Exception {
        Store.User me = caller(r);
        if (me == null) {
            return unauthorized();
        }
        JSONObject in = new JSONObject(r.body);
        Store.Device d = visibleDevice(me, fieldInt(in, "deviceId"));
        if (d == null) {
            return message(404, "Device not found");
        }
        String data = fieldText(in, "data");
        if (data == null || data.trim().isEmpty()) {
            return message(400, "Command data is empty");
        }
        data = data.trim();
        if (!"online".equals(d.status)) {
            return message(202, "Device is offline; command queued");
        }
        String reply = applyCommand(d, data);
        if (reply != null && liveFeed != null) {
            liveFeed.pushCommandResult(d.id, reply, intProp("stub.commandReplyMillis", 800));
        }
        return message(200, "Command sent");
    }

    // Returns the text the device sends back, or null when it sends nothing.
    static String applyCommand(Store.Device d, String data) {
        String body = data.endsWith("#") ? data.substring(0, data.length() - 1) : data;
        String[] f = body.split(",", -1);
        String head = f[0].trim().toLowerCase(Locale.ROOT);
        String op = f.length > 1 ? f[1].trim().toLowerCase(Locale.ROOT) : "";
        if (head.equals("sos")) {
            if (f.length == 1) {
                return "SOS1:" + d.sos[0] + ",SOS2:" + d.sos[1] + ",SOS3:" + d.sos[2];
            }
            if (op.equals("a")) {
                for (int k = 0; k < 3; k++) {
                    if (2 + k < f.length && !f[2 + k].trim().isEmpty()) {
                        d.sos[k] = f[2 + k].trim();
                    }
                }
            } else if (op.equals("d")) {
                for (int k = 2; k < f.length; k++) {
                    Integer slot = number(f[k].trim());
                    if (slot != null && slot >= 1 && slot <= 3) {
                        d.sos[slot - 1] = "";
                    }
                }
            }
            return null;
        }
        if (head.equals("center")) {
            if (f.length == 1) {
                return "CENTER:" + d.center;
            }
            if (op.equals("a") && f.length > 2) {
                d.center = f[2].trim();
            } else if (op.equals("d")) {
                d.center = "";
            }
            return null;
        }
        // "save#" and any other text command: the device takes it and answers nothing.
        return null;
    }

    // ---------------------------------------------------------------- port 443

    // GET /assets/distlogo/{image}: the logo of a user whose image1 or image2 is that name.
    static Reply logo(String name) {
        for (Store.User u : store.users.values()) {
            if (name.equals(u.image1) || name.equals(u.image2)) {
                return new Reply(200, "image/png", logo);
            }
        }
        return message(404, "No such image");
    }

    // GET /reverse?format=json&lat=..&lon=..: the nearest named place within
    // stub.geocodeRadiusMeters, or Nominatim's "Unable to geocode" answer.
    static Reply reverseGeocode(Request r) throws Exception {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(r.query.get("lat"));
            lon = Double.parseDouble(r.query.get("lon"));
        } catch (RuntimeException e) {
            JSONObject err = new JSONObject();
            err.put("error", "Parameter lat/lon missing or not a number");
            return json(400, err);
        }
        // Nominatim chooses its answer from its map data at the detail set by its zoom parameter;
        // this stub reads only lat and lon and takes the nearest seeded place within a fixed
        // radius in metres.
        Store.Place place = store.nearestPlace(lat, lon, intProp("stub.geocodeRadiusMeters", 1000));
        JSONObject out = new JSONObject();
        if (place == null) {
            out.put("error", "Unable to geocode");
            return json(200, out);
        }
        // Only display_name is sent back, unlike Nominatim, whose JSON reverse answer also carries
        // fields such as place_id, lat, lon and an address object; the format parameter is not
        // read here.
        out.put("display_name", place.displayName);
        return json(200, out);
    }
}
