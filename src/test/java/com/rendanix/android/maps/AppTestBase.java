package com.rendanix.android.maps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rendanix.android.maps.util.PreActivity;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import trackingstub.TrackingServer;

/**
 * Runs the app from its launcher against the tracking-server stand-in: each started activity is
 * opened with the intent the app sent, and work on other threads is awaited while the main looper
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() throws Exception {
        TrackingServer.start();
        TrackingServer.reset();
        closeLiveFeed();
        // loaded() waits for the state to leave INIT, where an earlier test's map may have left it.
        MapsActivity.state = MapsActivity.StateTypes.INIT;
    }

    /**
     * The live-feed client is static and a map opens its own only when none is open, so the one an
     * earlier test's map left open is closed, and that map's reconnect and position-buffer timers
     * are stopped and left set (onClose re-arms the reconnect timer only when unset).
     */
    @After
    public void closeLiveFeed() throws Exception {
        WebSocketClient client = MapsActivity.mWebSocketClient;
        if (client != null) {
            Field owner = client.getClass().getDeclaredField("this$0");
            owner.setAccessible(true);
            Timer stopped = new Timer();
            stopped.cancel();
            for (String name : new String[] {"webSocketTimer", "bufferTimer"}) {
                Field field = MapsActivity.class.getDeclaredField(name);
                field.setAccessible(true);
                Timer running = (Timer) field.get(owner.get(client));
                if (running != null) {
                    running.cancel();
                }
                field.set(owner.get(client), stopped);
            }
            client.closeBlocking();
            MapsActivity.mWebSocketClient = null;
        }
        // What the socket thread handed to the main thread runs now, against that map's state.
        idle();
    }

    /** Opens util.PreActivity as the launcher does and returns the screen it starts. */
    protected Activity launch() {
        return next(Robolectric.buildActivity(PreActivity.class).setup().get());
    }

    /** Opens the activity that {@code from} started last. */
    protected Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    protected Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in from the login screen and returns the map that opens. */
    protected MapsActivity login(String username, String password, boolean save) {
        Activity login = launch();
        return (MapsActivity) next(submitLogin((LoginActivity) login, username, password, save));
    }

    protected LoginActivity submitLogin(LoginActivity login, String username, String password, boolean save) {
        ((EditText) login.findViewById(R.id.edtUserName)).setText(username);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.chbSaveLoginInfo.setChecked(save);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || lastDialog() != null);
        return login;
    }

    /** Waits for the map to list the user's cars. */
    protected MapsActivity loaded(MapsActivity maps) {
        waitUntil(() -> MapsActivity.CarsInfo != null && !MapsActivity.CarsInfo.isEmpty() && MapsActivity.mMap != null
                && MapsActivity.state != MapsActivity.StateTypes.INIT);
        idle();
        return maps;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message dialog shown, progress dialogs left out. */
    protected static AlertDialog lastDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    protected static String dialogMessage() {
        AlertDialog dialog = lastDialog();
        assertNotNull("no dialog", dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** The text a screen's TextView or EditText shows. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text a view's TextView or EditText shows (a list row, a dialog's content). */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
