package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.LocationInfo;
import com.rendanix.android.maps.util.PersianCalendar;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

/**
 * Static fields are shared by every instance of this activity and are read from timer threads as
 * well as the UI thread.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static Customer authenticatedCustomer;
    public static CarInfo targetedCarInfo = new CarInfo();
    public static List<CarInfo> CarsInfo;
    public static GoogleMap mMap;
    public static Marker targetedMarker;
    public static StateTypes state = StateTypes.INIT;
    private static Polyline polyLine;
    TextView txtF3;
    TextView txtF4;
    static TextView txtF5;
    static TextView txtF2;
    public static PersianCalendar persianCalendar;

    /**
     * Ordered from the largest value to the smallest. The value is passed to MarkerAnimation, and
     * tracking uses Rate3 (1000).
     */
    private enum RateType {
        Rate1(2000),
        Rate2(1500),
        Rate3(1000),
        Rate4(500),
        Rate5(250),
        Rate6(100);

        private final int value;

        RateType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Rate6 has no next value, so calling this on Rate6 throws ArrayIndexOutOfBoundsException.
         */
        public RateType next() {
            return values()[this.ordinal() + 1];
        }

        /**
         * Rate1 has no previous value, so calling this on Rate1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public RateType previous() {
            return values()[this.ordinal() - 1];
        }
    }

    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED,
    }

    int retryAuthCount;
    SharedPreferences preferences;
    int selectedUserId;
    String strUsername;
    String strPassword;
    public LocationInfo[] dualPoints;

    List<Marker> markers = new ArrayList<>();
    List<Marker> textMarkers;
    List<View> carViews;

    ProgressDialog progressDialog;
    MarkerAnimation markerAnimation;

    LatLngBounds.Builder trackBuilder;
    public CarInfo selectedCarInfo = new CarInfo();
    Marker selectedMarker;

    TextView txtCarName;

    ImageButton btnUsersTreeView;

    ImageView imgTitleDeviceNameSort;
    ImageView imgTitleDeviceStatusSort;
    ImageView imgTitleLastUpdateSort;

    public enum SortTypes {
        None,
        Name_Up,
        Name_Down,
        Status_Up,
        Status_Down,
        Update_Up,
        Update_Down,
    }

    public SortTypes sortType;

    LinearLayout frmCarsList;

    RelativeLayout rlNotificationButton;
    TextView badgeNotification;

    private Context context;

    private class CheckNetwork {

        private Context context;

        public CheckNetwork(Context context) {
            this.context = context;
        }

        /**
         * Returns false both when there is no active network and when the active one is not
         * connected.
         */
        public boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Authenticates with strUsername and strPassword off the UI thread, then decides in
     * onPostExecute whether to retry, report an error or load the cars.
     */
    private class AsyncCallWS0 extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity", "doInBackground");
            authenticatedCustomer = checkAuthentication(strUsername, strPassword);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity", "onPostExecute");
            // retryAuthCount is shared by all three failure kinds and is not reset here. An
            // AsyncTask can be executed only once, so each retry starts a new instance.
            if (authenticatedCustomer == null) {
                retryAuthCount++;
                if (retryAuthCount >= 3) {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("اتصال به سرور با خطا مواجه شد");
                    builder.setTitle("خطای اتصال به سرور");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                } else
                    new AsyncCallWS0().execute();
            } else if (!authenticatedCustomer.isValid) {
                retryAuthCount++;
                if (retryAuthCount >= 2) {
                    progressDialog.dismiss();
                    Log.i("MapsActivity", "UserName or Password is Wrong");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("نام کاربری یا رمز عبور شما معتبر نیست");
                    builder.setTitle("خطای نام کاربری یا رمز عبور");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears the stored credentials before opening LoginActivity, so the
                            // wrong pair is not used again.
                            SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPreferencesFileName", 0); // 0 - for private mode
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("username", null);
                            editor.putString("password", null);
                            editor.apply();

                            Intent appLoginActivity = new Intent(MapsActivity.this, LoginActivity.class);
                            MapsActivity.this.startActivity(appLoginActivity);
                        }
                    });
                    builder.show();
                } else
                    new AsyncCallWS0().execute();
            } else if (!authenticatedCustomer.isParsed) {
                retryAuthCount++;
                if (retryAuthCount >= 3) {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                    builder.setTitle("خطای فرمت داده ها");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                } else
                    new AsyncCallWS0().execute();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnUsersTreeView.setVisibility(View.VISIBLE);
                    }
                });
                selectedUserId = authenticatedCustomer.UserId;
                progressDialog.show();
                // A saved user id (-1 means none) is applied only when it was stored under the
                // same parent username as the one just logged in. Otherwise the customer's own
                // UserId is used.
                int intUserId = preferences.getInt("selectedUserId", -1);
                String strParentUserName = preferences.getString("ParentUserName", null);
                if (intUserId != -1 && strParentUserName != null && authenticatedCustomer.UserUserName.equals(strParentUserName))
                    selectedUserId = intUserId;
                new AsyncCallWS1(selectedUserId).execute();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity", "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity", "onProgressUpdate");
        }
    }

    /**
     * Polls service count with status 2. A negative result leaves the badge and button untouched,
     * zero hides the button, and a positive count shows it only while cars are loaded or a car is
     * tracked.
     */
    private class MyNotificationTimerTask extends TimerTask {
        int responceCode = 0;

        @Override
        public void run() {
            responceCode = getServicesByStatus(2);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responceCode >= 0) {
                        if (responceCode > 0) {
                            if (state == StateTypes.CUSTOMERCARSINFORECEIVED || state == StateTypes.TRACKING)
                                rlNotificationButton.setVisibility(View.VISIBLE);
                        } else {
                            rlNotificationButton.setVisibility(View.GONE);
                        }
                        badgeNotification.setText(responceCode + "");
                    }
                }
            });
        }
    }

    /**
     * Refreshes every car's last location on the timer thread, then updates markers and list rows
     * on the UI thread.
     */
    private class MyRefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            LocationInfo locationInfo;
            for (CarInfo carInfo : CarsInfo) {
                // While tracking, MyTrackingTimerTask owns the targeted car's location, so it is
                // skipped here and again when markers are moved.
                if (state == StateTypes.TRACKING && targetedCarInfo != null && carInfo.DeviceId == targetedCarInfo.DeviceId)
                    continue;
                locationInfo = getCarInfo(authenticatedCustomer.Token, carInfo.DeviceId);
                // A fix with either coordinate at 0 is dropped and the previous location is kept,
                // unless the list item id contains "NOP".
                if (locationInfo != null && ((locationInfo.X != 0 && locationInfo.Y != 0) || carInfo.ListItemId.contains("NOP")))
                    carInfo.LastLocation = locationInfo;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any sort indicator is cleared and sortType reset to None on every refresh.
                    imgTitleDeviceNameSort.setVisibility(View.GONE);
                    imgTitleDeviceStatusSort.setVisibility(View.GONE);
                    imgTitleLastUpdateSort.setVisibility(View.GONE);
                    sortType = SortTypes.None;
                    // update markers & list info
                    for (CarInfo carInfo : CarsInfo) {
                        for (Marker marker : markers) {
                            if (carInfo.MarkerId != null && carInfo.MarkerId.equals(marker.getId())) {
                                if (state != StateTypes.TRACKING || targetedCarInfo == null || carInfo.DeviceId != targetedCarInfo.DeviceId) {
                                    marker.setPosition(new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y));
                                    marker.setRotation((float) carInfo.LastLocation.Course);
                                }
                            }
                        }
                        for (Marker marker : textMarkers) {
                            if (carInfo.TextMarkerId != null && carInfo.TextMarkerId.equals(marker.getId())) {
                                // The label anchor is shifted by course. txtYOffset = 0.5 -
                                // 0.5*cos(course) runs from 0 to 1. Course 0 gives an anchor y of
                                // 1.9, 90 gives 1.4 and 180 gives 0.9. An anchor y above 1 places
                                // the label above the car's position.
                                double rad = (-carInfo.LastLocation.Course * Math.PI) / 180.0;
                                double offsetXUnit = 0.5 * Math.sin(rad);
                                double offsetYUnit = 0.5 * Math.cos(rad);
                                double txtYOffset = -(offsetYUnit - 0.5);
                                // The selected car's label, when no marker is selected, sits 0.4
                                // lower, with a base of 1.5 instead of 1.9.
                                if (selectedCarInfo != null && selectedMarker == null && selectedCarInfo.DeviceId == carInfo.DeviceId)
                                    marker.setAnchor(0.5f, 1.5f - (float) txtYOffset);
                                else
                                    marker.setAnchor(0.5f, 1.9f - (float) txtYOffset);

                                marker.setPosition(new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y));
                            }
                        }
                        if (frmCarsList.getVisibility() == View.VISIBLE) {
                            for (View theView : carViews) {
                                // List rows are matched by their tag string against ListItemId,
                                // and only the first match is updated.
                                if (carInfo.ListItemId.equals(theView.getTag().toString())) {
                                    TextView theTextView = theView.findViewById(R.id.tblItemDeviceStatus);
                                    // Substring checks, with "on" tested first, so a status
                                    // containing both counts as online.
                                    if (carInfo.LastLocation.Status.contains("on")) {
                                        theView.setBackgroundColor(Color.parseColor("#16a084"));// green
                                        theTextView.setText("online");
                                    } else if (carInfo.LastLocation.Status.contains("off")) {
                                        theView.setBackgroundColor(Color.parseColor("#a8434f"));// red
                                        theTextView.setText("offline");
                                    } else {
                                        theView.setBackgroundColor(Color.parseColor("#888888"));// gray
                                        theTextView.setText("unknown");
                                    }
                                    TextView theTextViewTime = theView.findViewById(R.id.tblItemDeviceLastUpdate);
                                    theTextViewTime.setText(carInfo.LastLocation.CurrentStateTimeSpan);
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Follows the targeted car. dualPoints is a two-slot window: slot 0 holds the last drawn
     * position and slot 1 the newest fix. dualPoints must already have two slots before this runs.
     */
    private class MyTrackingTimerTask extends TimerTask {
        LocationInfo locationInfo;

        @Override
        public void run() {
            locationInfo = getCarInfo(authenticatedCustomer.Token, targetedCarInfo.DeviceId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (locationInfo != null) {
                        // The first fix only fills slot 0. Later fixes overwrite slot 1.
                        if (dualPoints[0] == null)
                            dualPoints[0] = locationInfo;
                        else
                            dualPoints[1] = locationInfo;

                        // The animation runs only when both slots are set, the position has
                        // changed, and the previous point is not (0,0).
                        if (dualPoints[0] != null && dualPoints[1] != null && (dualPoints[0].X != dualPoints[1].X || dualPoints[0].Y != dualPoints[1].Y) && (dualPoints[0].X != 0 || dualPoints[0].Y != 0)) {
                            Log.i("MapsActivity", "New Position Detected..." + locationInfo.X + ":" + locationInfo.Y);
                            trackBuilder = new LatLngBounds.Builder();
                            trackBuilder.include(new LatLng(dualPoints[0].X, dualPoints[0].Y));
                            trackBuilder.include(new LatLng(dualPoints[1].X, dualPoints[1].Y));
                            targetedCarInfo.LastLocation = dualPoints[1];
                            Log.i("MapsActivity", "dualPoints0..." + dualPoints[0].X + ":" + dualPoints[0].Y);
                            Log.i("MapsActivity", "dualPoints1..." + dualPoints[1].X + ":" + dualPoints[1].Y);
                            LatLng latLng;
                            showInfo(targetedMarker, targetedCarInfo);

                            // update TextMarker (Sign)

                            for (Marker marker : textMarkers) {
                                if (targetedCarInfo.TextMarkerId.equals(marker.getId())) {
                                    double rad = (-targetedMarker.getRotation() * Math.PI) / 180.0;
                                    double offsetXUnit = 0.5 * Math.sin(rad);
                                    double offsetYUnit = 0.5 * Math.cos(rad);
                                    double txtYOffset = -(offsetYUnit - 0.5);
                                    marker.setAnchor(0.5f, 1.9f - (float) txtYOffset);
                                    marker.setPosition(new LatLng(targetedCarInfo.LastLocation.X, targetedCarInfo.LastLocation.Y));
                                }
                            }

                            if (polyLine == null)
                                polyLine = initializePolyLine();

                            // Animates the marker from slot 0 to slot 1 at Rate3.
                            markerAnimation = new MarkerAnimation(RateType.Rate3.getValue());
                            targetedMarker.setRotation((float) dualPoints[1].Course);
                            markerAnimation.animateLine(new ArrayList<>(Arrays.asList(dualPoints)), mMap, targetedMarker, targetedCarInfo, context, state, false);
                            latLng = new LatLng(locationInfo.X, locationInfo.Y);
                            // Recenters on the new fix but keeps the user's current zoom.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));

                            txtCarName.setText(targetedCarInfo.DeviceIMEI);
                            if (targetedCarInfo.LastLocation.Status.contains("on")) {
                                txtF2.setTextColor(Color.parseColor("#72c100"));
                                txtF2.setText("Online" + " [" + targetedCarInfo.LastLocation.CurrentStateTimeSpan + "]");
                            } else if (targetedCarInfo.LastLocation.Status.contains("off")){
                                txtF2.setTextColor(Color.RED);
                                txtF2.setText("Offline" + " [" + targetedCarInfo.LastLocation.CurrentStateTimeSpan + "]");
                            }
                            else {
                                txtF2.setTextColor(Color.YELLOW);
                                txtF2.setText("Unknown" + " [" + targetedCarInfo.LastLocation.CurrentStateTimeSpan + "]");
                            }
                            updateStatus(targetedCarInfo.LastLocation.Status,targetedCarInfo.LastLocation.CurrentStateTimeSpan);
                            txtF3.setText(getPersianDateTime(targetedCarInfo.LastLocation.DeviceTime,false));

                            try {
                                // A DeviceTime that does not parse with this pattern falls to the
                                // catch, which shows the raw text with "T" replaced by a space.
                                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(targetedCarInfo.LastLocation.DeviceTime);
                                persianCalendar.setTime(date);
                                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                                txtF3.setText(persianCalendar.getPersianShortDate() + " " + formatter.format(date));
                            } catch (Exception e) {
                                txtF3.setText(targetedCarInfo.LastLocation.DeviceTime.replace("T", " "));
                            }


                            // Without Attributes, the satellite count and ACC fields keep their
                            // previous values.
                            if (targetedCarInfo.LastLocation.Attributes != null) {

                                txtF4.setText(targetedCarInfo.LastLocation.Attributes.Sat + " Sat");
                                updateAccImage(targetedCarInfo.LastLocation.Attributes.Ignition,targetedCarInfo.LastLocation.Speed,targetedCarInfo.LastLocation.DeviceTime,targetedCarInfo.LastLocation.Attributes.Alarm);

                                if (targetedCarInfo.LastLocation.Attributes.Ignition) {
                                    txtF5.setText("ACC: ON");
                                    txtF5.setTextColor(Color.rgb(50, 205, 50));
                                } else {
                                    txtF5.setText("ACC: OFF");
                                    txtF5.setTextColor(Color.RED);
                                }
                            }
                            // The window advances only after a move, so unchanged fixes keep being
                            // compared with the same last drawn point.
                            dualPoints[0] = locationInfo;
                        }
                    }
                }
            });
        }
    }

    /**
     * Info window showing only the marker title, centered in bold black.
     */
    public class RouteInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoContents(Marker marker) {
            Context appContext = getApplicationContext();
            LinearLayout infoLayout = new LinearLayout(appContext);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(appContext);
            titleView.setTextColor(Color.BLACK);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setText(marker.getTitle());
            infoLayout.addView(titleView);
            return infoLayout;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and uses getInfoContents for its
            // content.
            return null;
        }
    }
}
