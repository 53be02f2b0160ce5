/*
 * Robolectric tests that go from login through the map to the share-link screen, the device
 * command screen and the sub-user tree, with every answer coming from the tracking server the
 * tests run. map and tracking return a logged-in MapsActivity, and tracking also waits until the
 * named car is followed. shareScreen, commandScreen and the click and confirm helpers then press
 * buttons and wait for the toast, dialog or started screen that each action ends in. The waits
 * poll because server answers arrive on other threads. MapsActivity keeps its state, map, tracked
 * car, user and car list in static fields, so the tests read and set them directly.
 */
package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;
import com.rendanix.android.maps.util.CarInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Share link, device commands and sub-users, each from the launcher against the stand-in. */
public class AccountAndCommandsTest extends AppTestBase {

    /** Logs in, waits for the cars and drops the screens started so far (the permission request). */
    static MapsActivity map(AppTestBase test, String user, String pass) {
        MapsActivity maps = test.loaded(test.login(user, pass, false));
        // Each getNextStartedActivity call removes one started screen, such as the permission
        // request. Draining them, with idle between calls, leaves later next(maps) calls to see
        // only screens the test itself starts.
        while (shadowOf(maps).getNextStartedActivity() != null) {
            idle();
        }
        return maps;
    }

    /** Logs in and waits until the map tracks the given car (a single car is tracked at once). */
    private MapsActivity tracking(String user, String pass, String carName) {
        MapsActivity maps = map(this, user, pass);
        // If the map is not already tracking, the named car's marker is passed to the map's own
        // click listener, exactly as a tap would be.
        if (MapsActivity.state != MapsActivity.StateTypes.TRACKING) {
            for (Marker marker : MapsActivity.mMap.getMarkers()) {
                // Only car markers have a nonzero icon resource id, and that check skips every
                // other marker. The title must also equal the car's name.
                if (marker.getIcon().getResourceId() != 0 && carName.equals(marker.getTitle())) {
                    MapsActivity.mMap.getOnMarkerClickListener().onMarkerClick(marker);
                }
            }
        }
        // Both parts are needed, because the state alone could be TRACKING for a different car.
        waitUntil(() -> MapsActivity.state == MapsActivity.StateTypes.TRACKING
                && carName.equals(MapsActivity.targetedCarInfo.DeviceDeviceName));
        return maps;
    }

    private ShareLinkActivity shareScreen() {
        MapsActivity maps = tracking("maryam", "maryam123", "خودروی مریم");
        maps.btnShareLink.performClick();
        return (ShareLinkActivity) next(maps);
    }

    /**
     * The link is sent inside a chooser intent. The chooser's action and title are checked, and
     * the inner intent that carries the link text is returned.
     */
    private Intent sharedBy(Activity screen) {
        // The link comes from a server request, so the chooser only appears after the answer
        // arrives.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aShareLinkForCustomMinutesOrAPresetIsShownAndOfferedToTheShareSheet() {
        ShareLinkActivity share = shareScreen();
        share.edtShareTime.setText("30");
        share.btnGetShareLink.performClick();
        Intent send = sharedBy(share);

        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://geo-service.example/sharetrack?code="));
        // The screen shows the same link it shares.
        assertEquals(link, share.txvShareLink.getText().toString());
        assertEquals(View.VISIBLE, share.txvShareLink.getVisibility());

        // The preset button needs no typed minutes.
        share.btnGet8hShareLink.performClick();
        String second = sharedBy(share).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(second.startsWith("https://geo-service.example/sharetrack?code="));
        // Each request yields a new code, so the second link differs from the first.
        assertFalse(second.equals(link));
    }

    @Test
    public void emptyNonNumericOrRefusedMinutesGiveTheCodesMessages() {
        ShareLinkActivity share = shareScreen();
        // Input that is only spaces counts as empty and gets the empty-duration message.
        share.edtShareTime.setText("  ");
        share.btnGetShareLink.performClick();
        assertEquals("مدت زمان اشتراک را وارد کنید", dialogMessage());

        share.edtShareTime.setText("یک ساعت");
        share.btnGetShareLink.performClick();
        assertEquals("میزان زمان وارد شده معتبر نیست", dialogMessage());
        // After non-numeric input the field is reset to 10.
        assertEquals("10", share.edtShareTime.getText().toString());

        // Resetting here makes the wait below see only the dialog from this click, not the earlier
        // ones.
        ShadowDialog.reset();
        // Zero minutes is refused only after a round trip to the server. No share sheet opens and
        // the link stays hidden.
        share.edtShareTime.setText("0");
        share.btnGetShareLink.performClick();
        waitUntil(() -> lastDialog() != null);
        assertEquals("خطا در ثبت لینک اشتراک", dialogMessage());
        assertNull(shadowOf(share).getNextStartedActivity());
        assertEquals(View.GONE, share.txvShareLink.getVisibility());
    }

    private DeviceCommandActivity commandScreen(String user, String pass, String carName) {
        MapsActivity maps = tracking(user, pass, carName);
        maps.btnCommand.performClick();
        DeviceCommandActivity screen = (DeviceCommandActivity) next(maps);
        // Toasts shown while the screen opened are dropped, so the first click waits only for its
        // own toast.
        ShadowToast.reset();
        return screen;
    }

    /**
     * showedToast searches every toast since the reset, so clearing first keeps an older toast
     * with the same text from ending the wait early.
     */
    private static void click(DeviceCommandActivity screen, int id, String toast) {
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        waitUntil(() -> ShadowToast.showedToast(toast));
    }

    /**
     * Delete buttons ask for confirmation first. The helper presses the dialog's positive button
     * before waiting for the result toast.
     */
    private static void confirm(DeviceCommandActivity screen, int id, String toast) {
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.showedToast(toast));
    }

    @Test
    public void setDeleteAndReadTheSosAndCentreNumbersOfAnOnlineDevice() {
        DeviceCommandActivity screen = commandScreen("maryam", "maryam123", "خودروی مریم");
        ((EditText) screen.findViewById(R.id.edtDeviceSosNumberCommand2)).setText("09359998877");
        click(screen, R.id.btnSetDeviceSosNumberCommand2, "شماره SOS با موفقیت ثبت شد");
        ((EditText) screen.findViewById(R.id.edtDeviceCenterNumberCommand)).setText("09120001111");
        click(screen, R.id.btnSetDeviceCenterNumberCommand, "شماره Center با موفقیت ثبت شد");
        confirm(screen, R.id.btnDeleteDeviceSosNumberCommand1, "شماره SOS با موفقیت حذف شد");
        // Deleting the first SOS number empties its field as soon as the server confirms.
        assertEquals("", text(screen, R.id.edtDeviceSosNumberCommand1));

        // The fields are emptied so the reads below prove the values came back from the device,
        // not from what was typed earlier.
        for (int id : new int[]{R.id.edtDeviceSosNumberCommand2, R.id.edtDeviceCenterNumberCommand}) {
            ((EditText) screen.findViewById(id)).setText("");
        }
        click(screen, R.id.btnGetDeviceSosNumberCommand, "داده ها از دستگاه دریافت شد");
        // The fields may be filled after the toast, so the test waits for the value itself.
        waitUntil(() -> text(screen, R.id.edtDeviceSosNumberCommand2).equals("09359998877"));
        // The first slot stays empty, which shows the earlier delete reached the device.
        assertEquals("", text(screen, R.id.edtDeviceSosNumberCommand1));
        click(screen, R.id.btnGetDeviceCenterNumberCommand, "داده ها از دستگاه دریافت شد");
        waitUntil(() -> text(screen, R.id.edtDeviceCenterNumberCommand).equals("09120001111"));
        confirm(screen, R.id.btnDeleteDeviceCenterNumberCommand, "شماره Center با موفقیت حذف شد");
        click(screen, R.id.btnGetDeviceCenterNumberCommand, "داده ها از دستگاه دریافت شد");
        // After the centre number is deleted, a fresh read returns an empty field.
        waitUntil(() -> text(screen, R.id.edtDeviceCenterNumberCommand).isEmpty());

        // The read answers are relayed as app broadcasts with the DeviceReferenceNumberAction
        // action. The first one is addressed to the fragment's MyReceiver class and holds all
        // three SOS slots in one comma-separated extra, with empty slots written as "SOS1:".
        List<Intent> relayed = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("DeviceReferenceNumberAction".equals(intent.getAction())) {
                relayed.add(intent);
            }
        }
        assertEquals(DeviceReferenceNumberCommandFragment.MyReceiver.class.getName(), relayed.get(0).getComponent().getClassName());
        assertEquals("SOS1:,SOS2:09359998877,SOS3:", relayed.get(0).getStringExtra("SOS"));
    }

    @Test
    public void restoredWithNoCarOrUserTheCommandScreenSendsNothing() {
        // As the system restores the screen in a new process: no tracked car, no user.
        MapsActivity.targetedCarInfo = null;
        MapsActivity.authenticatedCustomer = null;
        // The screen is built with no intent. With no car and no user, each delete button is
        // disabled, so no command can be sent.
        DeviceCommandActivity screen = Robolectric.buildActivity(DeviceCommandActivity.class).setup().get();
        for (int id : new int[]{R.id.btnDeleteDeviceSosNumberCommand1, R.id.btnDeleteDeviceSosNumberCommand2,
                R.id.btnDeleteDeviceSosNumberCommand3, R.id.btnDeleteDeviceCenterNumberCommand}) {
            assertFalse(screen.findViewById(id).isEnabled());
        }
    }

    @Test
    public void anOfflineDeviceQueuesCommandsAndInvalidNumbersAreRefused() {
        // This account's named car is offline.
        DeviceCommandActivity screen = commandScreen("omid", "omid123", "سواری امید");
        ((EditText) screen.findViewById(R.id.edtDeviceSosNumberCommand1)).setText("09125550000");
        // On an offline device a set command is still accepted, and the toast says it will be
        // applied once the device comes online.
        click(screen, R.id.btnSetDeviceSosNumberCommand1, "شماره SOS با موفقیت ارسال شد و به محض آنلاین شدن دستگاه ثبت خواهد شد");
        // A read cannot be queued, so it is refused for an offline device.
        click(screen, R.id.btnGetDeviceSosNumberCommand, "دستگاه مورد نظر آفلاین است");
        // The SOS fields show "Offline" as their hint.
        assertEquals("Offline", ((EditText) screen.findViewById(R.id.edtDeviceSosNumberCommand3)).getHint().toString());

        String[][] refused = {
                {"", "ورودی نخستین شماره SOS خالی است"},
                {"12345", "ورودی نخستین شماره SOS معتبر نیست"}};
        // Each refused input ends in a dialog with its own message, shown right after the click.
        for (String[] c : refused) {
            ((EditText) screen.findViewById(R.id.edtDeviceSosNumberCommand1)).setText(c[0]);
            screen.findViewById(R.id.btnSetDeviceSosNumberCommand1).performClick();
            assertEquals(c[1], dialogMessage());
        }
        ((EditText) screen.findViewById(R.id.edtDeviceCenterNumberCommand)).setText("");
        screen.findViewById(R.id.btnSetDeviceCenterNumberCommand).performClick();
        assertEquals("ورودی شماره Center را خالی است", dialogMessage());
        ((EditText) screen.findViewById(R.id.edtDeviceCenterNumberCommand)).setText("0912345");
        screen.findViewById(R.id.btnSetDeviceCenterNumberCommand).performClick();
        assertEquals("ورودی شماره Center معتبر نیست", dialogMessage());
    }

    /**
     * Returns the tree row whose tag equals the user id, or null when memberViews has no such row.
     */
    private static View row(UserTreeActivity tree, int userId) {
        for (View v : tree.memberViews) {
            if (Integer.valueOf(userId).equals(v.getTag())) {
                return v;
            }
        }
        return null;
    }

    /**
     * isShown is false if the row or any of its parents is not visible, so a row inside a
     * collapsed branch counts as hidden.
     */
    private static boolean shown(UserTreeActivity tree, int userId) {
        View row = row(tree, userId);
        return row != null && row.isShown();
    }

    @Test
    public void theTreeExpandsAndCollapsesAndPickingASubUserShowsItsCars() {
        MapsActivity maps = map(this, "ali", "ali123");
        maps.btnUsersTreeView.performClick();
        waitUntil(() -> shadowOf(maps).peekNextStartedActivity() != null);
        // Peeking keeps the request intent, so the tree's result can later be handed back against
        // it. next then takes the screen off the queue.
        Intent request = shadowOf(maps).peekNextStartedActivity();
        UserTreeActivity tree = (UserTreeActivity) next(maps);

        // At first 10, 11, 12 and 14 are visible, and 13, which sits under 11, is collapsed.
        assertTrue(shown(tree, 10) && shown(tree, 11) && shown(tree, 12) && shown(tree, 14));
        assertFalse(shown(tree, 13));
        row(tree, 11).findViewById(R.id.imgTreeArrow).performClick();
        assertTrue(shown(tree, 13));
        ShadowToast.reset();
        // Collapsing 10 hides its children 11 and 12, and 13 below them, without any toast.
        row(tree, 10).findViewById(R.id.imgTreeArrow).performClick();
        assertFalse(shown(tree, 11) || shown(tree, 12) || shown(tree, 13));
        assertNull(ShadowToast.getTextOfLatestToast());
        row(tree, 10).findViewById(R.id.imgTreeArrow).performClick();
        assertTrue(shown(tree, 11) && shown(tree, 12));

        // Tapping a row's details picks that user. The tree finishes with a result, which is
        // passed to the map, and the map then loads that sub-user's two cars.
        row(tree, 11).findViewById(R.id.lnlMemberDetails).performClick();
        assertTrue(tree.isFinishing());
        shadowOf(maps).receiveResult(request, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
        // Both the car list and the markers fill in asynchronously, so both are awaited.
        waitUntil(() -> MapsActivity.CarsInfo.size() == 2 && !MapsActivity.mMap.getMarkers().isEmpty());
        List<String> cars = new ArrayList<>();
        for (CarInfo car : MapsActivity.CarsInfo) {
            cars.add(car.DeviceDeviceName);
        }
        assertTrue(cars.toString(), cars.contains("تاکسی رضا") && cars.contains("ردیاب نیما"));
        // Every marker title must be one of the sub-user's cars, so none of the previous user's
        // markers remain.
        for (Marker marker : MapsActivity.mMap.getMarkers()) {
            assertTrue(marker.getTitle(), cars.contains(marker.getTitle()));
        }
    }

    @Test
    public void aUserWithNoSubUsersGetsTheCodesMessage() {
        MapsActivity maps = map(this, "maryam", "maryam123");
        // Clearing dialogs first means the wait below ends only on the dialog this click produces.
        ShadowDialog.reset();
        maps.btnUsersTreeView.performClick();
        waitUntil(() -> lastDialog() != null);
        assertEquals("این کاربر، فاقد زیر مجموعه است", dialogMessage());
        // A user with no sub-users gets a message instead of the tree screen.
        assertNull(shadowOf(maps).getNextStartedActivity());
    }
}
