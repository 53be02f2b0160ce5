package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.view.MenuCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.LocationInfo;
import com.rendanix.android.maps.util.MemberInfo;
import com.rendanix.android.maps.util.NotificationInfo;
import com.rendanix.android.maps.util.PersianCalendar;
import com.rendanix.android.maps.util.ServiceInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.rendanix.android.maps.util.LocationAttributes;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen that shows the customer's cars and runs tracking and playback. Much of its state is
 * static, so it outlives a recreated activity and is shared with other classes in the same
 * process.
 *
 * Main map screen with three modes: the car overview, tracking one selected car, and route
 * playback. The static state field decides which branch each handler takes.
 *
 * Screen state and views are held in static fields so the static update methods can reach them
 * without an instance; they must be set before any of those methods runs.
 *
 * Static fields are shared by every instance of this activity and are read from timer threads as
 * well as the UI thread.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    // Checks whether an active, connected network is available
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
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // unavailable.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    private Context context;

    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private static final String TAG = "MapsActivity";
    /**
     * Static fields like this one are shared by every instance and survive activity recreation
     * while the process lives.
     */
    public static Customer authenticatedCustomer;


    Customer customer = new Customer();
    public static Map<String, Integer> cars = new HashMap<String, Integer>();
    /**
     * Static, so every instance of this activity reads and writes the same car.
     */
    public static CarInfo targetedCarInfo = new CarInfo();
    public CarInfo selectedCarInfo = new CarInfo();
    Marker selectedMarker;
    Marker driveMarker;
    List<Marker> markers = new ArrayList<Marker>();
    /**
     * True while route playback is playing; false when stopped or paused.
     */
    static Boolean driverMode = false;
    static Boolean carStopping = true;
    /**
     * Screen modes. Logout always returns to INIT, and only TRACKING owns timers and a socket that
     * must be stopped.
     *
     * Only TRACKING and ROUTERECEIVED change behaviour in this file.
     *
     * Route rendering in showImportantMarkers only runs in ROUTERECEIVED; it does nothing in any
     * other state.
     */
    public enum StateTypes {
        INIT,                   // STATE 0
        CUSTOMERCARSINFORECEIVED,          // STATE 1
        TRACKING,               // STATE 2
        ROUTERECEIVED           // STATE 3
    }
    /**
     * State is static, so a recreated activity sees the last state rather than INIT.
     *
     * Static, so the mode persists across activity instances until logout resets it.
     *
     * Static, so the current state is shared by every instance of this activity and survives its
     * recreation within the process.
     *
     * ROUTERECEIVED changes updateAccImage: it hides the elapsed-time suffix and ignores the
     * passed status text.
     *
     * The screen mode is kept in a static field, so it persists when the activity is recreated.
     */
    public static StateTypes state = StateTypes.INIT;
    /**
     * These static fields are shared by every instance of the activity.
     *
     * These static fields are shared by all instances of the activity and outlive any one of them.
     * Code that reads them must tolerate values left over from an earlier instance.
     */
    public static GoogleMap mMap;
    public static List<CarInfo> CarsInfo;
    static List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
    /**
     * Shared list refilled by every getServicesByStatus call, so readers see only the latest
     * fetch.
     */
    static List<NotificationInfo> notificationInfos = new ArrayList<NotificationInfo>();
    static List<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
    private Timer webSocketTimer;
    static WebSocketClient mWebSocketClient;
    /**
     * Time suffixes appended to yyyy-MM-dd dates to build request times.
     *
     * The default window covers a whole day until a picker sets either end.
     */
    String startTime = "T00:00:00Z";
    String endTime = "T23:59:59Z";
    String startDate = " Today  ";
    String endDate = " Today  ";
    String routeEndTime;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    Dialog dialog;

    SharedPreferences preferences;
    String strUsername;
    String strPassword;
    String strToken;
    boolean blnSavelogininfo;
    public Customer parentCustomer;
    int selectedUserId;
    int userTypeCode = 3;
    int screenWidth;
    int screenHeight;
    File updateApkFile;
    Uri updateApkUri;
    SupportMapFragment mMapFragnment;
    ImageView mapMyLocationButtonView;
    MarkerAnimation markerAnimation;

    //Event Showing Status Value
    /**
     * Events are shown only when this is 1; showImportantMarkers reloads it from preferences on
     * each call.
     */
    int showEventsStatus = 2;
    //Incident Speed's Value
    Boolean incidentSpeed = true;
    //Illegal Speed Value
    Boolean illegalSpeed = true;
    //Car Turning On Value
    Boolean carTurningOn = false;
    //Car Turning Off Value
    Boolean carTurningOff = false;
    //Car Alarm Value
    Boolean carAlarm = true;
    //Car Direction Value
    Boolean carDirection = false;
    //Car In Place Operation Value
    Boolean carInPlaceOperation = false;
    //Incident Speed
    int incidentSpeedValue = 140;
    //Illegal Speed Value
    int illegalSpeedValue = 120;

    List<LocationInfo> routePoints = new ArrayList<>();
    /**
     * Holds exactly two points.
     *
     * Two-slot location buffer; slot 0 gets the last known location when tracking begins.
     */
    public LocationInfo[] dualPoints = new LocationInfo[2];
    private static Polyline polyLine;
    private PolylineOptions rectOptions;
    private Bitmap largeRadarIcon;
    //for loading
    ProgressDialog progressDialog;
    private Timer trackTimer;
    // Playback step durations in milliseconds, from slowest to fastest
    // Refresh rates in milliseconds, from slowest to fastest
    /**
     * Constants are ordered from largest value to smallest, so next() moves to a smaller value and
     * previous() to a larger one.
     *
     * Ordered from the largest value to the smallest. The value is passed to MarkerAnimation, and
     * tracking uses Rate3 (1000).
     */
    private enum RateType {
        Rate1 (2000),
        Rate2 (1500),
        Rate3 (1000),
        Rate4 (500),
        Rate5 (250),
        Rate6 (100);

        private final int value;
        RateType(int value) { this.value = value; }
        public int getValue() { return value; }
        /**
         * next() and previous() index values() directly. next() on Rate6 or previous() on Rate1
         * throws ArrayIndexOutOfBoundsException, so callers must check the bounds first.
         *
         * Rates are ordered by falling value. next() on Rate6 and previous() on Rate1 run past the
         * array and throw ArrayIndexOutOfBoundsException, so callers must check the ends.
         *
         * Rate6 has no next value, so calling this on Rate6 throws ArrayIndexOutOfBoundsException.
         *
         * Moves to the next shorter interval. There is no wrap-around: calling next() on Rate6, or
         * previous() on Rate1, throws ArrayIndexOutOfBoundsException.
         */
        public RateType next() {
            return values()[ordinal() + 1];
        }
        /**
         * Rate1 has no previous value, so calling this on Rate1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public RateType previous() {
            return values()[ordinal() - 1];
        }
    };

    /**
     * Starts at Rate3 (1000), leaving three steps toward Rate6 and two toward Rate1.
     */
    RateType playBackRate = RateType.Rate3;

    /**
     * None means no column sort. previousSortType keeps the last column and direction so the next
     * click on that column can restore it.
     */
    public enum SortTypes {
        None,
        Name_Up,
        Name_Down,
        Status_Up,
        Status_Down,
        Update_Up,
        Update_Down
    }
    public enum MapTypes {
        DEFAULT ,
        SATELLITE
    }
    public enum TrafficTypes {
        DEFAULT ,
        TRAFFIC
    }
    public static TrafficTypes trafficType = TrafficTypes.DEFAULT;
    public static MapTypes mapType = MapTypes.DEFAULT;
    LatLngBounds.Builder boundBuilder;
    LatLngBounds.Builder trackBuilder;
    List<LocationInfo> liveRoutePoints = new ArrayList<>();
    public static Context mContext ;
    public static String sPassword;
    /**
     * This holds the event markers of the current route. Stored indices into this list tie a stop
     * or in-place marker to the branch that later retitles it.
     */
    List<Marker> importantMarkers = new ArrayList<>();
    int retryAuthCount = 0;
    int retryGetUserCarsCount = 0;
    List<Marker> textMarkers = new ArrayList<Marker>();
    public static Marker targetedMarker;
    int inflateCarsListItemTag = 0;
    List<View> carViews = new ArrayList<>();
    public SortTypes sortType = SortTypes.Update_Down;
    public SortTypes previousSortType = SortTypes.Update_Down;
    public static FrameLayout playBackSettingFragment;
    public static FrameLayout detailsFragment;
    /**
     * Set by the fast button while playback is paused; cleared when leaving the playback settings.
     */
    public static boolean oneStepPlay = false;
    static LinearLayout playBackRateLinearLayout;
    private NotificationManager notificationManager;
    private String notificationText;
    private String notificationTitle;
    private int currentNotificationID = 0;
    private int combinedNotificationCounter;
    public static Resources mResources;
    private NotificationCompat.Builder notificationBuilder;
    public static PersianCalendar persianCalendar;
    private Timer bufferTimer;
    public Boolean hasBufferTimerStared = false;
    Timer refreshTimer;
    boolean doubleBackToExitPressedOnce=false;
    Timer notificationTimer;

    // UI components
    //Details
    TextView txtCarName;
    TextView txtF1;
    static TextView txtF2;
    TextView txtF3;
    TextView txtF4;
    static TextView txtF5;
    static TextView txtMovingState;
    static TextView txtTimeSpan;
    static TextView txtBattery;
    static ImageView imgF2;
    static ImageView imgF3;
    static ImageView imgF4;
    static ImageView imgF5;
    static ImageView imgBattery;
    LinearLayout lnHistoryButton;
    public static ImageButton btnPlayPause;
    LinearLayout lnEditCarButton;
    ImageButton btnNotification;
    RelativeLayout rlNotificationButton;
    TextView badgeNotification;
    LinearLayout lnServiceButton;
    Button btnToday;
    Button btnYesterday;
    Button btnThisWeek;
    Button btnThisMonth;
    EditText edtStartDate;
    EditText edtEndDate;
    EditText edtStartTime;
    EditText edtEndTime;
    LinearLayout btnSubmit;
    LinearLayout btnSetting;
    LinearLayout btnBack;
    private PersianDatePicker startPersianDatePicker;
    private PersianDatePicker endPersianDatePicker;
    private TimePicker startTimePicker;
    private TimePicker endTimePicker;
    LinearLayout playBackControlLinearLayout;
    LinearLayout selectedCarControlLinearLayout;
    Button btnBackFromPlayBack;
    ImageButton btnFast;
    ImageButton btnSlow;
    TextView txvRate;
    EditText edtShowAddress;
    LinearLayout showAddressLinearLayout;
    LinearLayout f5LinearLayout;
    LinearLayout lnlParent;
    ImageButton btnFitZoom;
    ImageButton btnList;
    ImageButton btnSatelliteOrDefault;
    ImageButton btnTraffic;
    ImageButton btnShareLink;
    ImageButton btnCommand;
    ImageButton btnCall;
    TableLayout carsListTableLayout;
    LinearLayout frmCarsList;
    ScrollView svCarsList;
    LinearLayout tblTitleDeviceName;
    LinearLayout tblTitleDeviceStatus;
    LinearLayout tblTitleDeviceLastUpdate;
    ImageView imgTitleDeviceNameSort;
    ImageView imgTitleDeviceStatusSort;
    ImageView imgTitleLastUpdateSort;
    ImageButton btnUsersTreeView;
    LinearLayout lnlDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Cycle: onCreate");

        // Private mode, so only this app reads the file.
        preferences = getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE);
        //get username and password from the launching intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d(TAG, "Bundle is not Null");
            // Both extras must be Strings or absent; any other type throws ClassCastException at
            // the cast.
            strUsername = (String) extras.get("username");
            strPassword = (String) extras.get("password");
            // The same password is also kept in a static field, which lives as long as the
            // process.
            sPassword = strPassword;
            if (extras.containsKey("savelogininfo")) {
                // The extra must hold a Boolean; a null value would throw on unboxing even though
                // the key is present.
                blnSavelogininfo = (Boolean) extras.get("savelogininfo");
            }
            // The static list is reset only when extras are present; otherwise it keeps its
            // earlier value, which is null on a first launch.
            CarsInfo = new ArrayList<>();
            // Only this branch runs the network check; without extras it is skipped entirely.
            if (!strUsername.equals(null) || !strUsername.isEmpty() || !strPassword.equals(null) || !strPassword.isEmpty()) {
                Log.d(TAG, "username:" + strUsername);

                //check network availability
                CheckNetwork cNetwork = new CheckNetwork(MapsActivity.this);
                if(!cNetwork.isNetworkAvailable())
                {
                    Log.d(TAG, "Network is not Available");

                    AlertDialog.Builder build = new AlertDialog.Builder(this);
                    build.setMessage("لطفا ارتباط با اینترنت را چک کنید");
                    build.setTitle("عدم اتصال به سرور");

                    build.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The task goes to the back before the process is killed, so the user
                            // is not left looking at a blank activity.
                            moveTaskToBack(true);
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    });
                    build.show();
                    // Returning here skips setContentView and every view lookup below, so the
                    // activity shows only the dialog until its button ends the process.
                    return;
                }
            }

            // Runs only when the launch intent carried extras, and starts before the layout is
            // set.
            new AsyncCallAuthenticationWS().execute();
        }

        // The map fragment lives in this layout, so the layout must be set before the fragment
        // lookup below.
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called on this activity once the map is ready, not synchronously here.
        mapFragment.getMapAsync(this);
        context = this;
        // The static holder keeps the application context, which outlives this activity.
        mContext = getApplicationContext();

        //===========================================load Components====================================================//
        detailsFragment = findViewById(R.id.frmDetails);
        detailsFragment.setVisibility(View.GONE);
        playBackSettingFragment = findViewById(R.id.frmPlayBackSetting);
        playBackSettingFragment.setVisibility(View.GONE);
        txtCarName = findViewById(R.id.txtCarName);
        txtF2 = findViewById(R.id.txtF2);
        txtF3 = findViewById(R.id.txtF3);
        txtF4 = findViewById(R.id.txtF4);
        txtF5 = findViewById(R.id.txtF5);
        txtMovingState = findViewById(R.id.txtMovingState);
        txtTimeSpan = findViewById(R.id.txtTimeSpan);
        txtBattery = findViewById(R.id.txtBattery);
        imgF2 = findViewById(R.id.imgF2);
        imgF3 = findViewById(R.id.imgF3);
        imgF4 = findViewById(R.id.imgF4);
        imgF5 = findViewById(R.id.imgF5);
        imgBattery = findViewById(R.id.imgBattery);
        lnHistoryButton = findViewById(R.id.lnHistoryButton);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        lnEditCarButton = findViewById(R.id.lnEditCarButton);
        btnNotification = findViewById(R.id.btnNotification);
        rlNotificationButton = findViewById(R.id.rlNotificationButton);
        badgeNotification = findViewById(R.id.badge_notification_count);
        lnServiceButton = findViewById(R.id.lnServiceButton);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        //Date and Time Selection components
        btnToday = findViewById(R.id.btnToday);
        btnYesterday = findViewById(R.id.btnYesterday);
        btnThisWeek = findViewById(R.id.btnThisWeek);
        btnThisMonth = findViewById(R.id.btnThisMonth);

        ViewGroup.LayoutParams buttonLayoutParams = btnToday.getLayoutParams();
        // One params object is shared by all four buttons, each a fifth of the screen width; at
        // 1080 px wide each is 216 px, taking 864 px together.
        buttonLayoutParams.width = screenWidth / 5;
        btnToday.setLayoutParams(buttonLayoutParams);
        btnYesterday.setLayoutParams(buttonLayoutParams);
        btnThisWeek.setLayoutParams(buttonLayoutParams);
        btnThisMonth.setLayoutParams(buttonLayoutParams);

        edtStartDate = findViewById(R.id.edtStartDate);
        edtEndDate = findViewById(R.id.edtEndDate);
        edtStartTime = findViewById(R.id.edtStartTime);
        edtEndTime = findViewById(R.id.edtEndTime);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnSetting = findViewById(R.id.btnSetting);
        btnBack = findViewById(R.id.btnBack);

        // Defaults to 00:00, matching the startTime field "T00:00:00Z".
        edtStartTime.setText(new StringBuilder().append(String.format(Locale.getDefault(), "%02d", 0))
                .append(":").append(String.format(Locale.getDefault(), "%02d", 0)));

        // Defaults to 23:59, matching the endTime field "T23:59:59Z".
        edtEndTime.setText(new StringBuilder().append(String.format("%02d", 23))
                .append(":").append(String.format("%02d", 59)));

        playBackRateLinearLayout = findViewById(R.id.lnlPlayBackRate);
        playBackControlLinearLayout = findViewById(R.id.lnlPlayBackControl);
        selectedCarControlLinearLayout = findViewById(R.id.lnlSelectedCarControl);
        btnBackFromPlayBack = findViewById(R.id.btnBackFromPlayBack);
        btnFast = findViewById(R.id.btnFast);
        btnSlow = findViewById(R.id.btnSlow);
        txvRate = findViewById(R.id.txtRate);
        edtShowAddress = findViewById(R.id.edtShowAddress);
        showAddressLinearLayout = findViewById(R.id.lnlShowAddress);
        f5LinearLayout = findViewById(R.id.lnlF5);

        // One dialog instance is created here and reused.
        dialog = new Dialog(this);

        //for initializing date components
        persianCalendar = new PersianCalendar();
        // Both date fields start on the same day, so the default range covers one day.
        edtStartDate.setText(persianCalendar.getPersianShortDate());
        edtEndDate.setText(persianCalendar.getPersianShortDate());
        // The " Today  " placeholders are replaced by yyyy-MM-dd strings; Locale.US keeps the
        // digits ASCII whatever the device locale.
        startDate = dateFormat.format(persianCalendar.getTime());
        endDate = dateFormat.format(persianCalendar.getTime());

        lnlParent = findViewById(R.id.lnlParent);
        btnFitZoom = findViewById(R.id.btnFitZoom);
        btnList = findViewById(R.id.btnList);
        btnSatelliteOrDefault = findViewById(R.id.btnSatelliteOrDefault);
        btnTraffic = findViewById(R.id.btnTraffic);
        btnShareLink = findViewById(R.id.btnShareLink);
        btnCommand = findViewById(R.id.btnCommand);
        btnCall = findViewById(R.id.btnCall);
        carsListTableLayout = findViewById(R.id.carsListTableLayout);
        frmCarsList = findViewById(R.id.frmCarsList);
        svCarsList = findViewById(R.id.svCarsList);
        tblTitleDeviceName = findViewById(R.id.tblTitleDeviceName);
        tblTitleDeviceStatus = findViewById(R.id.tblTitleDeviceStatus);
        tblTitleDeviceLastUpdate = findViewById(R.id.tblTitleDeviceLastUpdate);
        imgTitleDeviceNameSort = findViewById(R.id.imgTitleDeviceNameSort);
        imgTitleDeviceStatusSort = findViewById(R.id.imgTitleDeviceStatusSort);
        imgTitleLastUpdateSort = findViewById(R.id.imgTitleLastUpdateSort);
        btnUsersTreeView = findViewById(R.id.btnUsersTreeView);
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        largeRadarIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.radar2);
        lnlDetails = findViewById(R.id.lnlDetails);

        //get permission for location
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"},101);
        //===========================================end of load Components================================================//

        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, "", "لطفا صبر کنید...", true);
            // Back cannot dismiss this dialog; code must dismiss it.
            progressDialog.setCancelable(false);
            // When the check fails these four buttons are hidden, and the progress dialog stays
            // up.
            if (!checkGooglePlayServices()){
                btnList.setVisibility(View.GONE);
                btnTraffic.setVisibility(View.GONE);
                btnUsersTreeView.setVisibility(View.GONE);
                btnSatelliteOrDefault.setVisibility(View.GONE);
            }
            else {
                Log.i(TAG, "GooglePlayServices is updated");
                progressDialog.show();

            }
        }

        // Static copy of the resources, set only after the rest of onCreate has run.
        mResources = getResources();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main2, menu);
        // Draws dividers between menu groups.
        MenuCompat.setGroupDividerEnabled(menu, true);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.itmLogout) {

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
                mWebSocketClient = null;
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
                        AsyncCallCustomerCarsInfoWS amw = new AsyncCallCustomerCarsInfoWS(selectedUserId);
                        amw.execute();
                    }
                } else if (resultSource.contains("NewDeviceActivity")) {
                    if (mMap != null) {
                        mMap.clear();
                    }
                    progressDialog.setMessage("لطفا صبر کنید...");
                    progressDialog.show();
                    // After a device is added, the logged-in user's own cars are fetched again.
                    AsyncCallCustomerCarsInfoWS amw = new AsyncCallCustomerCarsInfoWS(authenticatedCustomer.UserId);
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
    /**
     * Stores the map in the static mMap and wires every map and button listener. Handlers branch
     * on state (INIT, CUSTOMERCARSINFORECEIVED, TRACKING, ROUTERECEIVED) and on driverMode.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        if (Build.VERSION.SDK_INT >= 23) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMapFragnment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapMyLocationButtonView = (ImageView) mMapFragnment.getView().findViewWithTag("GoogleMapMyLocationButton");
            try {
                final ViewGroup locationButtonParent = (ViewGroup) mMapFragnment.getView().findViewWithTag("GoogleMapMyLocationButton").getParent();
                // Posted so it runs after the map controls are laid out. Before layout,
                // getHeight() returns 0 and the new layout params would be 0 by 0.
                locationButtonParent.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Resources r = getResources();
                            float removeUpPadding = 13;
                            float removeRightPadding = 105;
                            // dp values are converted through the display density. At density 3.0,
                            // 13 dp is 39 px and 105 dp is 315 px.
                            int px13 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, removeUpPadding, r.getDisplayMetrics());
                            int px105 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, removeRightPadding, r.getDisplayMetrics());
                            mapMyLocationButtonView.setBackgroundColor(265080012);
                            // The button is shrunk to 5/6 of its measured height (48 px becomes 40
                            // px) and pinned to the bottom-right corner.
                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mapMyLocationButtonView.getHeight() * 5 / 6, mapMyLocationButtonView.getHeight() * 5 / 6);

                            // addRule(verb, 0) clears a rule. The left and top alignments must go
                            // or they would fight the right and bottom alignments added next.
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            rlp.setMargins(0, 0, px13, px105);
                            mapMyLocationButtonView.setLayoutParams(rlp);
                            float addRightPadding = 8;
                            float addUpPadding = 50;

                            int px8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, addRightPadding, r.getDisplayMetrics());
                            int px50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, addUpPadding, r.getDisplayMetrics());

                            // The fifth child of the location button's parent is moved to the
                            // top-left, 8 dp from the left and 50 dp from the top. Any failure in
                            // this block is caught and only printed.
                            View gpsButton = locationButtonParent.getChildAt(4);
                            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(gpsButton.getHeight(), gpsButton.getHeight());
                            rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                            rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                            rlp2.setMargins(px8, px50, 0, 0);
                            gpsButton.setLayoutParams(rlp2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.google.android.gms.maps.model.LatLng latLng) {
                // In route mode, a map tap shows the whole-route summary instead of one point's
                // details, but only while playback is not running.
                if (state == StateTypes.ROUTERECEIVED) {
                    if (!driverMode && routePoints.size() > 0) {
                        txtCarName.setText(selectedCarInfo.DeviceDeviceName);
                        txtTimeSpan.setTextColor(Color.BLACK);
                        txtF2.setTextColor(Color.BLACK);
                        txtTimeSpan.setText("");
                        txtF2.setText("");
                        txtF3.setTextColor(Color.BLACK);
                        txtF3.setText("");
                        txtF4.setText("");
                        txtF5.setText("");
                        txtBattery.setText("");
                        imgBattery.setImageResource(android.R.color.transparent);
                        playBackSettingFragment.setVisibility(View.GONE);
                        frmCarsList.setVisibility(View.GONE);
                        playBackControlLinearLayout.setVisibility(View.VISIBLE);
                        selectedCarControlLinearLayout.setVisibility(View.GONE);
                        detailsFragment.setVisibility(View.VISIBLE);
                        f5LinearLayout.setVisibility(View.VISIBLE);
                        imgF5.setVisibility(View.VISIBLE);
                        try {
                            // The span is Hours of the last route point minus the first. A
                            // negative result shows "-", and any exception leaves the field blank.
                            long interval = routePoints.get(routePoints.size() - 1).Attributes.Hours - routePoints.get(0).Attributes.Hours;
                            imgF2.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232, getApplicationContext().getTheme()));
                            else
                                imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232));
                            imgF2.setVisibility(View.VISIBLE);
                            if (interval >= 0) {
                                txtF2.setText(formatInterval(interval));
                            } else
                                txtF2.setText("-");
                        } catch (Exception ex) {
                            txtF2.setText("");
                        }
                        imgF3.setImageResource(android.R.color.transparent);
                        if (Build.VERSION.SDK_INT >= 21)
                            imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132, getApplicationContext().getTheme()));
                        else
                            imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132));
                        double routeDistance = 0;
                        // Distance is shown only when TotalDistance grew from the first point to
                        // the last; equal or falling values show "-". The value is divided by 1000
                        // and truncated, so 125400 gives 125.4, shown as "125 km".
                        if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                            double totalDist = (double)
                                    (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance -
                                            routePoints.get(0).Attributes.TotalDistance);
                            routeDistance = totalDist / 1000;
                            txtF3.setText((int) routeDistance + " km");
                        } else
                            txtF3.setText("-");
                        imgF4.setImageResource(android.R.color.transparent);
                        if (Build.VERSION.SDK_INT >= 21)
                            imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512, getApplicationContext().getTheme()));
                        else
                            imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512));
                        txtF4.setTextColor(Color.BLACK);
                        if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                            // Fuel = km × DeviceFuelPer100KM / 100, e.g. 250 km at 8 per 100 km is
                            // 20, shown as "20 Litre". This uses the same test as the distance
                            // block, so routeDistance is never the unset 0 here.
                            double fuelConsumption = routeDistance * selectedCarInfo.DeviceFuelPer100KM / 100;
                            txtF4.setText((int) fuelConsumption + " Litre");
                        } else
                            txtF4.setText("-");
                        // Max speed starts at 0, so negative speeds never appear.
                        double MaxSpeed = 0;
                        for (LocationInfo locationInfo : routePoints) {
                            MaxSpeed = Math.max(MaxSpeed, locationInfo.Speed);
                        }
                        imgF5.setImageResource(android.R.color.transparent);
                        if (Build.VERSION.SDK_INT >= 21)
                            imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128, getApplicationContext().getTheme()));
                        else
                            imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128));
                        txtF5.setText((int) MaxSpeed + " km/h");
                        txtF5.setTextColor(Color.RED);
                        txtMovingState.setText("");
                        selectedMarker = null;
                    }
                } else {
                    // Outside route mode, a map tap deselects the car. Name labels are redrawn at
                    // each car's last position, the tracking timer stops, state returns to
                    // CUSTOMERCARSINFORECEIVED and the trail polyline is removed.
                    frmCarsList.setVisibility(View.GONE);
                    btnShareLink.setVisibility(View.GONE);
                    btnCommand.setVisibility(View.GONE);
                    btnCall.setVisibility(View.GONE);
                    for (CarInfo carInfo : CarsInfo){
                        // Cars without a TextMarkerId have no label marker and are skipped.
                        if(carInfo.TextMarkerId != null) {
                            for (Marker m : textMarkers) {
                                if (carInfo.TextMarkerId.equals(m.getId())) {
                                    IconGenerator iconGenerator = new IconGenerator(mContext);
                                    iconGenerator.setColor(Color.TRANSPARENT);
                                    iconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                    iconGenerator.setTextAppearance(R.style.DarkBlueText);
                                    Bitmap bmap = iconGenerator.makeIcon(carInfo.DeviceDeviceName);
                                    try {
                                        m.setIcon(BitmapDescriptorFactory.fromBitmap(bmap));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // The label's vertical anchor depends on the car's course,
                                    // with by = 0.5 - 0.5·cos(-course in radians). Course 0 gives
                                    // by = 0 and an anchor y of 1.9. Course 180 gives by = 1 and a
                                    // y of 0.9, which puts the label nearer the icon.
                                    double rotation = -carInfo.LastLocation.Course * Math.PI / 180.0;
                                    float by = (float) (0.5 - (0.5 * Math.cos(rotation)));
                                    m.setAnchor(0.5f, 1.9f - by);
                                    m.setPosition(new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y));
                                    break;
                                }
                            }
                        }
                        detailsFragment.setVisibility(View.GONE);
                        txtCarName.setText("My Car");
                        txtF2.setText("");
                        txtF3.setTextColor(Color.BLACK);
                        txtF3.setText("");
                        txtF4.setText("");
                        txtF5.setText("");
                        txtMovingState.setText("");
                        txtTimeSpan.setText("");
                        selectedMarker = null;
                        selectedCarInfo = null;
                        // A cancelled Timer cannot be scheduled again, so it is dropped here and
                        // the next tracking start creates a fresh one. purge() removes the
                        // cancelled tasks from its queue.
                        if (trackTimer != null) {
                            trackTimer.cancel();
                            trackTimer.purge();
                            trackTimer = null;
                        }
                        state = StateTypes.CUSTOMERCARSINFORECEIVED;
                        if (polyLine != null) {
                            polyLine.remove();
                            polyLine = null;
                        }
                    }
                }
            }
        });
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (state == StateTypes.TRACKING) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                    builder.setMessage("آیا مایل به فراخوانی یک اپلیکیشن مسیریابی هستید؟");
                    builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Locale.US makes "%f" write ASCII digits with a dot separator. A
                            // Persian default locale would put locale digits into the URL.
                            Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?daddr=%f,%f", selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // resolveActivity returns null when no installed app handles the view
                            // intent; only a toast is shown then.
                            if (mapIntent.resolveActivity(getPackageManager()) != null)
                                startActivity(mapIntent);
                            else {
                                Toast.makeText(context, "لطفا Google Navigation را نصب کنید", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (state == StateTypes.ROUTERECEIVED) {
                    for (final LocationInfo locationInfo : routePoints) {
                        // Route-point markers are matched to LocationInfo by exact double equality
                        // on X and Y, so they must sit at exactly those coordinates. A marker with
                        // no matching point does nothing, but the click is still consumed.
                        if (marker.getPosition().latitude == locationInfo.X && marker.getPosition().longitude == locationInfo.Y) {
                            // The info window is anchored on the edge of the rotated icon. With
                            // rotation r as the negated marker rotation in radians, x = 0.5 +
                            // 0.5·sin(r) - 0.1 and y = 0.5 - 0.5·cos(r). At rotation 0 the anchor
                            // is (0.4, 0); at 90 it is (-0.1, 0.5).
                            double rotation = -marker.getRotation() * Math.PI / 180.0;
                            float ay = (float) (0.5 + (0.5 * Math.sin(rotation)));
                            float by = (float) (0.5 - (0.5 * Math.cos(rotation)));
                            marker.setInfoWindowAnchor(ay - 0.1f, by);
                            marker.showInfoWindow();
                            playBackSettingFragment.setVisibility(View.GONE);
                            selectedCarControlLinearLayout.setVisibility(View.GONE);
                            playBackRateLinearLayout.setVisibility(View.VISIBLE);
                            playBackControlLinearLayout.setVisibility(View.VISIBLE);
                            detailsFragment.setVisibility(View.VISIBLE);
                            txtCarName.setText(targetedCarInfo.DeviceIMEI);
                            imgF2.setImageResource(android.R.color.transparent);
                            imgF2.setVisibility(View.VISIBLE);
                            imgF4.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF2.setImageDrawable(getResources().getDrawable(R.drawable.speed_128, getApplicationContext().getTheme()));
                            else
                                imgF2.setImageDrawable(getResources().getDrawable(R.drawable.speed_128));
                            imgF3.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128, getApplicationContext().getTheme()));
                            else
                                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128));
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128, getApplicationContext().getTheme()));
                            else
                                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128));
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.acc_on_128, getApplicationContext().getTheme()));
                            else
                                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.acc_on_128));
                            showAddressLinearLayout.setVisibility(View.GONE);
                            f5LinearLayout.setVisibility(View.VISIBLE);
                            // Speeds above 110 km/h are shown in red.
                            if (locationInfo.Speed > 110)
                                txtF2.setTextColor(Color.RED);
                            else
                                txtF2.setTextColor(Color.BLACK);
                            txtF2.setText((int) locationInfo.Speed + " km/h");
                            txtF3.setText(getPersianDateTime(locationInfo.DeviceTime, false));
                            txtF4.setText(locationInfo.Attributes.Sat + " Sat");
                            updateAccImage(locationInfo.Attributes.Ignition, locationInfo.Speed, locationInfo.DeviceTime, locationInfo.Attributes.Alarm);
                            selectedMarker = marker;
                        }
                    }
                } else {
                    // A tap on a name label only acts when that label belongs to the car already
                    // selected. Any other label tap is ignored and consumed.
                    if (textMarkers.contains(marker)) {
                        if (selectedCarInfo == null)
                            return true;
                        if (selectedCarInfo.TextMarkerId == null || selectedCarInfo.TextMarkerId.equals(""))
                            return true;
                        if (selectedCarInfo.DeviceDeviceName == null || selectedCarInfo.TextMarkerId.equals(""))
                            return true;
                        if (!selectedCarInfo.TextMarkerId.equals(marker.getId()))
                            return true;
                        IconGenerator iconGenerator = new IconGenerator(mContext);
                        iconGenerator.setColor(Color.TRANSPARENT);
                        iconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));
                        iconGenerator.setTextAppearance(R.style.DarkBlueText);
                        // An empty string renders a blank icon, which hides the label while that
                        // car is tracked.
                        Bitmap bmap = iconGenerator.makeIcon("");
                        try {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmap));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The adapter is set before showInfoWindow so the window is drawn by it.
                        mMap.setInfoWindowAdapter(new CarInfoWindowAdapter());
                        for (Marker m : markers) {
                            if (selectedCarInfo.MarkerId.equals(m.getId())) {
                                double rotation = -m.getRotation() * Math.PI / 180.0;
                                float ay = (float) (0.5 + (0.5 * Math.sin(rotation)));
                                float by = (float) (0.5 - (0.5 * Math.cos(rotation)));
                                m.setInfoWindowAnchor(ay - 0.1f, by);
                                playBackSettingFragment.setVisibility(View.GONE);
                                playBackControlLinearLayout.setVisibility(View.GONE);
                                frmCarsList.setVisibility(View.GONE);
                                selectedCarControlLinearLayout.setVisibility(View.VISIBLE);

                                detailsFragment.setVisibility(View.VISIBLE);
                                txtCarName.setText(selectedCarInfo.DeviceIMEI);

                                updateSignalStrengthImage(selectedCarInfo.LastLocation.Status, selectedCarInfo.LastLocation.Attributes.Rssi);

                                imgF3.setImageResource(android.R.color.transparent);
                                if (Build.VERSION.SDK_INT >= 21)
                                    imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128, getApplicationContext().getTheme()));
                                else
                                    imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128));

                                if (Build.VERSION.SDK_INT >= 21)
                                    imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128, getApplicationContext().getTheme()));
                                else
                                    imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128));
                                updateAccImage(selectedCarInfo.LastLocation.Attributes.Ignition, selectedCarInfo.LastLocation.Speed, selectedCarInfo.LastLocation.DeviceTime, selectedCarInfo.LastLocation.Attributes.Alarm );

                                f5LinearLayout.setVisibility(View.VISIBLE);
                                showAddressLinearLayout.setVisibility(View.VISIBLE);

                                updateStatus(selectedCarInfo.LastLocation.Status, selectedCarInfo.LastLocation.CurrentStateTimeSpan);

                                txtF3.setText(getPersianDateTime(selectedCarInfo.LastLocation.DeviceTime, false));
                                txtF4.setText(selectedCarInfo.LastLocation.Attributes.Sat + " Sat");

                                updateBattImage(selectedCarInfo.LastLocation.Attributes.BatteryLevel);
                                // A negative BatteryLevel shows no percentage text.
                                if (selectedCarInfo.LastLocation.Attributes.BatteryLevel < 0)
                                    txtBattery.setText("");
                                else
                                    txtBattery.setText(selectedCarInfo.LastLocation.Attributes.BatteryLevel + "%");

                                updateAccImage(selectedCarInfo.LastLocation.Attributes.Ignition, selectedCarInfo.LastLocation.Speed, selectedCarInfo.LastLocation.DeviceTime, selectedCarInfo.LastLocation.Attributes.Alarm);
                                if (polyLine != null) {
                                    polyLine.remove();
                                    polyLine = null;
                                }
                                selectedMarker = m;
                                targetedMarker = selectedMarker;
                                targetedCarInfo = selectedCarInfo;
                                m.showInfoWindow();
                                com.google.android.gms.maps.model.LatLng latLng = targetedMarker.getPosition();
                                Log.i("MapsActivity", "Tracking..." + selectedCarInfo.DeviceId);
                                Log.i("Websocket", "Tracking..." + selectedCarInfo.DeviceId);
                                // The camera jumps to zoom 18 at the car, then animates out to 15
                                // over 1000 ms.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
                                btnShareLink.setVisibility(View.VISIBLE);
                                btnCommand.setVisibility(View.VISIBLE);
                                btnCall.setVisibility(View.VISIBLE);
                                // Entering TRACKING puts the last known location in dualPoints[0]
                                // and prepares fresh dark-blue polyline options for the trail.
                                state = StateTypes.TRACKING;
                                dualPoints = new LocationInfo[2];
                                dualPoints[0] = targetedCarInfo.LastLocation;
                                rectOptions = new PolylineOptions();
                                rectOptions.color(Color.argb(255, 0, 0, 139));
                                break;
                            }
                        }
                    } else {
                        // Tapping a car icon blanks its own label and redraws every other label
                        // from its marker title. Only the selected car is left unlabeled.
                        for (CarInfo carInfo : CarsInfo) {
                            if (carInfo.TextMarkerId != null) {
                                if (carInfo.MarkerId.equals(marker.getId())) {
                                    for (Marker m : textMarkers) {
                                        if (carInfo.TextMarkerId.equals(m.getId())) {
                                            IconGenerator iconGenerator = new IconGenerator(mContext);
                                            iconGenerator.setColor(Color.TRANSPARENT);
                                            iconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                            iconGenerator.setTextAppearance(R.style.DarkBlueText);
                                            Bitmap bmap = iconGenerator.makeIcon("");
                                            try {
                                                m.setIcon(BitmapDescriptorFactory.fromBitmap(bmap));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            // continue skips the redraw below so the selected
                                            // car's label stays blank.
                                            continue;
                                        }
                                        IconGenerator iconGenerator = new IconGenerator(mContext);
                                        iconGenerator.setColor(Color.TRANSPARENT);
                                        iconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                        iconGenerator.setTextAppearance(R.style.DarkBlueText);
                                        Bitmap bmap = iconGenerator.makeIcon(m.getTitle());
                                        try {
                                            m.setIcon(BitmapDescriptorFactory.fromBitmap(bmap));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    mMap.setInfoWindowAdapter(new CarInfoWindowAdapter());
                                    double rotation = -marker.getRotation() * Math.PI / 180.0;
                                    float ay = (float) (0.5 + (0.5 * Math.sin(rotation)));
                                    float by = (float) (0.5 - (0.5 * Math.cos(rotation)));
                                    marker.setInfoWindowAnchor(ay - 0.1f, by);
                                    playBackSettingFragment.setVisibility(View.GONE);
                                    playBackControlLinearLayout.setVisibility(View.GONE);
                                    frmCarsList.setVisibility(View.GONE);
                                    selectedCarControlLinearLayout.setVisibility(View.VISIBLE);

                                    detailsFragment.setVisibility(View.VISIBLE);
                                    txtCarName.setText(carInfo.DeviceIMEI);

                                    updateSignalStrengthImage(carInfo.LastLocation.Status, carInfo.LastLocation.Attributes.Rssi);

                                    imgF3.setImageResource(android.R.color.transparent);
                                    if (Build.VERSION.SDK_INT >= 21)
                                        imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128, getApplicationContext().getTheme()));
                                    else
                                        imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128));

                                    if (Build.VERSION.SDK_INT >= 21)
                                        imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128, getApplicationContext().getTheme()));
                                    else
                                        imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128));
                                    updateAccImage(carInfo.LastLocation.Attributes.Ignition, carInfo.LastLocation.Speed, carInfo.LastLocation.DeviceTime, carInfo.LastLocation.Attributes.Alarm);

                                    f5LinearLayout.setVisibility(View.VISIBLE);
                                    showAddressLinearLayout.setVisibility(View.VISIBLE);

                                    updateStatus(carInfo.LastLocation.Status, carInfo.LastLocation.CurrentStateTimeSpan);

                                    txtF3.setText(getPersianDateTime(carInfo.LastLocation.DeviceTime, false));
                                    txtF4.setText(carInfo.LastLocation.Attributes.Sat + " Sat");


                                    if (carInfo.LastLocation.Attributes.BatteryLevel < 0)
                                        txtBattery.setText("");
                                    else
                                        txtBattery.setText(carInfo.LastLocation.Attributes.BatteryLevel + "%");

                                    updateAccImage(carInfo.LastLocation.Attributes.Ignition, carInfo.LastLocation.Speed, carInfo.LastLocation.DeviceTime, carInfo.LastLocation.Attributes.Alarm);
                                    updateBattImage(carInfo.LastLocation.Attributes.BatteryLevel);


                                    if (polyLine != null) {
                                        polyLine.remove();
                                        polyLine = null;
                                    }
                                    selectedMarker = marker;
                                    selectedCarInfo = carInfo;
                                    targetedMarker = selectedMarker;
                                    targetedCarInfo = selectedCarInfo;
                                    marker.showInfoWindow();
                                    com.google.android.gms.maps.model.LatLng latLng = targetedMarker.getPosition();
                                    Log.i("MapsActivity", "Tracking..." + selectedCarInfo.DeviceId);
                                    Log.i("Websocket", "Tracking..." + selectedCarInfo.DeviceId);
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
                                    btnShareLink.setVisibility(View.VISIBLE);
                                    btnCommand.setVisibility(View.VISIBLE);
                                    btnCall.setVisibility(View.VISIBLE);
                                    state = StateTypes.TRACKING;
                                    dualPoints = new LocationInfo[2];
                                    dualPoints[0] = targetedCarInfo.LastLocation;
                                    rectOptions = new PolylineOptions();
                                    rectOptions.color(Color.argb(255, 0, 0, 139));
                                }
                            }
                        }
                    }
                    // The list button is shown only when there are two or more cars.
                    if (CarsInfo.size() <= 1)
                        btnList.setVisibility(View.GONE);
                    else
                        btnList.setVisibility(View.VISIBLE);

                }
                // Returning true consumes the click, so the map skips its default centering and
                // info-window behaviour. Every window that appears here is opened explicitly by
                // this code.
                return true;
            }
        });
        btnUsersTreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bufferTimer != null) {
                    bufferTimer.cancel();
                    bufferTimer.purge();
                    bufferTimer = null;
                    hasBufferTimerStared = false;
                }

                // Listeners are removed before end() because end() reports onAnimationEnd to them.
                // Setting animator to null makes later isRunning and isPaused checks see no
                // animation.
                if (markerAnimation != null && markerAnimation.animator != null && markerAnimation.animator.isRunning()) {
                    markerAnimation.animator.removeAllListeners();
                    markerAnimation.animator.end();
                    markerAnimation.animator.cancel();
                    markerAnimation.animator = null;
                    Log.i("MapsActivity", "Animation Canceled");
                }
                progressDialog.setMessage("لطفا صبر کنید...");
                progressDialog.show();
                new AsyncCallMembersTreeWS(authenticatedCustomer.Token, authenticatedCustomer.UserId).execute();
            }
        });
        btnShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, ShareLinkActivity.class);
                startActivity(intent);
            }
        });
        btnCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, DeviceCommandActivity.class);
                startActivity(intent);
            }
        });
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MapsActivity", "simNumber:" + selectedCarInfo.DeviceSimNumber);
                // The dial prompt appears only when the SIM number is set and is neither empty nor
                // the literal text "null". Otherwise a dialog points the user to car editing to
                // add it.
                if (selectedCarInfo != null &&
                        selectedCarInfo.DeviceSimNumber != null &&
                        !selectedCarInfo.DeviceSimNumber.equals("") &&
                        !selectedCarInfo.DeviceSimNumber.equals("null")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setMessage("آیا برای تماس با ردیاب مطمئن هستید؟");
                    adb.setIcon(android.R.drawable.ic_dialog_alert);
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_DIAL opens the dialer with the number filled in; the user
                            // still places the call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + selectedCarInfo.DeviceSimNumber));
                            startActivity(callIntent);
                        }
                    });
                    adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    adb.show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage("شماره سیمکارت ردیاب برای خودروی " + selectedCarInfo.DeviceDeviceName + " ثبت نشده است." + "\n" + "برای ثبت سیمکارت ردیاب می توانید از بخش ویرایش خودرو اقدام کنید.");
                    dialog.setTitle("عدم ثبت سیمکارت ردیاب");
                    dialog.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dialog.show();
                }
            }
        });
        edtShowAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MapsActivity", "edtShowAddress Clicked");
                // The address is looked up at targetedMarker's position, so a car must be targeted
                // first.
                progressDialog.show();
                new AsyncCallWSAddress(targetedMarker.getPosition().latitude, targetedMarker.getPosition().longitude).execute();
            }
        });
        tblTitleDeviceLastUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click on this column sorts Down and later clicks toggle Down/Up. If
                // sorting was reset to None, the previous direction of this same column is
                // restored. The other columns' arrows are hidden and the list is rebuilt from
                // Sort().
                if (sortType == SortTypes.None && (previousSortType == SortTypes.Update_Down || previousSortType == SortTypes.Update_Up)) {
                    sortType = previousSortType;
                } else if (sortType == SortTypes.Update_Down) {
                    sortType = SortTypes.Update_Up;
                } else if (sortType == SortTypes.Update_Up) {
                    sortType = SortTypes.Update_Down;
                } else sortType = SortTypes.Update_Down;
                previousSortType = sortType;
                imgTitleDeviceNameSort.setVisibility(View.GONE);
                imgTitleDeviceStatusSort.setVisibility(View.GONE);
                if (sortType == SortTypes.Update_Down) {
                    imgTitleLastUpdateSort.setVisibility(View.VISIBLE);
                    imgTitleLastUpdateSort.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgTitleLastUpdateSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_down_48, getApplicationContext().getTheme()));
                    else
                        imgTitleLastUpdateSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_down_48));
                } else if (sortType == SortTypes.Update_Up) {
                    imgTitleLastUpdateSort.setVisibility(View.VISIBLE);
                    imgTitleLastUpdateSort.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgTitleLastUpdateSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_up_48, getApplicationContext().getTheme()));
                    else
                        imgTitleLastUpdateSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_up_48));
                }
                // The table and carViews are cleared together so they stay in step with the rows
                // created below.
                carsListTableLayout.removeAllViews();
                carViews.clear();
                for (CarInfo carInfo : Sort()) {
                    frmCarsList.setVisibility(View.VISIBLE);
                    CreateCarsListItem(carInfo.DeviceId, carInfo.MarkerId, carInfo.DeviceDeviceName, carInfo.LastLocation.CurrentStateTimeSpan, carInfo.LastLocation.Status, carInfo.LastLocation.Attributes.Ignition, carInfo.LastLocation.Speed);
                }
            }
        });
        tblTitleDeviceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortType == SortTypes.None && (previousSortType == SortTypes.Status_Down || previousSortType == SortTypes.Status_Up)) {
                    sortType = previousSortType;
                } else if (sortType == SortTypes.Status_Down) {
                    sortType = SortTypes.Status_Up;
                } else if (sortType == SortTypes.Status_Up) {
                    sortType = SortTypes.Status_Down;
                } else sortType = SortTypes.Status_Down;
                previousSortType = sortType;
                imgTitleLastUpdateSort.setVisibility(View.GONE);
                imgTitleDeviceNameSort.setVisibility(View.GONE);
                if (sortType == SortTypes.Status_Down) {
                    imgTitleDeviceStatusSort.setVisibility(View.VISIBLE);
                    imgTitleDeviceStatusSort.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgTitleDeviceStatusSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_down_48, getApplicationContext().getTheme()));
                    else
                        imgTitleDeviceStatusSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_down_48));
                } else if (sortType == SortTypes.Status_Up) {
                    imgTitleDeviceStatusSort.setVisibility(View.VISIBLE);
                    imgTitleDeviceStatusSort.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgTitleDeviceStatusSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_up_48, getApplicationContext().getTheme()));
                    else
                        imgTitleDeviceStatusSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_up_48));
                }
                carsListTableLayout.removeAllViews();
                carViews.clear();
                for (CarInfo carInfo : Sort()) {
                    frmCarsList.setVisibility(View.VISIBLE);
                    CreateCarsListItem(carInfo.DeviceId, carInfo.MarkerId, carInfo.DeviceDeviceName, carInfo.LastLocation.CurrentStateTimeSpan, carInfo.LastLocation.Status, carInfo.LastLocation.Attributes.Ignition, carInfo.LastLocation.Speed);
                }
            }
        });
        tblTitleDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortType == SortTypes.None && (previousSortType == SortTypes.Name_Down || previousSortType == SortTypes.Name_Up)) {
                    sortType = previousSortType;
                } else if (sortType == SortTypes.Name_Down) {
                    sortType = SortTypes.Name_Up;
                } else if (sortType == SortTypes.Name_Up) {
                    sortType = SortTypes.Name_Down;
                } else sortType = SortTypes.Name_Down;
                previousSortType = sortType;
                imgTitleLastUpdateSort.setVisibility(View.GONE);
                imgTitleDeviceStatusSort.setVisibility(View.GONE);
                if (sortType == SortTypes.Name_Down) {
                    imgTitleDeviceNameSort.setVisibility(View.VISIBLE);
                    imgTitleDeviceNameSort.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgTitleDeviceNameSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_down_48, getApplicationContext().getTheme()));
                    else
                        imgTitleDeviceNameSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_down_48));
                } else if (sortType == SortTypes.Name_Up) {
                    imgTitleDeviceNameSort.setVisibility(View.VISIBLE);
                    imgTitleDeviceNameSort.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgTitleDeviceNameSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_up_48, getApplicationContext().getTheme()));
                    else
                        imgTitleDeviceNameSort.setImageDrawable(getResources().getDrawable(R.drawable.sort_up_48));
                }
                carsListTableLayout.removeAllViews();
                carViews.clear();
                for (CarInfo carInfo : Sort()) {
                    frmCarsList.setVisibility(View.VISIBLE);
                    CreateCarsListItem(carInfo.DeviceId, carInfo.MarkerId, carInfo.DeviceDeviceName, carInfo.LastLocation.CurrentStateTimeSpan, carInfo.LastLocation.Status, carInfo.LastLocation.Attributes.Ignition, carInfo.LastLocation.Speed);
                }
            }
        });
        btnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapsActivity.this, UserNotificationActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        lnServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setMessage("دریافت اطلاعات از سرور ...");
                progressDialog.show();
                new AsyncCallGetServicesByCarIdWS(targetedCarInfo.DeviceId).execute();
            }
        });
        lnEditCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The targeted car's editable fields are passed as extras under these keys.
                Intent intent = new Intent(MapsActivity.this, CarEditingActivity.class);
                intent.putExtra("DeviceIMEI", targetedCarInfo.DeviceIMEI);
                intent.putExtra("DeviceName", targetedCarInfo.DeviceDeviceName);
                intent.putExtra("DeviceSimNumber", targetedCarInfo.DeviceSimNumber);
                intent.putExtra("DevicePlaque", targetedCarInfo.DevicePlaque);
                intent.putExtra("DeviceModel", targetedCarInfo.DeviceModel);
                intent.putExtra("DeviceIcon", targetedCarInfo.DeviceIcon);
                intent.putExtra("DeviceFuelPer100KM", targetedCarInfo.DeviceFuelPer100KM);
                intent.putExtra("DeviceActivateDateFa", targetedCarInfo.DeviceActivateDateFa);
                intent.putExtra("DeviceExpiryDateFa", targetedCarInfo.DeviceExpiryDateFa);
                startActivityForResult(intent, 0);
            }
        });
        lnHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving tracking for history stops all three timers and resets traffic and
                // satellite to default. It also hides the buttons that only apply while tracking.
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
                        hasBufferTimerStared = false;
                    }

                    rlNotificationButton.setVisibility(View.GONE);
                    btnList.setVisibility(View.GONE);
                    state = StateTypes.CUSTOMERCARSINFORECEIVED;
                    if (trafficType == TrafficTypes.TRAFFIC) {
                        if (Build.VERSION.SDK_INT >= 21)
                            btnTraffic.setImageDrawable(getResources().getDrawable(R.drawable.traffic_map_200, getApplicationContext().getTheme()));
                        else
                            btnTraffic.setImageDrawable(getResources().getDrawable(R.drawable.traffic_map_200));
                        trafficType = TrafficTypes.DEFAULT;
                        mMap.setTrafficEnabled(false);
                    }

                    if (mapType == MapTypes.SATELLITE) {
                        if (Build.VERSION.SDK_INT >= 21)
                            btnSatelliteOrDefault.setImageDrawable(getResources().getDrawable(R.drawable.satellite_map_104, getApplicationContext().getTheme()));
                        else
                            btnSatelliteOrDefault.setImageDrawable(getResources().getDrawable(R.drawable.satellite_map_104));
                        mapType = MapTypes.DEFAULT;
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                    btnTraffic.setVisibility(View.GONE);
                    btnShareLink.setVisibility(View.GONE);
                    btnCommand.setVisibility(View.GONE);
                    btnCall.setVisibility(View.GONE);
                    btnUsersTreeView.setVisibility(View.GONE);
                }
                // This runs in every state, so history always uses the most recent selection.
                targetedMarker = selectedMarker;
                targetedCarInfo = selectedCarInfo;

                showAddressLinearLayout.setVisibility(View.GONE);
                txtF5.setVisibility(View.VISIBLE);
                txtMovingState.setVisibility(View.VISIBLE);
                detailsFragment.setVisibility(View.GONE);
                playBackSettingFragment.setVisibility(View.VISIBLE);
            }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("MapsActivity", "btnPlayPause Animation Clicked.");
                // Starting playback resets speed to Rate3 (1000 ms, shown as "3"). The my-location
                // layer, fit button and zoom controls are hidden while it plays.
                if (!driverMode) {
                    driverMode = true;
                    btnPlayPause.setImageResource(android.R.color.transparent);
                    // Animator pause, resume and isPaused exist only from API 19. Older devices
                    // never take the resume path, so playback always restarts from the first
                    // point.
                    if (Build.VERSION.SDK_INT >= 19) {
                        btnPlayPause.setImageResource(R.drawable.green_stop_3_128);
                        txvRate.setTextColor(Color.WHITE);
                        // Zoom and marker reset happen only on a fresh start. Resuming a paused
                        // animation keeps its camera and marker.
                        if (markerAnimation == null || markerAnimation.animator == null ||
                                !markerAnimation.animator.isPaused())
                            mMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
                        if ((markerAnimation == null || markerAnimation.animator == null ||
                                !markerAnimation.animator.isPaused()) && driveMarker != null) {
                            driveMarker.remove();
                            driveMarker = null;
                            Log.i("MapsActivity", "Animation Marker removed & set to null");
                        }
                        btnFast.setImageResource(R.drawable.fast_forward_128);
                        btnSlow.setVisibility(View.VISIBLE);
                        btnSlow.setImageResource(R.drawable.fast_rewind_128);
                    } else {
                        btnPlayPause.setImageResource(R.drawable.green_stop_3_128);
                        txvRate.setTextColor(Color.WHITE);
                        if (driveMarker != null) {
                            driveMarker.remove();
                            driveMarker = null;
                        }
                        btnFast.setImageResource(R.drawable.fast_forward_128);
                        btnSlow.setVisibility(View.VISIBLE);
                        btnSlow.setImageResource(R.drawable.fast_rewind_128);
                    }
                    txvRate.setVisibility(View.VISIBLE);
                    btnFast.setEnabled(true);
                    btnSlow.setEnabled(true);
                    playBackRate = RateType.Rate3;
                    txvRate.setText("3");
                    if (markerAnimation != null) {
                        markerAnimation.AnimationDuration = playBackRate.getValue();
                    }
                    mMap.setMyLocationEnabled(false);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    btnFitZoom.setVisibility(View.GONE);
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                } else {
                    driverMode = false;
                    btnPlayPause.setImageResource(android.R.color.transparent);
                    btnPlayPause.setImageResource(R.drawable.green_play_3_128);
                    txvRate.setVisibility(View.GONE);
                    if (markerAnimation != null && markerAnimation.animator != null) {
                        // Stopping a running animation on API 19+ pauses it at Rate5 (250 ms). The
                        // fast button becomes a single-step "next" button and the slow button is
                        // hidden.
                        if (Build.VERSION.SDK_INT >= 19 && markerAnimation.animator.isRunning()) {
                            markerAnimation.animator.pause();
                            Log.i("MapsActivity", "Animation Paused");
                            btnFast.setEnabled(true);
                            playBackRate = RateType.Rate5;
                            markerAnimation.AnimationDuration = playBackRate.getValue();
                            btnFast.setImageResource(R.drawable.next_128);
                            btnSlow.setVisibility(View.INVISIBLE);
                        } else {
                            Log.i("MapsActivity", "Animation Ahan");
                            markerAnimation.animator.removeAllListeners();
                            markerAnimation.animator.end();
                            markerAnimation.animator.cancel();
                            markerAnimation.animator = null;
                            LatLngBounds.Builder b = new LatLngBounds.Builder();
                            for (int i = 0; i < routePoints.size(); i++) {
                                LatLng point = new LatLng(routePoints.get(i).X, routePoints.get(i).Y);
                                b.include(point);
                            }
                            LatLngBounds bounds = b.build();
                            // Bounds padding is 10% of screenWidth, e.g. 1080 px gives 108 px.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (screenWidth * 0.10)));
                            txtCarName.setText(selectedCarInfo.DeviceDeviceName);
                            txtTimeSpan.setTextColor(Color.BLACK);
                            txtF2.setTextColor(Color.BLACK);
                            txtTimeSpan.setText("");
                            txtF2.setText("");
                            txtF3.setTextColor(Color.BLACK);
                            txtF3.setText("");
                            txtF4.setText("");
                            txtF5.setText("");
                            playBackSettingFragment.setVisibility(View.GONE);
                            frmCarsList.setVisibility(View.GONE);
                            playBackControlLinearLayout.setVisibility(View.VISIBLE);
                            selectedCarControlLinearLayout.setVisibility(View.GONE);
                            detailsFragment.setVisibility(View.VISIBLE);
                            detailsFragment.setVisibility(View.VISIBLE);
                            f5LinearLayout.setVisibility(View.VISIBLE);
                            imgF5.setVisibility(View.VISIBLE);
                            try {
                                long interval = routePoints.get(routePoints.size() - 1).Attributes.Hours - routePoints.get(0).Attributes.Hours;
                                imgF2.setImageResource(android.R.color.transparent);
                                if (Build.VERSION.SDK_INT >= 21)
                                    imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232, getApplicationContext().getTheme()));
                                else
                                    imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232));
                                imgF2.setVisibility(View.VISIBLE);
                                if (interval >= 0) {
                                    txtF2.setText(formatInterval(interval));
                                } else
                                    txtF2.setText("-");
                            } catch (Exception ex) {
                                txtF2.setText("");
                            }
                            imgF3.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132, getApplicationContext().getTheme()));
                            else
                                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132));
                            double routeDistance = 0;
                            if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                                double totalDist = (double)
                                        (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance -
                                                routePoints.get(0).Attributes.TotalDistance);
                                routeDistance = totalDist / 1000;
                                txtF3.setText((int) routeDistance + " km");
                            } else
                                txtF3.setText("-");
                            imgF4.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512, getApplicationContext().getTheme()));
                            else
                                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512));
                            txtF4.setTextColor(Color.BLACK);
                            if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                                double fuelConsumption = routeDistance * selectedCarInfo.DeviceFuelPer100KM / 100;
                                txtF4.setText((int) fuelConsumption + " Litre");
                            } else
                                txtF4.setText("-");
                            double MaxSpeed = 0;
                            for (LocationInfo locationInfo : routePoints) {
                                MaxSpeed = Math.max(MaxSpeed, locationInfo.Speed);
                            }
                            imgF5.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128, getApplicationContext().getTheme()));
                            else
                                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128));
                            txtF5.setText((int) MaxSpeed + " km/h");
                            txtF5.setTextColor(Color.RED);
                            txtMovingState.setText("");
                            Log.i("MapsActivity", "Animation Stopped");
                        }
                    }
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    btnFitZoom.setVisibility(View.VISIBLE);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                }
                if (driverMode) {
                    // Playback needs more than two route points; with two or fewer nothing starts.
                    // The first two points set the initial camera direction.
                    if (routePoints.size() > 2) {
                        if (markerAnimation != null && Build.VERSION.SDK_INT >= 19 &&
                                markerAnimation.animator != null && markerAnimation.animator.isPaused()) {
                            markerAnimation.animator.resume();
                            Log.i("MapsActivity", "Animation Resumed");
                        } else {
                            Log.i("MapsActivity", "Animation Started Details and Marker Set");
                            showAddressLinearLayout.setVisibility(View.GONE);
                            imgF5.setImageResource(android.R.color.transparent);
                            f5LinearLayout.setVisibility(View.VISIBLE);
                            playBackRate = RateType.Rate3;
                            txvRate.setText("3");
                            if (markerAnimation != null) {
                                markerAnimation.AnimationDuration = playBackRate.getValue();
                            }
                            playBackSettingFragment.setVisibility(View.GONE);
                            playBackControlLinearLayout.setVisibility(View.VISIBLE);
                            selectedCarControlLinearLayout.setVisibility(View.GONE);
                            playBackRateLinearLayout.setVisibility(View.VISIBLE);
                            detailsFragment.setVisibility(View.VISIBLE);
                            imgF2.setVisibility(View.VISIBLE);
                            imgF2.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF2.setImageDrawable(getResources().getDrawable(R.drawable.speed_128, getApplicationContext().getTheme()));
                            else
                                imgF2.setImageDrawable(getResources().getDrawable(R.drawable.speed_128));
                            imgF3.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128, getApplicationContext().getTheme()));
                            else
                                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128));
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128, getApplicationContext().getTheme()));
                            else
                                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128));
                            imgF5.setImageResource(android.R.color.transparent);
                            if (Build.VERSION.SDK_INT >= 21)
                                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.acc_on_128, getApplicationContext().getTheme()));
                            else
                                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.acc_on_128));
                            // polyLine is built from rectOptions, which is only created when a car
                            // enters tracking.
                            polyLine = mMap.addPolyline(rectOptions);
                            LatLng startPos = new LatLng(routePoints.get(0).X, routePoints.get(0).Y);
                            LatLng finalPos = new LatLng(routePoints.get(1).X, routePoints.get(1).Y);
                            setupCameraPositionForMovement(startPos, finalPos);
                            MarkerOptions options = new MarkerOptions().title(targetedCarInfo.DeviceDeviceName).position(startPos);
                            if (driveMarker == null) {
                                // The icon resource name is DeviceIcon with '-' turned into '_'
                                // and the extension removed, so "car-red.png" becomes "car_red". A
                                // name with no '.' makes substring throw and falls back to
                                // "car_y". A failed resource lookup also falls back to car_y.
                                String iconName = selectedCarInfo.DeviceIcon.replace('-', '_');
                                try {
                                    iconName = iconName.substring(0, iconName.lastIndexOf('.'));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    iconName = "car_y";
                                }
                                Log.i("MapsActivity", iconName);
                                int DeviceIconId = getResId(iconName, R.drawable.class);
                                try {
                                    options.icon(BitmapDescriptorFactory.fromResource(DeviceIconId));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_y));
                                }
                            }
                            driveMarker = mMap.addMarker(options);
                            driveMarker.setFlat(true);
                            driveMarker.setPosition(startPos);
                            // The marker is flat and centre-anchored, so setting Course rotates
                            // the icon about its middle on the map plane.
                            driveMarker.setAnchor(0.5f, 0.5f);
                            driveMarker.setRotation((float) routePoints.get(0).Course);
                            // A new MarkerAnimation is created on every fresh start. Keeping
                            // progress is only possible through the paused branch above.
                            markerAnimation = new MarkerAnimation(playBackRate.getValue());
                            markerAnimation.animateLine(routePoints, mMap, driveMarker, targetedCarInfo, context, state, false);
                        }
                    }
                }
            }
        });
        edtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One Dialog serves all four pickers. setContentView swaps its layout each time,
                // and the Set listener goes on the newly inflated button.
                dialog.setContentView(R.layout.persian_date_picker_dialog);
                dialog.setTitle("Select Start Date");
                dialog.show();
                Button set = dialog.findViewById(R.id.btnSet);
                startPersianDatePicker = dialog.findViewById(R.id.pdp);
                startPersianDatePicker.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PersianCalendar persianCalendar = startPersianDatePicker.getDisplayPersianDate();
                        dialog.dismiss();
                        edtStartDate.setText(persianCalendar.getPersianShortDate());
                        Date date = startPersianDatePicker.getDisplayDate();
                        // dateFormat uses Locale.US, so the stored date is always yyyy-MM-dd with
                        // Latin digits.
                        startDate = dateFormat.format(date);
                        Log.i("MapsActivity", startDate);
                    }
                });
            }
        });
        edtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setContentView(R.layout.persian_date_picker_dialog);
                dialog.setTitle("Select End Date");
                dialog.show();
                Button set = dialog.findViewById(R.id.btnSet);
                endPersianDatePicker = dialog.findViewById(R.id.pdp);
                endPersianDatePicker.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PersianCalendar persianCalendar = endPersianDatePicker.getDisplayPersianDate();
                        dialog.dismiss();
                        edtEndDate.setText(persianCalendar.getPersianShortDate());
                        Date date = endPersianDatePicker.getDisplayDate();
                        endDate = dateFormat.format(date);
                    }
                });
            }
        });
        edtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setContentView(R.layout.time_picker_dialog);
                dialog.setTitle("Select Start Time");
                dialog.show();
                Button set = dialog.findViewById(R.id.btnSet);
                startTimePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
                startTimePicker.setIs24HourView(true);
                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTime(startTimePicker);
                        dialog.dismiss();
                    }
                });
            }
        });
        edtEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.setContentView(R.layout.time_picker_dialog);
                dialog.setTitle("Select End Time");
                dialog.show();
                Button set = dialog.findViewById(R.id.btnSet);
                endTimePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
                endTimePicker.setIs24HourView(true);
                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTime(endTimePicker);
                        dialog.dismiss();
                    }
                });
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request times are the date plus a time suffix, e.g. "yyyy-MM-dd" + "T00:00:00Z",
                // passed through OffsetConvertorTime.
                String startTimeString = startDate + startTime;
                String startTimeShamsi = OffsetConvertorTime(startTimeString);
                Log.i("MapsActivity", startTimeShamsi);
                String endTimeString = endDate + endTime;
                String endTimeShamsi = OffsetConvertorTime(endTimeString);
                Log.i("MapsActivity", endTimeShamsi);

                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    Date startTime = simpleDateFormat.parse(startTimeShamsi);
                    Date endTime = simpleDateFormat.parse(endTimeShamsi);
                    // The end must be strictly after the start, so equal times are rejected too. A
                    // parse failure is swallowed and the request is still sent.
                    if (endTime.compareTo(startTime) <= 0) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setMessage("تاریخ پایان باید از تاریخ آغاز بزرگتر باشد.");
                        dialog.setTitle("خطا");
                        dialog.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        dialog.show();
                        return;
                    }
                } catch (Exception ex) {
                }

                // The map is cleared so the previous route's markers and polyline are gone before
                // the new route loads.
                if (mMap != null)
                    mMap.clear();
                progressDialog.setMessage("دریافت اطلاعات از سرور ...");
                progressDialog.show();
                AsyncCallRouteInfoWS taskPlayBackInfo = new AsyncCallRouteInfoWS(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
                taskPlayBackInfo.execute();
            }
        });
        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Today runs from 00:00:00 to 23:59:59 of the device's current date.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String starttime = df.format(new Date()) + "T" + "00:00:00Z";
                String startTimeShamsi = OffsetConvertorTime(starttime);
                String endtime = df.format(new Date()) + "T" + "23:59:59Z";
                String endTimeShamsi = OffsetConvertorTime(endtime);
                Log.i("MapsActivity", startTimeShamsi + " to " + endTimeShamsi);
                if (mMap != null)
                    mMap.clear();
                progressDialog.setMessage("دریافت اطلاعات از سرور ...");
                progressDialog.show();
                AsyncCallRouteInfoWS taskPlayBackInfo = new AsyncCallRouteInfoWS(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
                taskPlayBackInfo.execute();

            }
        });

        btnYesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar2 = Calendar.getInstance();
                // add() on DAY_OF_YEAR carries into the year, so on the first day of a year it
                // gives the last day of the year before.
                calendar2.add(Calendar.DAY_OF_YEAR, -1);
                String starttime = df.format(calendar2.getTime()) + "T" + "00:00:00Z";
                String startTimeShamsi = OffsetConvertorTime(starttime);
                String endtime = df.format(calendar2.getTime()) + "T" + "23:59:59Z";
                String endTimeShamsi = OffsetConvertorTime(endtime);
                Log.i("MapsActivity", startTimeShamsi + " to " + endTimeShamsi);
                if (mMap != null)
                    mMap.clear();
                progressDialog.setMessage("دریافت اطلاعات از سرور ...");
                progressDialog.show();
                AsyncCallRouteInfoWS taskPlayBackInfo = new AsyncCallRouteInfoWS(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
                taskPlayBackInfo.execute();
            }
        });
        btnThisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleDateFormat df3 = new SimpleDateFormat("EEE");
                String curDay = df3.format(new Date());
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                // If the default locale's "EEE" name for today is "sat", the range starts today.
                // Otherwise the calendar is moved back rollDays days to the most recent Saturday,
                // where the week starts.
                if (!curDay.toLowerCase().equals("sat")) {
                    int desiredDayOfWeek = Calendar.SATURDAY;
                    int currentDayOfWeek = calendar.get(calendar.DAY_OF_WEEK);
                    int rollDays = (currentDayOfWeek - desiredDayOfWeek + 7) % 7;
                    calendar.add(calendar.DAY_OF_WEEK, -rollDays);
                }
                String starttime = df.format(calendar.getTime()) + "T" + "00:00:00Z";
                String startTimeShamsi = OffsetConvertorTime(starttime);
                String endtime = df.format(new Date()) + "T" + "23:59:59Z";
                String endTimeShamsi = OffsetConvertorTime(endtime);
                if (mMap != null)
                    mMap.clear();
                progressDialog.setMessage("دریافت اطلاعات از سرور ...");
                progressDialog.show();
                AsyncCallRouteInfoWS taskPlayBackInfo = new AsyncCallRouteInfoWS(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
                taskPlayBackInfo.execute();
            }
        });

        btnThisMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                persianCalendar = new PersianCalendar();
                // The range starts today minus (getPersianDay() - 1) days. A value of 12 moves
                // back 11 days, so the range covers 12 days ending today.
                int daysInMonth = persianCalendar.getPersianDay();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -daysInMonth + 1);
                df.format(calendar.getTime());
                String starttime = df.format(calendar.getTime()) + "T" + "00:00:00Z";
                String startTimeShamsi = OffsetConvertorTime(starttime);
                String endtime = df.format(new Date()) + "T" + "23:59:59Z";
                String endTimeShamsi = OffsetConvertorTime(endtime);
                if (mMap != null)
                    mMap.clear();
                // This replaces the shared progressDialog, so later show and dismiss calls act on
                // the new instance.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("دریافت اطلاعات از سرور ...");
                progressDialog.show();
                AsyncCallRouteInfoWS taskPlayBackInfo = new AsyncCallRouteInfoWS(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
                taskPlayBackInfo.execute();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playBackSettingFragment.setVisibility(View.GONE);
                showAddressLinearLayout.setVisibility(View.VISIBLE);
                if (mMap != null)
                    mMap.clear();
                Log.i("MapsActivity", "targetedMarker " + targetedMarker.getPosition().latitude + ":" + targetedMarker.getPosition().longitude);
                progressDialog.setMessage("لطفا صبر کنید...");
                progressDialog.show();
                // Going back reloads the car list for selectedUserId. The notification button
                // appears only when at least one notification is stored.
                new AsyncCallCustomerCarsInfoWS(selectedUserId).execute();
                if (notificationInfos.size() >= 1)
                    rlNotificationButton.setVisibility(View.VISIBLE);
                btnFitZoom.setVisibility(View.GONE);
                if (CarsInfo != null && CarsInfo.size() <= 1)
                    btnList.setVisibility(View.GONE);
                else
                    btnList.setVisibility(View.VISIBLE);
                btnSatelliteOrDefault.setVisibility(View.VISIBLE);
                btnTraffic.setVisibility(View.VISIBLE);
                btnUsersTreeView.setVisibility(View.VISIBLE);
                // Leaving playback clears the single-step flag so a later resume plays normally.
                oneStepPlay = false;
            }
        });
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("MapsActivity", "Go to PlayBack Setting Activity");
                Intent intent = new Intent(context, PlayBackSettingActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        btnBackFromPlayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only in route mode is an existing animator torn down. Listeners are removed
                // first so end() does not reach them.
                if (state == StateTypes.ROUTERECEIVED && markerAnimation != null && markerAnimation.animator != null) {
                    Log.i("MapsActivity", "Animation Canceling...");
                    markerAnimation.animator.removeAllListeners();
                    markerAnimation.animator.end();
                    markerAnimation.animator.cancel();
                    markerAnimation.animator = null;
                    Log.i("MapsActivity", "Animation Cleared");
                }
                driverMode = false;
                // Leaving playback resets the speed to Rate3 and restores the play, fast and slow
                // icons. Fast and slow are re-enabled only when the rate bar is visible.
                playBackRate = RateType.Rate3;
                txvRate.setText("3");
                if (markerAnimation != null) {
                    markerAnimation.AnimationDuration = playBackRate.getValue();
                }
                btnPlayPause.setImageResource(R.drawable.green_play_3_128);
                btnFast.setImageResource(R.drawable.fast_forward_128);
                btnSlow.setImageResource(R.drawable.fast_rewind_128);
                btnSlow.setVisibility(View.VISIBLE);
                if (playBackRateLinearLayout.getVisibility() == View.VISIBLE) {
                    btnFast.setEnabled(true);
                    btnSlow.setEnabled(true);
                }
                if (driveMarker != null)
                    driveMarker.remove();
                driveMarker = null;
                detailsFragment.setVisibility(View.GONE);
                playBackSettingFragment.setVisibility(View.VISIBLE);
                // LatLngBounds.Builder.build() throws when nothing was included, so, as in btnFitZoom,
                // the camera is fitted only to a non-empty routePoints.
                LatLngBounds.Builder b = new LatLngBounds.Builder();
                for (int i = 0; i < routePoints.size(); i++) {
                    LatLng point = new LatLng(routePoints.get(i).X, routePoints.get(i).Y);
                    b.include(point);
                }
                if (routePoints.size() > 0) {
                    LatLngBounds bounds = b.build();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (screenWidth * 0.10)));
                }
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                btnFitZoom.setVisibility(View.VISIBLE);
                mMap.getUiSettings().setZoomControlsEnabled(true);
            }
        });
        btnFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MapsActivity", "Animation Fast Button Clicked");
                if (markerAnimation == null)
                    Log.i("MapsActivity", "Marker Animation is Null");
                if (markerAnimation != null && markerAnimation.animator == null)
                    Log.i("MapsActivity", "Animator is Null");
                if (markerAnimation != null && markerAnimation.animator != null && Build.VERSION.SDK_INT >= 19 &&
                        markerAnimation.animator.isPaused())
                    Log.i("MapsActivity", "Animator is Paused");
                // While paused, fast resumes the animator with oneStepPlay set; this path is
                // logged as a single step.
                if (markerAnimation != null && markerAnimation.animator != null && Build.VERSION.SDK_INT >= 19 &&
                        markerAnimation.animator.isPaused()) {
                    Log.i("MapsActivity", "AnimationGoOneStep");
                    markerAnimation.animator.resume();
                    oneStepPlay = true;
                } else {
                    if (state == StateTypes.ROUTERECEIVED && driverMode && markerAnimation != null && markerAnimation.animator != null) {
                        Log.i("MapsActivity", "AnimationDuration:" + markerAnimation.AnimationDuration + " PlayBackRate:" + playBackRate.getValue() + " Rate at first:" + RateType.values()[RateType.values().length - 1].getValue());
                        // next() is only called while the current value is above Rate6's 100 ms.
                        // The label is the digit after "Rate", e.g. "Rate4".substring(4) is "4".
                        if (playBackRate.getValue() > RateType.values()[RateType.values().length - 1].getValue()) {
                            playBackRate = playBackRate.next();
                            Log.i("MapsActivity", "PlayBackRate:" + playBackRate.getValue());
                            markerAnimation.AnimationDuration = playBackRate.getValue();
                            Log.i("MapsActivity", "AnimationDuration:" + markerAnimation.AnimationDuration);
                            txvRate.setText(playBackRate.toString().substring(4));
                        }
                        if (playBackRate.getValue() == RateType.values()[RateType.values().length - 1].getValue()) {
                            btnFast.setEnabled(false);
                            btnFast.setImageResource(R.drawable.fast_forward_disabled_128);
                        }
                        // At the fastest rate, a zoom of 15 or more is reduced by 2 levels.
                        if (playBackRate.getValue() == RateType.values()[RateType.values().length - 1].getValue()  && mMap.getCameraPosition().zoom >= 15f) {
                            mMap.moveCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 2f));
                        }
                        btnSlow.setEnabled(true);
                        btnSlow.setImageResource(R.drawable.fast_rewind_128);
                    }
                }
            }
        });
        btnSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == StateTypes.ROUTERECEIVED && driverMode && markerAnimation != null && markerAnimation.animator != null) {
                    Log.i("MapsActivity", "AnimationDuration:" + markerAnimation.AnimationDuration + " PlayBackRate:" + playBackRate.getValue() + " Rate at first:" + RateType.values()[0].getValue());
                    btnSlow.setEnabled(true);
                    // Slowing compares AnimationDuration with Rate1's 2000 ms and steps back one
                    // rate. Reaching 2000 ms disables the button, so previous() is never called on
                    // Rate1.
                    if (markerAnimation.AnimationDuration < RateType.values()[0].getValue()) {
                        playBackRate = playBackRate.previous();
                        Log.i("MapsActivity", "PlayBackRate:" + playBackRate.getValue());
                        markerAnimation.AnimationDuration = playBackRate.getValue();
                        Log.i("MapsActivity", "AnimationDuration:" + markerAnimation.AnimationDuration);
                        txvRate.setText(playBackRate.toString().substring(4));
                    }
                    if (markerAnimation.AnimationDuration == RateType.values()[0].getValue()) {
                        btnSlow.setEnabled(false);
                        btnSlow.setImageResource(R.drawable.fast_rewind_disabled_128);
                    }
                    btnFast.setEnabled(true);
                    btnFast.setImageResource(R.drawable.fast_forward_128);
                }
            }
        });
        btnFitZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == StateTypes.ROUTERECEIVED && routePoints.size() > 0) {
                    LatLngBounds.Builder b = new LatLngBounds.Builder();
                    for (int i = 0; i < routePoints.size(); i++) {
                        LatLng point = new LatLng(routePoints.get(i).X, routePoints.get(i).Y);
                        b.include(point);
                    }
                    LatLngBounds bounds = b.build();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (screenWidth * 0.10)));
                }
            }
        });
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLngBounds.Builder b = new LatLngBounds.Builder();
                for (Marker marker : markers) {
                    b.include(marker.getPosition());
                }
                carsListTableLayout.removeAllViews();
                carViews.clear();
                for (CarInfo carInfo : Sort()) {
                    frmCarsList.setVisibility(View.VISIBLE);
                    CreateCarsListItem(carInfo.DeviceId, carInfo.MarkerId, carInfo.DeviceDeviceName, carInfo.LastLocation.CurrentStateTimeSpan, carInfo.LastLocation.Status, carInfo.LastLocation.Attributes.Ignition, carInfo.LastLocation.Speed);
                }
                if (trackTimer != null) {
                    trackTimer.cancel();
                    trackTimer.purge();
                    trackTimer = null;
                }
                if (bufferTimer != null) {
                    bufferTimer.cancel();
                    bufferTimer.purge();
                    bufferTimer = null;
                    hasBufferTimerStared = false;
                }
                state = StateTypes.CUSTOMERCARSINFORECEIVED;
                if(selectedCarInfo != null && selectedMarker != null && selectedMarker.isInfoWindowShown()) selectedMarker.hideInfoWindow();
                for (CarInfo carInfo : CarsInfo){
                    if(carInfo.TextMarkerId != null) {
                        for (Marker m : textMarkers) {
                            if (carInfo.TextMarkerId.equals(m.getId())) {
                                double rotation = -carInfo.LastLocation.Course * Math.PI / 180.0;
                                float by = (float) (0.5 - (0.5 * Math.cos(rotation)));
                                m.setAnchor(0.5f, 1.9f - by);
                                m.setPosition(new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y));

                                IconGenerator iconGenerator = new IconGenerator(mContext);
                                iconGenerator.setColor(Color.TRANSPARENT);
                                iconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                iconGenerator.setTextAppearance(R.style.DarkBlueText);
                                Bitmap bmap = iconGenerator.makeIcon(carInfo.DeviceDeviceName);
                                try {
                                    m.setIcon(BitmapDescriptorFactory.fromBitmap(bmap));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                    // Selection and targeting are cleared, so anything that reads targetedCarInfo
                    // needs a new car tap first.
                    selectedMarker = null;
                    targetedMarker = null;
                    selectedCarInfo = null;
                    targetedCarInfo = null;
                    if (markers != null && markers.size() > 0) {
                        // With at least one car marker, the camera fits all cars with 20 px
                        // padding, then animates one zoom level out over 1000 ms. The size check
                        // keeps build() from running on an empty builder.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 20);
                        mMap.moveCamera(cu);
                        mMap.animateCamera(cu);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                mMap.getCameraPosition().target,
                                mMap.getCameraPosition().zoom - 1), 1000, null);
                        detailsFragment.setVisibility(View.GONE);
                    }
                }
                btnShareLink.setVisibility(View.GONE);
                btnCommand.setVisibility(View.GONE);
                btnCall.setVisibility(View.GONE);
            }
        });
        btnSatelliteOrDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapType == MapTypes.SATELLITE) {
                    if (Build.VERSION.SDK_INT >= 21)
                        btnSatelliteOrDefault.setImageDrawable(getResources().getDrawable(R.drawable.satellite_map_104, getApplicationContext().getTheme()));
                    else
                        btnSatelliteOrDefault.setImageDrawable(getResources().getDrawable(R.drawable.satellite_map_104));
                    mapType = MapTypes.DEFAULT;
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else if (mapType == MapTypes.DEFAULT) {
                    if (Build.VERSION.SDK_INT >= 21)
                        btnSatelliteOrDefault.setImageDrawable(getResources().getDrawable(R.drawable.default_map_104, getApplicationContext().getTheme()));
                    else
                        btnSatelliteOrDefault.setImageDrawable(getResources().getDrawable(R.drawable.default_map_104));
                    mapType = MapTypes.SATELLITE;
                    // HYBRID shows satellite imagery with map labels on top.
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
        });

        btnTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trafficType == TrafficTypes.TRAFFIC) {
                    if (Build.VERSION.SDK_INT >= 21)
                        btnTraffic.setImageDrawable(getResources().getDrawable(R.drawable.traffic_map_200, getApplicationContext().getTheme()));
                    else
                        btnTraffic.setImageDrawable(getResources().getDrawable(R.drawable.traffic_map_200));
                    trafficType = TrafficTypes.DEFAULT;
                    mMap.setTrafficEnabled(false);
                } else if (trafficType == TrafficTypes.DEFAULT) {
                    if (Build.VERSION.SDK_INT >= 21)
                        btnTraffic.setImageDrawable(getResources().getDrawable(R.drawable.default_map_200, getApplicationContext().getTheme()));
                    else
                        btnTraffic.setImageDrawable(getResources().getDrawable(R.drawable.default_map_200));
                    trafficType = TrafficTypes.TRAFFIC;
                    mMap.setTrafficEnabled(true);
                }
            }
        });
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
    }


    /**
     * In TRACKING the line starts at dualPoints[0]; otherwise it is seeded with the first route
     * point only when the route has more than one point. X is latitude and Y is longitude, as the
     * parsers fill them. rectOptions must be set first.
     */
    private Polyline initializePolyLine() {

        if (state == StateTypes.TRACKING) {
            rectOptions.add(new LatLng(dualPoints[0].X, dualPoints[0].Y));
        } else {
            if (routePoints.size() > 1) {
                rectOptions.add(new LatLng(routePoints.get(0).X, routePoints.get(0).Y));
            }
        }
        return mMap.addPolyline(rectOptions);
    }

    /**
     * Points are ignored while a route is shown, and nothing happens until polyLine has been
     * assigned.
     */
    public static void updatePolyLine(com.google.android.gms.maps.model.LatLng newPoint) {

        if (state == StateTypes.ROUTERECEIVED)
            return;

        if (polyLine != null) {
            List<com.google.android.gms.maps.model.LatLng> points = polyLine.getPoints();
            points.add(newPoint);
            // The point list is written back with setPoints so the added vertex appears on the
            // map.
            polyLine.setPoints(points);
        }
    }

    /**
     * The camera moves to the old position facing the new one, offset by 20 degrees and fully
     * tilted. It keeps a zoom of 18 or closer and animates over one second.
     */
    private void setupCameraPositionForMovement(LatLng oldPos, LatLng newPos) {

        float bearing = bearingBetweenLatLngs(oldPos, newPos);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(oldPos)
                .bearing(bearing + 20)
                .tilt(90)
                .zoom(mMap.getCameraPosition().zoom >= 18 ? mMap.getCameraPosition().zoom : 18)
                .build();

        mMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition),
                1000,
                new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        Log.i("MapsActivity", "finished camera");
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("cancelling camera");
                    }
                });
    }

    public static Location convertLatLngToLocation(LatLng latLng) {
        // The provider name is arbitrary; only latitude and longitude are used.
        Location location = new Location("someLoc");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static float bearingBetweenLatLngs(LatLng begin, LatLng end) {
        Location beginL = convertLatLngToLocation(begin);
        Location endL = convertLatLngToLocation(end);

        // bearingTo gives degrees east of true north in the range -180 to 180.
        return beginL.bearingTo(endL);
    }

    public void setTime(TimePicker timePicker) {
        // getCurrentHour returns 24-hour values, 0 to 23.
        showTime(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
    }

    public void showTime(TimePicker timePicker, int hour, int minute) {
        if (timePicker == startTimePicker) {
            edtStartTime.setText(new StringBuilder()
                    .append(String.format("%02d", hour)).append(":")
                    .append(String.format("%02d", minute)));
        } else if (timePicker == endTimePicker) {
            edtEndTime.setText(new StringBuilder()
                    .append(String.format("%02d", hour)).append(":")
                    .append(String.format("%02d", minute)));
        }

        if (timePicker == startTimePicker) {
            // Start times get seconds 00 and end times 59 so the end minute is inclusive. For
            // example, 14:05 gives "T14:05:00Z" as a start and "T14:05:59Z" as an end. Locale.US
            // keeps ASCII digits in these query strings, while the display text above uses the
            // default locale.
            startTime = "T" + String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", minute) + ":00Z";
        } else if (timePicker == endTimePicker) {
            endTime = "T" + String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", minute) + ":59Z";
        }
    }

    /**
     * execute() blocks, so this must run off the main thread; Android rejects network calls on it.
     */
    public Customer checkAuthentication(String user, String pass) {
        String response = "";

        Log.i("MapsActivity", "checkAuthentication->user:" + user);

        OkHttpClient.Builder httpBuilder = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(40L, TimeUnit.SECONDS);

        OkHttpClient client = httpBuilder.build();
        Customer customer = new Customer();
        MediaType mediaType = MediaType.parse("application/json");

        // quote() escapes the credentials so they cannot break out of the JSON strings
        RequestBody body = RequestBody.create(mediaType, "{\r\n    \"username\" : " + JSONObject.quote(user) + ",\r\n    \"password\" : " + JSONObject.quote(pass) + "\r\n}");
        Request request = new Request.Builder()
                .url("https://tracking-server.example:44343/api/login/Authenticate")
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();

        Response okHttpResponse;
        try {
            // A connection or I/O failure returns null, which callers must tell apart from a
            // customer with isValid false.
            okHttpResponse = client.newCall(request).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            String jsonData;
            JSONObject jObject;
            Log.i("ServerResponse", "Parsing...");
            response = okHttpResponse.body().string();
            jsonData = response;
            if (response.contains("User not found")) {
                customer.isValid = false;
            } else if (response.contains("Password mismatch")) {
                customer.isValid = false;
            } else {
                customer.isValid = true;
                jObject = new JSONObject(jsonData);
                customer.Token = jObject.getString("token");
                jObject = new JSONObject(jObject.getString("user"));

                customer.UserId = jObject.getInt("id");
                try {
                    // getInt throws when parentId is missing or null, and that case is stored as a
                    // null ParentId rather than failing the whole login.
                    customer.UserParentId = jObject.getInt("parentId");
                } catch (Exception e) {
                    customer.UserParentId = null;
                }
                customer.UserTypeId = jObject.getInt("typeId");
                customer.UserUserName = jObject.getString("username");
                customer.UserPassword = jObject.getString("password");
                customer.UserFullName = jObject.getString("fullname");
                customer.UserGenderId = jObject.getInt("genderId");

                customer.UserMobile = jObject.getString("mobile");
                // org.json's getString returns the text "null" for a JSON null, so that value is
                // mapped to an empty string.
                if (customer.UserMobile.equals("null")) {
                    customer.UserMobile = "";
                }

                customer.UserWebsite = jObject.getString("website");
                customer.UserImage1 = jObject.getString("image1");
                customer.UserImage2 = jObject.getString("image2");

                customer.UserAddress = jObject.getString("address");
                customer.UserNationalCode = jObject.getString("nationalCode");

                try {
                    customer.UserTotalDeviceCount = jObject.getInt("totalDeviceCount");
                } catch (Exception e) {
                    customer.UserTotalDeviceCount = null;
                }
                try {
                    customer.UserOwningDeviceCount = jObject.getInt("owningDeviceCount");
                } catch (Exception e) {
                    customer.UserOwningDeviceCount = null;
                }
                // isParsed is set before email, isTrusted, type and gender are read, so a true
                // isParsed only guarantees the fields above this line; a later parse failure
                // leaves the rest unset.
                customer.isParsed = true;


                customer.UserEmail = jObject.getString("email");
                if (customer.UserEmail.equals("null")) {
                    customer.UserEmail = "";
                }

                customer.UserIsTrusted = jObject.getBoolean("isTrusted");
                customer.UserType = jObject.getString("type");
                customer.UserGender = jObject.getString("gender");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ServerResponse", "Could not parse malformed JSON");
        }

        // A network failure returns null, but a parse failure still returns this customer. If the
        // failure came after the valid branch was entered, isValid stays true and only the fields
        // read so far are filled.
        return customer;
    }


    public LocationInfo getCarInfo( String Token, int DeviceID) {

        OkHttpClient.Builder httpBuilder = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);

        OkHttpClient client = httpBuilder.build();

        MediaType mediaType = MediaType.parse("application/json");
        Request request = new Request.Builder()
                .url("https://tracking-server.example:44343/api/devices/GetDeviceWithLastPosition/" + DeviceID)
                .method("GET", null)
                .addHeader("Authorization", "Bearer " + Token)
                .build();
        Response response;
        JSONObject jObject;
        try {
            response = client.newCall(request).execute();
            String jsonData = response.body().string();
            jObject = new JSONObject(jsonData);

            LocationInfo locInfo = new LocationInfo();
            locInfo.X = jObject.getDouble("latitude");
            locInfo.Y = jObject.getDouble("longitude");
            locInfo.Course = jObject.getDouble("course");
            locInfo.DeviceTime = jObject.getString("deviceTime");
            locInfo.LastUpdateTime = jObject.getString("lastUpdateTime");
            locInfo.Speed = jObject.getDouble("speed");
            locInfo.Status = jObject.getString("status");
            locInfo.CurrentStateTimeSpan = jObject.getString("lastUpdate");
            // When lastUpdate contains this marker text it is replaced with a fixed text.
            // getCustomerCarsInfo applies the same rule to each entry.
            if (locInfo.CurrentStateTimeSpan.contains("\u062b\u0627\u0646\u06cc\u0647")){
                locInfo.CurrentStateTimeSpan = "\u062f\u0642\u06cc\u0642\u0647 0";
            }

            // A JSON null here reads as the text "null" and skips attribute parsing. A missing key
            // throws, and the whole call returns null.
            jsonData = jObject.getString("attributes");
            if (jsonData != null && !jsonData.equals("null") && !jsonData.equals("")){
                jObject = new JSONObject(jsonData);
                locInfo.Attributes.Sat = jObject.getInt("sat");
                locInfo.Attributes.Ignition = jObject.getBoolean("ignition");
                locInfo.Attributes.TotalDistance = jObject.getLong("totalDistance");
                locInfo.Attributes.Hours = jObject.getLong("hours");
                locInfo.Attributes.BatteryLevel = jObject.getDouble("batteryLevel");
                locInfo.Attributes.Motion = jObject.getBoolean("motion");
                locInfo.Attributes.Rssi = jObject.getInt("rssi");
                // alarm is optional. When it is missing, the field keeps its previous value.
                try{
                    locInfo.Attributes.Alarm = jObject.getString("alarm");
                }catch (Exception e1){}
            }
            return locInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any network or parse failure gives null, so callers must check before using the
        // location.
        return null;
    }


    public int getCustomerCarsInfo(String Token, int UserID) {
        CarInfo carInfo;
        int dCount = 0;
        Log.i("MapsActivity", "getCustomerCarsInfo");

        OkHttpClient.Builder httpBuilder = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(120 * 2l, TimeUnit.SECONDS);

        OkHttpClient client = httpBuilder.build();

        MediaType mediaType = MediaType.parse("application/json");
        Request request = new Request.Builder()
                .url("https://tracking-server.example:44343/api/devices/GetUserDevicesWithLastPosition/" + UserID)
                .method("GET", null)
                .addHeader("Authorization", "Bearer " + Token)
                .build();
        Response response;

        try {
            response = client.newCall(request).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            // -1 marks a network or parse failure; zero or more is the count of devices added.
            return -1;
        }

        try {
            Log.i("MapsActivity", "Parsing...");
            String jsonData = response.body().string();
            Log.i("MapsActivity", "jsonData" + jsonData);
            // Both shared collections are emptied before parsing, so a parse failure partway
            // leaves them holding only the entries added before it, while the method returns -1.
            cars.clear();
            // CarsInfo is static and must already be non-null before this call.
            CarsInfo.clear();

            JSONArray jArray = new JSONArray(jsonData);
            for (int i = 0; i < jArray.length(); i++) {
                // Pulling items from the array
                JSONObject jObject = jArray.getJSONObject(i);

                carInfo = new CarInfo();
                carInfo.LastLocation = new LocationInfo();
                carInfo.LastLocation.Attributes = new LocationAttributes();

                carInfo.LastLocation.X = jObject.getDouble("latitude");
                carInfo.LastLocation.Y = jObject.getDouble("longitude");
                carInfo.LastLocation.Course = jObject.getDouble("course");
                carInfo.LastLocation.DeviceTime = jObject.getString("deviceTime");
                carInfo.LastLocation.LastUpdateTime = jObject.getString("lastUpdateTime");
                Log.i("MapsActivity", "LastUpdateTime::" + carInfo.LastLocation.LastUpdateTime);
                carInfo.LastLocation.Speed = jObject.getDouble("speed");
                carInfo.LastLocation.Status = jObject.getString("status");
                carInfo.LastLocation.CurrentStateTimeSpan = jObject.getString("lastUpdate");
                if(carInfo.LastLocation.CurrentStateTimeSpan.contains("\u062b\u0627\u0646\u06cc\u0647")){
                    carInfo.LastLocation.CurrentStateTimeSpan = "\u062f\u0642\u06cc\u0642\u0647 0";
                }

                // The nested device object is read as text and parsed again as its own JSONObject.
                jObject = new JSONObject(jObject.getString("device"));
                carInfo.DeviceDeviceName = jObject.getString("deviceName");
                Log.i("MapsActivity", "DeviceName::" + carInfo.DeviceDeviceName + " Lat::" + carInfo.LastLocation.X + " Lng::" + carInfo.LastLocation.Y);
                carInfo.DeviceIMEI = jObject.getString("imei");
                carInfo.DeviceSimNumber = jObject.getString("simNumber");
                carInfo.DevicePlaque = jObject.getString("plaque");
                carInfo.DeviceModel = jObject.getString("model");
                carInfo.DeviceIcon = jObject.getString("iconName");
                carInfo.DeviceId = jObject.getInt("id");
                carInfo.DeviceFuelPer100KM = jObject.getDouble("fuelPer100km");
                carInfo.DeviceTraccarId = jObject.getInt("traccarId");
                carInfo.DeviceModelId = jObject.getInt("modelId");
                carInfo.DeviceUserId = jObject.getInt("userId");
                carInfo.DeviceSellDate = jObject.getString("sellDate");
                carInfo.DeviceSellDateFa = jObject.getString("sellDateFa");
                carInfo.DeviceActivateDate = jObject.getString("activateDate");
                carInfo.DeviceActivateDateFa = jObject.getString("activateDateFa");
                carInfo.DeviceVin = jObject.getString("vin");
                carInfo.DeviceChassis = jObject.getString("chassis");
                carInfo.DeviceIsEnabled = jObject.getBoolean("isEnabled");
                carInfo.DeviceEnableDate = jObject.getString("enableDate");
                carInfo.DeviceEnableDateFa = jObject.getString("enableDateFa");
                carInfo.DeviceStatus = jObject.getString("status");
                carInfo.DeviceFuelPer1H = jObject.getDouble("fuelPer1h");
                carInfo.DeviceExpiryDate = jObject.getString("expiryDate");
                carInfo.DeviceExpiryDateFa = jObject.getString("expiryDateFa");
                carInfo.DeviceUserName = jObject.getString("username");
                carInfo.DeviceFullName = jObject.getString("fullname");
                carInfo.DeviceGroup = jObject.getString("group");
                carInfo.DeviceIsPlatformOnly = jObject.getBoolean("isPlatformOnly");

                // attributes belong to the position entry, not to the nested device object
                jsonData = jArray.getJSONObject(i).getString("attributes");
                // try to parse JSON

                if (jsonData != null && !jsonData.equals("null") && !jsonData.equals("")) {
                    jObject = new JSONObject(jsonData);
                    carInfo.LastLocation.Attributes.Sat = jObject.getInt("sat");
                    carInfo.LastLocation.Attributes.Ignition = jObject.getBoolean("ignition");
                    carInfo.LastLocation.Attributes.TotalDistance = jObject.getLong("totalDistance");
                    carInfo.LastLocation.Attributes.Hours = jObject.getLong("hours");
                    carInfo.LastLocation.Attributes.BatteryLevel = jObject.getDouble("batteryLevel");
                    carInfo.LastLocation.Attributes.Motion = jObject.getBoolean("motion");
                    carInfo.LastLocation.Attributes.Rssi = jObject.getInt("rssi");
                    try{
                        carInfo.LastLocation.Attributes.Alarm = jObject.getString("alarm");
                    }catch (Exception e1){}
                } else {
                    // Only these fields get defaults when attributes are absent or "null";
                    // BatteryLevel, Motion and Rssi keep whatever a new LocationAttributes holds.
                    carInfo.LastLocation.Attributes.Sat = 0;
                    carInfo.LastLocation.Attributes.Ignition = false;
                    carInfo.LastLocation.Attributes.TotalDistance = 0l;
                    carInfo.LastLocation.Attributes.Hours = 0l;
                    carInfo.LastLocation.Attributes.Alarm = "";                }

                // Entries with an empty device name are neither stored nor counted, so dCount can
                // be lower than the array length. getString throws on a missing name, so it is
                // never null here.
                if (!"".equals(carInfo.DeviceDeviceName)) {
                    cars.put(carInfo.DeviceDeviceName, carInfo.DeviceId);
                    CarsInfo.add(carInfo);
                    dCount++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dCount = -1;
        }

        return dCount;
    }

    /**
     * Redraws a received route: start and end flags, event markers on the points between them, the
     * polyline, and the summary panel. It returns without touching the map unless state is
     * ROUTERECEIVED and routePoints has at least one point.
     */
    public void showImportantMarkers() {
        if (state == StateTypes.ROUTERECEIVED && routePoints.size() > 0) {
            // The preference default is 1, unlike the field's initial 2. The event flags below are
            // reloaded only when events are on; otherwise they keep earlier values but are not
            // read, because the event branch also requires status 1.
            showEventsStatus = preferences.getInt("ShowEventsStatus", 1);
            if (showEventsStatus == 1) {
                carStopping = preferences.getBoolean("CarStopping", true);
                carTurningOn = preferences.getBoolean("CarTurningOn", false);
                carTurningOff = preferences.getBoolean("CarTurningOff", false);
                incidentSpeed = preferences.getBoolean("IncidentSpeed", true);
                illegalSpeed = preferences.getBoolean("IllegalSpeed", true);
                incidentSpeedValue = preferences.getInt("IncidentSpeedValue", 140);
                illegalSpeedValue = preferences.getInt("IllegalSpeedValue", 120);
                carAlarm = preferences.getBoolean("CarAlarm", true);
                carDirection = preferences.getBoolean("CarDirection", false);
                carInPlaceOperation = preferences.getBoolean("CarInPlaceOperation", false);
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // clear() drops every marker and polyline on the map. The list is then emptied so
            // later index lookups only see markers made in this pass.
            mMap.clear();
            for (Marker marker : importantMarkers) {
                marker.remove();
            }
            importantMarkers.clear();

            rectOptions = new PolylineOptions();
            int colo = Color.argb(255, 0, 0, 139);
            rectOptions.color(colo);//DarkBlue


            // Playback needs at least one point between the start and end flags.
            if (routePoints.size() > 2) {
                playBackRateLinearLayout.setVisibility(View.VISIBLE);
            } else {
                playBackRateLinearLayout.setVisibility(View.INVISIBLE);
            }
            int currImportantMarkerIndex = 0;
            int currInPlaceOperationMarkerIndex = 0;
            String carStopStartTime = "";
            String carStopStartTimePersian = "";
            String carInPlaceOperationStartTime = "";
            String carInPlaceOperationStartTimePersian = "";
            String carStopEndTimePersian = "";
            String carWorkEndTimePersian = "";
            String carStopEndTime = "";
            String carWorkEndTime = "";
            String carStopInterval = "";
            String carInPlaceOperationInterval = "";
            // Points 0 and size-1 always get the START and END flags, so event markers only land
            // on interior points and the "i > 0" checks inside are always true. A one-point route
            // gets only START.
            for (int i = 0; i < routePoints.size(); i++) {

                LatLng latLng = new LatLng(routePoints.get(i).X, routePoints.get(i).Y);

                // In driver mode no points are added, so the polyline drawn at the end is empty,
                // but the bounds still cover every point.
                if (!driverMode) {
                    rectOptions.add(latLng);
                }

                builder.include(latLng);
                if (i == 0) {
                    mMap.addMarker(new MarkerOptions().position(latLng).title("START").icon(BitmapDescriptorFactory.fromResource(R.drawable.start_flagx_48))).showInfoWindow();
                } else if (i == routePoints.size() - 1) {
                    mMap.addMarker(new MarkerOptions().position(latLng).title("END")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_flag_48))
                    ).showInfoWindow();
                } else if (showEventsStatus == 1) {
                    // stop: ignition went off at this point
                    if (carStopping && i > 0) {

                        // Opens a stop on an ignition on-to-off edge. The marker first measures to
                        // the route end, and the index is kept so the matching off-to-on edge can
                        // retitle it.
                        if (routePoints.get(i).Attributes.Ignition == false && routePoints.get(i - 1).Attributes.Ignition == true) {
                            carStopStartTime = routePoints.get(i).DeviceTime;
                            // routeEndTime's trailing "Z" is replaced with the last point's text
                            // from its final '+', so the end time carries the same offset suffix
                            // as the device times.
                            if (!routeEndTime.equals("") && routeEndTime.contains("Z") && routePoints.get(routePoints.size() - 1).DeviceTime.contains("+")) {
                                carStopEndTime = routeEndTime.replace("Z", routePoints.get(routePoints.size() - 1).DeviceTime.substring(routePoints.get(routePoints.size() - 1).DeviceTime.lastIndexOf("+")));
                            } else {
                                carStopEndTime = routePoints.get(routePoints.size() - 1).DeviceTime;
                            }
                            try {
                                carStopStartTimePersian = "از: " + getPersianDateTime(carStopStartTime, true);
                            } catch (Exception ex) {
                                carStopStartTimePersian = carStopStartTime.replace("T", "");
                            }
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                                Date date1 = simpleDateFormat.parse(carStopStartTime);
                                Date date2 = simpleDateFormat.parse(carStopEndTime);
                                long difference = date2.getTime() - date1.getTime();
                                Log.i("MapsActivity", "date1:" + date1 + " date2:" + date2 + " diff:" + difference);
                                // The gap in whole seconds. Worked example:
                                // 93784 s gives 1 day, 7384 s left, then 2 h, 184 s left, then 3
                                // min and 4 s. That shows as days plus hours.
                                int differenceInTotalSeconds = (int) (difference / 1000L);

                                int days = differenceInTotalSeconds / (3600 * 24);
                                int differenceInHoursR = differenceInTotalSeconds - days * 86400;
                                int hours = differenceInHoursR / 3600;
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = differenceInMinutesR / 60;
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;

                                // Seven days or more shows days only; one to six days shows days
                                // and hours; under a day shows hours and minutes; under an hour
                                // shows minutes and seconds; under a minute shows seconds only. A
                                // negative gap of a day or more matches no branch and keeps the
                                // previous text.
                                if (days >= 7) {
                                    carStopInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carStopInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carStopInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carStopInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carStopInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Any parse failure shows the "unknown" label instead of an
                                // interval.
                                carStopInterval = "نامشخص";
                            }
                            Marker importantMarker = addImportantMarker(latLng, "توقف\n" + carStopStartTimePersian + "\nتا انتها\n" + carStopInterval, 240);
                            importantMarkers.add(importantMarker);
                            currImportantMarkerIndex = importantMarkers.size() - 1;
                        }
                        // end of stop: ignition came back on
                        if (routePoints.get(i).Attributes.Ignition == true && routePoints.get(i - 1).Attributes.Ignition == false && !carStopStartTime.equals("")) {
                            // carStopEndTime is shared with the in-place branch, which overwrites
                            // it with the route end. Both stop branches assign it before reading
                            // it.
                            carStopEndTime = routePoints.get(i).DeviceTime;
                            try {
                                carStopEndTimePersian = "تا: " + getPersianDateTime(carStopEndTime, true);
                            } catch (Exception ex) {

                                carStopEndTimePersian = carStopEndTime.replace("T", "");
                                int pos = carStopEndTimePersian.indexOf("+");
                                if (pos > 0)
                                    carStopEndTimePersian = carStopEndTimePersian.substring(0, pos);
                            }

                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                Date date1 = simpleDateFormat.parse(carStopStartTime);
                                Date date2 = simpleDateFormat.parse(carStopEndTime);


                                int differenceInTotalSeconds = (int) ((date2.getTime() - date1.getTime()) / (1000L));

                                int days = differenceInTotalSeconds / (3600 * 24);
                                int differenceInHoursR = differenceInTotalSeconds - days * 86400;
                                int hours = differenceInHoursR / 3600;
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = differenceInMinutesR / 60;
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;

                                if (days >= 7) {
                                    carStopInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carStopInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carStopInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carStopInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carStopInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                carStopInterval = "نامشخص";
                            }


                            // The marker is retitled from the open-ended form to the closed
                            // from/to form. Clearing the start time stops a second off-to-on edge
                            // from retitling it again.
                            importantMarkers.get(currImportantMarkerIndex).setTitle("توقف\n" + carStopStartTimePersian + "\n" + carStopEndTimePersian + "\n" + carStopInterval);
                            carStopStartTime = "";
                            carStopStartTimePersian = "";
                        }
                    }
                    // in-place operation: ignition on while standing (speed below 5)
                    if (carInPlaceOperation && i > 0) {

                        // Starts an in-place run when the ignition stays on and speed drops from 5
                        // or more to below 5. Point 0 cannot carry this marker, so a route that
                        // begins already idling with ignition on is opened at i == 1 using point
                        // 0's time and the "from the start" label.
                        if (
                                (routePoints.get(i).Attributes.Ignition == true && routePoints.get(i).Speed < 5.0 && routePoints.get(i - 1).Attributes.Ignition == true && routePoints.get(i - 1).Speed >= 5.0)
                                        ||
                                        (routePoints.get(0).Attributes.Ignition == true && routePoints.get(0).Speed < 5.0 && i==1)
                        ) {
                            carInPlaceOperationStartTime = routePoints.get(i).DeviceTime;
                            if (!routeEndTime.equals("") && routeEndTime.contains("Z") && routePoints.get(routePoints.size() - 1).DeviceTime.contains("+")) {
                                carStopEndTime = routeEndTime.replace("Z", routePoints.get(routePoints.size() - 1).DeviceTime.substring(routePoints.get(routePoints.size() - 1).DeviceTime.lastIndexOf("+")));
                            } else {
                                carStopEndTime = routePoints.get(routePoints.size() - 1).DeviceTime;
                            }
                            try {
                                if (routePoints.get(0).Attributes.Ignition == true && routePoints.get(0).Speed < 5.0 && i==1) {
                                    carInPlaceOperationStartTime = routePoints.get(0).DeviceTime;
                                    carInPlaceOperationStartTimePersian = "از ابتدا";
                                } else {
                                    carInPlaceOperationStartTimePersian = "از: " + getPersianDateTime(carInPlaceOperationStartTime, true);
                                }
                            } catch (Exception ex) {

                                carInPlaceOperationStartTimePersian = carInPlaceOperationStartTime.replace("T", "");
                            }
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                                Date date1 = simpleDateFormat.parse(carInPlaceOperationStartTime);
                                Date date2 = simpleDateFormat.parse(carStopEndTime);
                                int differenceInTotalSeconds = (int) ((date2.getTime() - date1.getTime()) / (1000L));

                                int days = differenceInTotalSeconds / (3600 * 24);
                                int differenceInHoursR = differenceInTotalSeconds - days * 86400;
                                int hours = differenceInHoursR / 3600;
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = differenceInMinutesR / 60;
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;

                                if (days >= 7) {
                                    carInPlaceOperationInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carInPlaceOperationInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carInPlaceOperationInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carInPlaceOperationInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carInPlaceOperationInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                carInPlaceOperationInterval = "نامشخص";
                            }


                            Marker importantMarker = addImportantMarker(latLng, "کارکرد درجا\n" + carInPlaceOperationStartTimePersian + "\nتا انتها\n" + carInPlaceOperationInterval, 30);
                            importantMarkers.add(importantMarker);
                            currInPlaceOperationMarkerIndex = importantMarkers.size() - 1;
                        }
                        // Ends an open in-place run when the previous point was idling with
                        // ignition on and this point either moves at 5 or more or has ignition
                        // off.
                        if (
                                (routePoints.get(i).Attributes.Ignition == true && routePoints.get(i).Speed >= 5.0
                                        || routePoints.get(i).Attributes.Ignition == false)
                                        && routePoints.get(i - 1).Attributes.Ignition == true && routePoints.get(i - 1).Speed < 5.0
                                        && !carInPlaceOperationStartTime.equals("")
                        ) {
                            carWorkEndTime = routePoints.get(i).DeviceTime;
                            try {
                                carWorkEndTimePersian = "تا: " + getPersianDateTime(carWorkEndTime, true);
                            } catch (Exception ex) {
                                carWorkEndTimePersian = carWorkEndTime.replace("T", "");
                                int pos = carWorkEndTimePersian.indexOf("+");
                                if (pos > 0)
                                    carWorkEndTimePersian = carWorkEndTimePersian.substring(0, pos);
                            }
                            // This is declared outside the try so the duration check below can
                            // read it. If parsing fails it stays 0, which also removes the marker.
                            long difference = 0L;

                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                Date date1 = simpleDateFormat.parse(carInPlaceOperationStartTime);
                                Date date2 = simpleDateFormat.parse(carWorkEndTime);

                                difference = date2.getTime() - date1.getTime();

                                int differenceInTotalSeconds = (int) (difference / (1000L));

                                int days = differenceInTotalSeconds / (3600 * 24);
                                int differenceInHoursR = differenceInTotalSeconds - days * 86400;
                                int hours = differenceInHoursR / 3600;
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = differenceInMinutesR / 60;
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;
                                if (days >= 7) {
                                    carInPlaceOperationInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carInPlaceOperationInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carInPlaceOperationInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carInPlaceOperationInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carInPlaceOperationInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                carInPlaceOperationInterval = "نامشخص";
                            }


                            importantMarkers.get(currInPlaceOperationMarkerIndex).setTitle("کارکرد درجا\n" + carInPlaceOperationStartTimePersian + "\n" + carWorkEndTimePersian + "\n" + carInPlaceOperationInterval);
                            // drop in-place operations shorter than three minutes
                            if ((int) difference / 1000 < 180) {
                                importantMarkers.get(currInPlaceOperationMarkerIndex).remove();
                            }
                            carInPlaceOperationStartTime = "";
                            carInPlaceOperationStartTimePersian = "";

                        }
                    }
                    // The ignition-on marker shares its point with a stop's end, and the
                    // ignition-off marker shares its point with a stop's start. The two are tilted
                    // in opposite directions.
                    if (carTurningOn && i > 0 && routePoints.get(i).Attributes.Ignition == true && routePoints.get(i - 1).Attributes.Ignition == false) {
                        Marker importantMarker = addImportantMarker(latLng, "روشن شدن خودرو", 120);
                        importantMarker.setRotation(15);
                        importantMarkers.add(importantMarker);
                    }
                    if (carTurningOff && i > 0 && routePoints.get(i).Attributes.Ignition == false && routePoints.get(i - 1).Attributes.Ignition == true) {
                        Marker importantMarker = addImportantMarker(latLng, "خاموش شدن خودرو", 0);
                        importantMarker.setRotation(345);
                        importantMarkers.add(importantMarker);
                    }
                    // Both limits are strict. With the 120 and 140 defaults, a point above 140
                    // gets both the illegal-speed and the incident-speed markers.
                    if (illegalSpeed && routePoints.get(i).Speed > illegalSpeedValue) {
                        Marker importantMarker = addImportantMarker(latLng, "سرعت غیرمجاز", 270);
                        importantMarkers.add(importantMarker);
                    }
                    if (incidentSpeed && routePoints.get(i).Speed > incidentSpeedValue) {
                        Marker importantMarker = addImportantMarker(latLng, "سرعت حادثه ساز", 300);
                        importantMarkers.add(importantMarker);
                    }
                    // Alarm texts that are empty or contain "null" are skipped.
                    if (carAlarm && !routePoints.get(i).Attributes.Alarm.equals("") && !routePoints.get(i).Attributes.Alarm.contains("null")) {
                        Marker importantMarker = addImportantMarker(latLng, routePoints.get(i).Attributes.Alarm, 60);
                        importantMarkers.add(importantMarker);
                    }
                }
            }
            // build() needs at least one included point; the size check at the top guarantees one.
            LatLngBounds bounds = builder.build();
            // The camera padding is 10% of the screen width.
            int padding = (int) (screenWidth * 0.1); // offset from edges of the map 10% of screen
            txtCarName.setText(selectedCarInfo.DeviceDeviceName);
            txtF2.setTextColor(Color.BLACK);
            txtF2.setText("");
            txtTimeSpan.setTextColor(Color.BLACK);
            txtTimeSpan.setText("");

            txtF3.setTextColor(Color.BLACK);
            txtF3.setText("");
            txtF4.setText("");
            txtF5.setText("");
            txtBattery.setText("");
            imgBattery.setImageResource(android.R.color.transparent);

            txtMovingState.setText("");
            playBackSettingFragment.setVisibility(View.GONE);
            playBackControlLinearLayout.setVisibility(View.VISIBLE);
            selectedCarControlLinearLayout.setVisibility(View.GONE);
            detailsFragment.setVisibility(View.VISIBLE);
            f5LinearLayout.setVisibility(View.VISIBLE);
            imgF5.setVisibility(View.VISIBLE);
            try {
                // Engine hours are the difference between the last and first points; a negative
                // difference shows "-".
                long hours = routePoints.get(routePoints.size() - 1).Attributes.Hours - routePoints.get(0).Attributes.Hours;
                imgF2.setImageResource(android.R.color.transparent);
                // The theme-aware getDrawable overload exists from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232, getApplicationContext().getTheme()));
                } else {
                    imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232));
                }

                imgF2.setVisibility(View.VISIBLE);
                if (hours >= 0) {
                    txtF2.setText(formatInterval(hours));
                } else {
                    txtF2.setText("-");
                }
            } catch (Exception e) {
                txtF2.setText("");
            }
            double totalKMDistance = 0;
            imgF3.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132, getApplicationContext().getTheme()));
            } else {
                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132));
            }

            // TotalDistance is divided by 1000 and shown as km, and only an increase is shown. For
            // example, 12345 gives "12 km"; the int cast truncates.
            if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                totalKMDistance = (double) (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance - routePoints.get(0).Attributes.TotalDistance) / (double) (1000);
                txtF3.setText((int) totalKMDistance + " km");
            } else {
                txtF3.setText("-");
            }
            imgF4.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512, getApplicationContext().getTheme()));
            } else {
                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512));
            }
            txtF4.setTextColor(Color.BLACK);

            // This uses the same condition as the distance, so totalKMDistance is set here. Worked
            // example: an untruncated 250 km at 8 per 100 km gives 20 Litre.
            if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                double fuel = (double) (totalKMDistance * (double) (selectedCarInfo.DeviceFuelPer100KM)) / (double) 100;
                txtF4.setText((int) fuel + " Litre");
            } else {
                txtF4.setText("-");
            }
            double criticalSpeed = 0;
            // The maximum covers every point, including start and end, and starts from 0.
            for (LocationInfo item : routePoints) {
                criticalSpeed = Math.max(criticalSpeed, item.Speed);
            }


            imgF5.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128, getApplicationContext().getTheme()));
            } else {
                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128));
            }
            txtF5.setTextColor(Color.RED);
            txtF5.setText((int) criticalSpeed + " km/h");
            txtMovingState.setText("");
            // The previously selected marker was removed by clear() above.
            selectedMarker = null;

            mMap.addPolyline(rectOptions);

            // The polyline is added before the camera is fitted to every route point.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));


        }
    }


    /**
     * Blocking POST that pulls a device's recorded positions between fromDate and toDate; call it
     * off the main thread, since Android rejects network calls there. The read timeout is 240 s,
     * against 60 s elsewhere, so long ranges can take their time.
     */
    public List<LocationInfo> getRouteInfo(String token, int customerCarId, String fromDate, String toDate) {
        List<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(240, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, "[{\r\n    \"deviceId\" : " + customerCarId + ",\r\n    \"From\" : \"" + fromDate + "\",\r\n    \"To\" : \"" + toDate + "\"\r\n}]");
        Request request = new Request.Builder()
                .url("https://tracking.example:44343/api/devices/PullPositions")
                .method("POST", body)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("Content-Type", "application/json")
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            // A failed or timed-out call gives an empty list rather than an exception, so callers
            // cannot tell "no positions" from "no connection".
            return locationInfoList;
        }
        // The result is all or nothing: a missing required key in any element throws, and the
        // catch below empties the list rather than returning the points parsed so far.
        try {
            locationInfoList.clear();

            String responseString = response.body().string();

            JSONArray loc_arr = new JSONArray(responseString);
            for (int j = 0; j < loc_arr.length(); j++) {
                JSONObject loc_obj = loc_arr.getJSONObject(j);
                LocationInfo locationInfo = new LocationInfo();
                locationInfo.X = loc_obj.getDouble("latitude");
                locationInfo.Y = loc_obj.getDouble("longitude");
                locationInfo.Course = loc_obj.getDouble("course");
                locationInfo.DeviceTime = loc_obj.getString("deviceTime");
                locationInfo.Speed = loc_obj.getDouble("speed");

                String att = loc_obj.getString("attributes");
                // The server may send attributes as a JSON null, which getString returns as the
                // text "null", or as an empty string; both take the defaults below. A missing
                // "attributes" key still throws and empties the whole list.
                if ((att != null) && (!att.equals("null")) && (!att.equals(""))) {
                    String responseAttr = loc_obj.getString("attributes");
                    JSONObject jsonAttr = new JSONObject(responseAttr);
                    locationInfo.Attributes.Sat = jsonAttr.getInt("sat");
                    locationInfo.Attributes.Ignition = jsonAttr.getBoolean("ignition");
                    locationInfo.Attributes.TotalDistance = jsonAttr.getLong("totalDistance");
                    locationInfo.Attributes.Hours = jsonAttr.getLong("hours");
                    locationInfo.Attributes.BatteryLevel = jsonAttr.getDouble("batteryLevel");
                    locationInfo.Attributes.Motion = jsonAttr.getBoolean("motion");
                    // "alarm" is optional; when it is absent, Alarm keeps whatever value
                    // LocationInfo was created with.
                    try {
                        locationInfo.Attributes.Alarm = jsonAttr.getString("alarm");

                    } catch (Exception e) {

                    }


                } else {
                    locationInfo.Attributes.Sat = 0;
                    locationInfo.Attributes.Ignition = false;
                    locationInfo.Attributes.TotalDistance = 0L;
                    locationInfo.Attributes.Hours = 0L;
                    // A point without attributes reports a full battery, not an unknown one, so it
                    // never shows as low.
                    locationInfo.Attributes.BatteryLevel = 100d;
                    locationInfo.Attributes.Motion = false;
                    locationInfo.Attributes.Alarm = "";
                }


                locationInfoList.add(locationInfo);

            }
        } catch (Exception e) {
            e.printStackTrace();
            locationInfoList.clear();
        }

        return locationInfoList;
    }


    public void details_clicked(View view) {
        switch (view.getId()) {
            case R.id.lnlF2: {
                // Each field's hint depends on what fills it: a trip summary when a route is
                // loaded and no marker is picked, driver values in driver mode, else the live car
                // details set by showInfo.
                if ((state == StateTypes.ROUTERECEIVED) && (!driverMode) && (selectedMarker == null)) {
                    Toast.makeText(context, "مدت زمان سفر", Toast.LENGTH_SHORT).show();
                } else if ((state == StateTypes.ROUTERECEIVED) && (driverMode)) {
                    Toast.makeText(context, "سرعت", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "وضعیت خودرو و آخرین بروزرسانی و قدرت سیگنال", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.lnlF3: {
                if ((state == StateTypes.ROUTERECEIVED) && (!driverMode) && (selectedMarker == null)) {
                    Toast.makeText(context, "مسافت طی شده", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "ساعت و تاریخ", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.lnlF4: {
                if ((state == StateTypes.ROUTERECEIVED) && (!driverMode) && (selectedMarker == null)) {
                    Toast.makeText(context, "سوخت مصرفی سفر", Toast.LENGTH_SHORT).show();
                } else if ((state == StateTypes.ROUTERECEIVED) && (driverMode)) {
                    Toast.makeText(context, "تعداد ماهواره ها", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "تعداد ماهواره ها و درصد باتری", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.lnlF5: {
                if ((state == StateTypes.ROUTERECEIVED) && (!driverMode) && (selectedMarker == null)) {
                    Toast.makeText(context, "حداکثر سرعت در سفر", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "وضعیت روشن یا خاموش موتور خودرو", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.lnlCarName: {
                if ((state == StateTypes.ROUTERECEIVED) && (!driverMode) && (selectedMarker == null)) {
                    Toast.makeText(context, "نام خودرو", Toast.LENGTH_SHORT).show();
                } else if ((state == StateTypes.ROUTERECEIVED) && (driverMode) && (selectedMarker == null)) {
                    Toast.makeText(context, "نام خودرو", Toast.LENGTH_SHORT).show();
                } else {
                    // Matches showInfo, which writes the device IMEI into txtCarName.
                    Toast.makeText(context, "IMEI", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.lnlF6: {
                Toast.makeText(context, "رویداد", Toast.LENGTH_SHORT).show();
            }
            break;

        }
    }


    /**
     * Hours are not wrapped at 24: 3,723,000 ms gives "01:02:03" and 90,000,000 ms gives
     * "25:00:00".
     */
    private static String formatInterval(final long l) {
        final long hr = TimeUnit.MILLISECONDS.toHours(l);
        final long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
        final long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));

        return String.format("%02d:%02d:%02d", hr, min, sec);
    }

    private boolean checkGooglePlayServices() {
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            Log.e("MapsActivity", GooglePlayServicesUtil.getErrorString(checkGooglePlayServices));
            // Request code 1 identifies this dialog's result. Returning false tells the caller the
            // map cannot be used yet.
            GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, this, 1).show();
            return false;
        } else {
            Log.i("MapsActivity", GooglePlayServicesUtil.getErrorString(checkGooglePlayServices));
            return true;
        }
    }

    private Marker addImportantMarker(LatLng latLng, String title, float hue) {
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(title)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)));
        return marker;
    }

    private int getCurrentVersionCodeManifest() {
        // 0 is returned if the package cannot be found.
        int versionCode = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private String getCurrentVersionNameManifest() {
        // "" is returned if the package cannot be found.
        String versionName = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void showInfo(Marker marker, CarInfo carInfo) {
        // The adapter is set again on every call, so the latest CarInfoWindowAdapter always draws
        // the window.
        mMap.setInfoWindowAdapter(new MapsActivity.CarInfoWindowAdapter());

        // Place the info window anchor according to the marker's rotation
        double r = marker.getRotation();
        // Rotation is in degrees; negating it turns the anchor the same way as the marker. At 0°
        // the anchor is (0.4, 0), top centre moved 0.1 left; at 90° it is (-0.1, 0.5); at 180° it
        // is (0.4, 1), so the window stays over the marker's rotated top edge.
        double radAngle = -r * Math.PI / 180.0;
        float x = (float) ((0.5 * Math.sin(radAngle)) + 0.5) - 0.1f;
        double y = -(0.5 * Math.cos(radAngle) - 0.5);
        marker.setInfoWindowAnchor(x, (float) y);

        marker.showInfoWindow();


        //Hide Setting FrameLayout
        playBackSettingFragment.setVisibility(View.GONE);
        playBackControlLinearLayout.setVisibility(View.GONE);

        //Show Details
        selectedCarControlLinearLayout.setVisibility(View.VISIBLE);
        detailsFragment.setVisibility(View.VISIBLE);


        //Fill Details
        txtCarName.setText(carInfo.DeviceIMEI);

        updateSignalStrengthImage(carInfo.LastLocation.Status, carInfo.LastLocation.Attributes.Rssi);


        //Set F3 Icon
        imgF3.setImageResource(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128, getApplicationContext().getTheme()));
        } else {
            imgF3.setImageDrawable(getResources().getDrawable(R.drawable.time_128));
        }

        //Set F4 Icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128, getApplicationContext().getTheme()));
        } else {
            imgF4.setImageDrawable(getResources().getDrawable(R.drawable.satellite_128));
        }


        // Show address bar and status
        showAddressLinearLayout.setVisibility(View.VISIBLE);
        updateStatus(carInfo.LastLocation.Status, carInfo.LastLocation.CurrentStateTimeSpan);

        txtF3.setText(getPersianDateTime(carInfo.LastLocation.DeviceTime, false));


        txtF4.setText(carInfo.LastLocation.Attributes.Sat + " Sat");

        // A negative level means no reading, so the text is left blank rather than showing a
        // negative percentage.
        if (carInfo.LastLocation.Attributes.BatteryLevel < 0) {
            txtBattery.setText("");
        } else {
            txtBattery.setText(carInfo.LastLocation.Attributes.BatteryLevel + "%");
        }
        updateAccImage(carInfo.LastLocation.Attributes.Ignition, carInfo.LastLocation.Speed, carInfo.LastLocation.DeviceTime, carInfo.LastLocation.Attributes.Alarm);
        Log.i("MapsActivity", "BAT:" + carInfo.LastLocation.Attributes.BatteryLevel);
        updateBattImage(carInfo.LastLocation.Attributes.BatteryLevel);

        // Set last; details_clicked reads selectedMarker to tell a selected car from a whole-trip
        // summary.
        selectedMarker = marker;
        selectedCarInfo = carInfo;


    }

    public String checkAddress(double x, double y) {
        String responseString = "";
        // Returned unchanged on network failure, bad JSON or an empty display_name, so the caller
        // always gets displayable text.
        String resultStatus = "آدرسی یافت نشد";
        // x is the latitude and y the longitude, in the order Nominatim's lat and lon parameters
        // take them.
        Log.i("MapsActivity", "OpenStreetMap checkAddress->lat:" + x + " lng:" + y);

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url("https://nominatim.openstreetmap.org/reverse?format=json&lat=" + x + "&lon=" + y + "&zoom=18&addressdetails=1")
                .method("GET", null)
                .build();
        Response response;


        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {

            e.printStackTrace();
            return resultStatus;
        }
        try {
            Log.i("MapsActivity", "OpenStreet Parsing...");
            responseString = response.body().string();
            Log.i("MapsActivity", "OpenStreet Response:" + responseString);
            JSONObject jO = new JSONObject(responseString);
            String address = jO.getString("display_name");
            if (!address.equals("")) {
                resultStatus = address;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MapsActivity", "Could not parse malformed JSON: \"" + responseString + "\"");
        }
        return resultStatus;
    }


    public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            // For a static field the argument to getInt is ignored, so this reads the constant,
            // e.g. a drawable id from R.drawable. -1 means no such field.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    public static String getPersianDateTime(String dateTime, Boolean isTimeFirst) {
        String timeStamp = "";
        SimpleDateFormat formatter;
        Date date = null;
        try {
            // Formats are tried from most to least specific: millis with an RFC 822 zone such as
            // +0330, millis without a zone, then a zone without millis. A value with neither
            // millis nor zone matches none and takes the raw fallback.
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(dateTime);
        } catch (Exception e) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(dateTime);
            } catch (Exception e2) {
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateTime);
                } catch (Exception e3) {
                }
            }
        }

        if (date != null) {
            try {
                // persianCalendar is a shared static that this call overwrites; if it is null or
                // conversion fails, the exception is swallowed and the raw fallback is used.
                persianCalendar.setTime(date);
                // The time part is formatted in the device's default time zone, not the zone in
                // the input.
                formatter = new SimpleDateFormat("HH:mm:ss");
                if (isTimeFirst) {
                    timeStamp = formatter.format(date) + " " + persianCalendar.getPersianShortDate();
                } else {
                    timeStamp = persianCalendar.getPersianShortDate() + " " + formatter.format(date);
                }

                return timeStamp;
            } catch (Exception e) {
            }
        }

        // Fall back to the raw value when it cannot be converted
        try {
            // Only the 'T' separator is replaced, so an unparsable value is shown as "date time".
            // A null input throws here and yields "".
            dateTime = dateTime.replace("T", " ");
        } catch (Exception e4) {
            return dateTime != null ? dateTime : "";

        }
        return dateTime;
    }

    public static String getPersianDate(String dateTime) {
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(dateTime);
        } catch (Exception e) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(dateTime);
            } catch (Exception e2) {
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateTime);
                } catch (Exception e3) {
                }
            }
        }

        if (date != null) {
            try {
                persianCalendar.setTime(date);
                return persianCalendar.getPersianShortDate();
            } catch (Exception e) {
            }
        }

        // Fall back to the raw value without its fraction of a second
        try {
            // Cuts at the first '.', dropping the fraction and any zone after it while keeping the
            // 'T', e.g. "…T10:20:30.123+0330" becomes "…T10:20:30".
            int point = dateTime.indexOf(".");
            if (point != (-1)) {
                dateTime = dateTime.substring(0, point);
            }
        } catch (Exception e4) {
            return dateTime != null ? dateTime : "";

        }
        return dateTime;

    }


    /**
     * Returns the number of services loaded, -1 if the response could not be parsed and -2 if the
     * call itself failed.
     */
    public int getServicesByCarId(String token, int customerCarId) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        Request request = new Request.Builder()
                .url("https://tracking.example:44343/api/services/GetByDeviceId/" + customerCarId)
                .method("GET", null)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        try {
            // The shared list is emptied before parsing, so after a parse failure it holds only
            // the entries read before the bad one.
            serviceInfos.clear();
            String responseString = response.body().string();
            JSONArray loc_arr = new JSONArray(responseString);
            for (int j = 0; j < loc_arr.length(); j++) {
                JSONObject loc_obj = loc_arr.getJSONObject(j);
                ServiceInfo serviceInfo = new ServiceInfo();
                serviceInfo.serviceID = loc_obj.getInt("id");
                serviceInfo.deviceID = loc_obj.getInt("deviceId");
                serviceInfo.serviceName = loc_obj.getString("name");
                serviceInfo.serviceRegisterDateStamp = loc_obj.getString("regDate");
                serviceInfo.serviceRegisterDateStampFa = loc_obj.getString("regDateFa");
                serviceInfo.serviceRegValue = loc_obj.getInt("km");
                serviceInfo.serviceRemainValue = loc_obj.getInt("remainKm");
                serviceInfo.serviceAlarmStatus = loc_obj.getInt("alarmStatus");
                serviceInfos.add(serviceInfo);
            }
            return loc_arr.length();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }


    }

    // Fetches the periodic-service notifications of the given status; returns their count, -2 on network failure, -1 on parse failure
    public int getServicesByStatus(int status) {
        int retval = 0;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        //request data
        Request request = new Request.Builder()
                .url("https://tracking.example:44343/api/services/GetByStatus/" + authenticatedCustomer.UserId + "/" + status)
                .method("GET", null)
                .addHeader("Authorization", "Bearer " + authenticatedCustomer.Token)
                .build();
        Response response = null;
        try {
            // execute() blocks until the reply arrives. On Android's main thread it throws, which
            // lands here and returns -2.
            response = client.newCall(request).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            retval = -2;
        }
        // A null response means the call threw, so retval is already -2.
        if (response == null) return retval;
        try {
            // Cleared before parsing. If parsing fails partway, the list keeps only the entries
            // added before the failure, while the method returns -1.
            notificationInfos.clear();

            String customersPlainText = response.body().string();
            Log.i("MapsActivity", "Notifications:" + customersPlainText);

            JSONArray declarations = new JSONArray(customersPlainText);
            for (int i = 0; i < declarations.length(); i++) {
                String NotificationComment = "";
                JSONObject post = declarations.getJSONObject(i);
                NotificationInfo notiInfo = new NotificationInfo();
                String serviceItem = post.getString("name");
                notiInfo.deviceName = post.getString("deviceName");
                notiInfo.deviceID = post.getInt("deviceId");
                int remainedKM = post.getInt("remainKm");
                notiInfo.deviceIMEI = post.getString("imei");
                notiInfo.hasAlarm = post.getInt("alarmStatus");
                notiInfo.notificationType = 1;
                notiInfo.notificationTitle = "سرویس دوره ای " + notiInfo.deviceName;
                NotificationComment = "سرویس دوره ای \"" + serviceItem + "\" مربوط به خودروی " + notiInfo.deviceName;
                // The IMEI is appended only when it differs from the device name, so the same text
                // is not shown twice.
                if (!notiInfo.deviceIMEI.equals(notiInfo.deviceName))
                    NotificationComment += " به شماره " + notiInfo.deviceIMEI;
                NotificationComment += " فعال شده است";
                notiInfo.notificationComment = NotificationComment;
                notificationInfos.add(notiInfo);
                // On success this count equals the size of notificationInfos.
                retval++;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            retval = -1;
        }
        return retval;
    }

    public static void updateSignalStrengthImage(String status, int strengh) {
        // Cleared first so the previous icon never stays when the new drawable fails to load.
        imgF2.setImageResource(android.R.color.transparent);
        if (status.contains("on")) {
            // Bands: 20–30 → 4 bars, 15–19 → 3, 10–14 → 2, 2–9 → 1. Anything else, including
            // values above 30, shows 0 bars; for example 25 → signal_4 and 31 → signal_0.
            if (strengh >= 20 && strengh <= 30) {
                // getDrawable(int, Theme) exists only from API 21; older devices use the
                // single-argument overload.
                if (Build.VERSION.SDK_INT >= 21)
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_4_512, mContext.getTheme()));
                else
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_4_512));

            } else if (strengh >= 15 && strengh < 20) {
                if (Build.VERSION.SDK_INT >= 21)
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_3_512, mContext.getTheme()));
                else
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_3_512));
            } else if (strengh >= 10 && strengh < 15) {
                if (Build.VERSION.SDK_INT >= 21)
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_2_512, mContext.getTheme()));
                else
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_2_512));
            } else if (strengh >= 2 && strengh < 10) {
                if (Build.VERSION.SDK_INT >= 21)
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_1_512, mContext.getTheme()));
                else
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_1_512));
            } else {
                if (Build.VERSION.SDK_INT >= 21)
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_0_512, mContext.getTheme()));
                else
                    imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_0_512));
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21)
                imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_0_512, mContext.getTheme()));
            else
                imgF2.setImageDrawable(mResources.getDrawable(R.drawable.signal_0_512));

        }
    }

    public static void updateAccImage(Boolean acc, double speed, String tmpDT, String accStatusStr) {
        imgF5.setImageResource(android.R.color.transparent);
        if (!acc) {
            if (Build.VERSION.SDK_INT >= 21)
                imgF5.setImageDrawable(mResources.getDrawable(R.drawable.acc_off_128, mContext.getTheme()));
            else
                imgF5.setImageDrawable(mResources.getDrawable(R.drawable.acc_off_128));
            txtMovingState.setText("");
            txtF5.setTextColor(Color.RED);
            // Used when none of the branches below applies, for example when min comes out
            // negative.
            String dt = "0 دقیقه";
            try {
                if(state != StateTypes.ROUTERECEIVED) {
                    Date lastStartDateTimeServerTimezone;

                    // Three timestamp layouts are tried in turn: with millis and zone, with millis
                    // and no zone (read in the device zone), then seconds with zone. If all three
                    // fail, the outer catch shows plain "ACC: OFF".
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        lastStartDateTimeServerTimezone = sdf.parse(tmpDT);
                    } catch (Exception ex) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            lastStartDateTimeServerTimezone = sdf.parse(tmpDT);
                        } catch (Exception ey) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                            lastStartDateTimeServerTimezone = sdf.parse(tmpDT);
                        }
                    }
                    java.util.Date dateNow = Calendar.getInstance().getTime();
                    long diff = dateNow.getTime() - lastStartDateTimeServerTimezone.getTime();
                    // Example: a diff of 90,061,000 ms gives days=1, hours=1, min=1, so the label
                    // is "1 روز". Only the largest nonzero unit is shown.
                    int days = (int) (diff / (1000 * 60 * 60 * 24));
                    int hours = (int) ((diff - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
                    int min = (int) (diff - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
                    // A start time in the future gives a negative diff. Hours are made positive,
                    // but days and min stay negative.
                    if (hours < 0) hours = -hours;
                    if (days >= 1)
                        dt = days + " روز";
                    else if (hours >= 1)
                                dt = hours + " ساعت";
                         else if (min >= 0)
                                dt = min + " دقیقه";
                    txtF5.setText("ACC: OFF [" + dt + "]");
                }
                else
                    txtF5.setText("ACC: OFF");
            }catch (Exception ex){txtF5.setText("ACC: OFF");}
        } else {
            // With ignition on, any speed under 5.0 counts as stopped (orange); 5.0 or more counts
            // as moving (green).
            if (speed < 5.0) {
                if (Build.VERSION.SDK_INT >= 21)
                    imgF5.setImageDrawable(mResources.getDrawable(R.drawable.acc_in_place_128, mContext.getTheme()));
                else
                    imgF5.setImageDrawable(mResources.getDrawable(R.drawable.acc_in_place_128));
                txtMovingState.setTextColor(Color.rgb(255, 165, 0));
                txtMovingState.setText("[متوقف]");
                txtF5.setTextColor(Color.rgb(255, 165, 0));
            } else {
                if (Build.VERSION.SDK_INT >= 21)
                    imgF5.setImageDrawable(mResources.getDrawable(R.drawable.acc_on_128, mContext.getTheme()));
                else
                    imgF5.setImageDrawable(mResources.getDrawable(R.drawable.acc_on_128));
                txtMovingState.setTextColor(Color.parseColor("#72c100"));
                txtMovingState.setText("[متحرک]");
                txtF5.setTextColor(Color.parseColor("#72c100"));
            }
            txtF5.setText("ACC: ON");

        }
        // A non-empty status string from the caller replaces the ACC text unless it contains
        // "null" or the state is ROUTERECEIVED.
        if (state != StateTypes.ROUTERECEIVED && accStatusStr != null)
            if (!accStatusStr.equals("") && !accStatusStr.contains("null")) {
                    txtF5.setText(accStatusStr);
            }
    }

    /**
     * The value is mapped in steps of 20: 80+ → 4, 60+ → 3, 40+ → 2, 20+ → 1, 0+ → 0. A negative
     * value only clears the icon.
     */
    public static void updateBattImage(double battVolt) {
        if (battVolt >= 80) {
            imgBattery.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= 21)
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_4_128, mContext.getTheme()));
            else
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_4_128));

        } else if (battVolt >= 60) {
            imgBattery.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= 21)
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_3_128, mContext.getTheme()));
            else
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_3_128));
        } else if (battVolt >= 40) {
            imgBattery.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= 21)
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_2_128, mContext.getTheme()));
            else
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_2_128));
        } else if (battVolt >= 20) {
            imgBattery.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= 21)
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_1_128, mContext.getTheme()));
            else
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_1_128));
        } else if (battVolt >= 0) {
            imgBattery.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= 21)
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_0_128, mContext.getTheme()));
            else
                imgBattery.setImageDrawable(mResources.getDrawable(R.drawable.battery_0_128));
        } else if (battVolt < 0) {
            imgBattery.setImageResource(android.R.color.transparent);
        }
    }

    public static void updateSpeedImage() {
        imgF2.setImageResource(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= 21)
            imgF2.setImageDrawable(mResources.getDrawable(R.drawable.speed_128, mContext.getTheme()));
        else
            imgF2.setImageDrawable(mResources.getDrawable(R.drawable.speed_128));
    }

    public static void updateTimeImage() {
        imgF3.setImageResource(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= 21)
            imgF3.setImageDrawable(mResources.getDrawable(R.drawable.time_128, mContext.getTheme()));
        else
            imgF3.setImageDrawable(mResources.getDrawable(R.drawable.time_128));
    }

    public static void updateSatImage() {
        imgF4.setImageResource(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= 21)
            imgF4.setImageDrawable(mResources.getDrawable(R.drawable.satellite_128, mContext.getTheme()));
        else
            imgF4.setImageDrawable(mResources.getDrawable(R.drawable.satellite_128));
    }

    /**
     * Substring match: "on" is tested before "off", so a status containing both shows Online.
     * lastTime must not be null, because trim() is called on it.
     */
    public static void updateStatus(String status, String lastTime) {
        lastTime = lastTime.trim();
        if (status.contains("on")) {
            txtF2.setTextColor(Color.parseColor("#72c100"));
            txtF2.setText("Online");
            txtTimeSpan.setTextColor(Color.parseColor("#72c100"));
            txtTimeSpan.setText("[" + lastTime + "]");
        } else if (status.contains("off")) {
            txtF2.setTextColor(Color.RED);
            txtF2.setText("Offline");
            txtTimeSpan.setTextColor(Color.RED);
            txtTimeSpan.setText("[" + lastTime + "]");
        } else {
            txtF2.setTextColor(Color.BLACK);
            txtF2.setText("Unknown");
            txtTimeSpan.setTextColor(Color.BLACK);
            txtTimeSpan.setText("[" + lastTime + "]");
        }
    }

    // Convert vector image to marker icon
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        // Bounds must be set before draw(), or the drawable paints into a zero-sized area.
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        // The vector is rasterised at its intrinsic size because map markers take bitmap icons.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Builds one list row, adds it to carsListTableLayout and carViews, and wires its click
     * handler. context, carViews, carsListTableLayout and CarsInfo must be set first.
     */
    private int CreateCarsListItem(int id, String markerId, String deviceName, String deviceLastUpdate, String LastLocationstatus, Boolean accStatus, double LastLocationSpeed) {
        LayoutInflater carListLayout;
        carListLayout = (LayoutInflater) LayoutInflater.from(context);

        LinearLayout inflatedLayout = (LinearLayout) carListLayout.inflate(R.layout.device_item, null);
        // A tag starting with "NOP" marks a car with no map marker. The click handler refuses to
        // move the camera for such rows.
        if (markerId == null) {
            inflatedLayout.setTag("NOP" + id);
        } else {
            inflatedLayout.setTag(markerId);
        }

        TextView carListLayoutDeviceName = (TextView) (inflatedLayout.findViewById(R.id.tblItemDeviceName));
        carListLayoutDeviceName.setTag(inflateCarsListItemTag);
        carListLayoutDeviceName.setText(deviceName);

        TextView carListlayoutdeviceLastUpdate = (TextView) inflatedLayout.findViewById(R.id.tblItemDeviceLastUpdate);
        carListlayoutdeviceLastUpdate.setTag(inflateCarsListItemTag);
        carListlayoutdeviceLastUpdate.setText(deviceLastUpdate);

        TextView carListlayoutdeviceStatus = (TextView) inflatedLayout.findViewById(R.id.tblItemDeviceStatus);
        carListlayoutdeviceStatus.setTag(inflateCarsListItemTag);
        // Any status containing "on" or "off" is shown as it is. Anything else is shown as
        // "unknown" and gets the grey background and unknown icon. LastLocationstatus must not be
        // null.
        if (LastLocationstatus.contains("on") || LastLocationstatus.contains("off")) {
            carListlayoutdeviceStatus.setText(LastLocationstatus);
        } else {
            carListlayoutdeviceStatus.setText("unknown");
        }

        ImageView carListlayoutdeviceIMGACC = (ImageView) inflatedLayout.findViewById(R.id.imgTableItemAcc);
        carListlayoutdeviceIMGACC.setTag(inflateCarsListItemTag);

        TableRow tblItemRow = (TableRow) inflatedLayout.findViewById(R.id.tblItemRow);
        if (markerId == null) {
            tblItemRow.setTag("NOP" + id);
        } else {
            tblItemRow.setTag(markerId);
        }

        if (LastLocationstatus.contains("on")) {
            inflatedLayout.setBackgroundColor(0xFF16A084);
        } else if (LastLocationstatus.contains("off")) {
            inflatedLayout.setBackgroundColor(0xFFA8434F);
        } else {
            inflatedLayout.setBackgroundColor(Color.GRAY);
        }

        // Icon rules: unknown status gives the unknown icon, ACC off gives the off icon, ACC on
        // below speed 5.0 gives the in-place icon, and ACC on otherwise gives the on icon.
        // accStatus must not be null once the status holds "on" or "off".
        if (!LastLocationstatus.contains("on") && !LastLocationstatus.contains("off")) {
            carListlayoutdeviceIMGACC.setImageResource(android.R.color.transparent);
            // The theme-taking getDrawable overload exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_unknown_128, getApplicationContext().getTheme()));
            } else {
                carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_unknown_128));
            }

        } else if (!accStatus) {
            carListlayoutdeviceIMGACC.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_off2_128, getApplicationContext().getTheme()));
            } else {
                carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_off2_128));
            }

        } else if (accStatus) {
            if (LastLocationSpeed < 5.0) {
                carListlayoutdeviceIMGACC.setImageResource(android.R.color.transparent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_in_place_128, getApplicationContext().getTheme()));
                } else {
                    carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_in_place_128));
                }

            } else {
                carListlayoutdeviceIMGACC.setImageResource(android.R.color.transparent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_on_128, getApplicationContext().getTheme()));
                } else {
                    carListlayoutdeviceIMGACC.setImageDrawable(getResources().getDrawable(R.drawable.acc_on_128));
                }

            }
        }


        carsListTableLayout.addView(inflatedLayout);
        // carViews holds every row so a click can reset the highlight on all rows at once.
        carViews.add(inflatedLayout);

        tblItemRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // The outer layout and the row carry the same tag, so string comparison finds the
                // clicked row. That row is dimmed to 0.8 alpha, and the rest are restored to 1.
                for (View tView : carViews) {

                    Object tTag = tView.getTag();
                    Object vTag = v.getTag();
                    if (tTag != null && vTag != null) {
                        if (tTag.toString().equals(v.getTag().toString())) {
                            tView.setAlpha(0.8f);
                        } else {
                            tView.setAlpha(1f);
                        }
                    }

                }
                // The label loop below still runs for these rows. Since no MarkerId matches a
                // "NOP" tag, every label gets the unselected style.
                if (v.getTag() == null || v.getTag().toString().contains("NOP")) {
                    Toast.makeText(mContext, "مجوز لازم برای دسترسی به خودرو وجود ندارد", 300).show();
                } else {
                    for (Marker m : markers) {
                        if (v.getTag().toString().equals(m.getId())) {
                            LatLng latLng = m.getPosition();
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18F));
                            Toast tm = Toast.makeText(mContext, "برای ردیابی خودرو، روی آن کلیک کنید", 300);
                            tm.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                            tm.show();
                            break;
                        }
                    }
                }
                for (CarInfo cInfo : CarsInfo) {
                    // A car with a MarkerId must also have a TextMarkerId, since equals is called
                    // on it.
                    if (cInfo.MarkerId == null || v.getTag() == null) {
                        continue; //No Marker ID
                    }

                    if (cInfo.MarkerId.equals(v.getTag().toString())) {
                        for (Marker textMarker : textMarkers) {
                            if (cInfo.TextMarkerId.equals(textMarker.getId())) {
                                //Selected Marker
                                selectedCarInfo = cInfo;
                                final IconGenerator textMarkerIcon = new IconGenerator(mContext);
                                textMarkerIcon.setTextAppearance(R.style.BlackText);
                                Bitmap text0 = textMarkerIcon.makeIcon(cInfo.DeviceDeviceName);

                                try {
                                    textMarkers.get(textMarkers.indexOf(textMarker)).setIcon(BitmapDescriptorFactory.fromBitmap(text0));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The label's vertical anchor follows the car's course, with y =
                                // 0.5 - 0.5*cos(-course). For example, course 0 gives y = 0 and
                                // anchor 1.6, course 90 gives y = 0.5 and anchor 1.1, and course
                                // 180 gives y = 1 and anchor 0.6. Unselected labels use 1.9
                                // instead of 1.6, so they sit 0.3 icon-heights higher.
                                double heading = -cInfo.LastLocation.Course * Math.PI / 180;
                                double Sin = Math.sin(heading);
                                double Cos = Math.cos(heading);
                                double Y0 = 0.5;
                                double X0 = 0.5;
                                double y = -(Cos * Y0 - X0);


                                textMarkers.get(textMarkers.indexOf(textMarker)).setAnchor(0.5f, 1.6f - (float) y);

                                // LatLng takes latitude first, so X is used as latitude and Y as
                                // longitude.
                                LatLng textLatLng = new LatLng(cInfo.LastLocation.X, cInfo.LastLocation.Y);
                                textMarkers.get(textMarkers.indexOf(textMarker)).setPosition(textLatLng);
                                break;
                            }
                        }
                    } else {
                        for (Marker textMarker : textMarkers) {
                            if (cInfo.TextMarkerId.equals(textMarker.getId())) {
                                final IconGenerator textMarkerIcon = new IconGenerator(mContext);
                                textMarkerIcon.setColor(Color.TRANSPARENT);
                                textMarkerIcon.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                textMarkerIcon.setTextAppearance(R.style.DarkBlueText);
                                Bitmap text0 = textMarkerIcon.makeIcon(cInfo.DeviceDeviceName);

                                try {
                                    textMarkers.get(textMarkers.indexOf(textMarker)).setIcon(BitmapDescriptorFactory.fromBitmap(text0));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                double heading = -cInfo.LastLocation.Course * Math.PI / 180;
                                double Sin = Math.sin(heading);
                                double Cos = Math.cos(heading);
                                double Y0 = 0.5;
                                double X0 = 0.5;
                                double y = -(Cos * Y0 - X0);

                                textMarkers.get(textMarkers.indexOf(textMarker)).setAnchor(0.5f, 1.9f - (float) y);
                                LatLng textLatLng = new LatLng(cInfo.LastLocation.X, cInfo.LastLocation.Y);
                                textMarkers.get(textMarkers.indexOf(textMarker)).setPosition(textLatLng);
                                break;
                            }
                        }
                    }
                }
            }
        });

        // This returns the tag number this row used and advances it for the next row.
        return inflateCarsListItemTag++;
    }

    public List<CarInfo> Sort() {
        // Every branch collects one key per car and drops duplicates while keeping first-seen
        // order. It then sorts the keys and appends, for each key, all cars with that key in
        // CarsInfo order. Each car therefore appears exactly once, and ties keep their original
        // order. With None, the result is a plain copy of CarsInfo.
        List<CarInfo> sortedList = new ArrayList<>(CarsInfo);

        if (sortType == SortTypes.Update_Down || sortType == SortTypes.Update_Up) {
            List<String> sortItems = new ArrayList<>();
            sortedList.clear();
            for (CarInfo cInfo : CarsInfo) {
                // This rewrites blank times to "null" on the shared CarsInfo objects, not on a
                // copy. The matching loop below needs a non-null key for every car.
                if (cInfo.LastLocation.LastUpdateTime == null || cInfo.LastLocation.LastUpdateTime.equals("") || cInfo.LastLocation.LastUpdateTime.equals("null"))
                    cInfo.LastLocation.LastUpdateTime = "null";
                sortItems.add(cInfo.LastLocation.LastUpdateTime);
                if (cInfo.DeviceDeviceName.contains("taxi"))
                    Log.i("MapsActivity", cInfo.DeviceDeviceName + " Time:" + cInfo.LastLocation.LastUpdateTime);
            }

            LinkedHashSet<String> hashSet = new LinkedHashSet<>(sortItems);
            sortItems.clear();
            sortItems.addAll(hashSet);
            // csdf1 acts only as a gate. A time must carry milliseconds and a zone offset to
            // parse, or it sorts after every valid time. csdf2 then reads just the leading
            // yyyy-MM-ddTHH:mm:ss part, so ordering uses whole seconds in the default time zone
            // and ignores the millis and offset.
            final SimpleDateFormat csdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            final SimpleDateFormat csdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            Collections.sort(sortItems, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {

                    // Missing times sort last in both directions, because the reversal below
                    // applies only to parsed dates.
                    if (o1 == null || o1.equals("") || o1.contains("null"))
                        return (o2 == null || o2.equals("") || o2.contains("null")) ? 0 : 1;
                    if (o2 == null || o2.equals("") || o2.contains("null"))
                        return -1;

                    try {  // Parsing
                        csdf1.parse(o1);
                    } catch (ParseException e) {
                        return csdf1.parse(o2, new ParsePosition(0)) == null ? 0 : 1;
                    }
                    try {  // Parsing
                        csdf1.parse(o2);
                    } catch (ParseException e) {
                        return -1;
                    }

                    Date csd1;
                    Date csd2;
                    try {
                        csd1 = csdf2.parse(o1);
                    } catch (ParseException e) {
                        return 1;
                    }
                    try {
                        csd2 = csdf2.parse(o2);
                    } catch (ParseException e) {
                        return -1;
                    }

                    try {
                        // Update_Up puts the oldest first, and Update_Down puts the newest first.
                        if (sortType == SortTypes.Update_Up) {
                            return csd1.compareTo(csd2);
                        } else {
                            return csd2.compareTo(csd1);
                        }
                    } catch (Exception e) {
                        return -1;
                    }

                }
            });


            for (String s : sortItems) {
                for (CarInfo cInfo : CarsInfo) {
                    if (s.equals(cInfo.LastLocation.LastUpdateTime)) {
                        sortedList.add(cInfo);
                    }
                }
            }
        } else if (sortType == SortTypes.Status_Down || sortType == SortTypes.Status_Up) {
            List<String> sortItems = new ArrayList<>();
            sortedList.clear();
            for (CarInfo cInfo : CarsInfo) {
                sortItems.add(cInfo.LastLocation.Status);
            }

            LinkedHashSet<String> hashSet = new LinkedHashSet<>(sortItems);
            sortItems.clear();
            sortItems.addAll(hashSet);
            Collections.sort(sortItems);
            // Status_Up is ascending, and Status_Down is reversed. Every Status must be non-null
            // or the sort throws.
            if (sortType == SortTypes.Status_Down) Collections.reverse(sortItems);


            for (String s : sortItems) {
                for (CarInfo cInfo : CarsInfo) {
                    if (s.equals(cInfo.LastLocation.Status)) {
                        sortedList.add(cInfo);
                    }
                }
            }
        } else if (sortType == SortTypes.Name_Down || sortType == SortTypes.Name_Up) {
            List<String> sortItems = new ArrayList<>();
            sortedList.clear();
            for (CarInfo cInfo : CarsInfo) {
                // Lowercasing groups names that differ only in case. The default locale, set to
                // English in onResume, decides the lowercasing.
                sortItems.add(cInfo.DeviceDeviceName.toLowerCase());
            }

            LinkedHashSet<String> hashSet = new LinkedHashSet<>(sortItems);
            sortItems.clear();
            sortItems.addAll(hashSet);
            Collections.sort(sortItems);
            // Here the direction is the reverse of Status: Name_Down is ascending and Name_Up is
            // descending.
            if (sortType == SortTypes.Name_Up) Collections.reverse(sortItems);


            for (String s : sortItems) {
                for (CarInfo cInfo : CarsInfo) {
                    if (s.equals(cInfo.DeviceDeviceName.toLowerCase())) {
                        sortedList.add(cInfo);
                    }
                }
            }
        }
        return sortedList;
    }

    public boolean isStoragePermissionGranted() {
        // When permission is missing, this returns false and starts an asynchronous request. The
        // caller has to try again after the result arrives. Both permission checks use request
        // code 1, so the code alone cannot tell their results apart.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("MapsActivity", "Permission is granted");
                return true;
            } else {

                Log.i("MapsActivity", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.i("MapsActivity", "Permission is granted");
            return true;
        }
    }

    public boolean isCallActionPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("MapsActivity", "Permission is granted");
                return true;
            } else {

                Log.i("MapsActivity", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.i("MapsActivity", "Permission is granted");
            return true;
        }
    }

    /**
     * This blocks on the network, so it must run off the main thread. It returns null on any
     * failure, including a non-JSON body or a missing required field. So a returned Customer
     * always has isValid and isParsed set.
     */
    public Customer getContact(String Authorization, Integer Id) {
        Customer customer = new Customer();
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url("https://gps-server.example:44343/api/users/" + Id)
                .method("GET", null)
                .addHeader("Authorization", "Bearer " + Authorization)
                .build();

        try {
            Response response = client.newCall(request).execute();
            Log.i("MapsActivity", "Parent Contact Parsing...");
            String ResponsBody = response.body().string();
            customer.isValid = true;
            JSONObject object = new JSONObject(ResponsBody);

            customer.UserId = object.getInt("id");
            // A missing or non-integer parentId leaves UserParentId null instead of failing the
            // whole parse.
            try {
                customer.UserParentId = object.getInt("parentId");
            } catch (Exception e1) {
                customer.UserParentId = null;
            }
            customer.UserTypeId = object.getInt("typeId");
            customer.UserUserName = object.getString("username");
            customer.UserFullName = object.getString("fullname");
            customer.UserMobile = object.getString("mobile");
            customer.UserImage1 = object.getString("image1");

            // A JSON null comes back from getString as the text "null". It is turned into an empty
            // string here and for email.
            if (customer.UserMobile.equals("null")) customer.UserMobile = "";

            customer.isParsed = true;
            customer.UserEmail = object.getString("email");
            if (customer.UserEmail.equals("null")) customer.UserEmail = "";
            customer.UserType = object.getString("type");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return customer;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MapsActivity", "Cycle: onResume");
        // latin
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("MapsActivity", "Cycle: onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("MapsActivity", "Cycle: onDestroy");
        // Cancelling and then nulling the timer makes a repeated destroy skip this block.
        if (this.webSocketTimer != null) {
            this.webSocketTimer.cancel();
            this.webSocketTimer.purge();
            this.webSocketTimer = null;
        }
        // The socket client is static, so closing it here also closes it for any other instance
        // that holds it.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
    }

    private void connectWebSocket() {

        Log.i("WebSocket", "Connecting...");
        URI uri;
        try {
            uri = new URI("ws://tracker.example:2021/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("WebSocket", "Opened");
                if (webSocketTimer != null) {
                    webSocketTimer.cancel();
                    webSocketTimer.purge();
                    webSocketTimer = null;
                }

                mWebSocketClient.send("PLTLSLogin " + authenticatedCustomer.UserId);
            }

            @Override
            public void onMessage(String s) {
                String[] tmp = s.split(" ", 2);
                String key = tmp[0];
                String value = tmp[1];
                switch (key) {
                    case "LSPLTDev": {
                        final LocationInfo d = parseLSPLTDev(value);
                        if (d == null || d.DeviceId == 0 || state == StateTypes.ROUTERECEIVED)
                            break;
                        Log.i("WebSocket", "Id:" + d.DeviceId + " Status:" + d.Status + " LastUpdate:" + d.LastUpdateTime + " Span:" + d.CurrentStateTimeSpan);
                        if (targetedCarInfo != null && d.DeviceId == targetedCarInfo.DeviceId && state == StateTypes.TRACKING) {
                            MapsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateStatus(targetedCarInfo.LastLocation.Status, targetedCarInfo.LastLocation.CurrentStateTimeSpan);
                                }
                            });

                            break;
                        } else
                            UpdateDevicesListInfo(d);
                        break;
                    }
                    case "LSPLTPos": {

                        final LocationInfo d = parseLSPLTPos(value);

                        if (d == null || d.DeviceId == 0 || state == StateTypes.ROUTERECEIVED)
                            break;

                        Log.i("WebSocket", "Id:" + d.DeviceId + " Speed:" + d.Speed + " Lat:" + d.X + " Lng:" + d.Y);

                        if (!d.Attributes.Result.equals("null"))
                            break;
                        if (targetedCarInfo != null && d.DeviceId == targetedCarInfo.DeviceId && state == StateTypes.TRACKING) {

                            // Buffer position updates of the tracked car; only the latest one within 1.1s is applied
                            if (!hasBufferTimerStared) {
                                if (bufferTimer == null)
                                    bufferTimer = new Timer();
                            } else {
                                bufferTimer.cancel();
                                bufferTimer.purge();
                                bufferTimer = null;
                                bufferTimer = new Timer();
                            }
                            MyBufferTimerTask myBufferTimerTask = new MyBufferTimerTask(d);
                            bufferTimer.schedule(myBufferTimerTask, 1100);
                            hasBufferTimerStared = true;


                            if (d.Speed > incidentSpeedValue) {
                                notificationTitle = "هشدار سرعت حادثه ساز";
                                notificationText = "خودروی " + targetedCarInfo.DeviceDeviceName + " با سرعت حادثه ساز " + (int) (d.Speed) + " کیلومتر در ساعت در حال حرکت است";
                                sendLocalNotification();
                            } else if (d.Speed > illegalSpeedValue) {
                                notificationTitle = "هشدار سرعت غیر مجاز";
                                notificationText = "خودروی " + targetedCarInfo.DeviceDeviceName + " با سرعت غیر مجاز " + (int) (d.Speed) + " کیلومتر در ساعت در حال حرکت است";
                                sendLocalNotification();
                            }

                        } else {
                            Log.i("WebSocket", "AAAAAAAAAAAAAAAAA");
                            if (d.Speed > incidentSpeedValue) {

                                Log.i("WebSocket", "incidentSpeedValue");
                                notificationTitle = "هشدار سرعت حادثه ساز";
                                String devicename = null;
                                for (CarInfo ci : CarsInfo)
                                    if (ci.DeviceId == d.DeviceId) {
                                        devicename = ci.DeviceDeviceName;
                                        break;
                                    }
                                Log.i("WebSocket", "devicename:" + devicename);
                                if (devicename != null && !devicename.equals("")) {
                                    notificationTitle = "هشدار سرعت حادثه ساز";
                                    notificationText = "خودروی " + devicename + " با سرعت حادثه ساز " + (int) (d.Speed) + " کیلومتر در ساعت در حال حرکت است";
                                    sendLocalNotification();
                                }
                            } else if (d.Speed > illegalSpeedValue) {
                                Log.i("WebSocket", "illegalSpeedValue");
                                notificationTitle = "هشدار سرعت غیر مجاز";
                                String devicename = null;
                                for (CarInfo ci : CarsInfo)
                                    if (ci.DeviceId == d.DeviceId) {
                                        devicename = ci.DeviceDeviceName;
                                        break;
                                    }
                                Log.i("WebSocket", "devicename:" + devicename);
                                if (devicename != null && !devicename.equals("")) {
                                    notificationTitle = "هشدار سرعت غیر مجاز";
                                    notificationText = "خودروی " + devicename + " با سرعت غیر مجاز " + (int) (d.Speed) + " کیلومتر در ساعت در حال حرکت است";
                                    sendLocalNotification();
                                }
                            }
                            moveDevicePosition(d.DeviceId, d);
                        }

                        break;
                    }
                    case "LSPLTEvt": {


                        Log.i("WebSocket Event", value);
                        final LocationInfo d = parseLSPLTEvt(value);


                        if (d != null && d.Attributes != null)
                            if (d.Attributes.Result != null)
                                if (!d.Attributes.Result.equals("") && !d.Attributes.Result.contains("null")) {
                                    Log.i("WebSocket Event", "Step 1");

                                    Log.i("MapsActivity", "WebSocket Event Notification");
                                    setNotificationData(d);
                                    sendLocalNotification();

                                    {
                                        Log.i("MapsActivity", "WebSocket Event DeviceReferenceNumberCommandFragment Event");
                                        Intent intent = new Intent(MapsActivity.this, DeviceReferenceNumberCommandFragment.MyReceiver.class);
                                        intent.setAction("DeviceReferenceNumberAction");

                                        if (d != null)
                                            if (d.Type != null)
                                                if (d.Attributes != null)
                                                    if (d.Attributes.Result != null)
                                                        if (!d.Type.equals("") && !d.Attributes.Result.equals("")) {
                                                            if (d.Type.toLowerCase().contains("commandresult")) {
                                                                if (d.Attributes.Result.toLowerCase().contains("sos"))
                                                                    intent.putExtra("SOS", d.Attributes.Result);
                                                                else if (d.Attributes.Result.toLowerCase().contains("center"))
                                                                    intent.putExtra("CENTER", d.Attributes.Result);
                                                                else if (d.Attributes.Result.trim().startsWith("+98") || d.Attributes.Result.trim().startsWith("09"))
                                                                    intent.putExtra("CENTER", d.Attributes.Result);
                                                            }
                                                        }


                                        sendBroadcast(intent);

                                    }
                                }


                        if (d == null || d.DeviceId == 0 || state == StateTypes.ROUTERECEIVED)
                            break;
                        if (d != null && targetedCarInfo != null && d.DeviceId == targetedCarInfo.DeviceId && state == StateTypes.TRACKING) {

                            if (d.Attributes != null)
                                if (d.Attributes.Alarm != null)
                                    if (!d.Attributes.Alarm.equals("") && !d.Attributes.Alarm.contains("null"))
                                        MapsActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                txtF5.setText(d.Attributes.Alarm);
                                            }
                                        });
                        } else
                            for (CarInfo ci : CarsInfo) {
                                if (d.DeviceId == ci.DeviceId) {
                                    ci.LastLocation.Attributes.Alarm = d.Attributes.Alarm;
                                    break;
                                }
                            }
                        break;
                    }
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("WebSocket", "Closed " + s);

                // Only a close from the other side re-arms the reconnect; the app's own close does not.
                if (b && webSocketTimer == null) {
                    webSocketTimer = new Timer();
                    webSocketTimer.schedule(new MyWebSocketConnectionTimerTask(), 5000, 20000);
                }

            }

            @Override
            public void onError(Exception e) {
                Log.i("WebSocket", "Error " + e.getMessage());
            }
        };
        mWebSocketClient.connect();
    }

    public void sendMessage(View view) {
        EditText editText = (EditText) findViewById(R.id.message);
        mWebSocketClient.send(editText.getText().toString());
        editText.setText("");
    }

    LocationInfo parseLSPLTPos(String value) {
        LocationInfo d = null;
        try {
            JSONObject positionsasarray;
            positionsasarray = new JSONObject(value);

            d = new LocationInfo();

            d.DeviceId = positionsasarray.getInt("deviceId");
            d.X = positionsasarray.getDouble("latitude");
            d.Y = positionsasarray.getDouble("longitude");
            d.Course = positionsasarray.getDouble("course");
            d.DeviceTime = positionsasarray.getString("deviceTime");
            d.Speed = positionsasarray.getDouble("speed");

            Log.i("MapsActivity", "Speed::" + d.Speed);


            for (CarInfo ci : CarsInfo) {
                if (ci.DeviceId == d.DeviceId) {
                    d.Status = ci.LastLocation.Status;
                    d.LastUpdateTime = ci.LastLocation.LastUpdateTime;
                    d.CurrentStateTimeSpan = ci.LastLocation.CurrentStateTimeSpan;
                    break;
                }
            }

            String s = positionsasarray.getString("attributes");
            if (s != null && !s.equals("null") && !s.equals("")) {
                JSONObject attr = new JSONObject(s);
                d.Attributes.Sat = attr.getInt("sat");
                d.Attributes.Ignition = attr.getBoolean("ignition");
                d.Attributes.TotalDistance = attr.getLong("totalDistance");
                d.Attributes.Hours = attr.getLong("hours");
                d.Attributes.BatteryLevel = attr.getDouble("batteryLevel");
                d.Attributes.Motion = attr.getBoolean("motion");
                d.Attributes.Rssi = attr.getInt("rssi");
                d.Attributes.Result = attr.getString("result");
                try {
                    d.Attributes.Alarm = attr.getString("alarm");
                } catch (Exception e1) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return d;
    }


    /**
     * Keeps a two-slot window of fixes for the tracked device. The first fix fills slot 0 and
     * every later one goes to slot 1. Work is done only when both slots are set, they differ, and
     * slot 0 is not (0,0), so a zero first point never starts a drawn move. Callers must allocate
     * dualPoints with at least two slots first.
     */
    void updateSelectedDevicePosition(final LocationInfo locationInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (locationInfo != null) {
                    if(dualPoints[0] == null){
                        dualPoints[0] = locationInfo;
                    }
                    else
                    {
                        dualPoints[1] = locationInfo;
                    }
                    if((dualPoints[0] != null && dualPoints[1] != null &&
                            (dualPoints[0].X != dualPoints[1].X || dualPoints[0].Y != dualPoints[1].Y) &&
                            (dualPoints[0].X != 0 || dualPoints[0].Y != 0)))
                    {
                        Log.i("MapsActivity", "New Position Detected..." + locationInfo.X + ":" + locationInfo.Y);
                        trackBuilder = new LatLngBounds.Builder();
                        trackBuilder.include(new LatLng(dualPoints[0].X, dualPoints[0].Y));
                        trackBuilder.include(new LatLng(dualPoints[1].X, dualPoints[1].Y));
                        targetedCarInfo.LastLocation = dualPoints[1];
                        Log.i("MapsActivity", "dualPoints0..." + dualPoints[0].X + ":" + dualPoints[0].Y);
                        Log.i("MapsActivity", "dualPoints1..." + dualPoints[1].X + ":" + dualPoints[1].Y);
                        showInfo(targetedMarker, targetedCarInfo);

                        for (final Marker textMarker : textMarkers) {
                            if (targetedCarInfo.TextMarkerId.equals(textMarker.getId())) {
                                // Shift the label anchor according to the marker's heading
                                double angle = - targetedMarker.getRotation() * Math.PI / 180;
                                double offsetX = Math.sin(angle) * 0.5;
                                double offsetY = -(Math.cos(angle) * 0.5 - 0.5);
                                textMarker.setAnchor(0.5f, 1.9f - (float)offsetY);
                                textMarker.setPosition(new LatLng(targetedCarInfo.LastLocation.X, targetedCarInfo.LastLocation.Y));
                            }
                        }

                        // The polyline is static, so it is created once and shared by every
                        // instance of this activity.
                        if(polyLine == null){
                            polyLine = initializePolyLine();
                        }

                         markerAnimation = new MarkerAnimation(RateType.Rate3.getValue());
                        targetedMarker.setRotation((float) dualPoints[1].Course);
                        // The ArrayList constructor copies the two references, so resetting slot 0
                        // below does not change the list the animation already holds.
                        markerAnimation.animateLine( new ArrayList<LocationInfo>(Arrays.asList(dualPoints)), mMap, targetedMarker, targetedCarInfo, context, state, false);

                        LatLng latLng = new LatLng(locationInfo.X, locationInfo.Y);
                        // Recentres on the new fix but keeps the user's current zoom.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mMap.getCameraPosition().zoom));
                        txtCarName.setText(targetedCarInfo.DeviceIMEI);
                        txtF3.setText(getPersianDateTime(targetedCarInfo.LastLocation.DeviceTime,false));
                        if(targetedCarInfo.LastLocation.Attributes != null) {

                            txtF4.setText(targetedCarInfo.LastLocation.Attributes.Sat + " Sat");

                            // A negative level means the battery is unknown, so the field is
                            // blanked instead of showing a percentage.
                            if (targetedCarInfo.LastLocation.Attributes.BatteryLevel < 0){
                                txtBattery.setText("");
                            }else{
                                txtBattery.setText(targetedCarInfo.LastLocation.Attributes.BatteryLevel + "%");
                            }

                            updateAccImage
                                    (
                                            targetedCarInfo.LastLocation.Attributes.Ignition,
                                            targetedCarInfo.LastLocation.Speed,
                                            targetedCarInfo.LastLocation.DeviceTime,
                                            targetedCarInfo.LastLocation.Attributes.Alarm
                                    );

                            updateBattImage(targetedCarInfo.LastLocation.Attributes.BatteryLevel);
                        }
                        // Advances the window so the next fix is compared with this one. When the
                        // fix is unchanged or the guard fails, slot 0 keeps its old point.
                        dualPoints[0] = locationInfo;
                    }
                }
            }
        });
    }


    /**
     * The model is updated on the calling thread, and only the views are touched on the UI thread.
     * An unknown deviceId leaves CarsInfo unchanged, but all markers are still repositioned.
     */
    void moveDevicePosition(final int deviceId, final LocationInfo item) {
        for (CarInfo carInfo : CarsInfo) {
            if (deviceId == carInfo.DeviceId) {
                carInfo.LastLocation = item;
                break;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgTitleDeviceNameSort.setVisibility(View.GONE);
                imgTitleDeviceStatusSort.setVisibility(View.GONE);
                imgTitleLastUpdateSort.setVisibility(View.GONE);
                // Any sort indicator is cleared and the sort is set to None whenever positions
                // arrive.
                sortType = SortTypes.None;
                for (CarInfo carInfo : CarsInfo) {
                    for (final Marker marker : markers) {
                        // While tracking, the targeted device's marker is left alone here because
                        // its movement is driven by the animation in updateSelectedDevicePosition.
                        if ((carInfo.MarkerId != null) &&
                                carInfo.MarkerId.equals(marker.getId()) &&
                                (state != StateTypes.TRACKING || targetedCarInfo == null || ((carInfo.DeviceId != targetedCarInfo.DeviceId)))) {
                            marker.setPosition(new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y));
                            marker.setRotation((float) carInfo.LastLocation.Course);
                        }
                    }
                    for (final Marker textMarker : textMarkers) {
                        if ((carInfo.TextMarkerId != null) &&
                                carInfo.TextMarkerId.equals(textMarker.getId())) {
                            double angle = - carInfo.LastLocation.Course * Math.PI / 180;

                            double offsetX = Math.sin(angle) * 0.5;
                            double offsetY = -(Math.cos(angle) * 0.5 - 0.5);
                            // The selected car's label sits lower (1.5 instead of 1.9) only while
                            // no marker is selected.
                            if((selectedCarInfo != null) && (selectedMarker == null) &&
                                (selectedCarInfo.DeviceId == carInfo.DeviceId)){
                                textMarker.setAnchor(0.5f, 1.5f - (float)offsetY);
                            }
                            else
                            {
                                textMarker.setAnchor(0.5f, 1.9f - (float)offsetY);
                            }
                            textMarker.setPosition(new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y));
                        }
                    }
                }
            }
        });
    }

    /**
     * "id", "status", "lastUpdate" and "lastUpdateSpan" are all required. If any is missing or
     * mistyped, the method returns null and CarsInfo is untouched. A matching car must already
     * have a non-null LastLocation, which is updated in place.
     */
    LocationInfo parseLSPLTDev(String strJson) {
        try {
            JSONObject obj = new JSONObject(strJson);
            LocationInfo result = new LocationInfo();
            int deviceId = obj.getInt("id");
            result.DeviceId = deviceId;
            result.Status = obj.getString("status");
            result.LastUpdateTime = obj.getString("lastUpdate");
            result.CurrentStateTimeSpan = obj.getString("lastUpdateSpan");
            for (CarInfo carInfo : CarsInfo) {
                if (deviceId == carInfo.DeviceId) {
                    carInfo.LastLocation.Status = result.Status;
                    carInfo.LastLocation.LastUpdateTime = result.LastUpdateTime;
                    Log.i("MapsActivity", carInfo.DeviceDeviceName + " webSocket lastUpdateTime:" + carInfo.LastLocation.LastUpdateTime);

                    carInfo.LastLocation.CurrentStateTimeSpan = result.CurrentStateTimeSpan;
                    break;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This reads status from the matching CarInfo, not from locationInfo, so parseLSPLTDev must
     * run first for the row to show the new state. Rows are updated only while the list is
     * visible.
     */
    public void UpdateDevicesListInfo(final LocationInfo locationInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (frmCarsList.getVisibility() == View.VISIBLE) {
                    for (CarInfo carInfo : CarsInfo) {
                        if ((locationInfo.DeviceId == carInfo.DeviceId)) {
                            for (View carView : carViews) {
                                if ((carInfo.ListItemId != null) &&
                                        carInfo.ListItemId.equals(carView.getTag().toString())) {
                                    TextView tblItemDeviceStatus = (TextView) carView.findViewById(R.id.tblItemDeviceStatus);
                                    // "on" is tested first, so a status containing both substrings
                                    // shows as online. Colours are opaque ARGB values.
                                    if (carInfo.LastLocation.Status.contains("on")) {
                                        carView.setBackgroundColor(0xFF16A084);
                                        tblItemDeviceStatus.setText("online");
                                    } else if (carInfo.LastLocation.Status.contains("off")) {
                                        carView.setBackgroundColor(0xFFA8434F);
                                        tblItemDeviceStatus.setText("offline");
                                    } else {
                                        carView.setBackgroundColor(0xFF888888);
                                        tblItemDeviceStatus.setText("unknown");
                                    }
                                    TextView tblItemDeviceLastUpdate = (TextView) carView.findViewById(R.id.tblItemDeviceLastUpdate);
                                    tblItemDeviceLastUpdate.setText(carInfo.LastLocation.CurrentStateTimeSpan);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * "deviceId" and the "attributes" key are required, and a missing one returns null. "type",
     * "alarm" and "result" are optional and stay unset when absent.
     */
    LocationInfo parseLSPLTEvt(String strj) {
        try {
            JSONObject obj = new JSONObject(strj);
            LocationInfo result = new LocationInfo();
            result.DeviceId = obj.getInt("deviceId");
            try {
                result.Type = obj.getString("type");
                Log.i("Websocket", "Evt Type:" + result.Type);
            } catch (Exception ex) {
            }
            String strattr = obj.getString("attributes");
            // org.json returns the text "null" for a JSON null, so that string is treated the same
            // as an absent object.
            if ((strattr != null) && !strattr.equals("null")  && !strattr.equals("")) {
                JSONObject attr = new JSONObject(strattr);
                try {
                    result.Attributes.Alarm = attr.getString("alarm");
                } catch (Exception ex) {
                }
                try {
                    result.Attributes.Result = attr.getString("result");
                    Log.i("Websocket", "Evt Result:" + result.Attributes.Result);
                } catch (Exception ex) {
                }
            }
            return result;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Returns -2 when the call fails, -1 when the body cannot be parsed, and otherwise the HTTP
     * status code. execute() blocks, so this must not run on the main thread.
     */
    private int getMembers(String token, int userId) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url("https://gps-service.example:44343/api/users/GetAllUserTree/" + userId)
                .method("GET", null)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -2;
        }
        try {
            // The shared list is cleared before parsing, so a failure part-way leaves only the
            // members read so far.
            memberInfos.clear();
            int responseCode = response.code();
            Log.i("MapsActivity", "responseCode:" + responseCode);
            String responseString = response.body().string();
            JSONArray jsonArrayRequest = new JSONArray(responseString);

            for (int i = 0; i < jsonArrayRequest.length(); i++) {

                JSONObject o = jsonArrayRequest.getJSONObject(i);
                MemberInfo memberInfo = new MemberInfo();
                memberInfo.Id = o.getInt("id");
                try {
                    // A missing or non-integer parentId is stored as null.
                    memberInfo.ParentId = o.getInt("parentId");
                } catch (Exception e) {
                    memberInfo.ParentId = null;
                }
                memberInfo.UserName = o.getString("username");
                memberInfo.FullName = o.getString("fullname");
                memberInfo.TypeId = o.getInt("typeId");
                memberInfo.TotalCount = o.getInt("totalCount");
                memberInfo.DeviceCount = o.getInt("deviceCount");
                memberInfo.EnabledCount = o.getInt("enabledCount");
                memberInfo.DisabledCount = o.getInt("disabledCount");
                memberInfos.add(memberInfo);
            }
            return responseCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * The trailing Z is matched literally, so the input is read as local time and rewritten as
     * UTC. In a UTC+03:30 default zone, a time of 10:00:00 becomes 06:30:00. Unparseable input is
     * returned unchanged.
     */
    String OffsetConvertorTime(String dateIn) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getDefault());
            Date date = df.parse(dateIn);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(date);
        } catch (Exception ex) {
            return dateIn;
        }
    }

    private void setNotificationData(LocationInfo locationInfo) {
        this.notificationTitle = locationInfo.Type;
        this.notificationText = locationInfo.Attributes.Result;
    }

    /**
     * setNotificationData must be called first, because both title and text are used here without
     * null checks.
     */
    private void sendLocalNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(), "GTRadar_Notification_Channel_001");

        Intent intent;
        if (notificationText.toLowerCase().contains("google.com/maps?q=")) {
            if(notificationText.toLowerCase().contains("q=n") && notificationText.toLowerCase().contains(",e")){
                // Indices are found on the lowercased text but applied to the original, which
                // lines up as long as lowercasing keeps the length. Each coordinate part must be
                // longer than 2 characters, or the notification opens an empty intent.
                int nIndex = notificationText.toLowerCase().indexOf("q=n");
                int eIndex = notificationText.toLowerCase().indexOf(",e", nIndex);
                if (nIndex != -1 && eIndex != -1) {
                    String nValue = notificationText.substring(nIndex + 3, eIndex);
                    String eValue = notificationText.substring(eIndex + 2);
                    if (nValue != null && !nValue.equals("") && nValue.length() > 2 &&
                       eValue != null && !eValue.equals("") && eValue.length() > 2) {
                        String uri = String.format(Locale.US, "https://maps.google.com/maps?q=N%s,E%s", nValue, eValue);
                        intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    } else {
                        intent = new Intent();
                    }
                } else {
                    intent = new Intent();
                }
            }else{
                intent = new Intent();
            }
        }
        else{
            intent = new Intent();
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationText);
        bigTextStyle.setBigContentTitle("GT-Radar: " + this.notificationTitle);
        bigTextStyle.setSummaryText(this.notificationTitle);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.radar3);
        builder.setLargeIcon(largeRadarIcon);
        builder.setContentTitle("GT-Radar: " + notificationTitle);
        builder.setContentText(notificationText);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(bigTextStyle);

        NotificationManager managerCompat = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        // The counter gives each notification its own id, so earlier ones are not replaced.
        int notificationId = currentNotificationID + 1;
        currentNotificationID = notificationId;
        if(notificationId == Integer.MAX_VALUE - 1 ){
            notificationId = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above each notification gets its own channel, named after its title.
            // The id is padded to three digits, so 7 gives "GTRadar_Notification_Channel_007".
            String notificationChannelId = "GTRadar_Notification_Channel_" + String.format("%03d", notificationId);
            CharSequence channelName = "GT-Radar: " + notificationTitle;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            managerCompat.createNotificationChannel(channel);
            builder.setChannelId(notificationChannelId);
        }
        managerCompat.notify(notificationId, builder.build());
    }

    private void ShowGuideTour(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(
                        "با انتخاب خودرو، در این قسمت می توانید به ترتیب "+"\n"+
                                " در سطر اول IMEI سیمکارت ردیاب "+"\n"+
                                "و در سطر دوم وضعیت آنتن دهی ردیاب، وضعیت آنلاین یا آفلاین بودن ردیاب و مدت زمانی که در این وضعیت است "+"\n"+
                                "و در سطر سوم ساعت و تاریخ آخرین دیتای دریافت شده از ردیاب "+"\n"+
                                "و در سطر چهارم و تعداد ماهواره و درصد باتری "+"\n"+
                                "و در سطر پنجم وضعیت روشن یا خاموش یا کارکرد درجای موتور را مشاهده کنید");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }});
                builder.show();
                // This runs after show() so the details panel is drawn above its siblings while
                // the guide explains it.
                lnlDetails.bringToFront();
            }
        });
    }

    interface StateEventListener {
        public void onChangeState();
    }

    private class AsyncCallMembersTreeWS extends AsyncTask<String, Void, Void> {

        int _id;
        String _token;
        int response = -1;

        public AsyncCallMembersTreeWS(String token ,int id) {
            _id = id;
            _token = token;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            response = getMembers(_token ,_id);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity" ,"onPostExecute");
            // progressDialog must already exist when this task finishes. Every branch below relies
            // on it having been dismissed here.
            progressDialog.dismiss();
            // Any code other than 200 shows the error dialog. That includes the initial -1, which
            // stays if getMembers never returns a value.
            if (response != 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("خطایی در دریافت داده ها رخ داده است !");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            } else if (memberInfos.size()==0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("این کاربر، فاقد زیر مجموعه است");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else {
                    Log.i("MapsActivity", "**********************************");
                    Log.i("MapsActivity", "Members is Available");
                    Log.i("MapsActivity", "**********************************");

                    Intent goToMembersActivity = new android.content.Intent(
                            MapsActivity.this, UserTreeActivity.class);
                    // Request code 0 is what onActivityResult receives when UserTreeActivity
                    // returns.
                    startActivityForResult(goToMembersActivity, 0);
            }
        }
    }

    private class AsyncCallGetServicesByCarIdWS extends AsyncTask<String, Void, Void> {

        int _carId = -1;
        int responseCode;
        public AsyncCallGetServicesByCarIdWS(int carid) {
            _carId = carid;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity" ,"onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity" ,"onProgressUpdate");
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            // authenticatedCustomer must be set before this task runs, because its Token is read
            // on the background thread.
            responseCode = getServicesByCarId(authenticatedCustomer.Token, _carId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity" ,"onPostExecute");
            // Only -2 (connection failure) and -1 (unreadable data) show errors. Every other value
            // opens the service screen.
            if (responseCode == -2)
            {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
            else if (responseCode == -1)
            {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
            else
            {
                progressDialog.dismiss();
                Intent intent = new Intent(MapsActivity.this, CarServiceActivity.class);
                // The extras come from the static targetedCarInfo, not from _carId, so the two
                // must refer to the same car.
                intent.putExtra("DeviceIMEI" , targetedCarInfo.DeviceIMEI);
                intent.putExtra("DeviceName" , targetedCarInfo.DeviceDeviceName);
                startActivity(intent);
            }
        }
    }

    private class AsyncCallGetServicesByStatusWS extends AsyncTask<String, Void, Void> {

        int _statusId ;
        int responseCode;
        public AsyncCallGetServicesByStatusWS(int statusId) {
            _statusId = statusId;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity" ,"onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity" ,"onProgressUpdate");
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            // The same result codes apply here: -2 for connection failure, -1 for invalid data,
            // anything else opens the service screen.
            responseCode = getServicesByStatus(_statusId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity" ,"onPostExecute");
            if (responseCode == -2) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
            else if (responseCode == -1) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
            else {
                progressDialog.dismiss();
                Intent intent = new Intent(MapsActivity.this, CarServiceActivity.class);
                // As with the car-based lookup, the screen is labelled with targetedCarInfo,
                // whatever status was requested.
                intent.putExtra("DeviceIMEI" , targetedCarInfo.DeviceIMEI);
                intent.putExtra("DeviceName" ,targetedCarInfo.DeviceDeviceName);
                startActivity(intent);
            }
        }
    }

    private class AsyncCallParentContactWS extends AsyncTask<String, Void, Void> {
        String _token;
        View _dialog;
        int _parentId = -1;

        public AsyncCallParentContactWS(String token, Integer parentId, View dialogShow) {
            _token = token;
            _parentId = parentId;
            _dialog = dialogShow;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity" ,"onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity" ,"onProgressUpdate");
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            // This runs on the background thread. onPostExecute reads the result on the UI thread
            // after this returns.
            parentCustomer = getContact(_token, _parentId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If getContact gives null, the logo URL line throws and the inner catch shows the
            // fallback logo. The mobile line then throws into the outer catch, so the name and
            // email fields stay hidden.
            Log.i("MapsActivity" ,"onPostExecute");
            try {
                // The contact progress bar is hidden first, so it goes away even when a later step
                // throws.
                ProgressBar pgbRead = (ProgressBar)_dialog.findViewById(R.id.pgbParentContact);
                pgbRead.setVisibility(View.GONE);

                try{
                    String downloadLogoPath = "https://fleet.example/assets/distlogo/" + parentCustomer.UserImage1;

                    Log.i("Logo" ,"https://fleet.example/assets/distlogo/" + parentCustomer.UserImage1);
                    new DownloadImageTask(_dialog).execute(downloadLogoPath);
                }
                catch (Exception e)
                {
                    ProgressBar pgbReadL = (ProgressBar)_dialog.findViewById(R.id.pgbParentLogo);
                    ImageView imgLogo = (ImageView)_dialog.findViewById(R.id.imgAboutLogo);
                    pgbReadL.setVisibility(View.GONE);

                    // getDrawable(int, Theme) exists only from API 21. Older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        imgLogo.setImageResource(android.R.color.transparent);
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2, getApplicationContext().getTheme()));
                    }else {
                        imgLogo.setImageResource(android.R.color.transparent);
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2));
                    }
                }
                TextView txtParentContact = (TextView)_dialog.findViewById(R.id.txtParentContact);
                txtParentContact.setVisibility(View.VISIBLE);
                txtParentContact.setText(parentCustomer.UserMobile);

                if (parentCustomer.UserFullName != null)
                    if (!parentCustomer.UserFullName.equals("") && !parentCustomer.UserFullName.equals("null")) {
                        TextView txtParentFullName = (TextView) _dialog.findViewById(R.id.txtParentFullName);
                        txtParentFullName.setVisibility(View.VISIBLE);
                        txtParentFullName.setText(parentCustomer.UserFullName);
                    }
                if (parentCustomer.UserEmail!= null)
                    if (!parentCustomer.UserEmail.equals("") && !parentCustomer.UserEmail.equals("null")) {
                        TextView txtParentEmail = (TextView)_dialog.findViewById(R.id.txtParentEmail);
                        txtParentEmail.setVisibility(View.VISIBLE);
                        txtParentEmail.setText(parentCustomer.UserEmail);
                    }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        Bitmap bitmap;
        View _dialog;
        public DownloadImageTask(View dialogShow) {
            this.bmImage = bmImage;
            _dialog = dialogShow;
        }

        /**
         * This returns null when the URL is malformed, the connection fails, or the stream cannot
         * be decoded as an image. onPostExecute then shows the fallback logo.
         */
        protected Bitmap doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // The dialog view must contain pgbParentLogo and imgAboutLogo. These lookups sit
            // outside the try block.
            ProgressBar pgbRead = (ProgressBar)_dialog.findViewById(R.id.pgbParentLogo);
            ImageView imgLogo = (ImageView)_dialog.findViewById(R.id.imgAboutLogo);

            // The logo progress bar is hidden whether or not a bitmap arrived.
            pgbRead.setVisibility(View.GONE);
            try {
                if (result != null)
                    imgLogo.setImageBitmap(result);
                else {
                    imgLogo = (ImageView) _dialog.findViewById(R.id.imgAboutLogo);
                    imgLogo.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2, getApplicationContext().getTheme()));
                    else
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2));
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public class AsyncCallWSAddress extends AsyncTask<String, Void, Void> {

        double _lat;
        double _lng;
        String geoAddress ;

        public AsyncCallWSAddress(double lat, double lng) {
            _lat = lat;
            _lng = lng;
        }

        @Override
        protected void onPreExecute() {Log.i("MapsActivity","onPreExecute");}

        @Override
        protected void onProgressUpdate(Void... values) {Log.i("MapsActivity","onProgressUpdate");}

        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity","doInBackground");
            // checkAddress runs off the UI thread. Its result is shown as the whole dialog
            // message.
            geoAddress = checkAddress(_lat, _lng);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity","onPostExecute");
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(geoAddress);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }

            });

            builder.show();
        }
    }

    private class AsyncCallRouteInfoWS extends AsyncTask<String, Void, Void> {

        CarInfo _carInfo;
        String _startDateTime,_token,_endDateTime;

        public AsyncCallRouteInfoWS(String token,CarInfo carInfo,String startDateTime,String endDateTime) {

            _carInfo = carInfo;
            _startDateTime = startDateTime;
            _endDateTime = endDateTime;
            _token = token;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity","doInBackground");
            // routePoints is written here on the worker thread. The AsyncTask contract makes the
            // value visible to onPostExecute.
            routePoints = getRouteInfo(_token ,_carInfo.DeviceId, _startDateTime, _endDateTime);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity","onPostExecute");
            progressDialog.dismiss();
            // A null list means the route request failed and falls through to the error dialog
            // below. A non-null list is checked for content first, and an empty list counts as "no
            // records" because the loop never clears the flag.
            if (routePoints != null) {

                // true when every point of this route is null
                boolean isRoutePointsHasNull = true;
                for (LocationInfo locInfo : routePoints) {
                    if (locInfo != null) {
                        isRoutePointsHasNull = false;
                        break;
                    }
                }

                if (isRoutePointsHasNull == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("هیچ رکوردی برای خودروی " +_carInfo.DeviceDeviceName+ " وجود ندارد");
                    builder.setTitle("رکوردی ثبت نشده است");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {            }
                    });

                    builder.show();
                    // Returning here leaves state, the fit-zoom button and the info window adapter
                    // as they were, so the map stays in its previous mode when the range has no
                    // points.
                    return;
                }

                Log.i("MapsActivity","**********************************");
                Log.i("MapsActivity","ROUTE is Available");
                Log.i("MapsActivity","**********************************");
                // The state only becomes ROUTERECEIVED once at least one non-null point has
                // arrived.
                state = StateTypes.ROUTERECEIVED;

                btnFitZoom.setImageResource(android.R.color.transparent);
                if (Build.VERSION.SDK_INT >= 21)
                    btnFitZoom.setImageDrawable(getResources().getDrawable(R.drawable.fit_zoom_128, getApplicationContext().getTheme()));
                else
                    btnFitZoom.setImageDrawable(getResources().getDrawable(R.drawable.fit_zoom_128));

                btnFitZoom.setVisibility(View.VISIBLE);
                // Route markers get the title-only info window from this point on.
                mMap.setInfoWindowAdapter(new RouteInfoWindowAdapter());

                // A new PolylineOptions is made for each received route, so this route's line does
                // not reuse the previous route's points. argb(255, 0, 0, 139) is fully opaque dark
                // blue.
                rectOptions = new PolylineOptions();
                rectOptions.color(Color.argb(255, 0, 0, 139));

                // The rate text is hidden while a route is shown.
                txvRate.setVisibility(View.GONE);

                // This keeps the end of the requested range from this task, not the time of the
                // last received point.
                routeEndTime = _endDateTime;
                showImportantMarkers();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("خطایی در دریافت اطلاعات مسیر خودروی " + _carInfo.DeviceDeviceName + " رخ داده است");
                builder.setTitle("خطا در دریافت مسیر خودرو");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            }
        }
    }

    /**
     * This runs every 5 s for as long as webSocketTimer lives. An open client is left untouched.
     */
    private class MyWebSocketConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer thread. It reconnects only when there is no client or the
            // current one is not open, so repeated runs do not open extra connections.
            if (mWebSocketClient == null || mWebSocketClient.isOpen() == false)
                connectWebSocket();
        }
    }
    private class MyBufferTimerTask extends TimerTask {
        LocationInfo _locationInfo ;
        public MyBufferTimerTask(LocationInfo locationInfo) { _locationInfo = locationInfo; }
        @Override
        public void run() {
            // A buffered location is applied only if the selected car is still the one it belongs
            // to when the timer fires. Points for another car are dropped.
            if (selectedCarInfo !=null)
                if (_locationInfo.DeviceId == selectedCarInfo.DeviceId)
                    updateSelectedDevicePosition(_locationInfo);
            // The flag is cleared even when the point was dropped, so the next buffered update can
            // start a new timer.
            hasBufferTimerStared = false;
        }
    }

    private class AsyncCallCustomerCarsInfoWS extends AsyncTask<String, Void, Void> {
        int _userId;
        int responseCode;
        public AsyncCallCustomerCarsInfoWS(int userId)
        {
            this._userId = userId;
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity", "doInBackground");

            responseCode = getCustomerCarsInfo(authenticatedCustomer.Token, this._userId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity", "onPreExecute");
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity", "onPostExecute");
            // The state changes for every result, including failures. The notification task checks
            // this state before it shows its button.
            MapsActivity.state = StateTypes.CUSTOMERCARSINFORECEIVED;

            // Both failure codes and the empty-list case share retryGetUserCarsCount, and nothing
            // shown here resets it. A mix of failures therefore uses up one combined budget of
            // attempts.
            if(responseCode == -2)
            {
                retryGetUserCarsCount++;
                // The first call plus two re-runs gives three attempts in all. After that the
                // progress dialog closes and the error is shown instead.
                if(retryGetUserCarsCount >= 3) {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("اتصال به سرور با خطا مواجه شد");
                    builder.setTitle("خطای اتصال به سرور");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });

                    builder.show();

                }
                else {
                    new AsyncCallCustomerCarsInfoWS(this._userId).execute();
                }
            }
            else if(responseCode == -1)
            {
                retryGetUserCarsCount++;
                if(retryGetUserCarsCount >= 3) {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                    builder.setTitle("خطای فرمت داده ها");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });

                    builder.show();
                }
                else {
                    new AsyncCallCustomerCarsInfoWS(this._userId).execute();
                }
            }
            else if(CarsInfo.isEmpty())
            {
                retryGetUserCarsCount++;
                // An empty list gets only two attempts. After that the action buttons are hidden,
                // because there is no car for them to act on.
                if(retryGetUserCarsCount >= 2) {

                    btnList.setVisibility(View.GONE);
                    btnShareLink.setVisibility(View.GONE);
                    btnCommand.setVisibility(View.GONE);
                    btnCall.setVisibility(View.GONE);

                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("هیچ ردیابی برای این کاربر فعال نشده است");
                    builder.setTitle("توجه");
                    builder.setIcon(android.R.drawable.ic_menu_info_details);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });

                    builder.show();

                }
                else {
                    new AsyncCallCustomerCarsInfoWS(this._userId).execute();
                }
            }
            else {
                progressDialog.dismiss();

                // Only one reconnect timer is ever created. The first task runs after 100 ms and
                // then every 5 s. Each run reconnects only when the client is null or closed.
                if( (mWebSocketClient == null || !mWebSocketClient.isOpen()) && webSocketTimer==null) {
                    webSocketTimer = new Timer();
                    webSocketTimer.schedule(new MyWebSocketConnectionTimerTask(), 100, 1000 * 5);
                }
                if(notificationTimer==null)
                {
                    notificationTimer = new Timer();
                    // The first run is immediate. The period is 1000*60*10+3500 = 603,500 ms,
                    // which is 10 min 3.5 s.
                    notificationTimer.schedule( new MyNotificationTimerTask(), 0, 1000*60*10+3500);
                }

                // onPostExecute already runs on the UI thread, so this Runnable runs right away
                // rather than being queued.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boundBuilder = new LatLngBounds.Builder();

                        // The list, the views and the markers are rebuilt from scratch on each
                        // successful load, so nothing from an earlier result remains.
                        carsListTableLayout.removeAllViews();
                        carViews.clear();
                        markers.clear();
                        textMarkers.clear();

                        for (CarInfo carInfo : Sort()) {
                            LatLng latLng = new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y);

                            // A car still at (0,0) that belongs to someone else gets no marker
                            // when the user is not trusted. Its ListItemId becomes "NOP" plus the
                            // DeviceId.
                            if((latLng.latitude==0 && latLng.longitude==0) && (authenticatedCustomer.UserId != carInfo.DeviceUserId) && !authenticatedCustomer.UserIsTrusted)
                            {
                                carInfo.ListItemId = "NOP"+carInfo.DeviceId;
                            }
                            else
                            {
                                MarkerOptions markerOption = new MarkerOptions().position(latLng).title(carInfo.DeviceDeviceName);

                                // The icon name is turned into a resource-style name, e.g.
                                // "car-red.png" becomes "car_red". A name with no '.' makes
                                // lastIndexOf return -1, substring throws, and "car_y" is used.
                                String carIcon = carInfo.DeviceIcon.replace('-','_');
                                String icon = "";
                                try {
                                    icon = carIcon.substring(0, carIcon.lastIndexOf('.'));
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    icon = "car_y";
                                }
                                final int resourceId = getResId(icon, R.drawable.class);
                                // If loading the resolved resource fails, car_y is tried next. If
                                // that also fails, the marker keeps the default pin.
                                try {
                                    markerOption.icon(BitmapDescriptorFactory.fromResource(resourceId)); //Default Icon :=> car_y
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    try {
                                        markerOption.icon(BitmapDescriptorFactory.fromResource( R.drawable.car_y));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                markerOption.rotation((float)carInfo.LastLocation.Course);

                                // With no map, no marker is added, and MarkerId and ListItemId
                                // keep their earlier values.
                                if(mMap != null) {
                                    Marker marker = mMap.addMarker(markerOption);
                                    marker.setFlat(true);

                                    carInfo.MarkerId = marker.getId();
                                    carInfo.ListItemId = marker.getId();

                                    double rotation = marker.getRotation();
                                    // The rotation is converted to radians. The minus sign puts it
                                    // in the sense the offset below expects.
                                    double rad = -rotation * Math.PI / 180;

                                    // vertical offset of the name label, depending on the marker rotation
                                    double y = -((0.5 * Math.cos(rad)) - 0.5);
                                    IconGenerator iconFactory = new IconGenerator(mContext);
                                    iconFactory.setColor(Color.TRANSPARENT);
                                    iconFactory.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                    iconFactory.setTextAppearance(R.style.DarkBlueText);

                                    Bitmap icon2 = iconFactory.makeIcon(carInfo.DeviceDeviceName);
                                    // The offset y equals (1 - cos(rad)) / 2. Rotation 0 gives an
                                    // anchor v of 1.9, 90 gives 1.4, and 180 gives 0.9. Because v
                                    // is above 1, the label sits above the point, and it moves
                                    // closer as the car turns away from north.
                                    Marker textBoxMarker =  mMap.addMarker(new MarkerOptions()
                                            .position(marker.getPosition())
                                            .title(carInfo.DeviceDeviceName)
                                            .anchor(0.5F,1.9F - (float) y)
                                            .icon(BitmapDescriptorFactory.fromBitmap(icon2)));

                                    carInfo.TextMarkerId = textBoxMarker.getId();
                                    textMarkers.add(textBoxMarker);

                                    markers.add(marker);
                                    boundBuilder.include(marker.getPosition());
                                }
                            }

                            // The list is shown when there are several cars, or when the only car
                            // has no marker and cannot be picked on the map.
                            if (CarsInfo.size() > 1 || ( CarsInfo.size() == 1 && markers.size() == 0)) {
                                frmCarsList.setVisibility(View.VISIBLE);
                                CreateCarsListItem(carInfo.DeviceId,
                                        carInfo.MarkerId,
                                        carInfo.DeviceDeviceName,
                                        carInfo.LastLocation.CurrentStateTimeSpan,
                                        carInfo.LastLocation.Status,
                                        carInfo.LastLocation.Attributes.Ignition,
                                        carInfo.LastLocation.Speed);
                            }
                        }

                        // The state was reset above, and each caller clears the map before a reload,
                        // so this always runs and sets the camera and the selection afresh.
                        if(state != StateTypes.TRACKING)
                        {
                            // This centers the camera at the current zoom. The branches below may
                            // move it again.
                            if(markers.size() == 1)
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), mMap.getCameraPosition().zoom  ));
                            if(CarsInfo.size() > 1) {
                                if(markers.size() > 1)
                                {
                                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                                    for (Marker marker : markers) {
                                        bounds.include(marker.getPosition());
                                    }

                                    // Fitting the bounds needs at least two markers. The 20 px
                                    // padding keeps the outermost markers inside the view.
                                    final CameraUpdate locationFit = CameraUpdateFactory.newLatLngBounds(bounds.build(), 20);
                                    mMap.moveCamera(locationFit);
                                    mMap.animateCamera(locationFit);
                                    // After the fit, the view zooms out one level over 2 s so the
                                    // markers are not pressed against the edges.
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target,  mMap.getCameraPosition().zoom -1f), 2000, null);
                                }
                                else if(markers.size() == 1)
                                {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15  ));
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
                                }
                            }
                            else if(CarsInfo.size() == 1 && markers.size() == 1)
                            {
                                // This branch is reached only when CarsInfo and markers each hold
                                // exactly one entry. That makes index 0 of both refer to the same
                                // car.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15  ));
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
                                frmCarsList.setVisibility(View.GONE);
                                btnList.setVisibility(View.GONE);
                                selectedMarker = markers.get(0);
                                selectedCarInfo = CarsInfo.get(0);
                                targetedMarker = selectedMarker;
                                targetedCarInfo = selectedCarInfo;
                                showInfo(markers.get(0), CarsInfo.get(0));
                                LatLng latLng = targetedMarker.getPosition();
                                Log.i("MapsActivity", "XTracking...");
                                // The camera jumps to zoom 18 and then animates out to 15, which
                                // makes it visibly settle on the tracked car.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
                                btnShareLink.setVisibility(View.VISIBLE);
                                btnCommand.setVisibility(View.VISIBLE);
                                btnCall.setVisibility(View.VISIBLE);
                                state = StateTypes.TRACKING;
                                // The first of the two points starts at the last known location,
                                // and the polyline starts empty in dark blue (argb 255, 0, 0,
                                // 139).
                                dualPoints = new LocationInfo[2];
                                dualPoints[0] = targetedCarInfo.LastLocation;
                                rectOptions = new PolylineOptions();
                                rectOptions.color(Color.argb(255, 0, 0, 139));
                                polyLine = mMap.addPolyline(rectOptions);

                                // hide the name label of the single tracked car
                                for (Marker marker : textMarkers) {
                                    // The single car's label marker is found by the TextMarkerId
                                    // stored when it was created.
                                    if ( CarsInfo.get(0).TextMarkerId.equals(marker.getId()) )
                                    {
                                        IconGenerator iconFactory = new IconGenerator(mContext);
                                        iconFactory.setColor(Color.TRANSPARENT);
                                        iconFactory.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                        iconFactory.setTextAppearance(R.style.DarkBlueText);

                                        // An empty-text icon hides the label while keeping the
                                        // marker.
                                        Bitmap icon = iconFactory.makeIcon("");
                                        try {
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();

                                        }
                                    }
                                }

                            }
                            if (CarsInfo != null && CarsInfo.size() > 1)
                                btnList.setVisibility(View.VISIBLE);
                            else
                                btnList.setVisibility(View.GONE);
                        }

                        Date time = Calendar.getInstance().getTime();
                        List<CarInfo> carsInfoList = Sort();
                        for (CarInfo car : carsInfoList)
                        {
                            // The default of 360 means a null or unparseable expiry date never
                            // opens the dialog below.
                            long diffN = 360;
                            SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date createdDate ;
                            try {
                                // parse reads from the start and ignores trailing text. A value
                                // with seconds or a zone after HH:mm still parses.
                                createdDate = outputFmt.parse(car.DeviceExpiryDate);
                                long diff = createdDate.getTime() - time.getTime();
                                // The conversion truncates toward zero. For example, 36 h gives 1,
                                // -36 h gives -1, and anything under 24 h either way gives 0.
                                diffN = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                            }
                            catch (Exception ex)
                            {

                            }

                            // One dialog opens for each car that expires within 14 days or has
                            // already expired.
                            if(diffN <= 14)
                            {
                                final AlertDialog.Builder deviceExtentionBuilder = new AlertDialog.Builder(MapsActivity.this.context);
                                View mView = getLayoutInflater().inflate(R.layout.device_extention, null);
                                // The dialog is skipped when the name or IMEI is null, empty, or
                                // the text "null".
                                if (car.DeviceDeviceName != null && !car.DeviceDeviceName.equals("") && !car.DeviceDeviceName.equals("null") &&
                                        car.DeviceIMEI != null && !car.DeviceIMEI.equals("") && !car.DeviceIMEI.equals("null")) {
                                    TextView carName = (TextView) mView.findViewById(R.id.txtCarNameExtension);
                                    carName.setText(car.DeviceDeviceName);

                                    TextView IMEI = (TextView) mView.findViewById(R.id.txtIMEINameExtension);
                                    IMEI.setText(car.DeviceIMEI);
                                    // At exactly 0 neither branch runs, so the layout's default
                                    // texts and image stay as they are.
                                    if (diffN > 0) {
                                        carName.setTextColor(Color.parseColor("#ff7d27"));
                                        final ImageView imgExtension = (ImageView) mView.findViewById(R.id.imgExtension);
                                        imgExtension.setImageResource(android.R.color.transparent);
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            imgExtension.setImageDrawable( getResources().getDrawable(R.drawable.time_extending_warning_256 , getApplicationContext().getTheme()));
                                        }
                                        else
                                        {
                                            imgExtension.setImageDrawable( getResources().getDrawable(R.drawable.time_extending_warning_256));
                                        }

                                        TextView textComment = (TextView) mView.findViewById(R.id.txtTextCommentExtension);
                                        textComment.setText(diffN + " روز دیگر فرا می رسد. لینک تمدید اشتراک :");
                                    } else if (diffN < 0) {
                                        TextView carComment = (TextView) mView.findViewById(R.id.txtCarCommentExtension);
                                        // This prepends to the text already in the layout instead
                                        // of replacing it.
                                        carComment.setText("از " + carComment.getText());

                                        TextView textComment = (TextView) mView.findViewById(R.id.txtTextCommentExtension);
                                        textComment.setText(diffN * (-1) + " روز گذشته است . لینک تمدید اشتراک :");
                                    }
                                    TextView extensionLink = (TextView) mView.findViewById(R.id.txtExtensionLink);
                                    // The renewal link carries the user id and the device id.
                                    extensionLink.setText("https://fleet-portal.example/extension?userId=" + authenticatedCustomer.UserId + "&deviceId=" + car.DeviceId);

                                    deviceExtentionBuilder.setView(mView);
                                    final AlertDialog alertDialog = deviceExtentionBuilder.create();
                                    alertDialog.show();

                                    final Button btnRemoveExtentionDialog = (Button) mView.findViewById(R.id.btnRemoveExtensionDialog);
                                    btnRemoveExtentionDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });

                                }
                            }

                        }
                    }
                });
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity", "onProgressUpdate");
        }
    }

    /**
     * This runs on a Timer thread. responceCode is written there and read in the posted Runnable
     * on the UI thread.
     *
     * Polls service count with status 2. A negative result leaves the badge and button untouched,
     * zero hides the button, and a positive count shows it only while cars are loaded or a car is
     * tracked.
     */
    private class MyNotificationTimerTask extends TimerTask {
        int responceCode=0;
        public void run() {
            responceCode = getServicesByStatus(2);
            // post a runnable to the handler
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A negative code leaves the button and the badge unchanged. Zero hides the
                    // button, and a positive count shows it only after the cars have loaded or
                    // while tracking.
                    if(responceCode >= 0) {
                        if (responceCode > 0) {
                            if (state == StateTypes.CUSTOMERCARSINFORECEIVED || state == StateTypes.TRACKING)
                                rlNotificationButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            rlNotificationButton.setVisibility(View.GONE);
                        }
                        badgeNotification.setText(responceCode+"");
                    }
                }
            });
        }
    }

    /**
     * Authenticates with strUsername and strPassword off the UI thread, then decides in
     * onPostExecute whether to retry, report an error or load the cars.
     */
    private class AsyncCallAuthenticationWS extends AsyncTask<String, Void, Void> {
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
                    new AsyncCallAuthenticationWS().execute();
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
                            SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE);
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
                    new AsyncCallAuthenticationWS().execute();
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
                    new AsyncCallAuthenticationWS().execute();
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
                new AsyncCallCustomerCarsInfoWS(selectedUserId).execute();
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
     *
     * Returning null from getInfoWindow keeps the default window frame. Only getInfoContents
     * supplies the body, which shows just the bold, centred marker title.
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

    public class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, and the map then calls
            // getInfoContents for the body.
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            final Context context = getApplicationContext();

            // Get view for info window layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.car_info_window, null);

            // Get car name and speed text views and set strings
            TextView txtCarName  = (TextView) view.findViewById(R.id.txtTheCarName);
            TextView txtCarSpeed = (TextView) view.findViewById(R.id.txtTheCarSpeed);
            ImageButton imgBtnCarNav  = (ImageButton) view.findViewById(R.id.btnNavigate);

            imgBtnCarNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Display navigation
                    Log.i("MapsActivity","Navigation Clicked");
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(Locale.US,"google.navigation:q=%f, %f", selectedMarker.getPosition().latitude,selectedMarker.getPosition().longitude))); // latitude , longitude
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context,"Please install Google Navigation", Toast.LENGTH_LONG).show();
                    }
                }
            });

            txtCarName.setText(marker.getTitle());
            if(targetedCarInfo !=null && targetedCarInfo.LastLocation != null) {
                // Left at the layout's default text when there is no location. The cast truncates,
                // so 42.9 shows as "42 km/h".
                txtCarSpeed.setText((int) targetedCarInfo.LastLocation.Speed + " km/h");
            }

            return view;
        }
    }
}
