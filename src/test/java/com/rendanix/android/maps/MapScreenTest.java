/*
 * Exercises the live map screen after login. Tapping a car's marker fills the details panel and
 * the info window. After that, the live feed moves markers, extends the tracked car's trail and
 * raises speed and event notifications. Other tests cover the cars list with its column sorting
 * and row selection, deselecting by a map tap, address lookup, and the call and navigation
 * intents. They also cover the map-type and traffic toggles. mMap, targetedCarInfo and the
 * map-type fields are static on MapsActivity, so each is reset before a test or at its start. Live
 * checks wait in real time while advancing the main looper.
 */
package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rendanix.android.maps.util.CarInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import trackingstub.TrackingServer;

public class MapScreenTest extends AppTestBase {

    @Before
    public void clearSelection() {
        // Clears static selection state left by an earlier test.
        MapsActivity.mMap = null;
        MapsActivity.targetedCarInfo = new CarInfo();
    }

    @Test
    public void tappingACarFillsThePanelAndInfoWindowThenLiveReportsMoveItGrowTheTrailAndWarnOfSpeed() {
        MapsActivity maps = loaded(login("ali", "ali123", false));
        Marker car = carMarker("خودروی مدیر");
        tap(car);
        LatLng tapped = car.getPosition();

        assertEquals(View.VISIBLE, maps.findViewById(R.id.frmDetails).getVisibility());
        assertEquals("359710000000101", text(maps, R.id.txtCarName));
        // A freshly tapped car shows as online, with the full-signal icon.
        assertEquals("Online", text(maps, R.id.txtF2));
        assertEquals(R.drawable.signal_4_512, icon(maps.findViewById(R.id.imgF2)));
        assertTrue(text(maps, R.id.txtF3).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertTrue(text(maps, R.id.txtF4).endsWith(" Sat"));
        assertTrue(text(maps, R.id.txtBattery).endsWith("%"));
        assertTrue(text(maps, R.id.txtF5).startsWith("ACC: "));
        // Kept to show later that live reports change the last-update time.
        String shownTime = text(maps, R.id.txtF3);
        assertTrue(car.isInfoWindowShown());
        assertEquals("خودروی مدیر", text(infoWindow(car), R.id.txtTheCarName));

        // Car 101 reports every 2 s, stepping through its live list; its 3rd and 4th steps run at
        // 128 and 147 km/h, the 4th at 35.7905,51.412 (a slow first start may let the feed run
        // ahead of the tap, hence the wait of a whole round).
        live(() -> at(car, 35.7905, 51.412) && "147 km/h".equals(speedShown(car)));
        // Both warnings are looked up among the posted notifications, in whatever order they came.
        assertTrue(notified("GT-Radar: هشدار سرعت غیر مجاز",
                "خودروی خودروی مدیر با سرعت غیر مجاز 128 کیلومتر در ساعت در حال حرکت است"));
        assertTrue(notified("GT-Radar: هشدار سرعت حادثه ساز",
                "خودروی خودروی مدیر با سرعت حادثه ساز 147 کیلومتر در ساعت در حال حرکت است"));
        assertTrue(!shownTime.equals(text(maps, R.id.txtF3)));
        List<LatLng> trail = MapsActivity.mMap.getPolylines().get(0).getPoints();
        // The trail starts at the position where the car was tapped and ends at its 147 km/h step.
        assertTrue(trail.size() > 3);
        assertTrue(near(trail.get(0), tapped.latitude, tapped.longitude));
        assertTrue(near(trail.get(trail.size() - 1), 35.7905, 51.412));

        // Its 6th step brings a text-message event, whose notification opens maps at the place its
        // link names (the wording before it has a ",E" too), and its 7th an sos alarm, which the
        // panel shows.
        live(() -> "sos".equals(text(maps, R.id.txtF5)));
        // Matched on exact title and text; if none is found, the next line fails.
        Notification message = notification("GT-Radar: textMessage", "Door,Engine on. Location: http://maps.google.com/maps?q=N35.7830,E51.4010");
        // The notification opens the https form of the link in the text.
        assertEquals("https://maps.google.com/maps?q=N35.7830,E51.4010", shadowOf(message.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void aUserWithOneCarHasItTrackedAtOnce() {
        MapsActivity maps = loaded(login("maryam", "maryam123", false));

        // With one car, the account goes straight to tracking without a tap.
        assertEquals(MapsActivity.StateTypes.TRACKING, MapsActivity.state);
        assertEquals(201, maps.selectedCarInfo.DeviceId);
        assertTrue(carMarker("خودروی مریم").isInfoWindowShown());
        assertEquals("359710000000201", text(maps, R.id.txtCarName));
        assertEquals(View.VISIBLE, maps.findViewById(R.id.frmDetails).getVisibility());
        assertEquals(View.VISIBLE, maps.findViewById(R.id.btnCall).getVisibility());
        // The list button and the list stay hidden when there is only one car.
        assertEquals(View.GONE, maps.findViewById(R.id.btnList).getVisibility());
        assertEquals(View.GONE, maps.findViewById(R.id.frmCarsList).getVisibility());
    }

    @Test
    public void theListShowsEveryCarFollowsTheirStatusSortsByEachColumnBothWaysAndARowSelectsItsCar() throws Exception {
        MapsActivity maps = loaded(login("ali", "ali123", false));
        maps.findViewById(R.id.btnList).performClick();
        assertEquals(View.VISIBLE, maps.frmCarsList.getVisibility());
        assertEquals(6, maps.carsListTableLayout.getChildCount());

        // The first click sorts the column ascending and the second reverses it.
        maps.findViewById(R.id.tblTitleDeviceName).performClick();
        assertEquals(Arrays.asList("تاکسی رضا", "خودروی اداری", "خودروی سارا", "خودروی مدیر", "ردیاب نیما", "وانت پخش"),
                column(maps, R.id.tblItemDeviceName));
        maps.findViewById(R.id.tblTitleDeviceName).performClick();
        assertEquals(Arrays.asList("وانت پخش", "ردیاب نیما", "خودروی مدیر", "خودروی سارا", "خودروی اداری", "تاکسی رضا"),
                column(maps, R.id.tblItemDeviceName));

        // Status sorts the same way, with unknown first in ascending order.
        maps.findViewById(R.id.tblTitleDeviceStatus).performClick();
        assertEquals(Arrays.asList("unknown", "online", "online", "online", "online", "offline"),
                column(maps, R.id.tblItemDeviceStatus));
        maps.findViewById(R.id.tblTitleDeviceStatus).performClick();
        assertEquals(Arrays.asList("offline", "online", "online", "online", "online", "unknown"),
                column(maps, R.id.tblItemDeviceStatus));

        // Newest report first, then oldest first; a car that never reported stays last.
        maps.findViewById(R.id.tblTitleDeviceLastUpdate).performClick();
        List<String> names = column(maps, R.id.tblItemDeviceName);
        // With the newest report first, these two cars end the list.
        assertEquals(Arrays.asList("خودروی اداری", "ردیاب نیما"), names.subList(4, 6));
        maps.findViewById(R.id.tblTitleDeviceLastUpdate).performClick();
        names = column(maps, R.id.tblItemDeviceName);
        assertEquals("خودروی اداری", names.get(0));
        assertEquals("ردیاب نیما", names.get(5));

        // The list, which leaves no car targeted, follows a status the live feed reports.
        waitUntil(() -> TrackingServer.liveUsers().contains(10));
        // Sent only once the server lists 10 among its live users, so the feed is connected to
        // receive it; the row's status cell then follows.
        TrackingServer.reportStatus(103, "online");
        waitUntil(() -> "online".equals(text(row(maps, "خودروی اداری"), R.id.tblItemDeviceStatus)));

        // A row for a car the user may not access gives a toast.
        row(maps, "ردیاب نیما").findViewById(R.id.tblItemRow).performClick();
        assertEquals("مجوز لازم برای دسترسی به خودرو وجود ندارد", ShadowToast.getTextOfLatestToast());
        View taxi = row(maps, "تاکسی رضا");
        taxi.findViewById(R.id.tblItemRow).performClick();
        assertEquals("برای ردیابی خودرو، روی آن کلیک کنید", ShadowToast.getTextOfLatestToast());
        // The taxi row selects device 111, dims its row to 0.8 and centres the camera on the taxi
        // at zoom 18.
        assertEquals(111, maps.selectedCarInfo.DeviceId);
        assertEquals(0.8f, taxi.getAlpha(), 0.001);
        LatLng taxiAt = carMarker("تاکسی رضا").getPosition();
        assertTrue(near(MapsActivity.mMap.getCameraPosition().target, taxiAt.latitude, taxiAt.longitude));
        assertEquals(18f, MapsActivity.mMap.getCameraPosition().zoom, 0.001);
    }

    @Test
    public void aMapTapDeselectsTheCarWhichThenMovesWithoutATrailAndStillRaisesSpeedWarnings() {
        MapsActivity maps = loaded(login("ali", "ali123", false));
        Marker car = carMarker("خودروی مدیر");
        tap(car);
        // A tap on empty map clears the selection.
        MapsActivity.mMap.getOnMapClickListener().onMapClick(new LatLng(35.75, 51.40));

        assertEquals(View.GONE, maps.findViewById(R.id.frmDetails).getVisibility());
        // With no selection, the panel falls back to its default name.
        assertEquals("My Car", text(maps, R.id.txtCarName));
        assertNull(maps.selectedCarInfo);
        assertEquals(MapsActivity.StateTypes.CUSTOMERCARSINFORECEIVED, MapsActivity.state);
        assertEquals(View.GONE, maps.findViewById(R.id.btnCall).getVisibility());

        // No longer tracked, the car jumps to each reported place, here its 147 km/h step.
        live(() -> at(car, 35.7905, 51.412));
        assertTrue(notified("GT-Radar: هشدار سرعت غیر مجاز",
                "خودروی خودروی مدیر با سرعت غیر مجاز 128 کیلومتر در ساعت در حال حرکت است"));
        assertTrue(notified("GT-Radar: هشدار سرعت حادثه ساز",
                "خودروی خودروی مدیر با سرعت حادثه ساز 147 کیلومتر در ساعت در حال حرکت است"));
        // An untracked car leaves no trail.
        assertTrue(MapsActivity.mMap.getPolylines().isEmpty());
    }

    @Test
    public void theAddressIsTheNearestNamedPlaceOrTheNoAddressText() {
        MapsActivity maps = loaded(login("ali", "ali123", false));
        // Every live step of car 102 lies within 1 km of this square.
        tap(carMarker("وانت پخش"));
        // A car near a named place gets that place's address.
        assertEquals("میدان امام حسین، تهران، ایران", askAddress(maps));
        tap(carMarker("خودروی اداری"));
        // A car far from any named place gets the no-address text.
        assertEquals("آدرسی یافت نشد", askAddress(maps));
    }

    @Test
    public void callDialsTheTrackersSimOrSaysThereIsNone() {
        MapsActivity maps = loaded(login("ali", "ali123", false));
        // Clears earlier started activities, so only the dial intent can appear.
        shadowOf(maps).clearNextStartedActivities();
        tap(carMarker("خودروی مدیر"));
        maps.findViewById(R.id.btnCall).performClick();
        assertEquals("آیا برای تماس با ردیاب مطمئن هستید؟", dialogMessage());
        // The positive button confirms the call.
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dials the tracker's SIM number with a tel: URI.
        assertEquals("tel:09121000101", dial.getDataString());

        tap(carMarker("وانت پخش"));
        // The van has no SIM number saved, so the message appears and nothing is dialled.
        maps.findViewById(R.id.btnCall).performClick();
        assertEquals("شماره سیمکارت ردیاب برای خودروی وانت پخش ثبت نشده است.\nبرای ثبت سیمکارت ردیاب می توانید از بخش ویرایش خودرو اقدام کنید.",
                dialogMessage());
        assertNull(shadowOf(maps).getNextStartedActivity());
    }

    @Test
    public void aConfirmedInfoWindowTapOpensMapsAtTheCarOrAsksToInstallIt() {
        MapsActivity maps = loaded(login("ali", "ali123", false));
        shadowOf(maps).clearNextStartedActivities();
        Marker car = carMarker("خودروی اداری");
        tap(car);
        MapsActivity.mMap.getOnInfoWindowClickListener().onInfoWindowClick(car);
        assertEquals("آیا مایل به فراخوانی یک اپلیکیشن مسیریابی هستید؟", dialogMessage());
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With no activity handling an https VIEW intent, only a toast appears.
        assertEquals("لطفا Google Navigation را نصب کنید", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(maps).getNextStartedActivity());

        ComponentName mapsApp = new ComponentName("org.example.maps", "org.example.maps.Navigate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registers an activity with a VIEW/https filter, so the next confirmation has a handler
        // to start.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(mapsApp);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(mapsApp, filter);
        MapsActivity.mMap.getOnInfoWindowClickListener().onInfoWindowClick(car);
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The destination is written with six decimals: 35.748 becomes 35.748000.
        assertEquals("https://maps.google.com/maps?daddr=35.748000,51.200000", view.getDataString());
    }

    @Test
    public void satelliteAndTrafficToggleTheMapAndTheirIcons() {
        // Both static types are set to DEFAULT first, so the first clicks switch to hybrid and to
        // traffic on.
        MapsActivity.mapType = MapsActivity.MapTypes.DEFAULT;
        MapsActivity.trafficType = MapsActivity.TrafficTypes.DEFAULT;
        MapsActivity maps = loaded(login("maryam", "maryam123", false));
        View satellite = maps.findViewById(R.id.btnSatelliteOrDefault);
        View traffic = maps.findViewById(R.id.btnTraffic);

        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapsActivity.mMap.getMapType());
        // The icon shows the map type the next click switches to.
        assertEquals(R.drawable.default_map_104, icon(satellite));
        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapsActivity.mMap.getMapType());
        assertEquals(R.drawable.satellite_map_104, icon(satellite));

        traffic.performClick();
        assertTrue(MapsActivity.mMap.isTrafficEnabled());
        assertEquals(R.drawable.default_map_200, icon(traffic));
        traffic.performClick();
        assertTrue(!MapsActivity.mMap.isTrafficEnabled());
        assertEquals(R.drawable.traffic_map_200, icon(traffic));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Waits up to 30 s (a whole round of the feed) with the main looper's clock running, so
     * marker animations play.
     */
    private static void live(BooleanSupplier condition) {
        // The limit is measured in real time, since the live feed runs on its own clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass gives the looper 250 ms for animations and posted work, then sleeps 20 ms
            // so feed threads can deliver.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Marker carMarker(String title) {
        for (Marker marker : MapsActivity.mMap.getMarkers()) {
            // Only markers with a resource icon are cars; other markers can share a title.
            if (title.equals(marker.getTitle()) && marker.getIcon().getResourceId() != 0) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static View infoWindow(Marker marker) {
        // Builds the info window's content through the map's adapter.
        return MapsActivity.mMap.getInfoWindowAdapter().getInfoContents(marker);
    }

    private static String speedShown(Marker marker) {
        return text(infoWindow(marker), R.id.txtTheCarSpeed);
    }

    private static void tap(Marker marker) {
        MapsActivity.mMap.getOnMarkerClickListener().onMarkerClick(marker);
    }

    private static boolean at(Marker marker, double lat, double lng) {
        return near(marker.getPosition(), lat, lng);
    }

    private static boolean near(LatLng point, double lat, double lng) {
        // Positions must agree within 1e-6 degrees, about 0.1 m.
        return Math.abs(point.latitude - lat) < 1e-6 && Math.abs(point.longitude - lng) < 1e-6;
    }

    private static boolean notified(String title, String text) {
        return notification(title, text) != null;
    }

    private static Notification notification(String title, String text) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing extra into "null", which just fails to match.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    private static List<String> column(MapsActivity maps, int id) {
        List<String> values = new ArrayList<>();
        ViewGroup table = maps.carsListTableLayout;
        for (int i = 0; i < table.getChildCount(); i++) {
            // Reads the given view's text from each row, top to bottom.
            values.add(text(table.getChildAt(i), id));
        }
        return values;
    }

    private static View row(MapsActivity maps, String name) {
        ViewGroup table = maps.carsListTableLayout;
        for (int i = 0; i < table.getChildCount(); i++) {
            // Returns the first row whose name cell matches.
            if (name.equals(text(table.getChildAt(i), R.id.tblItemDeviceName))) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String askAddress(MapsActivity maps) {
        // Remembers the current dialog, so a new one can be recognised.
        AlertDialog before = lastDialog();
        maps.findViewById(R.id.edtShowAddress).performClick();
        // The address arrives asynchronously, so this waits until a different dialog is showing.
        waitUntil(() -> lastDialog() != before);
        return dialogMessage();
    }

    private static int icon(View button) {
        // The resource id the button's drawable was created from.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }
}
