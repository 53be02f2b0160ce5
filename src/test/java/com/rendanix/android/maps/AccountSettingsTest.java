/*
 * Robolectric tests of the map's options menu: logout, the about dialog, the other screens the
 * menu opens, and the profile and password tabs of the account screen. Results are checked in the
 * saved-login preferences, in MapsActivity's static authenticatedCustomer, on the tracking server,
 * and by logging in again. The helpers menu, account, type and apply each press a control and
 * return what came of it: the started intent, the fragment on screen, or the text of the dialog or
 * toast.
 */
package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import trackingstub.TrackingServer;

/** The map's menu, profile editing and password change, each from the launcher against the stand-in. */
public class AccountSettingsTest extends AppTestBase {

    /**
     * This preferences file holds the saved login under the keys username and password.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE);
    }

    /**
     * Clicks the menu item and returns the intent of the screen it started, taking it off the
     * queue.
     */
    private static Intent menu(MapsActivity maps, int item) {
        shadowOf(maps).clickMenuItem(item);
        return shadowOf(maps).getNextStartedActivity();
    }

    @Test
    public void logoutClearsTheSavedLoginEndsTheLiveFeedAndOpensTheLoginScreen() throws Exception {
        // omid has two cars, so none is tracked.
        MapsActivity maps = loaded(login("omid", "omid123", true));
        // Logging in with true saves the username.
        assertEquals("omid", prefs().getString("username", null));
        // On the server, only this account's live feed (id 30) is open.
        waitUntil(() -> TrackingServer.liveUsers().equals(List.of(30)));
        // The map asks for the location permission first.
        shadowOf(maps).clearNextStartedActivities();

        Intent login = menu(maps, R.id.itmLogout);

        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK removes the map from the back stack, so Back cannot return to it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Both saved credentials are cleared on logout.
        assertNull(prefs().getString("username", null));
        assertNull(prefs().getString("password", null));
        // Past the 5 s after which a close from the other side reconnects.
        Thread.sleep(6000);
        assertEquals(List.of(), TrackingServer.liveUsers());

        // Logging in as another user afterwards opens a feed for that user alone, so the old feed
        // did not come back.
        LoginActivity screen = (LoginActivity) launch();
        loaded((MapsActivity) next(submitLogin(screen, "reza", "reza123", false)));
        waitUntil(() -> TrackingServer.liveUsers().equals(List.of(11)));
    }

    /**
     * Opens the about dialog and waits until both progress bars are gone, which is when the
     * parent's contact and logo have finished loading.
     */
    private static AlertDialog about(MapsActivity maps) {
        ShadowDialog.reset();
        shadowOf(maps).clickMenuItem(R.id.itmAbout);
        AlertDialog dialog = lastDialog();
        waitUntil(() -> dialog.findViewById(R.id.pgbParentLogo).getVisibility() == View.GONE
                && dialog.findViewById(R.id.pgbParentContact).getVisibility() == View.GONE);
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheDistributorsContactAndLogoOrAdminWithoutAParent() {
        // An account with a parent distributor shows the parent's contact, name and email, and a
        // logo 64 pixels wide.
        AlertDialog ali = about(AccountAndCommandsTest.map(this, "ali", "ali123"));
        assertEquals("02188776655", text(ali, R.id.txtParentContact));
        assertEquals("نمایندگی ردیاب نمونه", text(ali, R.id.txtParentFullName));
        assertEquals("info@dealer.example", text(ali, R.id.txtParentEmail));
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) ali.findViewById(R.id.imgAboutLogo)).getDrawable();
        assertEquals(64, logo.getBitmap().getWidth());
        // The dialog list is cleared so the second about() call finds the second dialog.
        ShadowDialog.reset();

        AlertDialog omid = about(AccountAndCommandsTest.map(this, "omid", "omid123"));
        // An account with no parent shows "Admin" in place of a contact and hides the name field.
        assertEquals("Admin", text(omid, R.id.txtParentContact));
        assertEquals(View.GONE, omid.findViewById(R.id.txtParentFullName).getVisibility());
    }

    @Test
    public void menuOpensNewDeviceEditUserTheStorePageAndThePrivacyPolicy() {
        MapsActivity maps = AccountAndCommandsTest.map(this, "maryam", "maryam123");
        assertEquals(NewDeviceActivity.class.getName(), menu(maps, R.id.itmNewDevice).getComponent().getClassName());
        assertEquals(UserEditingActivity2.class.getName(), menu(maps, R.id.itmUserEditing).getComponent().getClassName());
        Intent store = menu(maps, R.id.itmAppUpdate);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update item opens the app's store page as an ACTION_VIEW intent.
        assertEquals("https://cafebazaar.ir/app/com.rendanix.android.maps", store.getDataString());

        PrivacyPolicyActivity policy = (PrivacyPolicyActivity) open(menu(maps, R.id.itmAppPrivacyPolicy));
        // The policy screen's back button only finishes that screen.
        policy.findViewById(R.id.btnBackPrivacyPolicy).performClick();
        assertTrue(policy.isFinishing());
    }

    /** Opens the account screen from the menu, on the password tab if asked. */
    private Fragment account(String user, String pass, boolean passwordTab) {
        MapsActivity maps = AccountAndCommandsTest.map(this, user, pass);
        UserEditingActivity2 screen = (UserEditingActivity2) open(menu(maps, R.id.itmUserEditing));
        if (passwordTab) {
            screen.findViewById(R.id.btnUserChangePasswordTab).performClick();
            // Switching tabs replaces the fragment in settingFragment, so idle lets that change
            // finish before the container is read.
            idle();
        }
        return screen.getSupportFragmentManager().findFragmentById(R.id.settingFragment);
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /**
     * Clears both dialogs and toasts, clicks, and waits for whichever appears first. If a dialog
     * appeared, its message is returned in preference to the toast.
     */
    private static String apply(Fragment fragment, int button) {
        ShadowDialog.reset();
        ShadowToast.reset();
        fragment.getView().findViewById(button).performClick();
        waitUntil(() -> lastDialog() != null || ShadowToast.getTextOfLatestToast() != null);
        return lastDialog() != null ? dialogMessage() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void editedProfileIsSavedAndTheNewUsernameLogsIn() {
        Fragment profile = account("ali", "ali123", false);
        assertTrue(profile instanceof UserProfileFragment);
        assertEquals("09121111111", ((EditText) profile.getView().findViewById(R.id.edtUserProfileSimNumber)).getText().toString());
        type(profile, R.id.edtUserProfileSimNumber, "09129990000");
        // The apostrophe checks that such characters survive the update request.
        type(profile, R.id.edtUserProfileEmail, "ali.o'neil@mail.example");
        type(profile, R.id.edtUserProfileUserName, "ali.r");

        // A successful update shows a toast, closes the screen and stores the new username, so the
        // next automatic login uses it.
        assertEquals("بروزرسانی پروفایل شما با موفقیت انجام شد", apply(profile, R.id.btnApplyUserProfile));
        assertTrue(profile.getActivity().isFinishing());
        assertEquals("ali.r", prefs().getString("username", null));

        // Logging in under the new name proves the server saved it.
        loaded(login("ali.r", "ali123", false));
        waitUntil(() -> "ali.r".equals(MapsActivity.authenticatedCustomer.UserUserName));
        assertEquals("09129990000", MapsActivity.authenticatedCustomer.UserMobile);
        assertEquals("ali.o'neil@mail.example", MapsActivity.authenticatedCustomer.UserEmail);
        // The stored fields the update sends back as they were, backslashes included.
        assertEquals("Uploads\\Users\\10.jpg", MapsActivity.authenticatedCustomer.UserImage1);
    }

    @Test
    public void anUpdateAnsweredAfterTheScreenIsRecreatedLeavesTheAppRunning() {
        Fragment profile = account("ali", "ali123", false);
        type(profile, R.id.edtUserProfileUserName, "ali.r");
        profile.getView().findViewById(R.id.btnApplyUserProfile).performClick();
        // The update is still pending when the screen is recreated. Its answer then arrives after
        // the old screen is gone, and the test passes only if the app keeps running.
        profile.getActivity().recreate();
        ShadowDialog.reset();
        Fragment password = account("ali.r", "ali123", true);
        type(password, R.id.edtUserChangePasswordCurrentPassword, "ali123");
        type(password, R.id.edtUserChangePasswordNewPassword, "ali456");
        type(password, R.id.edtUserChangePasswordNewPasswordRepeat, "ali456");
        password.getView().findViewById(R.id.btnApplyUserChangePassword).performClick();
        password.getActivity().recreate();
        ShadowDialog.reset();
        // Logging in with the new password shows that both requests still reached the server.
        loaded(login("ali.r", "ali456", false));
    }

    @Test
    public void emptyNonEnglishOrTakenUsernamesAreRefusedWithTheCodesMessages() {
        Fragment profile = account("ali", "ali123", false);
        // The first two entries are refused for their form. The third is a name another user
        // already has.
        String[][] refused = {
                {"", "فیلد نام کاربری نمی تواند خالی باشد"},
                {"علی", "نام کاربری نباید شامل کاراکترهای غیر انگلیسی باشد"},
                {"reza", "ممکن است این نام کاربری پیش تر به کاربر دیگری اختصاص داده شده باشد"}};
        for (String[] c : refused) {
            type(profile, R.id.edtUserProfileUserName, c[0]);
            assertEquals(c[1], apply(profile, R.id.btnApplyUserProfile));
        }
        // After all three refusals the logged-in user's name is unchanged.
        assertEquals("ali", MapsActivity.authenticatedCustomer.UserUserName);
    }

    private static String changePassword(Fragment fragment, String current, String next, String repeat) {
        type(fragment, R.id.edtUserChangePasswordCurrentPassword, current);
        type(fragment, R.id.edtUserChangePasswordNewPassword, next);
        type(fragment, R.id.edtUserChangePasswordNewPasswordRepeat, repeat);
        return apply(fragment, R.id.btnApplyUserChangePassword);
    }

    @Test
    public void aChangedPasswordLogsInAndTheOldOneNoLonger() {
        Fragment password = account("ali", "ali123", true);
        assertTrue(password instanceof UserChangingPasswordFragment);
        // A successful change shows a toast, closes the screen and replaces the saved password.
        assertEquals("تغییر رمز عبور با موفقیت انجام شد", changePassword(password, "ali123", "ali456", "ali456"));
        assertTrue(password.getActivity().isFinishing());
        assertEquals("ali456", prefs().getString("password", null));

        LoginActivity login = (LoginActivity) launch();
        submitLogin(login, "ali", "ali123", false);
        // The old password is now refused at login.
        assertEquals("نام کاربری یا رمز عبور شما معتبر نیست", dialogMessage());
        // The error dialog is cleared before the second attempt on the same login screen.
        ShadowDialog.reset();
        loaded((MapsActivity) next(submitLogin(login, "ali", "ali456", false)));
    }

    @Test
    public void wrongOldPasswordEmptyFieldsAndAMismatchedRepeatGiveTheCodesMessages() {
        Fragment password = account("ali", "ali123", true);
        // The cases are empty new fields, non-English characters, a repeat that does not match,
        // and a wrong current password, each with its own message.
        assertEquals("تمام ورودی ها رو پر کنید", changePassword(password, "ali123", "", ""));
        assertEquals("رمز عبور نباید شامل کاراکترهای غیر انگلیسی باشد", changePassword(password, "ali123", "رمز۱۲۳", "رمز۱۲۳"));
        assertEquals("رمز عبور جدید با تکرار آن مطابقت ندارد", changePassword(password, "ali123", "ali456", "ali457"));
        assertEquals("شما مجوز لازم برای تغییر رمز عبور را ندارید", changePassword(password, "wrong", "ali456", "ali456"));
    }
}
