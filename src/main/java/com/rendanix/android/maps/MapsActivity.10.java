package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.LocationInfo;
import com.rendanix.android.maps.util.MemberInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    public enum SortTypes {
        None,
        Name_Up,
        Name_Down,
        Status_Up,
        Status_Down,
        Update_Up,
        Update_Down
    }

    public static CarInfo targetedCarInfo = new CarInfo();
    public static StateTypes state = StateTypes.INIT;

    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }

    static TextView txtBattery;
    public static Context mContext;
    public static GoogleMap mMap;
    public static List<CarInfo> CarsInfo;
    Marker selectedMarker;
    public CarInfo selectedCarInfo = new CarInfo();
    List<Marker> markers = new ArrayList<Marker>();
    List<Marker> textMarkers;
    List<View> carViews;
    LatLngBounds.Builder trackBuilder;
    public LocationInfo[] dualPoints;
    public SortTypes sortType;
    private Context context;
    static List<MemberInfo> memberInfos = new ArrayList<MemberInfo>();
    private int currentNotificationID = 0;
    ImageView imgTitleDeviceNameSort;
    ImageView imgTitleDeviceStatusSort;
    ImageView imgTitleLastUpdateSort;
    private Bitmap largeRadarIcon;
    public static Marker targetedMarker;
    LinearLayout frmCarsList;
    LinearLayout lnlDetails;
    TextView txtCarName;
    TextView txtF3;
    TextView txtF4;

    private String notificationTitle;
    private String notificationText;


    private static Polyline polyLine;
    MarkerAnimation markerAnimation;
    private enum  RateType{
        Rate1(2000),
        Rate2(1500),
        Rate3(1000),
        Rate4(500),
        Rate5(250),
        Rate6(100);
        RateType(int value){
            this.value = value;
        }
        private final int value;
        public int getValue(){return value;}
        /**
         * Rates are ordered by falling value. next() on Rate6 and previous() on Rate1 run past the
         * array and throw ArrayIndexOutOfBoundsException, so callers must check the ends.
         */
        public RateType next(){
            return values()[this.ordinal()+1];
        }
        public RateType previous(){
            return values()[this.ordinal()-1];
        }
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
                int eIndex = notificationText.toLowerCase().indexOf(",e");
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
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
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
}
