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

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    // Checks whether an active, connected network is available
    private class CheckNetwork {
        private Context context;

        public CheckNetwork(Context context) {
            this.context = context;
        }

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
    public static CarInfo targetedCarInfo = new CarInfo();
    public CarInfo selectedCarInfo = new CarInfo();
    Marker selectedMarker;
    Marker driveMarker;
    List<Marker> markers = new ArrayList<Marker>();
    static Boolean driverMode = false;
    static Boolean carStopping = true;
    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }
    /**
     * State is static, so a recreated activity sees the last state rather than INIT.
     */
    public static StateTypes state = StateTypes.INIT;
    public static GoogleMap mMap;
    public static List<CarInfo> CarsInfo;
    static List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
    static List<NotificationInfo> notificationInfos = new ArrayList<NotificationInfo>();
    static List<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
    private Timer webSocketTimer;
    static WebSocketClient mWebSocketClient;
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
     */
    public LocationInfo[] dualPoints = new LocationInfo[2];
    private static Polyline polyLine;
    private PolylineOptions rectOptions;
    private Bitmap largeRadarIcon;
    //for loading
    ProgressDialog progressDialog;
    private Timer trackTimer;
    /**
     * Constants are ordered from largest value to smallest, so next() moves to a smaller value and
     * previous() to a larger one.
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
        public RateType next() {
            return values()[ordinal() + 1];
        }
        public RateType previous() {
            return values()[ordinal() - 1];
        }
    };

    /**
     * Starts at Rate3 (1000), leaving three steps toward Rate6 and two toward Rate1.
     */
    RateType playBackRate = RateType.Rate3;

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
            new AsyncCallWS0().execute();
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

}
