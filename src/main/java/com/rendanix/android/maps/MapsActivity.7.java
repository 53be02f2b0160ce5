package com.rendanix.android.maps;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.NotificationInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state and views are held in static fields so the static update methods can reach them
 * without an instance; they must be set before any of those methods runs.
 */
public class MapsActivity extends AppCompatActivity
        implements OnMapReadyCallback {

    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }

    /**
     * ROUTERECEIVED changes updateAccImage: it hides the elapsed-time suffix and ignores the
     * passed status text.
     */
    static public StateTypes state = StateTypes.INIT;

    /**
     * Shared list refilled by every getServicesByStatus call, so readers see only the latest
     * fetch.
     */
    static List<NotificationInfo> notificationInfos = new ArrayList<>();

    static public Customer authenticatedCustomer;

    static public Context mContext;
    static public Resources mResources;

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

            // Double quotes become single quotes, which org.json still reads as string delimiters.
            String customersPlainText = response.body().string().replace("\"", "\'");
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

    static ImageView imgF2;
    static ImageView imgF3;
    static ImageView imgF4;
    static ImageView imgF5;

    static ImageView imgBattery;

    static TextView txtF2;
    static TextView txtTimeSpan;
    static TextView txtMovingState;

    static TextView txtF5;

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
}
