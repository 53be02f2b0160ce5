package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.LocationInfo;
import com.rendanix.android.maps.util.NotificationInfo;
import com.rendanix.android.maps.util.PersianCalendar;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Main map screen with three modes: the car overview, tracking one selected car, and route
 * playback. The static state field decides which branch each handler takes.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    static TextView txtF2;
    static TextView txtF5;
    public static ImageButton btnPlayPause;
    static ImageView imgBattery;
    static TextView txtMovingState;
    static LinearLayout playBackRateLinearLayout;
    TextView txtF3;
    TextView txtF4;
    static ImageView imgF2;
    static ImageView imgF3;
    static ImageView imgF4;
    static ImageView imgF5;
    static TextView txtBattery;
    TextView txtCarName;
    TextView txvRate;
    LinearLayout showAddressLinearLayout;
    public CarInfo selectedCarInfo = new CarInfo();
    Marker selectedMarker;
    List<Marker> markers = new ArrayList<>();
    List<Marker> textMarkers;
    public static List<CarInfo> CarsInfo;
    public static GoogleMap mMap;
    public static Customer authenticatedCustomer;
    public static Marker targetedMarker;
    public static CarInfo targetedCarInfo = new CarInfo();
    /**
     * True while route playback is playing; false when stopped or paused.
     */
    static Boolean driverMode = false;
    public static StateTypes state = StateTypes.INIT;
    public static FrameLayout playBackSettingFragment;
    Button btnBackFromPlayBack;
    public static FrameLayout detailsFragment;
    static TextView txtTimeSpan;
    LinearLayout playBackControlLinearLayout;
    LinearLayout selectedCarControlLinearLayout;
    LinearLayout btnBack;
    LinearLayout btnSetting;
    LinearLayout btnSubmit;
    LinearLayout lnServiceButton;
    LinearLayout lnEditCarButton;
    LinearLayout lnHistoryButton;
    public static Context mContext;
    Button btnToday;
    Button btnYesterday;
    Button btnThisWeek;
    Button btnThisMonth;
    /**
     * Time suffixes appended to yyyy-MM-dd dates to build request times.
     */
    String startTime = "T00:00:00Z";
    String endTime = "T23:59:59Z";
    String startDate = " Today  ";
    String endDate = " Today  ";
    EditText edtStartDate;
    EditText edtStartTime;
    EditText edtEndDate;
    EditText edtShowAddress;
    EditText edtEndTime;
    Dialog dialog;
    private PersianDatePicker startPersianDatePicker;
    private PersianDatePicker endPersianDatePicker;
    private TimePicker startTimePicker;
    private TimePicker endTimePicker;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    ProgressDialog progressDialog;
    private Timer trackTimer;
    public static PersianCalendar persianCalendar;
    ImageButton btnFast;
    ImageButton btnSlow;
    ImageButton btnCall;
    ImageButton btnShareLink;
    ImageButton btnCommand;
    ImageButton btnTraffic;
    ImageButton btnSatelliteOrDefault;
    public static MapTypes mapType = MapTypes.DEFAULT;
    public static TrafficTypes trafficType = TrafficTypes.DEFAULT;
    Marker driveMarker;
    MarkerAnimation markerAnimation;
    RateType playBackRate;
    /**
     * Set by the fast button while playback is paused; cleared when leaving the playback settings.
     */
    static public boolean oneStepPlay = false;
    LinearLayout f5LinearLayout;
    Timer refreshTimer;
    static List<NotificationInfo> notificationInfos = new ArrayList<>();
    RelativeLayout rlNotificationButton;
    ImageButton btnNotification;
    private PolylineOptions rectOptions;
    private static Polyline polyLine;
    private Timer bufferTimer;
    public Boolean hasBufferTimerStared;
    ImageButton btnUsersTreeView;
    /**
     * None means no column sort. previousSortType keeps the last column and direction so the next
     * click on that column can restore it.
     */
    public enum SortTypes {None, Name_Up, Name_Down, Status_Up, Status_Down, Update_Up, Update_Down}
    public SortTypes sortType;
    public SortTypes previousSortType;
    LinearLayout frmCarsList;
    TableLayout carsListTableLayout;
    ImageView imgTitleDeviceNameSort;
    ImageView imgTitleDeviceStatusSort;
    ImageView imgTitleLastUpdateSort;
    List<View> carViews;
    LinearLayout tblTitleDeviceLastUpdate;
    LinearLayout tblTitleDeviceStatus;
    LinearLayout tblTitleDeviceName;
    ImageButton btnList;
    /**
     * Two-slot location buffer; slot 0 gets the last known location when tracking begins.
     */
    public LocationInfo[] dualPoints;
    int screenWidth;
    public enum MapTypes
    {
        DEFAULT, SATELLITE
    }
    public enum TrafficTypes
    {
        DEFAULT, TRAFFIC
    }
    // Playback step durations in milliseconds, from slowest to fastest
    private enum RateType
    {
        Rate1(2000), Rate2(1500), Rate3(1000), Rate4(500), Rate5(250), Rate6(100);

        private final int value;

        RateType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * next() and previous() index values() directly. next() on Rate6 or previous() on Rate1
         * throws ArrayIndexOutOfBoundsException, so callers must check the bounds first.
         */
        public RateType next() {
            return values()[ordinal() + 1];
        }

        public RateType previous() {
            return values()[ordinal() - 1];
        }
    }
    SupportMapFragment mMapFragnment;
    ImageButton btnFitZoom;
    private Context context;
    ImageView mapMyLocationButtonView;
    int selectedUserId;
    List<LocationInfo> routePoints;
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
                    if (!driverMode) {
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
                            // An empty routePoints is caught here but would throw in the distance
                            // block below, so this branch expects at least one point.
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
                            MarkerOptions options = new MarkerOptions().title(targetedCarInfo.CarName).position(startPos);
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
                AsyncCallWS9 taskPlayBackInfo = new AsyncCallWS9(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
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
                AsyncCallWS9 taskPlayBackInfo = new AsyncCallWS9(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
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
                AsyncCallWS9 taskPlayBackInfo = new AsyncCallWS9(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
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
                // Otherwise the calendar is set to Saturday of the current week, which depends on
                // the locale's first day of week. It is then moved back rollDays = SATURDAY(7) -
                // SUNDAY(1) = 6 days.
                if (!curDay.toLowerCase().equals("sat")) {
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.SATURDAY);
                    int desiredDayOfWeek = Calendar.SUNDAY;
                    int currentDayOfWeek = calendar.get(calendar.DAY_OF_WEEK);
                    int rollDays = currentDayOfWeek - desiredDayOfWeek;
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
                AsyncCallWS9 taskPlayBackInfo = new AsyncCallWS9(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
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
                AsyncCallWS9 taskPlayBackInfo = new AsyncCallWS9(authenticatedCustomer.Token, targetedCarInfo, startTimeShamsi, endTimeShamsi);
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
                new AsyncCallWS1(selectedUserId).execute();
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
                // LatLngBounds.Builder.build() throws when nothing was included, so this needs a
                // non-empty routePoints. btnFitZoom checks size > 0 before building.
                LatLngBounds.Builder b = new LatLngBounds.Builder();
                for (int i = 0; i < routePoints.size(); i++) {
                    LatLng point = new LatLng(routePoints.get(i).X, routePoints.get(i).Y);
                    b.include(point);
                }
                LatLngBounds bounds = b.build();
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (screenWidth * 0.10)));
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
}
