/*
 * Shows each notification in MapsActivity.notificationInfos as an inflated row in
 * lnlNotifications. A row can be deleted after a confirmation dialog, or tapped to load that car's
 * services and open CarServiceActivity. onCreate calls CreateNotification for every shared
 * notification; the running inflateTag it returns becomes the item's displayID and the tag of the
 * row's views, and the delete handler matches rows and entries by that number. A tap starts
 * AsyncCallGetServicesByCarIdWS, which calls getServicesByCarId in the background to refill
 * MapsActivity.serviceInfos and get back a count or a negative error code. onPostExecute then
 * either shows an alert or sets MapsActivity.targetedCarInfo and starts the next screen.
 */
package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.NotificationInfo;
import com.rendanix.android.maps.util.ServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNotificationActivity extends AppCompatActivity {

    RelativeLayout rlUserNotificationParent;
    LinearLayout lnlNotifications;

    Button btnRefreshNotifications, btnBackfromNotifications;
    private String TAG = UserNotificationActivity.class.getSimpleName();
    ProgressDialog progressDialog;
    /**
     * Next tag handed out by CreateNotification; it starts at 0 and grows by one per row, so the
     * first row gets 0 and the second 1.
     */
    int inflateTag = 0;
    private Context context;
    /**
     * Notification entries rendered in onCreate, in display order.
     */
    List<NotificationInfo> tempNotificationInfos;
    /**
     * Inflated rows in creation order; the delete handler reads this list at the position given by
     * the button's tag.
     */
    List<View> notificationViews;

    /**
     * The lists are created here so onCreate can clear and append to them without null checks.
     */
    public UserNotificationActivity() {
        notificationViews = new ArrayList<>();
        tempNotificationInfos = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_notifications);

        // Empties the row list before rows are rebuilt from the shared notifications.
        notificationViews.clear();
        rlUserNotificationParent = findViewById(R.id.rlUserNotificationsParent);
        lnlNotifications = findViewById(R.id.lnlNotifications);

        btnRefreshNotifications = findViewById(R.id.btnRefreshNotifications);
        btnBackfromNotifications = findViewById(R.id.btnBackfromNotifications);

        context = this;

        // Each shared notification gets one row, and its displayID is overwritten with the
        // returned tag; for example the third item gets 2, which is the value the delete handler
        // compares against.
        for (NotificationInfo item : MapsActivity.notificationInfos) {

            item.displayID = CreateNotification(item.notificationTitle, item.notificationComment, item.notificationType,item.deviceID,item.deviceIMEI,item.deviceName);
            tempNotificationInfos.add(item);
        }

        btnBackfromNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both exit paths send the same RESULT_OK with a SOURCE extra, so the caller can
                // tell which screen returned.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("SOURCE", UserNotificationActivity.class.getSimpleName());
                setResult(RESULT_OK, returnIntent);

                UserNotificationActivity.this.finish();


            }
        });

        // Gives focus to the parent layout rather than to one of the buttons.
        rlUserNotificationParent.requestFocus();
    }

    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("SOURCE", UserNotificationActivity.class.getSimpleName());
        setResult(RESULT_OK, returnIntent);

        super.onBackPressed();
    }

    /**
     * Inflates one row, tags the row, title, comment, delete button and clickable area with the
     * current inflateTag, and appends the row to lnlNotifications and notificationViews. It then
     * wires the tap and delete handlers and returns the tag before incrementing it, so consecutive
     * calls return 0, 1, 2.
     */
    private int CreateNotification(String notifTitle, String notifComment, final int notifType, final int deviceID, final String deviceIMEI, final String deviceName) {

        // create new notification view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the row's layout params are only assigned when addView
        // attaches it below.
        View notificationElementParent = inflater.inflate(R.layout.notification_case, null, false);
        notificationElementParent.setTag(inflateTag);

        // set notification title and comment
        TextView txtNotifTitle = notificationElementParent.findViewById(R.id.txtNotificationTitle);
        txtNotifTitle.setTag(inflateTag);
        txtNotifTitle.setText(notifTitle);

        TextView txtNotifText = notificationElementParent.findViewById(R.id.txtNotificationComment);
        txtNotifText.setTag(inflateTag);
        txtNotifText.setText(notifComment);

        final Button btnDeleteNotif = notificationElementParent.findViewById(R.id.btnDeleteNotification);
        btnDeleteNotif.setTag(inflateTag);

        LinearLayout titleAndTextLayout = notificationElementParent.findViewById(R.id.lnlNewNotificationTitleAndText);
        titleAndTextLayout.setTag(inflateTag);

        // add new notification to main parent view
        lnlNotifications.addView(notificationElementParent);
        notificationViews.add(notificationElementParent);

        // Params exist only after addView, and the cast needs MarginLayoutParams, which
        // LinearLayout's params are; the top margin becomes 15 pixels while the other margins are
        // kept.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) notificationElementParent.getLayoutParams();
        p.setMargins(p.leftMargin, 15, p.rightMargin, p.bottomMargin);
        notificationElementParent.setLayoutParams(p);

        Log.i(TAG, "View Clicking...");
        titleAndTextLayout.setClickable(true);
        titleAndTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open services of targeted car
                Log.i(TAG, "View Clicked");
                // ProgressDialog.show already displays the dialog; making it non-cancelable keeps
                // it up until onPostExecute dismisses it on every result path.
                progressDialog = ProgressDialog.show(context, "", "دریافت اطلاعات از سرور ...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // run async task to get services of targeted car
                new AsyncCallGetServicesByCarIdWS(deviceID, deviceIMEI, deviceName).execute();
            }
        });

        btnDeleteNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button carries the row's tag, which equals the displayID stored on the
                // matching notification.
                final int buttonTag = (int) v.getTag();

                // create a dialog to ask the customer for confirmation
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("آیا برای حذف پیام مطمئن هستید؟");
                // Only type 1 notifications get an extra explanatory message in the confirmation
                // dialog.
                if (notifType == 1) {
                    alertDialog.setMessage("این پیام تا زمانی که سرویس دوره ای مورد نظر حذف نشود، مجددا به شما ارسال خواهد شد.");
                }
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                alertDialog.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Takes the row at position buttonTag and removes it from the
                                // screen only if that row's own tag equals buttonTag; with rows
                                // tagged 0, 1, 2 in order, row i has tag i.
                                if (notificationViews != null && notificationViews.size() >= 1) {
                                    // remove the view whose tag matches the pressed button
                                    int tag = (int) notificationViews.get(buttonTag).getTag();
                                    if (tag == buttonTag) {
                                        lnlNotifications.removeView(notificationViews.get(buttonTag));
                                    }
                                }

                                // find notification info of notification
                                for (NotificationInfo item : MapsActivity.notificationInfos) {

                                    if (item.displayID == buttonTag) {
                                        // delete this item from notification list
                                        MapsActivity.notificationInfos.remove(item);
                                        break;
                                    } else {
                                        continue;
                                    }
                                }

                            }
                        });

                alertDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                alertDialog.show();
            }
        });

        // Post-increment: the caller receives the tag this row was given, and the next row gets
        // the value one higher.
        return inflateTag++;
    }

    /**
     * Runs the web call off the main thread; the constructor keeps the car's id for the request,
     * and its IMEI and name for the next screen's extras.
     */
    private class AsyncCallGetServicesByCarIdWS extends AsyncTask<String, Void, Void> {

        /**
         * responseCode is written in doInBackground and read in onPostExecute, which AsyncTask
         * runs on the main thread after the background work ends.
         */
        int _carId, responseCode;
        String _carIMEI, _carName;

        public AsyncCallGetServicesByCarIdWS(int carId, String carIMEI, String carName) {
            _carId = carId;
            _carIMEI = carIMEI;
            _carName = carName;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // load services of targeted car
            responseCode = getServicesByCarId(MapsActivity.authenticatedCustomer.Token, _carId);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");

            // -2 means the request produced no response, and -1 means reading or parsing the body
            // failed; zero or more is the number of services loaded and counts as success.
            if (responseCode == -2) {
                progressDialog.dismiss();
                // internet error
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
                alt_bld.setMessage("اتصال به سرور با خطا مواجه شد");
                alt_bld.setTitle("خطای اتصال به سرور");
                alt_bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                alt_bld.show();
            } else if (responseCode == -1) {
                // data error
                progressDialog.dismiss();
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
                alt_bld.setMessage("داده های دریافتی از سرور معتبر نیست");
                alt_bld.setTitle("خطای فرمت داده ها");
                alt_bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                alt_bld.show();
            } else {

                progressDialog.dismiss();

                // find target car info object
                for (CarInfo carItem : MapsActivity.CarsInfo) {

                    if (carItem.DeviceId == _carId) {
                        MapsActivity.targetedCarInfo = carItem;
                        break;
                    }
                }

                // Starts the services screen on top of this one; this activity is not finished.
                Intent intentBack = new Intent(UserNotificationActivity.this, CarServiceActivity.class);
                intentBack.putExtra("DeviceIMEI", _carIMEI);
                intentBack.putExtra("DeviceName", _carName);

                startActivity(intentBack);
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Builds a client with 10-second connect and write timeouts and a 60-second read timeout, then
     * GETs the services for carId with a bearer token. It returns the number of services parsed
     * into MapsActivity.serviceInfos, -2 if the call throws, or -1 if reading or parsing throws.
     * execute blocks until a response arrives, which is why it is called from doInBackground.
     */
    public int getServicesByCarId(String loginToken, int carId) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        MediaType.parse("application/json");

        Request request = new Request.Builder()
                .url("https://fleet-service.example:44343/api/services/GetByDeviceId/" + carId)
                .method("GET", null)
                .addHeader("Authorization", "Bearer " + loginToken)
                .build();
        Response response;
        try {
            // Any exception from the call, such as a timeout or an unreachable host, maps to -2.
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        try {

            // Cleared before parsing so the list holds only this car's services; if parsing fails
            // partway, the services added before the failure stay in the list.
            MapsActivity.serviceInfos.clear();

            // The body is read once as text and must be a JSON array of service objects, or the
            // constructor below throws.
            String ss = response.body().string();

            // create json object from data
            JSONArray inquiryServices = new JSONArray(ss);

            int counter = 0;
            for (int i = 0; i < inquiryServices.length(); i++) {

                // getInt and getString throw when a key is missing or of the wrong type; the catch
                // below turns that into -1.
                JSONObject carObj = inquiryServices.getJSONObject(i);

                // create new service and add to car
                ServiceInfo service = new ServiceInfo();
                service.serviceID = carObj.getInt("id");
                service.deviceID = carObj.getInt("deviceId");
                service.serviceName = carObj.getString("name");
                service.serviceRegisterDateStamp = carObj.getString("regDate");
                service.serviceRegisterDateStampFa = carObj.getString("regDateFa");
                service.serviceRegValue = carObj.getInt("km");
                service.serviceRemainValue = carObj.getInt("remainKm");
                service.serviceAlarmStatus = carObj.getInt("alarmStatus");

                MapsActivity.serviceInfos.add(service);

                counter++;
            }

            // On success counter equals the array length, so an empty array returns 0, which
            // onPostExecute treats as success and opens the services screen.
            return counter;

        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

    }
}
