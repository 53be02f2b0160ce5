package com.rendanix.android.maps;
import android.location.Location;
import android.util.Log;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.LocationAttributes;
import com.rendanix.android.maps.util.LocationInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Only TRACKING and ROUTERECEIVED change behaviour in this file.
     */
    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }

    /**
     * These static fields are shared by every instance of the activity.
     */
    public static GoogleMap mMap;
    public static Map<String, Integer> cars = new HashMap<String, Integer>();
    public static StateTypes state = StateTypes.INIT;
    public static List<CarInfo> CarsInfo;

    private PolylineOptions rectOptions;
    private static Polyline polyLine;

    public LocationInfo[] dualPoints;
    List<LocationInfo> routePoints;

    private TimePicker startTimePicker;
    private TimePicker endTimePicker;

    EditText edtStartTime;
    EditText edtEndTime;

    /**
     * The default window covers a whole day until a picker sets either end.
     */
    String startTime = "T00:00:00Z";
    String endTime = "T23:59:59Z";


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
            // The server's double quotes are swapped for single quotes before parsing. org.json
            // still accepts single-quoted strings, and the "User not found" and "Password
            // mismatch" checks below contain no quotes, so they are unaffected.
            jsonData = response = response.replace("\"", "\'");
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
                    cars.put(carInfo.CarName, carInfo.DeviceId);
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

}
