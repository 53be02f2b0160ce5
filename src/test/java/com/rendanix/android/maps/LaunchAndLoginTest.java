/*
 * Checks the app's entry path. It covers which activity the launcher opens with and without saved
 * credentials, and how the login screen answers empty fields, wrong users or passwords, the forgot
 * button and the back key. It also checks what the map shows after a successful login. The
 * remember flag passed to login() decides whether the next launch skips the login screen, and a
 * missing network keeps the map from loading.
 */
package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LaunchAndLoginTest extends AppTestBase {

    @Test
    public void withNothingSavedTheLauncherOpensTheLoginScreen() {
        assertTrue(launch() instanceof LoginActivity);
    }

    @Test
    public void anEmptyFieldIsRefusedAndTheScreenStays() {
        LoginActivity login = (LoginActivity) launch();
        // An empty password alone is enough for the fill-in message.
        submitLogin(login, "ali", "", false);
        assertEquals("لطفا ورودی ها را پر کنید", dialogMessage());
        // No activity is started after a refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotOpensForgotActivity() {
        Activity login = launch();
        login.findViewById(R.id.btnForgot).performClick();
        assertTrue(next(login) instanceof ForgotActivity);
    }

    @Test
    public void aWrongPasswordOrUserGivesTheWrongLoginMessage() {
        LoginActivity login = (LoginActivity) launch();
        submitLogin(login, "ali", "wrong", false);
        assertEquals("نام کاربری یا رمز عبور شما معتبر نیست", dialogMessage());
        // Clears the dialog record so the second check reads the new dialog.
        ShadowDialog.reset();
        submitLogin(login, "nobody", "ali123", false);
        assertEquals("نام کاربری یا رمز عبور شما معتبر نیست", dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedLoginOpensTheMapWithTheUsersCarsThenTheNextLaunchGoesStraightThere() {
        MapsActivity maps = loaded(login("ali", "ali123", true));

        List<String> markerTitles = new ArrayList<>();
        for (Marker marker : MapsActivity.mMap.getMarkers()) {
            // Only markers with a resource icon are counted as cars.
            if (marker.getIcon().getResourceId() != 0) {
                markerTitles.add(marker.getTitle());
            }
        }
        assertEquals(5, markerTitles.size());
        assertTrue(markerTitles.contains("خودروی مدیر"));
        assertTrue(markerTitles.contains("تاکسی رضا"));
        // The list has one more row than there are car markers.
        assertEquals(6, maps.carsListTableLayout.getChildCount());

        // The last dialog after login is a reminder about one car, with a day count at the start
        // of its text.
        AlertDialog reminder = lastDialog();
        assertEquals("خودروی اداری", ((TextView) reminder.findViewById(R.id.txtCarNameExtension)).getText().toString());
        assertTrue(((TextView) reminder.findViewById(R.id.txtTextCommentExtension)).getText().toString().startsWith("5 روز دیگر"));

        // The remembered login sends the next launch straight to the map.
        assertTrue(launch() instanceof MapsActivity);
    }

    @Test
    public void backOnTheLoginScreenAsksForASecondPress() {
        Activity login = launch();
        login.onBackPressed();
        assertEquals("جهت خروج از برنامه مجددا دکمه BACK را بزنید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoNetworkTheMapShowsTheOfflineDialogInsteadOfLoggingIn() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves the device with no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Saved credentials make the launcher open the map, which then finds no network.
        context().getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE).edit()
                .putString("username", "ali").putString("password", "ali123").commit();

        MapsActivity maps = (MapsActivity) launch();

        boolean offlineShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            offlineShown |= dialog instanceof AlertDialog
                    && "لطفا ارتباط با اینترنت را چک کنید".equals(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        assertTrue(offlineShown);
        // The map view is never inflated.
        assertNull(maps.findViewById(R.id.map));
    }
}
