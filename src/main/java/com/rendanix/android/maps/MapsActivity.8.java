package com.rendanix.android.maps;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.ui.IconGenerator;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    static WebSocketClient mWebSocketClient;
    public static List<CarInfo> CarsInfo;
    public static GoogleMap mMap;
    public static Context mContext;
    public CarInfo selectedCarInfo = new CarInfo();
    TableLayout carsListTableLayout;
    List<Marker> markers = new ArrayList<Marker>();
    List<Marker> textMarkers;
    List<View> carViews;
    private Context context;
    int inflateCarsListItemTag = 0;
    public SortTypes sortType;
    private Timer webSocketTimer;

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
                        return 1;
                    if (o2 == null || o2.equals("") || o2.contains("null"))
                        return -1;

                    try {  // Parsing
                        csdf1.parse(o1);
                    } catch (ParseException e) {
                        return 1;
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

    public enum SortTypes {None, Name_Up, Name_Down, Status_Up, Status_Down, Update_Up, Update_Down}

}
