// Stand-in for the tracking server (test support, not part of the app).
// Store: the in-memory data the stand-in answers from. It is loaded from stubs/server/seed.json:
// users, devices with their position history (times given as minutes before the stand-in's
// start, per day), the positions each online device replays when it reports live, periodic
// services, and named places for reverse geocoding. Every change a request makes is kept here,
// and every answer is built from here. It also holds the JSON views of users, devices,
// positions and services with the keys the app reads, and the time and date texts.
package trackingstub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {

    static final long SECOND = 1000L;
    static final long MINUTE = 60 * SECOND;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    // Kept per device so a long live run cannot grow without end.
    static final int MAX_POSITIONS = 5000;

    // Persian units of the "time in this state" text; the app writes "دقیقه 0" the same way.
    static final String UNIT_SECOND = "\u062b\u0627\u0646\u06cc\u0647";
    static final String UNIT_MINUTE = "\u062f\u0642\u06cc\u0642\u0647";
    static final String UNIT_HOUR = "\u0633\u0627\u0639\u062a";
    static final String UNIT_DAY = "\u0631\u0648\u0632";

    static class User {
        int id;
        Integer parentId;
        int typeId;
        String type;
        String username;
        String password;
        String fullname;
        int genderId;
        String gender;
        String mobile;
        String website;
        String image1;
        String image2;
        String address;
        String nationalCode;
        String email;
        boolean isTrusted;
    }

    static class Position {
        long id;
        long time;
        double lat;
        double lon;
        double speed;
        double course;
        boolean ignition;
        String alarm;
        int sat;
        double battery;
        int rssi;
        long totalDistance;
        long hours;
        // Only on live steps: an event the device sends with this report.
        String eventType;
        String eventResult;
    }

    static class Device {
        int id;
        String imei;
        Integer userId;
        Integer dealerId;
        String name;
        String simNumber;
        String plaque;
        String model;
        int modelId;
        String iconName;
        double fuelPer100km;
        double fuelPer1h;
        String vin;
        String chassis;
        boolean isEnabled;
        boolean isPlatformOnly;
        String status;
        Integer groupId;
        String group;
        long sellDate;
        long activateDate;
        long enableDate;
        long expiryDate;
        int sat;
        double battery;
        int rssi;
        String[] sos = {"", "", ""};
        String center = "";
        List<Position> positions = new ArrayList<Position>();
        List<Position> live = new ArrayList<Position>();
        int liveCursor;
        boolean watched;
        // Accumulators used when the device has no position yet (metres, milliseconds).
        long baseDistance;
        long baseHours;
        // Time the server last heard from the device.
        long lastUpdate;
    }

    static class Service {
        int id;
        int deviceId;
        String name;
        int km;
        double regOdometerKm;
        long regDate;
        int notifyThreshold;
    }

    static class Place {
        String displayName;
        double lat;
        double lon;
    }

    static class Share {
        String code;
        int userId;
        int deviceId;
        int expiresIn;
        long expiresAt;
        String sendBy;
        String reciever;
    }

    final long startMillis;
    final TimeZone zone;
    final Map<Integer, User> users = new TreeMap<Integer, User>();
    final Map<Integer, Device> devices = new TreeMap<Integer, Device>();
    final Map<Integer, Service> services = new TreeMap<Integer, Service>();
    final List<Place> places = new ArrayList<Place>();
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();
    private long nextPositionId = 1;

    Store(long startMillis, TimeZone zone) {
        this.startMillis = startMillis;
        this.zone = zone;
    }

    // ---------------------------------------------------------------- loading

    static Store load(String seedPath, long startMillis, TimeZone zone) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        JSONObject seed = new JSONObject(text);
        Store store = new Store(startMillis, zone);

        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject o = users.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.parentId = o.isNull("parentId") ? null : Integer.valueOf(o.getInt("parentId"));
            u.typeId = o.getInt("typeId");
            u.type = str(o, "type");
            u.username = str(o, "username");
            u.password = str(o, "password");
            u.fullname = str(o, "fullname");
            u.genderId = o.getInt("genderId");
            u.gender = str(o, "gender");
            u.mobile = str(o, "mobile");
            u.website = str(o, "website");
            u.image1 = str(o, "image1");
            u.image2 = str(o, "image2");
            u.address = str(o, "address");
            u.nationalCode = str(o, "nationalCode");
            u.email = str(o, "email");
            u.isTrusted = o.optBoolean("isTrusted", false);
            store.users.put(u.id, u);
        }

        JSONArray devices = seed.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject o = devices.getJSONObject(i);
            Device d = new Device();
            d.id = o.getInt("id");
            d.imei = str(o, "imei");
            d.userId = o.isNull("userId") ? null : Integer.valueOf(o.getInt("userId"));
            d.dealerId = o.isNull("dealerId") ? null : Integer.valueOf(o.getInt("dealerId"));
            d.name = str(o, "name");
            d.simNumber = str(o, "simNumber");
            d.plaque = str(o, "plaque");
            d.model = str(o, "model");
            d.modelId = o.optInt("modelId", 1);
            d.iconName = str(o, "iconName");
            d.fuelPer100km = o.optDouble("fuelPer100km", 10.0);
            d.fuelPer1h = o.optDouble("fuelPer1h", 2.0);
            d.vin = str(o, "vin");
            d.chassis = str(o, "chassis");
            d.isEnabled = o.optBoolean("isEnabled", true);
            d.isPlatformOnly = o.optBoolean("isPlatformOnly", false);
            d.status = o.optString("status", "unknown");
            d.sat = o.optInt("sat", 9);
            d.battery = o.optDouble("battery", 95.0);
            d.rssi = o.optInt("rssi", 25);
            if (o.has("activatedDaysAgo") && !o.isNull("activatedDaysAgo")) {
                d.activateDate = startMillis - o.getLong("activatedDaysAgo") * DAY;
                d.sellDate = d.activateDate - 2 * DAY;
                d.enableDate = d.activateDate;
            }
            if (o.has("expiresInDays") && !o.isNull("expiresInDays")) {
                d.expiryDate = startMillis + (long) (o.getDouble("expiresInDays") * DAY);
            }
            if (o.has("sos")) {
                JSONArray sos = o.getJSONArray("sos");
                for (int k = 0; k < 3 && k < sos.length(); k++) {
                    d.sos[k] = sos.getString(k);
                }
            }
            d.center = o.optString("center", "");
            d.baseDistance = Math.round(o.optDouble("odometerKm", 0) * 1000);
            d.baseHours = Math.round(o.optDouble("engineHours", 0) * HOUR);

            if (o.has("history")) {
                store.loadHistory(d, o.getJSONArray("history"));
            }
            if (o.has("live")) {
                JSONArray live = o.getJSONArray("live");
                for (int k = 0; k < live.length(); k++) {
                    JSONObject s = live.getJSONObject(k);
                    Position p = store.readPoint(d, s);
                    if (s.has("event")) {
                        JSONObject e = s.getJSONObject("event");
                        p.eventType = str(e, "type");
                        p.eventResult = str(e, "result");
                    }
                    d.live.add(p);
                }
            }
            Position last = d.positions.isEmpty() ? null : d.positions.get(d.positions.size() - 1);
            d.lastUpdate = last == null ? 0 : last.time;
            store.devices.put(d.id, d);
        }

        JSONArray services = seed.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject o = services.getJSONObject(i);
            Service s = new Service();
            s.id = o.getInt("id");
            s.deviceId = o.getInt("deviceId");
            s.name = str(o, "name");
            s.km = o.getInt("km");
            s.notifyThreshold = o.optInt("notifyThreshold", 10);
            s.regDate = startMillis - o.optLong("regDaysAgo", 30) * DAY;
            Device d = store.devices.get(s.deviceId);
            s.regOdometerKm = store.odometerKm(d) - o.optDouble("usedKm", 0);
            store.services.put(s.id, s);
        }

        JSONArray places = seed.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject o = places.getJSONObject(i);
            Place p = new Place();
            p.displayName = str(o, "displayName");
            p.lat = o.getDouble("lat");
            p.lon = o.getDouble("lon");
            store.places.add(p);
        }
        return store;
    }

    // A history entry is {"day": 0 or less, "ago": minutes before the reference time of that day,
    // ...}. The reference time of day d is the start time moved by d days, so "day": -1 lands on
    // yesterday at the same clock time. If a day's entries would reach back past its local
    // midnight (a start soon after midnight), that day's offsets are scaled down so they stay on
    // that day and in the past.
    private void loadHistory(Device d, JSONArray history) throws JSONException {
        Map<Integer, Integer> maxAgo = new HashMap<Integer, Integer>();
        for (int i = 0; i < history.length(); i++) {
            JSONObject o = history.getJSONObject(i);
            int day = o.optInt("day", 0);
            int ago = o.getInt("ago");
            Integer m = maxAgo.get(day);
            if (m == null || ago > m) {
                maxAgo.put(day, ago);
            }
        }
        for (int i = 0; i < history.length(); i++) {
            JSONObject o = history.getJSONObject(i);
            int day = o.optInt("day", 0);
            int ago = o.getInt("ago");
            Calendar ref = Calendar.getInstance(zone);
            ref.setTimeInMillis(startMillis);
            ref.add(Calendar.DAY_OF_YEAR, Math.min(day, 0));
            long refMillis = ref.getTimeInMillis();
            long elapsed = refMillis - startOfDay(refMillis);
            long needed = (maxAgo.get(day) + 1) * MINUTE;
            double scale = needed <= elapsed ? 1.0 : (double) elapsed / (double) needed;
            Position p = readPoint(d, o);
            p.time = refMillis - Math.round(ago * MINUTE * scale);
            d.positions.add(p);
        }
        Collections.sort(d.positions, new Comparator<Position>() {
            public int compare(Position a, Position b) {
                return Long.compare(a.time, b.time);
            }
        });
        // Course follows the way the car went; a standing car keeps its last course.
        for (int i = 1; i < d.positions.size(); i++) {
            Position a = d.positions.get(i - 1);
            Position b = d.positions.get(i);
            b.course = distance(a.lat, a.lon, b.lat, b.lon) > 5 ? bearing(a.lat, a.lon, b.lat, b.lon) : a.course;
        }
        // The seed's odometer and engine hours are the values at the last position; earlier
        // positions get less by the distance driven and the time run with the ignition on.
        int n = d.positions.size();
        if (n > 0) {
            Position last = d.positions.get(n - 1);
            last.totalDistance = d.baseDistance;
            last.hours = d.baseHours;
            for (int i = n - 2; i >= 0; i--) {
                Position p = d.positions.get(i);
                Position q = d.positions.get(i + 1);
                p.totalDistance = Math.max(0, q.totalDistance - Math.round(distance(p.lat, p.lon, q.lat, q.lon)));
                p.hours = Math.max(0, q.hours - (p.ignition ? q.time - p.time : 0));
            }
        }
    }

    private Position readPoint(Device d, JSONObject o) throws JSONException {
        Position p = new Position();
        p.id = nextPositionId++;
        p.lat = o.getDouble("lat");
        p.lon = o.getDouble("lon");
        p.speed = o.optDouble("speed", 0);
        p.ignition = o.optBoolean("ignition", false);
        p.alarm = str(o, "alarm");
        p.sat = o.optInt("sat", d.sat);
        p.battery = o.optDouble("battery", d.battery);
        p.rssi = o.optInt("rssi", d.rssi);
        return p;
    }

    // ---------------------------------------------------------------- queries

    static String str(JSONObject o, String key) throws JSONException {
        if (!o.has(key) || o.isNull(key)) {
            return null;
        }
        return o.getString(key);
    }

    static Object orNull(String s) {
        return (s == null || s.isEmpty()) ? JSONObject.NULL : s;
    }

    User userByName(String username) {
        for (User u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    Device deviceByImei(String imei) {
        for (Device d : devices.values()) {
            if (d.imei != null && d.imei.equals(imei)) {
                return d;
            }
        }
        return null;
    }

    // True when userId is viewerId itself or one of its sub-users, at any depth.
    boolean inTree(int viewerId, Integer userId) {
        Integer cur = userId;
        int guard = 0;
        while (cur != null && guard++ < 100) {
            if (cur == viewerId) {
                return true;
            }
            User u = users.get(cur);
            cur = u == null ? null : u.parentId;
        }
        return false;
    }

    List<User> tree(int rootId) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) {
            if (inTree(rootId, u.id)) {
                list.add(u);
            }
        }
        return list;
    }

    // Devices owned by the user or by any of its sub-users.
    List<Device> devicesOf(int userId) {
        List<Device> list = new ArrayList<Device>();
        for (Device d : devices.values()) {
            if (d.userId != null && inTree(userId, d.userId)) {
                list.add(d);
            }
        }
        return list;
    }

    int ownDeviceCount(int userId) {
        int n = 0;
        for (Device d : devices.values()) {
            if (d.userId != null && d.userId == userId) {
                n++;
            }
        }
        return n;
    }

    Position lastPosition(Device d) {
        return d.positions.isEmpty() ? null : d.positions.get(d.positions.size() - 1);
    }

    long currentDistance(Device d) {
        Position p = lastPosition(d);
        return p == null ? d.baseDistance : p.totalDistance;
    }

    long currentHours(Device d) {
        Position p = lastPosition(d);
        return p == null ? d.baseHours : p.hours;
    }

    double odometerKm(Device d) {
        return d == null ? 0 : currentDistance(d) / 1000.0;
    }

    int remainKm(Service s) {
        Device d = devices.get(s.deviceId);
        return (int) Math.round(s.km - (odometerKm(d) - s.regOdometerKm));
    }

    // 2: due or overdue, 1: within notifyThreshold percent of the interval, 0: fine.
    int alarmStatus(Service s) {
        int remain = remainKm(s);
        if (remain <= 0) {
            return 2;
        }
        if (remain <= s.km * s.notifyThreshold / 100.0) {
            return 1;
        }
        return 0;
    }

    String newToken(int userId) {
        String token = randomText(40, "0123456789abcdef");
        tokens.put(token, userId);
        return token;
    }

    String randomText(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    Place nearestPlace(double lat, double lon, double radiusMeters) {
        Place best = null;
        double bestDistance = radiusMeters;
        for (Place p : places) {
            double dist = distance(lat, lon, p.lat, p.lon);
            if (dist <= bestDistance) {
                best = p;
                bestDistance = dist;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- changes

    // One live report of an online device: the next step of its live list, stamped now, with
    // odometer and engine hours carried on from its last position.
    Position report(Device d, long now) {
        Position step = d.live.get(d.liveCursor);
        d.liveCursor = (d.liveCursor + 1) % d.live.size();
        Position prev = lastPosition(d);
        Position p = new Position();
        p.id = nextPositionId++;
        p.time = now;
        p.lat = step.lat;
        p.lon = step.lon;
        p.speed = step.speed;
        p.ignition = step.ignition;
        p.alarm = step.alarm;
        p.sat = step.sat;
        p.battery = step.battery;
        p.rssi = step.rssi;
        p.eventType = step.eventType;
        p.eventResult = step.eventResult;
        if (prev == null) {
            p.totalDistance = d.baseDistance;
            p.hours = d.baseHours;
        } else {
            double dist = distance(prev.lat, prev.lon, p.lat, p.lon);
            p.totalDistance = prev.totalDistance + Math.round(dist);
            p.hours = prev.hours + (prev.ignition ? Math.max(0, now - prev.time) : 0);
            p.course = dist > 5 ? bearing(prev.lat, prev.lon, p.lat, p.lon) : prev.course;
        }
        d.positions.add(p);
        if (d.positions.size() > MAX_POSITIONS) {
            d.positions.remove(0);
        }
        d.lastUpdate = now;
        return p;
    }

    // ---------------------------------------------------------------- JSON views

    JSONObject userJson(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("parentId", u.parentId == null ? JSONObject.NULL : (Object) u.parentId);
        o.put("typeId", u.typeId);
        o.put("type", orNull(u.type));
        o.put("username", u.username);
        // Passwords are never sent back.
        o.put("password", JSONObject.NULL);
        o.put("fullname", orNull(u.fullname));
        o.put("genderId", u.genderId);
        o.put("gender", orNull(u.gender));
        o.put("mobile", orNull(u.mobile));
        o.put("website", orNull(u.website));
        o.put("image1", orNull(u.image1));
        o.put("image2", orNull(u.image2));
        o.put("address", orNull(u.address));
        o.put("nationalCode", orNull(u.nationalCode));
        o.put("email", orNull(u.email));
        o.put("totalDeviceCount", devicesOf(u.id).size());
        o.put("owningDeviceCount", ownDeviceCount(u.id));
        o.put("isTrusted", u.isTrusted);
        return o;
    }

    JSONObject memberJson(User u) throws JSONException {
        List<Device> all = devicesOf(u.id);
        int enabled = 0;
        for (Device d : all) {
            if (d.isEnabled) {
                enabled++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("parentId", u.parentId == null ? JSONObject.NULL : (Object) u.parentId);
        o.put("username", u.username);
        o.put("fullname", orNull(u.fullname));
        o.put("typeId", u.typeId);
        o.put("totalCount", all.size());
        o.put("deviceCount", ownDeviceCount(u.id));
        o.put("enabledCount", enabled);
        o.put("disabledCount", all.size() - enabled);
        return o;
    }

    JSONObject deviceJson(Device d) throws JSONException {
        User owner = d.userId == null ? null : users.get(d.userId);
        JSONObject o = new JSONObject();
        o.put("id", d.id);
        o.put("imei", d.imei);
        o.put("deviceName", orNull(d.name));
        o.put("simNumber", orNull(d.simNumber));
        o.put("plaque", orNull(d.plaque));
        o.put("model", orNull(d.model));
        o.put("modelId", d.modelId);
        o.put("iconName", orNull(d.iconName));
        o.put("fuelPer100km", d.fuelPer100km);
        o.put("fuelPer1h", d.fuelPer1h);
        o.put("traccarId", 1000 + d.id);
        o.put("userId", d.userId == null ? JSONObject.NULL : (Object) d.userId);
        o.put("sellDate", orNull(localDateTime(d.sellDate)));
        o.put("sellDateFa", orNull(persianDate(d.sellDate)));
        o.put("activateDate", orNull(localDateTime(d.activateDate)));
        o.put("activateDateFa", orNull(persianDate(d.activateDate)));
        o.put("expiryDate", orNull(localDateTime(d.expiryDate)));
        o.put("expiryDateFa", orNull(persianDate(d.expiryDate)));
        o.put("vin", orNull(d.vin));
        o.put("chassis", orNull(d.chassis));
        o.put("isEnabled", d.isEnabled);
        o.put("enableDate", orNull(localDateTime(d.enableDate)));
        o.put("enableDateFa", orNull(persianDate(d.enableDate)));
        o.put("status", d.status);
        o.put("isPlatformOnly", d.isPlatformOnly);
        o.put("username", owner == null ? JSONObject.NULL : orNull(owner.username));
        o.put("fullname", owner == null ? JSONObject.NULL : orNull(owner.fullname));
        o.put("groupId", d.groupId == null ? JSONObject.NULL : (Object) d.groupId);
        o.put("group", orNull(d.group));
        return o;
    }

    JSONObject attributesJson(Position p, boolean withResult) throws JSONException {
        JSONObject a = new JSONObject();
        a.put("sat", p.sat);
        a.put("ignition", p.ignition);
        a.put("totalDistance", p.totalDistance);
        a.put("hours", p.hours);
        a.put("batteryLevel", p.battery);
        a.put("motion", p.speed > 1);
        a.put("rssi", p.rssi);
        if (p.alarm != null && !p.alarm.isEmpty()) {
            a.put("alarm", p.alarm);
        }
        if (withResult) {
            // The live parser goes on only when "result" reads as "null".
            a.put("result", JSONObject.NULL);
        }
        return a;
    }

    // One position: an entry of a route (PullPositions), or a live LSPLTPos frame (withResult).
    JSONObject positionJson(Device d, Position p, boolean withResult) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        o.put("deviceId", d.id);
        o.put("latitude", p.lat);
        o.put("longitude", p.lon);
        o.put("course", round1(p.course));
        o.put("speed", p.speed);
        o.put("deviceTime", deviceTime(p.time));
        o.put("attributes", attributesJson(p, withResult));
        return o;
    }

    // A device with its last position (GetUserDevicesWithLastPosition and
    // GetDeviceWithLastPosition). A device that never reported sits at 0,0 with no times.
    JSONObject lastPositionJson(Device d, long now) throws JSONException {
        Position p = lastPosition(d);
        JSONObject o = new JSONObject();
        o.put("deviceId", d.id);
        if (p == null) {
            o.put("latitude", 0);
            o.put("longitude", 0);
            o.put("course", 0);
            o.put("speed", 0);
            o.put("deviceTime", JSONObject.NULL);
            o.put("lastUpdateTime", JSONObject.NULL);
            o.put("lastUpdate", JSONObject.NULL);
            o.put("status", d.status);
            o.put("attributes", JSONObject.NULL);
        } else {
            o.put("latitude", p.lat);
            o.put("longitude", p.lon);
            o.put("course", round1(p.course));
            o.put("speed", p.speed);
            o.put("deviceTime", deviceTime(p.time));
            o.put("lastUpdateTime", serverTime(d.lastUpdate));
            o.put("lastUpdate", span(now - d.lastUpdate));
            o.put("status", d.status);
            o.put("attributes", attributesJson(p, false));
        }
        o.put("device", deviceJson(d));
        return o;
    }

    JSONObject serviceJson(Service s) throws JSONException {
        Device d = devices.get(s.deviceId);
        JSONObject o = new JSONObject();
        o.put("id", s.id);
        o.put("deviceId", s.deviceId);
        o.put("name", s.name);
        o.put("regDate", serverTime(s.regDate));
        o.put("regDateFa", persianDate(s.regDate));
        o.put("km", s.km);
        o.put("remainKm", remainKm(s));
        o.put("alarmStatus", alarmStatus(s));
        o.put("deviceName", d == null ? JSONObject.NULL : orNull(d.name));
        o.put("imei", d == null ? JSONObject.NULL : orNull(d.imei));
        return o;
    }

    // ---------------------------------------------------------------- time and place helpers

    // Device times: UTC with an RFC 822 offset and no milliseconds, the form the route code's
    // "yyyy-MM-dd'T'HH:mm:ssZ" reads.
    static String deviceTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // Server times: with milliseconds, the form the car list's sort accepts.
    static String serverTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // Calendar dates of a device (sale, activation, expiry): local time, no zone.
    String localDateTime(long millis) {
        if (millis == 0) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }

    String persianDate(long millis) {
        if (millis == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(millis);
        int[] j = gregorianToJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return String.format(Locale.US, "%04d/%02d/%02d", j[0], j[1], j[2]);
    }

    static int[] gregorianToJalali(int gy, int gm, int gd) {
        int[] daysBefore = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666L + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + daysBefore[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm;
        long jd;
        if (days < 186) {
            jm = 1 + days / 31;
            jd = 1 + days % 31;
        } else {
            jm = 7 + (days - 186) / 30;
            jd = 1 + (days - 186) % 30;
        }
        return new int[]{(int) jy, (int) jm, (int) jd};
    }

    // "How long in this state" in the app's own form: unit first, e.g. "دقیقه 5".
    static String span(long millis) {
        long m = Math.max(0, millis);
        if (m < MINUTE) {
            return UNIT_SECOND + " " + (m / SECOND);
        }
        if (m < HOUR) {
            return UNIT_MINUTE + " " + (m / MINUTE);
        }
        if (m < DAY) {
            return UNIT_HOUR + " " + (m / HOUR);
        }
        return UNIT_DAY + " " + (m / DAY);
    }

    long startOfDay(long millis) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1);
        double f2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(f2);
        double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }
}
