// Stand-in for the tracking server (test support, not part of the app).
// LiveFeed: the plain ws:// socket on port 2021. A client sends "PLTLSLogin <userId>"; from then
// on it gets, for every device of that user and of the user's sub-users, the frames
//   LSPLTDev {"id", "status", "lastUpdate", "lastUpdateSpan"}
//   LSPLTPos {"deviceId", "latitude", "longitude", "course", "deviceTime", "speed", "attributes"}
//   LSPLTEvt {"deviceId", "type", "attributes": {"alarm" and/or "result"}}
// as the devices report. Online devices with a "live" list in the seed report on a timer
// (system property stub.reportMillis, default 2000 ms): each report is the next step of the
// list, stamped with the current time and stored as the device's newest position. A device
// starts again from its first step whenever it gains its first watcher (so a test that logs
// in sees the whole list from the start). Device command replies are pushed here as
// "commandResult" events.
package trackingstub;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

class LiveFeed extends WebSocketServer {

    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Exception failure;
    private final Timer timer = new Timer("stub-live-reports", true);
    private final long reportMillis;

    LiveFeed(InetSocketAddress address, long reportMillis) {
        super(address);
        this.reportMillis = reportMillis;
        setReuseAddr(true);
        setDaemon(true);
    }

    // Starts listening and returns once the port is bound; throws if it cannot be bound.
    void open() throws Exception {
        start();
        if (!ready.await(15, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket server did not start on " + getAddress());
        }
        if (failure != null) {
            throw new IllegalStateException("WebSocket server could not listen on " + getAddress(), failure);
        }
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                tick();
            }
        }, reportMillis, reportMillis);
    }

    @Override
    public void onStart() {
        ready.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        TrackingServer.log("WS open " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        TrackingServer.log("WS close " + conn.getRemoteSocketAddress() + " user " + conn.getAttachment());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            ready.countDown();
        } else {
            TrackingServer.log("WS error " + ex);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String text = message.trim();
        TrackingServer.log("WS <- " + text);
        if (!text.startsWith("PLTLSLogin ")) {
            return;
        }
        int userId;
        try {
            userId = Integer.parseInt(text.substring("PLTLSLogin ".length()).trim());
        } catch (NumberFormatException e) {
            return;
        }
        synchronized (TrackingServer.LOCK) {
            Store store = TrackingServer.store();
            if (store.users.get(userId) == null) {
                return;
            }
            conn.setAttachment(Integer.valueOf(userId));
            // The current state of every device the user sees.
            try {
                for (Store.Device d : store.devicesOf(userId)) {
                    conn.send("LSPLTDev " + devJson(store, d, System.currentTimeMillis()));
                }
            } catch (JSONException e) {
                TrackingServer.log("WS " + e);
            }
        }
    }

    // Open connections logged in as the device's owner or as one of the owner's parents.
    List<WebSocket> watchers(Store store, Store.Device d) {
        List<WebSocket> list = new ArrayList<WebSocket>();
        if (d.userId == null) {
            return list;
        }
        for (WebSocket conn : getConnections()) {
            Object user = conn.getAttachment();
            if (conn.isOpen() && user instanceof Integer && store.inTree((Integer) user, d.userId)) {
                list.add(conn);
            }
        }
        return list;
    }

    List<Integer> users() {
        List<Integer> list = new ArrayList<Integer>();
        for (WebSocket conn : getConnections()) {
            if (conn.isOpen() && conn.getAttachment() instanceof Integer) {
                list.add((Integer) conn.getAttachment());
            }
        }
        return list;
    }

    void reportStatus(int deviceId, String status) throws JSONException {
        synchronized (TrackingServer.LOCK) {
            Store store = TrackingServer.store();
            Store.Device d = store.devices.get(deviceId);
            d.status = status;
            send(watchers(store, d), "LSPLTDev " + devJson(store, d, System.currentTimeMillis()));
        }
    }

    void tick() {
        try {
            synchronized (TrackingServer.LOCK) {
                Store store = TrackingServer.store();
                if (store == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                for (Store.Device d : store.devices.values()) {
                    if (!"online".equals(d.status) || d.live.isEmpty()) {
                        continue;
                    }
                    List<WebSocket> to = watchers(store, d);
                    if (to.isEmpty()) {
                        d.watched = false;
                        continue;
                    }
                    if (!d.watched) {
                        d.watched = true;
                        d.liveCursor = 0;
                    }
                    Store.Position p = store.report(d, now);
                    send(to, "LSPLTDev " + devJson(store, d, now));
                    send(to, "LSPLTPos " + store.positionJson(d, p, true));
                    if (p.alarm != null && !p.alarm.isEmpty()) {
                        JSONObject attributes = new JSONObject();
                        attributes.put("alarm", p.alarm);
                        send(to, "LSPLTEvt " + evtJson(d.id, "alarm", attributes));
                    }
                    if (p.eventType != null) {
                        JSONObject attributes = new JSONObject();
                        attributes.put("result", Store.orNull(p.eventResult));
                        send(to, "LSPLTEvt " + evtJson(d.id, p.eventType, attributes));
                    }
                }
            }
        } catch (Exception e) {
            TrackingServer.log("live report failed: " + e);
        }
    }

    // A device's answer to a command, delivered after stub.commandReplyMillis.
    void pushCommandResult(final int deviceId, final String result, long delayMillis) {
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    synchronized (TrackingServer.LOCK) {
                        Store store = TrackingServer.store();
                        Store.Device d = store.devices.get(deviceId);
                        if (d == null) {
                            return;
                        }
                        JSONObject attributes = new JSONObject();
                        attributes.put("result", result);
                        send(watchers(store, d), "LSPLTEvt " + evtJson(deviceId, "commandResult", attributes));
                    }
                } catch (Exception e) {
                    TrackingServer.log("command result failed: " + e);
                }
            }
        }, delayMillis);
    }

    private void send(List<WebSocket> to, String frame) {
        TrackingServer.log("WS -> " + to.size() + " x " + frame);
        for (WebSocket conn : to) {
            try {
                conn.send(frame);
            } catch (Exception e) {
                TrackingServer.log("WS send failed: " + e);
            }
        }
    }

    static String devJson(Store store, Store.Device d, long now) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", d.id);
        o.put("status", d.status);
        o.put("lastUpdate", d.lastUpdate == 0 ? JSONObject.NULL : (Object) Store.serverTime(d.lastUpdate));
        o.put("lastUpdateSpan", d.lastUpdate == 0 ? JSONObject.NULL : (Object) Store.span(now - d.lastUpdate));
        return o.toString();
    }

    static String evtJson(int deviceId, String type, JSONObject attributes) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("deviceId", deviceId);
        o.put("type", type);
        o.put("attributes", attributes);
        return o.toString();
    }
}
