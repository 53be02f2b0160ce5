/*
 * Robolectric tests of creating a user tied to a tracking device. The login screen's scan button
 * opens UserActivationActivity, and its username, password and IMEI fields are typed in or filled
 * from a scanned code. Create first opens the privacy policy screen, and the server is contacted
 * only after the user accepts. create and the scan test handle that screen and the scanner
 * themselves, passing each result back with receiveResult, because Robolectric does not deliver
 * activity results on its own.
 */
package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A new user's activation with a device: login screen → scan button → UserActivationActivity. */
public class ActivationTest extends AppTestBase {

    private UserActivationActivity openActivation() {
        Activity login = launch();
        login.findViewById(R.id.btnGotoScan).performClick();
        return (UserActivationActivity) next(login);
    }

    private static void type(UserActivationActivity activation, String username, String password, String imei) {
        ((EditText) activation.findViewById(R.id.edtScanUserName)).setText(username);
        ((EditText) activation.findViewById(R.id.edtScanPassword)).setText(password);
        ((EditText) activation.findViewById(R.id.edtScanIMEI)).setText(imei);
    }

    /** Clicks Create, answers the privacy policy screen, and hands its result back. */
    private void create(UserActivationActivity activation, String username, String password, String imei, boolean accept) {
        type(activation, username, password, imei);
        activation.findViewById(R.id.btnCreateUser).performClick();
        // Peeking keeps the request intent, so the policy screen's result can be passed back
        // against it.
        Intent policyIntent = shadowOf(activation).peekNextStartedActivityForResult().intent;
        Activity policy = next(activation);
        assertTrue(policy instanceof UserPrivacyPolicyConfirmationActivity);
        policy.findViewById(accept ? R.id.btnAcceptPrivacyPolicy : R.id.btnDeclinePrivacyPolicy).performClick();
        assertTrue(policy.isFinishing());
        // Declining finishes the screen without calling setResult, so the result code is whatever
        // the policy screen had by default.
        shadowOf(activation).receiveResult(policyIntent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
    }

    @Test
    public void byHandAcceptingThePolicyCreatesTheUserAndTheMapShowsTheDevice() {
        UserActivationActivity activation = openActivation();

        // Leaving any one of the three fields empty gives the fill-in message and starts no
        // screen, not even the policy screen.
        String[][] incomplete = {{"", "secret1", "359710000000901"}, {"newbie", "", "359710000000901"}, {"newbie", "secret1", ""}};
        for (String[] fields : incomplete) {
            ShadowDialog.reset();
            type(activation, fields[0], fields[1], fields[2]);
            activation.findViewById(R.id.btnCreateUser).performClick();
            assertEquals("لطفا ورودی ها را پر کنید", dialogMessage());
            assertNull(shadowOf(activation).getNextStartedActivity());
        }
        ShadowDialog.reset();

        create(activation, "newbie", "secret1", "359710000000901", false);
        idle();
        // After a decline nothing starts and no progress dialog appears, so no request was sent.
        assertNull(shadowOf(activation).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        create(activation, "newbie", "secret1", "359710000000901", true);
        // Accepting shows a progress dialog while the request runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitUntil(() -> shadowOf(activation).peekNextStartedActivity() != null || lastDialog() != null);
        // On success no error dialog appears, the progress dialog is dismissed and the map opens.
        assertNull(lastDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MapsActivity maps = loaded((MapsActivity) next(activation));
        assertEquals("newbie", MapsActivity.authenticatedCustomer.UserUserName);
        // The new user has exactly one car, the device with the given IMEI, and it is drawn as the
        // only car marker, near latitude 35.71.
        assertEquals(1, MapsActivity.CarsInfo.size());
        assertEquals("359710000000901", MapsActivity.CarsInfo.get(0).DeviceIMEI);
        List<Marker> cars = new ArrayList<>();
        for (Marker marker : MapsActivity.mMap.getMarkers()) {
            if (marker.getIcon().getResourceId() != 0) {
                cars.add(marker);
            }
        }
        assertEquals(1, cars.size());
        assertEquals(35.7117, cars.get(0).getPosition().latitude, 0.01);
        assertFalse(maps.isFinishing());
    }

    @Test
    public void eachRefusalOfTheServerIsShownWithItsMessage() {
        UserActivationActivity activation = openActivation();
        // Each server refusal is tried in turn: an unknown IMEI, an IMEI already assigned to
        // someone else, and a username that is taken. Each one shows its message, leaves Create
        // enabled and opens nothing.
        String[][] cases = {
                {"newbie", "359710000099999", "مقدار IMEI وارد شده، معتبر نیست"},
                {"newbie", "359710000000101", "این IMEI قبلا به کاربر دیگری اختصاص داده شده است"},
                {"ali", "359710000000901", "این نام کاربری قبلا ایجاد شده است"},
        };
        for (String[] c : cases) {
            ShadowDialog.reset();
            create(activation, c[0], "secret1", c[1], true);
            waitUntil(() -> lastDialog() != null);
            assertEquals(c[2], dialogMessage());
            assertTrue(activation.findViewById(R.id.btnCreateUser).isEnabled());
            assertNull(shadowOf(activation).getNextStartedActivity());
        }
    }

    @Test
    public void aUsernameWithAnApostropheIsCreatedAndOpensTheMap() {
        UserActivationActivity activation = openActivation();
        // The apostrophe must survive the create request.
        create(activation, "o'neil", "secret1", "359710000000902", true);
        waitUntil(() -> shadowOf(activation).peekNextStartedActivity() != null || lastDialog() != null);
        assertNull(lastDialog());
        assertEquals(MapsActivity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScannedCodeFillsTheThreeFields() {
        // With the camera permission granted, the scan button opens ScanActivity without asking
        // for permission.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        UserActivationActivity activation = openActivation();

        activation.findViewById(R.id.btnScan).performClick();
        Intent scanIntent = shadowOf(activation).peekNextStartedActivityForResult().intent;
        ScanActivity scan = (ScanActivity) next(activation);
        // The code has four CRLF-separated lines: a header, User:, Pass: and the IMEI. The
        // username is lowercased to "newbie", while the password keeps its case.
        scan.handleResult(new Result("Tracker RD-100\r\nUser:Newbie\r\nPass:Secret1\r\n359710000000901\r\n",
                null, null, BarcodeFormat.QR_CODE));
        assertTrue(scan.isFinishing());
        shadowOf(activation).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        assertEquals("newbie", text(activation, R.id.edtScanUserName));
        assertEquals("Secret1", text(activation, R.id.edtScanPassword));
        assertEquals("359710000000901", text(activation, R.id.edtScanIMEI));

        // A three-line code is ignored, and the fields keep their earlier values.
        Intent threeLines = new Intent().putExtra("SCAN_RESULT", "user:other\npass:other\n359710000000902");
        shadowOf(activation).receiveResult(scanIntent, Activity.RESULT_OK, threeLines);
        assertEquals("newbie", text(activation, R.id.edtScanUserName));
        // Four lines separated only by "\n" are accepted, and the lowercase labels user: and pass:
        // are read too.
        Intent unixLines = new Intent().putExtra("SCAN_RESULT", "Tracker\nuser:other\npass:other\n359710000000902");
        shadowOf(activation).receiveResult(scanIntent, Activity.RESULT_OK, unixLines);
        assertEquals("other", text(activation, R.id.edtScanUserName));
        assertEquals("359710000000902", text(activation, R.id.edtScanIMEI));
    }
}
