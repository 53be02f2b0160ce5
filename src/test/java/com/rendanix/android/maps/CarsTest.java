/*
 * Drives the app through AppTestBase's login helpers to exercise a car's service list, the
 * notification bell, editing a car and adding a device, checking dialogs, toasts, list rows and
 * the static MapsActivity fields the server's answers fill. Its own open() records every
 * ActivityController it builds so closeScreens() can take those screens down after each test.
 * track() clears MapsActivity.state and the shown dialogs, logs in, and taps a car marker so the
 * map reaches TRACKING. services(), edit() and started() then reach each screen through the intent
 * the map started. Rows are found by matching their text inside the screens' LinearLayout lists.
 */
package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.PersianCalendar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Car services, service notifications, editing a car, adding a device. */
public class CarsTest extends AppTestBase {

    /**
     * Every controller open() built in this test, in build order. closeScreens() walks it
     * backwards, so the screen opened last is closed first.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Does the same work as AppTestBase.open but keeps the controller; without it, the screens
     * stay resumed after the test with nothing to pause or destroy them.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the screen through creation to resumed and visible before its
            // controller is stored and the activity returned.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes the screens this test opened; the updates they queued run here, not in the next test.
     * The live socket and the map's state are AppTestBase's.
     */
    @After
    public void closeScreens() throws InterruptedException {
        // Reverse order closes a screen before the one that started it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            // A failing lifecycle call on one screen is swallowed, so the screens before it in the
            // list still get closed.
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that already finished
            }
        }
        // Idles for 1.5 s in 20 ms steps, about 75 passes. Work that other threads post a little
        // later still reaches the main looper and runs, which one idle() would miss.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Four service rows are coloured by their state. After the first delete the overview stays
     * danger, because the other 0xffd9534f row remains. Removing that row leaves only the
     * 0xfffd6a02 row, so the overview shows warning; removing that row leaves ok.
     */
    @Test
    public void serviceButtonListsTheCarsServicesByStateAndDeletesOneAfterItsConfirm() {
        MapsActivity maps = track("ali", "ali123", "خودروی مدیر");
        CarServiceActivity screen = services(maps);
        assertEquals("خودروی مدیر", text(screen, R.id.txtCarNameOnService));
        assertEquals("359710000000101", text(screen, R.id.txtCarIMEIOnService));
        LinearLayout rows = screen.findViewById(R.id.lnlServices);
        // Four rows before any change. Each later count is measured against this.
        assertEquals(4, rows.getChildCount());
        assertEquals(0xffd9534f, background(row(screen, "تعویض روغن موتور")));
        assertEquals(0xffd9534f, background(row(screen, "لنت ترمز")));
        assertEquals(0xfffd6a02, background(row(screen, "فیلتر هوا")));
        assertEquals(context().getColor(R.color.screen_row_background), background(row(screen, "تایر")));
        assertEquals(R.drawable.service_overview_danger, overview(screen));

        row(screen, "تعویض روغن موتور").findViewById(R.id.btnDeleteService).performClick();
        assertEquals("آیا برای حذف سرویس مطمئن هستید؟", shadowOf(lastDialog()).getTitle().toString());
        // Declining the confirm sends nothing, so the row count stays at 4.
        lastDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(4, rows.getChildCount());

        delete(screen, "تعویض روغن موتور");
        assertTrue(ShadowToast.showedToast("سرویس دوره ای موردنظر حذف شد"));
        assertEquals(R.drawable.service_overview_danger, overview(screen));
        delete(screen, "لنت ترمز");
        assertEquals(R.drawable.service_overview_warning, overview(screen));
        delete(screen, "فیلتر هوا");
        assertEquals(R.drawable.service_overview_ok, overview(screen));

        // A fresh screen opened from the map lists the services again. Seeing one row proves the
        // three deletes reached the list the map hands out, and not just this screen's views.
        CarServiceActivity again = services(maps);
        assertEquals(1, ((LinearLayout) again.findViewById(R.id.lnlServices)).getChildCount());
        assertNotNull(row(again, "تایر"));
    }

    @Test
    public void aServiceIsAddedByAListedOrATypedNameAndAnEmptyOrNonNumericValueIsRefused() {
        MapsActivity maps = track("ali", "ali123", "خودروی مدیر");
        CarServiceActivity screen = services(maps);
        AutoCompleteTextView name = screen.findViewById(R.id.atvNewServiceName);
        TextView value = screen.findViewById(R.id.edtNewServiceValue);
        LinearLayout rows = screen.findViewById(R.id.lnlServices);

        // The suggestion listener needs an AdapterView. A throwaway ListView sharing the field's
        // adapter lets position 3 be picked without showing the dropdown. The pick fills the value
        // field, and the name typed after it leaves that value in place.
        ListView list = new ListView(screen);
        list.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(list, null, 3, 3);
        name.setText("لنت جلو");
        assertEquals("40,000", value.getText().toString());
        screen.findViewById(R.id.btnAddNewService).performClick();
        // The row appears at once, 4 to 5, before the toast that waitUntil awaits next.
        assertEquals(5, rows.getChildCount());
        waitUntil(() -> ShadowToast.showedToast("سرویس دوره ای موردنظر افزوده شد"));
        assertEquals(5, MapsActivity.serviceInfos.size());

        // An empty name and then a non-numeric value each answer with a dialog and add no row, so
        // the count stays 5.
        name.setText("");
        value.setText("5000");
        screen.findViewById(R.id.btnAddNewService).performClick();
        assertEquals("لطفا تمام فیلد ها را پر کنید", dialogMessage());
        name.setText("شستشو");
        value.setText("abc");
        screen.findViewById(R.id.btnAddNewService).performClick();
        assertEquals("مقدار وارد شده معتبر نیست", dialogMessage());
        assertEquals(5, rows.getChildCount());

        name.setText("شستشوی موتور");
        value.setText("3000");
        screen.findViewById(R.id.btnAddNewService).performClick();
        // Waits for the static list to reach 6, then idles so the row is drawn. The typed 3000 is
        // shown grouped as "3,000".
        waitUntil(() -> MapsActivity.serviceInfos.size() == 6);
        idle();
        assertEquals("3,000", text(row(screen, "شستشوی موتور"), R.id.txtServiceValue));
        // Today, whatever date the map last converted.
        assertEquals(new PersianCalendar().getPersianShortDate(), text(row(screen, "شستشوی موتور"), R.id.txtServiceDateAdded));

        // Reopening shows both added services with their registered values, formatted as the
        // screen shows them.
        CarServiceActivity again = services(maps);
        assertEquals(6, ((LinearLayout) again.findViewById(R.id.lnlServices)).getChildCount());
        assertEquals("40,000", text(row(again, "لنت جلو"), R.id.txtServiceRegValue));
        assertEquals("3,000", text(row(again, "شستشوی موتور"), R.id.txtServiceRegValue));
    }

    /**
     * The odometer 67010 is shown as "67,010" and the hours as "2,100". An empty odometer is
     * refused only after its confirm. Both orders of reset and set are then run, and each result
     * is checked on a newly opened screen.
     */
    @Test
    public void theOdometerIsSetAndTheEngineHoursAreResetInTheUnitsTheScreenShows() {
        CarServiceActivity screen = services(track("ali", "ali123", "خودروی اداری"));
        TextView odometer = screen.findViewById(R.id.edtOdoMeterValue);
        assertEquals("67,010", odometer.getText().toString());
        assertEquals("2,100", text(screen, R.id.txtHoursValue));

        odometer.setText("");
        confirm(screen, R.id.btnSetOdoMeter, "آیا برای بروزرسانی کیلومتر شمار مطمئن هستید؟");
        assertEquals("مقدار وارد شده برای کیلومتر شمار نامعتبر است", dialogMessage());

        // Each call sends both counters: the one the other call changed on this screen stays.
        confirm(screen, R.id.btnResetHours, "آیا برای ریست کردن ساعت کارکرد مطمئن هستید؟");
        waitUntil(() -> ShadowToast.showedToast("ساعت کارکرد ریست شد"));
        assertEquals("0", text(screen, R.id.txtHoursValue));
        odometer.setText("70000");
        confirm(screen, R.id.btnSetOdoMeter, "آیا برای بروزرسانی کیلومتر شمار مطمئن هستید؟");
        waitUntil(() -> ShadowToast.showedToast("کیلومتر شمار شما بروزرسانی شد"));

        screen = services(track("ali", "ali123", "خودروی اداری"));
        assertEquals("70,000", text(screen, R.id.edtOdoMeterValue));
        assertEquals("0", text(screen, R.id.txtHoursValue));

        // showedToast would still find the first round's toasts with the same text and return at
        // once, so they are cleared before the second round.
        ShadowToast.reset();
        setText(screen, R.id.edtOdoMeterValue, "71000");
        confirm(screen, R.id.btnSetOdoMeter, "آیا برای بروزرسانی کیلومتر شمار مطمئن هستید؟");
        waitUntil(() -> ShadowToast.showedToast("کیلومتر شمار شما بروزرسانی شد"));
        confirm(screen, R.id.btnResetHours, "آیا برای ریست کردن ساعت کارکرد مطمئن هستید؟");
        waitUntil(() -> ShadowToast.showedToast("ساعت کارکرد ریست شد"));

        screen = services(track("ali", "ali123", "خودروی اداری"));
        assertEquals("71,000", text(screen, R.id.edtOdoMeterValue));
        assertEquals("0", text(screen, R.id.txtHoursValue));
    }

    /**
     * The badge rises to 3 once the added service is stored. The list shows three rows, and the
     * belt notice opens its car's services. Deleting the notice leaves two rows, and the result
     * delivered back to the map drops the badge to 2.
     */
    @Test
    public void theBellCountsDueServicesListsThemOpensACarsServicesAndDeletesOne() {
        // A service named with an apostrophe, not due, on the car of the bell's belt service.
        MapsActivity maps = track("ali", "ali123", "وانت پخش");
        CarServiceActivity added = services(maps);
        setText(added, R.id.atvNewServiceName, "Driver's seat");
        setText(added, R.id.edtNewServiceValue, "5000");
        added.findViewById(R.id.btnAddNewService).performClick();
        waitUntil(() -> ShadowToast.showedToast("سرویس دوره ای موردنظر افزوده شد"));
        waitUntil(() -> "3".equals(maps.badgeNotification.getText().toString()));
        assertEquals(View.VISIBLE, maps.rlNotificationButton.getVisibility());

        // The bell starts the notification list. The intent is kept so the list's result can be
        // delivered to the map later.
        maps.findViewById(R.id.btnNotification).performClick();
        Intent started = started(maps);
        UserNotificationActivity list = (UserNotificationActivity) open(started);
        LinearLayout rows = list.findViewById(R.id.lnlNotifications);
        assertEquals(3, rows.getChildCount());
        // Finds the belt notice by its quoted service name inside the comment text.
        View belt = find(list, R.id.lnlNotifications, R.id.txtNotificationComment, "\"تسمه تایم\"");
        assertEquals("سرویس دوره ای وانت پخش", text(belt, R.id.txtNotificationTitle));
        assertEquals("سرویس دوره ای \"تسمه تایم\" مربوط به خودروی وانت پخش به شماره 359710000000102 فعال شده است",
                text(belt, R.id.txtNotificationComment));

        // Tapping the title area starts the car's service screen. It lists two rows: the flagged
        // belt row and the added apostrophe row.
        belt.findViewById(R.id.lnlNewNotificationTitleAndText).performClick();
        CarServiceActivity services = (CarServiceActivity) open(started(list));
        assertEquals("وانت پخش", text(services, R.id.txtCarNameOnService));
        assertEquals(2, ((LinearLayout) services.findViewById(R.id.lnlServices)).getChildCount());
        assertEquals(0xffd9534f, background(row(services, "تسمه تایم")));
        assertNotNull(row(services, "Driver's seat"));

        // The confirm's title and message are checked before the positive button deletes the
        // notice.
        belt.findViewById(R.id.btnDeleteNotification).performClick();
        assertEquals("آیا برای حذف پیام مطمئن هستید؟", shadowOf(lastDialog()).getTitle().toString());
        assertEquals("این پیام تا زمانی که سرویس دوره ای مورد نظر حذف نشود، مجددا به شما ارسال خواهد شد.", dialogMessage());
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, rows.getChildCount());
        assertNull(find(list, R.id.lnlNotifications, R.id.txtNotificationComment, "\"تسمه تایم\""));
        assertEquals(2, MapsActivity.notificationInfos.size());

        // Back sets the list's result. receiveResult hands it to the map as if the list had
        // returned, and the badge is rechecked after that.
        list.findViewById(R.id.btnBackfromNotifications).performClick();
        shadowOf(maps).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("2", maps.badgeNotification.getText().toString());
    }

    /**
     * Covers the form's initial values, a no-change close, refused input, a save that updates the
     * marker, the form after that save, and the values read back on a new login.
     */
    @Test
    public void editingACarAppliesItsNewValuesToTheServerAndTheMarkerAndRefusesBadInput() {
        MapsActivity maps = track("ali", "ali123", "خودروی مدیر");
        // The marker is kept before editing to show the save updates it in place.
        Marker car = MapsActivity.targetedMarker;

        CarEditingActivity form = edit(maps);
        assertEquals("359710000000101", text(form, R.id.txtDeviceIMEI));
        assertEquals("خودروی مدیر", text(form, R.id.edtDeviceName));
        assertEquals("09121000101", text(form, R.id.edtDeviceSimNumber));
        assertEquals("12ب34511", text(form, R.id.edtDevicePlaque1) + text(form, R.id.edtDevicePlaque2)
                + text(form, R.id.edtDevicePlaque3) + text(form, R.id.edtDevicePlaque4));
        assertEquals("9.5", text(form, R.id.edtDeviceFuelPer100KM));
        assertEquals(7, ((Spinner) form.findViewById(R.id.spnDeviceIcon)).getSelectedItemPosition());
        // The form holds the car's values and icon position 7. Applying with no change closes it
        // with RESULT_CANCELED.
        assertUnchangedFormClosesWithoutARequest(form);

        form = edit(maps);
        // A whitespace-only name is refused.
        setText(form, R.id.edtDeviceName, "  ");
        form.findViewById(R.id.btnApplyCarEditing).performClick();
        assertEquals("نام خودرو را وارد کنید", dialogMessage());
        setText(form, R.id.edtDeviceName, "Ali's \"new\" car");
        // A non-numeric fuel value is refused and the form stays open.
        setText(form, R.id.edtDeviceFuelPer100KM, "ده");
        form.findViewById(R.id.btnApplyCarEditing).performClick();
        assertEquals("مقدار وارد شده معتبر نیست", dialogMessage());
        assertFalse(form.isFinishing());

        setText(form, R.id.edtDeviceFuelPer100KM, "8.5");
        setText(form, R.id.edtDeviceSimNumber, "09129999999");
        setText(form, R.id.edtDevicePlaque1, "55");
        setText(form, R.id.edtDevicePlaque2, "د");
        setText(form, R.id.edtDevicePlaque3, "666");
        setText(form, R.id.edtDevicePlaque4, "22");
        ((Spinner) form.findViewById(R.id.spnDeviceIcon)).setSelection(10);
        // Icon position 10 ends as R.drawable.tr_1 on the marker, as the assertion after the save
        // shows.
        form.findViewById(R.id.btnApplyCarEditing).performClick();
        waitUntil(form::isFinishing);
        assertTrue(ShadowToast.showedToast("ویرایش خودرو با موفقیت انجام شد"));
        assertEquals("Ali's \"new\" car", car.getTitle());
        assertEquals(R.drawable.tr_1, car.getIcon().getResourceId());
        // Delivering the form's result to the map also retitles the marker found by TextMarkerId.
        shadowOf(maps).receiveResult(editIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Ali's \"new\" car", marker(MapsActivity.targetedCarInfo.TextMarkerId).getTitle());

        // Opened again after the save and left unchanged, the form still closes without a request,
        // so it compares against the saved values.
        assertUnchangedFormClosesWithoutARequest(edit(maps));

        // A new login finds the car by its new name. Its stored SIM number, plaque, fuel value and
        // icon match the form's values.
        MapsActivity reloaded = track("ali", "ali123", "Ali's \"new\" car");
        CarInfo stored = MapsActivity.targetedCarInfo;
        assertEquals("09129999999", stored.DeviceSimNumber);
        assertEquals("55د66622", stored.DevicePlaque);
        assertEquals(8.5, stored.DeviceFuelPer100KM, 0.0);
        assertEquals(R.drawable.tr_1, MapsActivity.targetedMarker.getIcon().getResourceId());
        // The bell's list, which names the car as saved, is read.
        waitUntil(() -> "3".equals(reloaded.badgeNotification.getText().toString()));
    }

    /**
     * The profile email gains an apostrophe before the add, which answers with that user. add()
     * returns the dialog message for a blank IMEI, an unknown one, one held by another user, and
     * one already held by this user.
     */
    @Test
    public void aFreeDeviceIsAddedAndTheMapReloadsWhileOtherImeisGetTheirMessages() {
        MapsActivity maps = loaded(login("maryam", "maryam123", false));
        // The add answers with the user, whose email now holds an apostrophe.
        shadowOf(maps).clickMenuItem(R.id.itmUserEditing);
        View profile = ((UserEditingActivity2) open(started(maps))).findViewById(R.id.settingFragment);
        ((TextView) profile.findViewById(R.id.edtUserProfileEmail)).setText("maryam.o'neil@mail.example");
        profile.findViewById(R.id.btnApplyUserProfile).performClick();
        waitUntil(() -> ShadowToast.showedToast("بروزرسانی پروفایل شما با موفقیت انجام شد"));
        shadowOf(maps).clickMenuItem(R.id.itmNewDevice);
        Intent started = started(maps);
        NewDeviceActivity form = (NewDeviceActivity) open(started);

        assertEquals("لطفا IMEI را وارد کنید", add(form, " "));
        assertEquals("این IMEI وارد شده، معتبر نیست", add(form, "359710000099999"));
        assertEquals("این IMEI قبلا به کاربر دیگری اختصاص داده شده است", add(form, "359710000000101"));
        assertEquals("این IMEI قبلا به این کاربر اختصاص داده شده است", add(form, "359710000000201"));
        assertFalse(form.isFinishing());

        // A free IMEI with every field filled; the plaque parts join to "12ب34511".
        setText(form, R.id.edtNewDeviceIMEI, "359710000000901");
        setText(form, R.id.edtNewDeviceName, "کامیون مریم");
        setText(form, R.id.edtNewDeviceSimNumber, "09127770901");
        setText(form, R.id.edtNewDevicePlaque1, "12");
        setText(form, R.id.edtNewDevicePlaque2, "ب");
        setText(form, R.id.edtNewDevicePlaque3, "345");
        setText(form, R.id.edtNewDevicePlaque4, "11");
        setText(form, R.id.edtNewDeviceFuelPer100KM, "25.5");
        Spinner icon = form.findViewById(R.id.spnNewDeviceIcon);
        icon.setSelection(10);
        // Runs any work the spinner's selection queued before the add reads the form.
        idle();
        form.findViewById(R.id.btnAddNewDevice).performClick();
        waitUntil(form::isFinishing);
        assertTrue(ShadowToast.showedToast("خودروی جدید با موفقیت افزوده شد"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // RESULT_OK reaches the map, which reloads until it lists two cars and a marker with the
        // new name.
        shadowOf(maps).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        waitUntil(() -> MapsActivity.CarsInfo.size() == 2 && marker("کامیون مریم") != null);
        // The map's list is the server's: the store holds each value the form took.
        CarInfo added = MapsActivity.CarsInfo.get(0).DeviceId == 901 ? MapsActivity.CarsInfo.get(0) : MapsActivity.CarsInfo.get(1);
        assertEquals("کامیون مریم", added.DeviceDeviceName);
        assertEquals("09127770901", added.DeviceSimNumber);
        assertEquals("12ب34511", added.DevicePlaque);
        assertEquals(25.5, added.DeviceFuelPer100KM, 0.001);
        assertEquals("tr-1.png", added.DeviceIcon);
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in and taps the car's marker, as a user picks the car to track. */
    private MapsActivity track(String user, String password, String carName) {
        // AppTestBase resets the state before each test only: a later login in the same test would
        // find the last map's TRACKING, and loaded() could return once the new map's background
        // thread has filled CarsInfo, before its markers are drawn.
        MapsActivity.state = MapsActivity.StateTypes.INIT;
        // lastDialog() would otherwise return a dialog from an earlier screen.
        ShadowDialog.reset();
        // Each call pops one intent the application recorded, so the empty loop drains them all.
        // started() then sees only what this map starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens an earlier step started and left (the map's permission request)
        }
        // Logs in with save off and waits for the cars, the map and a state past INIT.
        MapsActivity maps = loaded(login(user, password, false));
        Marker car = marker(carName);
        assertNotNull("no marker " + carName, car);
        // Calls the map's marker listener directly, as a tap would, and idles so the state reaches
        // TRACKING.
        MapsActivity.mMap.getOnMarkerClickListener().onMarkerClick(car);
        idle();
        assertEquals(MapsActivity.StateTypes.TRACKING, MapsActivity.state);
        return maps;
    }

    /** The car marker (resource icon) with this title, or the marker with this id. */
    private static Marker marker(String titleOrId) {
        for (Marker m : MapsActivity.mMap.getMarkers()) {
            // A match on id is returned whatever the icon. A match on title is skipped when the
            // icon has resource id 0, which passes over the marker from TextMarkerId that carries
            // the same title.
            if (titleOrId.equals(m.getId()) || (titleOrId.equals(m.getTitle()) && m.getIcon().getResourceId() != 0)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Taps the map's service button and opens the screen it starts.
     */
    private CarServiceActivity services(MapsActivity maps) {
        maps.findViewById(R.id.lnServiceButton).performClick();
        return (CarServiceActivity) open(started(maps));
    }

    private Intent editIntent;

    /** Waits for the next screen {@code from} starts (the map's permission request left out). */
    private static Intent started(Activity from) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Intents with no component are popped and dropped, so each poll consumes one and the
            // wait goes on until a screen with a class starts.
            if (intent != null && intent.getComponent() != null) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Keeps the intent in editIntent before opening the form it names.
     */
    private CarEditingActivity edit(MapsActivity maps) {
        maps.findViewById(R.id.lnEditCarButton).performClick();
        editIntent = started(maps);
        return (CarEditingActivity) open(editIntent);
    }

    /**
     * Applying an unchanged form must finish it at once with RESULT_CANCELED.
     */
    private static void assertUnchangedFormClosesWithoutARequest(CarEditingActivity form) {
        form.findViewById(R.id.btnApplyCarEditing).performClick();
        assertTrue("an unchanged form sent an update", form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    /** Deletes the service row after its confirm and waits until the row is gone. */
    private static void delete(CarServiceActivity screen, String name) {
        // Taps the row's delete button, confirms, and waits until no row holds the name.
        row(screen, name).findViewById(R.id.btnDeleteService).performClick();
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> row(screen, name) == null);
    }

    /**
     * Checks the confirm's title before pressing its positive button, then idles so the click's
     * work runs.
     */
    private static void confirm(Activity screen, int button, String title) {
        screen.findViewById(button).performClick();
        assertEquals(title, shadowOf(lastDialog()).getTitle().toString());
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Submits the IMEI and returns the message of the dialog that answers. */
    private static String add(NewDeviceActivity form, String imei) {
        // The dialog shown before the tap is remembered and compared by identity, so a new dialog
        // with the same message still ends the wait.
        AlertDialog before = lastDialog();
        setText(form, R.id.edtNewDeviceIMEI, imei);
        form.findViewById(R.id.btnAddNewDevice).performClick();
        waitUntil(() -> lastDialog() != before);
        return dialogMessage();
    }

    /** The first row of the list whose field holds the text. */
    private static View find(Activity screen, int list, int field, String part) {
        // Returns the first row whose field contains the text as a substring, or null when no row
        // matches.
        LinearLayout rows = screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), field).contains(part)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Finds a service row by a substring of its name.
     */
    private static View row(Activity screen, String service) {
        return find(screen, R.id.lnlServices, R.id.txtServiceName, service);
    }

    /**
     * Returns 0 when the background is not a plain color.
     */
    private static int background(View row) {
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
    }

    /**
     * Compares by the drawable resource id the overview image was created from.
     */
    private static int overview(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.imgServiceOverview)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes text into a TextView or EditText found on the screen.
     */
    private static void setText(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }
}
