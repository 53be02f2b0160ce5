package com.rendanix.android.maps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.LocationInfo;
import com.rendanix.android.maps.util.PersianCalendar;
import com.rendanix.android.maps.util.ServiceInfo;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {


    public static enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }

    public static PersianCalendar persianCalendar;
    public static GoogleMap mMap;

    LinearLayout playBackControlLinearLayout;
    public static FrameLayout detailsFragment;
    public static FrameLayout playBackSettingFragment;
    LinearLayout showAddressLinearLayout;
    LinearLayout selectedCarControlLinearLayout;


    //Details
    TextView txtCarName;
    TextView txtF3;
    TextView txtF4;
    static ImageView imgF3;
    static ImageView imgF4;
    static TextView txtBattery;


    public CarInfo selectedCarInfo = new CarInfo();
    Marker selectedMarker;

    static Boolean driverMode = false;


    /**
     * Static, so the current state is shared by every instance of this activity and survives its
     * recreation within the process.
     */
    public static StateTypes state = StateTypes.INIT;

    static List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();


    private Context context;


    /**
     * Blocking POST that pulls a device's recorded positions between fromDate and toDate; call it
     * off the main thread, since Android rejects network calls there. The read timeout is 240 s,
     * against 60 s elsewhere, so long ranges can take their time.
     */
    public List<LocationInfo> getRouteInfo2(String token, int customerCarId, String fromDate, String toDate) {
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
                    locationInfo.Attributes.TotalDistance = 0;
                    locationInfo.Attributes.Hours = 0;
                    // A point without attributes reports a full battery, not an unknown one, so it
                    // never shows as low.
                    locationInfo.Attributes.BatteryLevel = 100;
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
            // Double quotes become single quotes before parsing; org.json accepts single-quoted
            // strings, so valid responses still parse.
            responseString = responseString.replace("\"", "'");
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
            // As in checkAddress, single quotes are left for org.json's lenient parser.
            responseString = responseString.replace("\"", "'");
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

}
