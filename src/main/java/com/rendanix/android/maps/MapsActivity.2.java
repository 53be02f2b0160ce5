package com.rendanix.android.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.NotificationInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;

/**
 * Map screen that shows the customer's cars and runs tracking and playback. Much of its state is
 * static, so it outlives a recreated activity and is shared with other classes in the same
 * process.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Screen modes. Logout always returns to INIT, and only TRACKING owns timers and a socket that
     * must be stopped.
     */
    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }

    public static CarInfo targetedCarInfo = new CarInfo();

    public static Customer authenticatedCustomer;
    public Customer parentCustomer;

    public static GoogleMap mMap;
    public static Marker targetedMarker;

    /**
     * Static, so the mode persists across activity instances until logout resets it.
     */
    public static StateTypes state = StateTypes.INIT;

    static List<NotificationInfo> notificationInfos = new ArrayList<>();

    ProgressDialog progressDialog;

    SharedPreferences preferences;

    static WebSocketClient mWebSocketClient;

    ImageButton btnShareLink;
    ImageButton btnCall;
    ImageButton btnCommand;
    LinearLayout selectedCarControlLinearLayout;
    LinearLayout playBackControlLinearLayout;
    ImageButton btnList;
    LinearLayout frmCarsList;
    RelativeLayout rlNotificationButton;
    TextView badgeNotification;

    EditText edtShowAddress;

    int selectedUserId;

    public static FrameLayout playBackSettingFragment;

    public static FrameLayout detailsFragment;
    Timer refreshTimer;
    List<Marker> markers = new ArrayList<>();
    private Timer trackTimer, bufferTimer, webSocketTimer;
    List<Marker> textMarkers;
    boolean doubleBackToExitPressedOnce;
    public Boolean hasBufferTimerStared;
    MarkerAnimation markerAnimation;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.itmLogout) {

            // Timers and the socket are stopped only in TRACKING. In any other state they are left
            // as they are.
            if (state == StateTypes.TRACKING) {
                if (trackTimer != null) {
                    trackTimer.cancel();
                    trackTimer.purge();
                    trackTimer = null;
                }
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                    refreshTimer = null;
                }
                if (bufferTimer != null) {
                    bufferTimer.cancel();
                    bufferTimer.purge();
                    bufferTimer = null;
                    // The flag is cleared only when a buffer timer actually existed.
                    hasBufferTimerStared = false;
                }
                if (webSocketTimer != null) {
                    webSocketTimer.cancel();
                    webSocketTimer.purge();
                    webSocketTimer = null;
                }
                if (mWebSocketClient != null) {
                    mWebSocketClient.close();
                }
            }

            if (markerAnimation != null && markerAnimation.animator != null) {
                Log.i("MapsActivity", "Animation Canceling...");
                if (markerAnimation.animator != null && markerAnimation.animator.isRunning()) {
                    // Listeners are removed before end(), because end() notifies them and would
                    // otherwise run the end-of-animation handling during logout.
                    markerAnimation.animator.removeAllListeners();
                    markerAnimation.animator.end();
                    markerAnimation.animator.cancel();
                    markerAnimation.animator = null;
                    Log.i("MapsActivity", "Animation Canceled");
                }

                // These panels are switched whenever an animator object exists, even when it was
                // not running.
                detailsFragment.setVisibility(View.GONE);
                playBackSettingFragment.setVisibility(View.VISIBLE);
            }

            edtShowAddress.setVisibility(View.VISIBLE);

            // Reset before leaving, so the next login starts from the initial mode.
            state = StateTypes.INIT;

            Context context = getApplicationContext();

            SharedPreferences shrdPref = context.getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shrdPref.edit();
            // A null value removes the key, so the saved login is cleared.
            editor.putString("username", null);
            editor.putString("password", null);
            editor.apply();

            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the task, so BACK on the login screen
            // cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            return true;
        }

        if (itemId == R.id.itmAbout) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.about, null);

            // The literal string "null" is treated the same as a missing parent id.
            if (authenticatedCustomer.UserParentId != null && !authenticatedCustomer.UserParentId.equals("") && !authenticatedCustomer.UserParentId.equals("null")) {

                // With no cached parent, the async call fills the dialog's views later. The dialog
                // opens at once with its progress bars still showing.
                if (parentCustomer == null) {
                    AsyncCallParentContactWS amw = new AsyncCallParentContactWS(authenticatedCustomer.Token
                            , authenticatedCustomer.UserParentId, view);
                    amw.execute();

                } else {

                    try {
                        String url = "https://tracking-service.example/assets/distlogo/" + parentCustomer.UserImage1;
                        Log.i("Logo", "https://tracking-service.example/assets/distlogo/" + parentCustomer.UserImage1);
                        new DownloadImageTask(view).execute(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ProgressBar pgbParentLogo = view.findViewById(R.id.pgbParentLogo);
                        ImageView imgAboutLogo = view.findViewById(R.id.imgAboutLogo);
                        pgbParentLogo.setVisibility(View.GONE);
                        imgAboutLogo.setImageResource(android.R.color.transparent);

                        // The themed getDrawable overload is used only from API 21 up.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            imgAboutLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2, getApplicationContext().getTheme()));
                        } else {
                            imgAboutLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2));
                        }
                    }

                    ((ProgressBar) view.findViewById(R.id.pgbParentContact)).setVisibility(View.GONE);
                    TextView txtContact = view.findViewById(R.id.txtParentContact);
                    txtContact.setVisibility(View.VISIBLE);
                    txtContact.setText(parentCustomer.UserMobile);

                    if (parentCustomer.UserFullName != null && !parentCustomer.UserFullName.equals("") && !parentCustomer.UserFullName.equals("null")) {
                        TextView txtParentFullName = view.findViewById(R.id.txtParentFullName);
                        txtParentFullName.setVisibility(View.VISIBLE);
                        txtParentFullName.setText(parentCustomer.UserFullName);
                    }

                    if (parentCustomer.UserEmail != null && !parentCustomer.UserEmail.equals("") && !parentCustomer.UserEmail.equals("null")) {
                        TextView txtParentEmail = view.findViewById(R.id.txtParentEmail);
                        txtParentEmail.setVisibility(View.VISIBLE);
                        txtParentEmail.setText(parentCustomer.UserEmail);
                    }
                }
            } else {
                ((ProgressBar) view.findViewById(R.id.pgbParentContact)).setVisibility(View.GONE);
                ((ProgressBar) view.findViewById(R.id.pgbParentLogo)).setVisibility(View.GONE);
                ImageView imgAboutLogo = view.findViewById(R.id.imgAboutLogo);
                imgAboutLogo.setImageResource(android.R.color.transparent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgAboutLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2, getApplicationContext().getTheme()));
                } else {
                    imgAboutLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2));
                }
                TextView txtContact = view.findViewById(R.id.txtParentContact);
                txtContact.setVisibility(View.VISIBLE);
                // Without a parent, the contact line shows "Admin" and the logo is the bundled
                // radar2 image.
                txtContact.setText("Admin");
                ((TextView) view.findViewById(R.id.txtParentFullName)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.txtParentEmail)).setVisibility(View.GONE);
            }
            builder.setView(view);
            Dialog dialog = builder.create();
            dialog.show();

        } else if (itemId == R.id.itmNewDevice) {
            Intent intent3 = new Intent(this, NewDeviceActivity.class);
            startActivityForResult(intent3, 0);

        } else if (itemId == R.id.itmUserEditing) {
            Intent intent4 = new Intent(this, UserEditingActivity2.class);
            startActivity(intent4);

        } else if (itemId == R.id.itmAppUpdate) {
            Uri uri = Uri.parse("https://cafebazaar.ir/app/com.rendanix.android.maps");
            Intent intent5 = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent5);

        } else if (itemId == R.id.itmAppPrivacyPolicy) {
            Intent intent6 = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent6);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        Log.d("MapsActivity", "Cycle: onBackPressed");

        // Fragment back-stack entries are popped before the exit logic is considered.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

            getSupportFragmentManager().popBackStack();

        } else {
            // A second BACK within two seconds kills the app
            if (doubleBackToExitPressedOnce) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "جهت خروج از برنامه مجددا دکمه BACK را بزنید", Toast.LENGTH_SHORT).show();

            // The flag is reset after 2000 ms. Handler() posts to the current thread's looper,
            // which is the main thread here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MapsActivity", "Cycle: onActivityResult");

        // Only request code 0 is handled, which is the code NewDeviceActivity is started with
        // above.
        if (requestCode == 0) {

            if (resultCode == Activity.RESULT_OK) {

                String resultSource = data.getStringExtra("SOURCE");

                Log.i("MapsActivity", "SOURCE" + resultSource);

                if (resultSource.contains("UserTreeActivity")) {

                    // A value of -1 means no user was chosen, and nothing is reloaded.
                    selectedUserId = data.getIntExtra("USER_ID", -1);

                    Log.i("MapsActivity", "USER_ID:" + selectedUserId);

                    if (selectedUserId != -1) {
                        playBackSettingFragment.setVisibility(View.GONE);
                        frmCarsList.setVisibility(View.GONE);
                        playBackControlLinearLayout.setVisibility(View.GONE);
                        selectedCarControlLinearLayout.setVisibility(View.GONE);
                        detailsFragment.setVisibility(View.GONE);
                        btnList.setVisibility(View.GONE);
                        btnShareLink.setVisibility(View.GONE);
                        btnCommand.setVisibility(View.GONE);
                        btnCall.setVisibility(View.GONE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Any exception while filling the editor is swallowed, and whatever was
                        // put is still applied.
                        try {
                            editor.putInt("selectedUserId", selectedUserId);
                            editor.putString("ParentUserName", authenticatedCustomer.UserUserName);
                        } catch (Exception ex) {
                        }
                        editor.apply();
                        // Old markers are cleared before the selected user's cars are fetched.
                        if (mMap != null)
                            mMap.clear();

                        progressDialog.setMessage("لطفا صبر کنید...");
                        progressDialog.show();
                        AsyncCallWS1 amw = new AsyncCallWS1(selectedUserId);
                        amw.execute();
                    }
                } else if (resultSource.contains("NewDeviceActivity")) {
                    if (mMap != null) {
                        mMap.clear();
                    }
                    progressDialog.setMessage("لطفا صبر کنید...");
                    progressDialog.show();
                    // After a device is added, the logged-in user's own cars are fetched again.
                    AsyncCallWS1 amw = new AsyncCallWS1(authenticatedCustomer.UserId);
                    amw.execute();
                } else if (resultSource.contains("PlayBackSettingActivity")) {
                    showImportantMarkers();
                } else if (resultSource.contains("UserNotificationActivity")) {
                    int notificationCount = 0;
                    for (NotificationInfo notif : notificationInfos) {
                        // Only entries with hasAlarm == 2 are counted toward the badge.
                        if (notif.hasAlarm == 2) notificationCount++;
                    }

                    if (notificationCount >= 0) {
                        // The badge button is hidden when the count is zero.
                        if (notificationCount > 0) {
                            rlNotificationButton.setVisibility(View.VISIBLE);
                        } else {
                            rlNotificationButton.setVisibility(View.GONE);
                        }
                        badgeNotification.setText(notificationCount + "");
                    }
                } else if (resultSource.contains("CarEditingActivity")) {
                    data.getStringExtra("DeviceID");

                    for (Marker marker : markers) {
                        if (targetedCarInfo.MarkerId.equals(marker.getId())) {
                            // Setting a title does not redraw an open info window. Hiding and
                            // showing it refreshes the text, but it also opens the window if it
                            // was closed.
                            marker.hideInfoWindow();
                            marker.setTitle(targetedCarInfo.DeviceDeviceName);
                            marker.showInfoWindow();
                        }
                    }
                    // Text markers are matched by their own id and get the same new name.
                    for (Marker marker : textMarkers) {
                        if (targetedCarInfo.TextMarkerId.equals(marker.getId())) {
                            marker.setTitle(targetedCarInfo.DeviceDeviceName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the targeted marker's icon with a drawable that is picked by file name.
     */
    public static void changeTargetedMarkerIcon(String iconName) {
        // Resource names cannot contain '-', so it becomes '_'. The extension is also dropped, so
        // "car-red.png" becomes "car_red".
        String iconResName = iconName.replace('-', '_');
        try {
            // When the name has no '.', lastIndexOf returns -1 and substring throws. The name is
            // then used unchanged.
            iconResName = iconResName.substring(0, iconResName.lastIndexOf('.'));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i("MapsActivity", iconResName);
        int resId = getResId(iconResName, R.drawable.class);
        try {
            targetedMarker.setIcon(BitmapDescriptorFactory.fromResource(resId));
            targetedCarInfo.DeviceIcon = iconName+".png";
        } catch (Exception ex) {
            ex.printStackTrace();
            targetedMarker.setIcon(
                    BitmapDescriptorFactory.fromResource(R.drawable.car_y));
            targetedCarInfo.DeviceIcon = "car_y.png";
        }
    }
}
