/*
 * Drives the route-history screen for car 101 through Robolectric. Each test logs in, taps the
 * car's marker and opens history, then picks a range with the Persian date and time dialogs or a
 * quick-range button and waits for the route to load. The request's From and To values, in UTC,
 * are compared with the chosen local range. The drawn polyline is compared with what the tracking
 * server returns when asked directly over HTTP with the same token. Playback is advanced frame by
 * frame by pausing the choreographer and idling the main looper in 20 ms slices. The static
 * playback flags in MapsActivity are cleared before each test.
 */
package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.PersianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import trackingstub.TrackingServer;

/**
 * Route history and playback of ali's car 101 ("خودروی مدیر"). Its seeded positions are timed
 * from the stand-in's reset, which this class notes as {@code started}; live reports come later.
 */
public class HistoryPlaybackTest extends AppTestBase {

    /**
     * Title of the moving car's marker during playback, which tells it apart from the flag and
     * event markers.
     */
    private static final String CAR = "خودروی مدیر";
    /**
     * Taken at the start of every test; todayUpToTheReset() and the quick-range check use it to
     * bound ranges so that reports arriving after it are left out.
     */
    private long started;

    /**
     * MapsActivity.driverMode and oneStepPlay are static, so a playback left running or stepped by
     * an earlier test would otherwise carry into this one.
     */
    @Before
    public void notTheLastPlayback() {
        started = System.currentTimeMillis();
        MapsActivity.driverMode = false;
        MapsActivity.oneStepPlay = false;
    }

    @Test
    public void thePickersTakeThePersianDatesAndTimesAndTheSubmitAsksForThatRange() {
        MapsActivity maps = history(101);
        pickDate(maps, R.id.edtStartDate, 1403, 1, 1);
        pickTime(maps, R.id.edtStartTime, 14, 30);
        pickDate(maps, R.id.edtEndDate, 1403, 1, 2);
        pickTime(maps, R.id.edtEndTime, 9, 5);
        // The fields show zero-padded Persian dates and 24-hour times exactly as they were picked.
        assertEquals("1403/01/01 14:30 1403/01/02 09:05", text(maps, R.id.edtStartDate) + " " + text(maps, R.id.edtStartTime)
                + " " + text(maps, R.id.edtEndDate) + " " + text(maps, R.id.edtEndTime));
        route(maps, R.id.btnSubmit);
        // 1403/01/01 is 20 March 2024. The start minute is sent from second 00 and the end minute
        // through second 59, so 09:05 becomes 09:05:59.
        assertRequested(LocalDateTime.of(2024, 3, 20, 14, 30, 0), LocalDateTime.of(2024, 3, 21, 9, 5, 59));
    }

    @Test
    public void aCustomRangeDrawsTheRouteTheServerHoldsForIt() {
        MapsActivity maps = history(101);
        // Only the end time is picked; the start fields keep their defaults, which this request
        // shows to be today at 00:00.
        LocalDateTime end = todayUpToTheReset(maps);
        assertRequested(LocalDate.now().atStartOfDay(), end);
        // The range closes before the reset, so no live report can land in it and the line must
        // match the server's answer point for point.
        assertEquals(held(LocalDate.now().atStartOfDay(), end), drawn());
    }

    @Test
    public void anEndBeforeTheStartGivesTheErrorDialogAndAsksForNothing() {
        MapsActivity maps = history(101);
        pickTime(maps, R.id.edtStartTime, 10, 0);
        // An end one minute before the start on the same day is enough to be refused.
        pickTime(maps, R.id.edtEndTime, 9, 59);
        maps.findViewById(R.id.btnSubmit).performClick();
        // Lets the error dialog show before its message is read.
        idle();
        assertEquals("تاریخ پایان باید از تاریخ آغاز بزرگتر باشد.", dialogMessage());
        // No range reached the server, so the check happens before any request is sent.
        assertNull(TrackingServer.lastPullPositions());
    }

    @Test
    public void todayYesterdayThisWeekAndThisMonthAskForTheirRangesAndDrawThem() {
        MapsActivity maps = history(101);
        LocalDate today = LocalDate.now();
        // Each row holds a button, the first day of its range and the last. For example, on a
        // Monday this week starts two days back, and on the 5th Persian day of the month this
        // month starts four days back.
        Object[][] ranges = {
                {R.id.btnToday, today, today},
                {R.id.btnYesterday, today.minusDays(1), today.minusDays(1)},
                // The Persian week starts on Saturday.
                {R.id.btnThisWeek, today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)), today},
                {R.id.btnThisMonth, today.minusDays(new PersianCalendar().getPersianDay() - 1), today},
        };
        for (Object[] range : ranges) {
            route(maps, (Integer) range[0]);
            LocalDateTime from = ((LocalDate) range[1]).atStartOfDay();
            // Quick ranges cover whole days, from 00:00:00 through 23:59:59.
            LocalDateTime to = ((LocalDate) range[2]).atTime(23, 59, 59);
            assertRequested(from, to);
            // Live reports go on while the route loads: the line is what the server held for the
            // range at some moment since the reset.
            List<String> drawn = drawn();
            List<String> now = held(from, to);
            LocalDateTime reset = local(started);
            // The line must hold at least every point the server had at the reset, or at the
            // range's end if that came first. For yesterday, that means everything up to 23:59:59.
            assertTrue(drawn.size() >= held(from, reset.isBefore(to) ? reset : to).size());
            // The drawn points must be the first ones of what the server holds now, in the same
            // order, so a dropped or reordered point fails.
            assertEquals(now.subList(0, drawn.size()), drawn);
        }
    }

    @Test
    public void aRangeWithNoPositionsAfterARouteGivesTheNoRecordsMessageAndTheScreenStillAnswers() {
        MapsActivity maps = history(101);
        // A route is drawn first, so the empty range is tested with an earlier line already on the
        // map.
        route(maps, R.id.btnYesterday);
        pickDate(maps, R.id.edtStartDate, 1403, 1, 1);
        pickDate(maps, R.id.edtEndDate, 1403, 1, 2);
        // Both days lie in March 2024, for which the server has no positions.
        route(maps, R.id.btnSubmit);
        assertEquals("هیچ رکوردی برای خودروی خودروی مدیر وجود ندارد", dialogMessage());
        // The earlier route's line is removed as well.
        assertTrue(MapsActivity.mMap.getPolylines().isEmpty());

        // A map tap, the back button and a new yesterday route check that the empty result left
        // the screen working.
        MapsActivity.mMap.getOnMapClickListener().onMapClick(new LatLng(35.75, 51.40));
        maps.findViewById(R.id.btnBackFromPlayBack).performClick();
        assertEquals(View.VISIBLE, MapsActivity.playBackSettingFragment.getVisibility());
        route(maps, R.id.btnYesterday);
        assertFalse(drawn().isEmpty());
    }

    @Test
    public void theRouteHasItsFlagsAndEventMarkersAndAMapTapShowsTheTripSummary() throws Exception {
        MapsActivity maps = history(101);
        LocalDateTime end = todayUpToTheReset(maps);
        // Marker titles, in the order the map holds them.
        List<String> titles = titles();
        List<String> stops = new ArrayList<>();
        // Stop markers are recognised by the fixed start of their title and counted separately,
        // since their number varies.
        for (String title : titles) {
            if (title.startsWith("توقف\nاز: ")) {
                stops.add(title);
            }
        }
        // 128 and 146 km/h are over the illegal 120, 146 over the incident 140; the 78-minute stop
        // ends when the ignition comes back on; the last one lasts to the end, unless squeezing
        // the day's history into the hours after midnight left the seed's last point out.
        assertEquals(List.of("START", "سرعت غیرمجاز", "سرعت غیرمجاز", "سرعت حادثه ساز", "sos"), titles.subList(0, 5));
        assertTrue(stops.get(0).contains("\nتا: "));
        // When all 25 points are drawn, the seed's last point is included and a second stop
        // lasting to the end is expected; otherwise only the first stop is expected.
        assertEquals(drawn().size() == 25 ? 2 : 1, stops.size());
        assertTrue(stops.get(stops.size() - 1).contains(stops.size() == 2 ? "\nتا انتها\n" : "\nتا: "));
        assertEquals("END", titles.get(titles.size() - 1));
        // Six fixed markers (START, two illegal-speed, one incident, sos, END) plus the stops.
        assertEquals(6 + stops.size(), titles.size());

        // Tapping the sos marker fills the panel with the speed recorded at that point.
        MapsActivity.mMap.getOnMarkerClickListener().onMarkerClick(marker("sos"));
        assertEquals("45 km/h", MapsActivity.txtF2.getText().toString());
        // A tap on empty map replaces that with the trip summary for the whole range.
        MapsActivity.mMap.getOnMapClickListener().onMapClick(new LatLng(35.0, 51.0));
        // The expected summary is computed from the first and last points the server holds for the
        // same range.
        JSONArray points = heldJson(LocalDate.now().atStartOfDay(), end);
        JSONObject first = points.getJSONObject(0).getJSONObject("attributes");
        JSONObject last = points.getJSONObject(points.length() - 1).getJSONObject("attributes");
        // hours is a millisecond counter, so a difference of 5,025,000 ms is shown as 01:23:45.
        long hours = last.getLong("hours") - first.getLong("hours");
        // totalDistance is in metres; its difference is converted to km.
        double km = (last.getLong("totalDistance") - first.getLong("totalDistance")) / 1000.0;
        assertEquals(String.format("%02d:%02d:%02d", hours / 3600000, hours / 60000 % 60, hours / 1000 % 60),
                MapsActivity.txtF2.getText().toString());
        assertEquals((int) km + " km", text(maps, R.id.txtF3));
        // Fuel is counted at 9.5 litres per 100 km and both values are truncated: 42.7 km shows as
        // 42 km and 4 Litre.
        assertEquals((int) (km * 9.5 / 100) + " Litre", text(maps, R.id.txtF4));
        // The summary shows the highest speed in the range.
        assertEquals("146 km/h", MapsActivity.txtF5.getText().toString());
    }

    @Test
    public void playMovesTheCarAlongTheRouteAndPauseStepAndBackWork() {
        MapsActivity maps = history(101);
        route(maps, R.id.btnYesterday);
        List<String> points = drawn();
        // With the choreographer paused, animation frames advance only when run() idles the
        // looper, so the car's position can be checked between steps.
        ShadowChoreographer.setPaused(true);
        maps.findViewById(R.id.btnPlayPause).performClick();
        Marker car = marker(CAR);
        // Playback starts at the route's first point, with the pause icon shown and rate 3.
        assertEquals(R.drawable.car_r, car.getIcon().getResourceId());
        assertEquals(points.get(0), point(car.getPosition()));
        assertEquals(R.drawable.green_stop_3_128, icon(maps, R.id.btnPlayPause));
        assertEquals("3", text(maps, R.id.txtRate));
        // 4.5 s of frames at rate 3 is enough to move the car off the first point.
        run(4500);
        assertNotEquals(points.get(0), point(car.getPosition()));

        maps.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(R.drawable.green_play_3_128, icon(maps, R.id.btnPlayPause));
        // While paused, the fast button becomes a single-step button and slow is hidden.
        assertEquals(R.drawable.next_128, icon(maps, R.id.btnFast));
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.btnSlow).getVisibility());
        LatLng paused = car.getPosition();
        run(3000);
        // While paused, no frames move the car.
        assertEquals(paused, car.getPosition());

        maps.findViewById(R.id.btnFast).performClick();
        run(3000);
        // A step puts the car exactly on a later route point, and waiting afterwards does not move
        // it further.
        int at = points.indexOf(point(car.getPosition()));
        assertTrue(at > 0);
        run(3000);
        assertEquals(points.get(at), point(car.getPosition()));

        // Stepping to the last point ends the playback as playing to it does, with the trip summary.
        for (int i = 0; i < points.size() && !"95 km/h".equals(MapsActivity.txtF5.getText().toString()); i++) {
            maps.findViewById(R.id.btnFast).performClick();
            run(500);
        }
        assertEquals("95 km/h", MapsActivity.txtF5.getText().toString());
        // At the end the car marker stays on the map.
        assertTrue(MapsActivity.mMap.getMarkers().contains(car));

        maps.findViewById(R.id.btnBackFromPlayBack).performClick();
        // Back removes the car marker, shows the settings panel again and resets the play icon and
        // rate.
        assertFalse(MapsActivity.mMap.getMarkers().contains(car));
        assertEquals(View.VISIBLE, MapsActivity.playBackSettingFragment.getVisibility());
        assertEquals(R.drawable.green_play_3_128, icon(maps, R.id.btnPlayPause));
        assertEquals("3", text(maps, R.id.txtRate));
    }

    @Test
    public void slowerAndFasterStopAtTheirLimitsThePlaybackEndsAndFitShowsTheWholeRoute() {
        MapsActivity maps = history(101);
        route(maps, R.id.btnYesterday);
        // Playback starts at rate 3.
        maps.findViewById(R.id.btnPlayPause).performClick();
        // Three presses bring the rate down to its floor of 1 (3 → 2 → 1), where slow is disabled.
        for (int i = 0; i < 3; i++) {
            maps.findViewById(R.id.btnSlow).performClick();
        }
        assertEquals("1", text(maps, R.id.txtRate));
        assertFalse(maps.findViewById(R.id.btnSlow).isEnabled());
        assertEquals(R.drawable.fast_rewind_disabled_128, icon(maps, R.id.btnSlow));
        // Six presses from 1 reach the ceiling of 6 (five would do). Fast is then disabled and
        // slow enabled again.
        for (int i = 0; i < 6; i++) {
            maps.findViewById(R.id.btnFast).performClick();
        }
        assertEquals("6", text(maps, R.id.txtRate));
        assertFalse(maps.findViewById(R.id.btnFast).isEnabled());
        assertEquals(R.drawable.fast_forward_disabled_128, icon(maps, R.id.btnFast));
        assertTrue(maps.findViewById(R.id.btnSlow).isEnabled());
        assertEquals(R.drawable.fast_rewind_128, icon(maps, R.id.btnSlow));

        // Idling lets the playback finish at rate 6: driver mode is off, the play icon is back and
        // the summary is shown.
        idle();
        assertFalse(MapsActivity.driverMode);
        assertEquals(R.drawable.green_play_3_128, icon(maps, R.id.btnPlayPause));
        assertEquals("95 km/h", MapsActivity.txtF5.getText().toString());

        // The camera is moved away first, so fit has to bring it back.
        MapsActivity.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30, 50), 10));
        maps.findViewById(R.id.btnFitZoom).performClick();
        LatLngBounds.Builder route = new LatLngBounds.Builder();
        for (LatLng p : MapsActivity.mMap.getPolylines().get(0).getPoints()) {
            route.include(p);
        }
        // Fit centres the camera on the bounds of every polyline point.
        assertEquals(route.build().getCenter(), MapsActivity.mMap.getCameraPosition().target);
    }

    @Test
    public void appliedPlaybackSettingsReturnToTheMapAndRedrawTheEventMarkers() {
        MapsActivity maps = history(101);
        route(maps, R.id.btnYesterday);
        // Yesterday's route with the default settings has three markers.
        assertEquals(3, titles().size());
        maps.findViewById(R.id.btnSetting).performClick();
        // The start intent is kept so the settings' result can be handed back to the map later.
        Intent request = shadowOf(maps).peekNextStartedActivity();
        Activity settings = next(maps);
        assertTrue(settings instanceof PlayBackSettingActivity);
        // Each box is toggled from whatever state it was in.
        for (int box : new int[] {R.id.ckbCarStopping, R.id.ckbCarTurningOn, R.id.ckbCarTurningOff}) {
            settings.findViewById(box).performClick();
        }
        ((EditText) settings.findViewById(R.id.edtIncidentSpeed)).setText("90");
        ((EditText) settings.findViewById(R.id.edtIllegalSpeed)).setText("80");
        // With incident speed at 90 and illegal speed at 80, yesterday's top of 95 now passes both
        // thresholds.
        settings.findViewById(R.id.btnApplyPlayBackSetting).performClick();
        // Gives the settings screen 800 ms of looper time to finish after applying.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(settings.isFinishing());
        // Robolectric does not pass results between activities on its own, so the result is
        // delivered to the map by hand.
        shadowOf(maps).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // Yesterday: the engine goes on twice and off once inside the route, and tops out at 95.
        List<String> expected = new ArrayList<>(List.of("START", "END", "روشن شدن خودرو", "روشن شدن خودرو",
                "خاموش شدن خودرو", "سرعت غیرمجاز", "سرعت حادثه ساز"));
        List<String> titles = titles();
        // Both lists are sorted so only the set of titles, with repeats, is compared, not marker
        // order.
        Collections.sort(expected);
        Collections.sort(titles);
        assertEquals(expected, titles);
        // The redraw replaces the line rather than adding a second one.
        assertEquals(1, MapsActivity.mMap.getPolylines().size());
    }

    @Test
    public void theSettingsScreenRefusesSpeedsUnderTheirMinimumOrNotNumbersAndSavesNothing() {
        MapsActivity maps = history(101);
        maps.findViewById(R.id.btnSetting).performClick();
        Activity settings = next(maps);
        // The incident speed is checked first: 90 and 80 are the lowest each takes.
        String[][] refused = {
                {"85", "120", "سرعت حادثه ساز باید از 90 کیلومتر در ساعت بیشتر باشد!"},
                {"", "120", "مقدار سرعت حادثه ساز وارد شده، معتبر نیست!"},
                {"90", "79", "سرعت غیر مجاز باید از 80 کیلومتر در ساعت بیشتر باشد!"},
                {"90", "", "مقدار سرعت غیر مجازِ وارد شده، معتبر نیست!"},
        };
        // Each row holds an incident speed, an illegal speed and the expected message; empty
        // fields are refused as not numbers.
        for (String[] speeds : refused) {
            ((EditText) settings.findViewById(R.id.edtIncidentSpeed)).setText(speeds[0]);
            ((EditText) settings.findViewById(R.id.edtIllegalSpeed)).setText(speeds[1]);
            settings.findViewById(R.id.btnApplyPlayBackSetting).performClick();
            ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
            assertEquals(speeds[2], dialogMessage());
            // The screen stays open after each refusal.
            assertFalse(settings.isFinishing());
        }
        // Every save writes ShowEventsStatus.
        assertFalse(context().getSharedPreferences(PlayBackSettingActivity.MY_PREF, Context.MODE_PRIVATE).contains("ShowEventsStatus"));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in as ali, selects the car by tapping its marker, and opens its history. */
    private MapsActivity history(int deviceId) {
        // Logs in without remembering credentials and waits for the map to load.
        MapsActivity maps = loaded(login("ali", "ali123", false));
        // Clears the dialogs shown during login, so dialogMessage() later reads only this test's
        // dialogs.
        ShadowDialog.reset();
        // Pairs each car with its marker through MarkerId and taps the one whose DeviceId matches,
        // selecting the car as a user would. If nothing matches, no car is selected.
        for (CarInfo car : MapsActivity.CarsInfo) {
            for (Marker m : MapsActivity.mMap.getMarkers()) {
                if (car.DeviceId == deviceId && m.getId().equals(car.MarkerId)) {
                    MapsActivity.mMap.getOnMarkerClickListener().onMarkerClick(m);
                }
            }
        }
        // Opens the history panel for the selected car.
        maps.findViewById(R.id.lnHistoryButton).performClick();
        return maps;
    }

    /** Today from 00:00 to the minute before the reset: the seed's positions, no live ones. */
    private LocalDateTime todayUpToTheReset(MapsActivity maps) {
        // For example, a reset at 10:15:30 gives 10:14:59. The app sends the picked minute through
        // second 59, so the end still falls before the reset.
        LocalDateTime end = local(started).minusMinutes(1).withSecond(59);
        pickTime(maps, R.id.edtEndTime, end.getHour(), end.getMinute());
        route(maps, R.id.btnSubmit);
        return end;
    }

    private static void route(MapsActivity maps, int button) {
        maps.findViewById(button).performClick();
        // The progress dialog hides once the route request has been answered.
        waitUntil(() -> !maps.progressDialog.isShowing());
    }

    /** Lets the animation run for that long, frame by frame (the choreographer no longer jumps to its end). */
    private static void run(long millis) {
        ShadowChoreographer.setPaused(true);
        // 20 ms slices stand for frames; run(4500) makes 225 of them.
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void pickDate(MapsActivity maps, int field, int year, int month, int day) {
        maps.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Sets year, then month, then day, each through turn() so the dialog's listeners run.
        turn(dialog.findViewById(R.id.npYear), year);
        turn(dialog.findViewById(R.id.npMonth), month);
        turn(dialog.findViewById(R.id.npDay), day);
        // Set closes the dialog and writes the picked value into the field.
        dialog.findViewById(R.id.btnSet).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void pickTime(MapsActivity maps, int field, int hour, int minute) {
        maps.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.btnSet).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Sets a wheel as a user's scroll would: the new value, then the wheel's change listener. */
    private static void turn(NumberPicker wheel, int value) {
        // NumberPicker.setValue does not call the change listener, so it is called here with the
        // old and new values, as a scroll would.
        int old = wheel.getValue();
        wheel.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(wheel).getOnValueChangeListener();
        if (listener != null) {
            listener.onValueChange(wheel, old, value);
        }
    }

    private static int icon(Activity activity, int id) {
        // The resource id the shown drawable was created from, for comparison with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static LocalDateTime local(long millis) {
        // Drops nanoseconds so times compare at second precision with the request strings.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).withNano(0);
    }

    private static String utc(LocalDateTime local) {
        // For example, in a +03:30 zone, 14:30 local becomes 11:00:00Z.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .format(local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC));
    }

    /** The range of the app's last PullPositions request, as local times. */
    private static void assertRequested(LocalDateTime from, LocalDateTime to) {
        try {
            // The request body is an array; its first entry holds the range.
            JSONObject asked = new JSONArray(TrackingServer.lastPullPositions()).getJSONObject(0);
            assertEquals(utc(from) + " to " + utc(to), asked.getString("From") + " to " + asked.getString("To"));
        } catch (org.json.JSONException e) {
            // JSON errors become assertion failures, so callers need not declare them.
            throw new AssertionError(e);
        }
    }

    private static String point(LatLng p) {
        // Uses the plain text form of each double, as held() does, so the two lists compare point
        // for point.
        return p.latitude + "," + p.longitude;
    }

    /** The route's line, as "lat,lon" texts. */
    private static List<String> drawn() {
        // Fails unless exactly one line is on the map.
        assertEquals(1, MapsActivity.mMap.getPolylines().size());
        List<String> list = new ArrayList<>();
        for (LatLng p : MapsActivity.mMap.getPolylines().get(0).getPoints()) {
            list.add(point(p));
        }
        return list;
    }

    /** What the server holds for car 101 between the two local times, as "lat,lon" texts. */
    private static List<String> held(LocalDateTime from, LocalDateTime to) {
        try {
            JSONArray points = heldJson(from, to);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < points.length(); i++) {
                // Same "lat,lon" text form as point().
                list.add(points.getJSONObject(i).getDouble("latitude") + "," + points.getJSONObject(i).getDouble("longitude"));
            }
            return list;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray heldJson(LocalDateTime from, LocalDateTime to) throws Exception {
        // Same body shape as the app's request: an array of one object with deviceId and the UTC
        // From and To.
        String body = new JSONArray().put(new JSONObject().put("deviceId", 101).put("From", utc(from)).put("To", utc(to))).toString();
        Request request = new Request.Builder().url("https://tracking.example:44343/api/devices/PullPositions")
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .addHeader("Authorization", "Bearer " + MapsActivity.authenticatedCustomer.Token).build();
        // A synchronous call on the test thread; it returns the parsed JSON array.
        return new JSONArray(new OkHttpClient().newCall(request).execute().body().string());
    }

    private static List<String> titles() {
        List<String> list = new ArrayList<>();
        for (Marker m : MapsActivity.mMap.getMarkers()) {
            list.add(m.getTitle());
        }
        return list;
    }

    private static Marker marker(String title) {
        for (Marker m : MapsActivity.mMap.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        // The failure message lists every title on the map.
        throw new AssertionError("no marker " + title + " in " + titles());
    }
}
