/*
 * Lets the user request a time-limited share link for the currently targeted device and pass it to
 * other apps. A duration comes either from the text field or from one of three preset buttons;
 * each path shows a blocking progress dialog and starts AsyncCallShareLinkWS, whose doInBackground
 * calls ShareTrack to POST the request off the main thread. onPostExecute then dismisses the
 * shared progressDialog field and either shows an error alert or displays the link and opens a
 * send chooser. The user id, device id and bearer token are read from static fields of
 * MapsActivity, which must be populated before any button is pressed.
 */
package com.rendanix.android.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.android.maps.util.ShareLinkInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ShareLinkActivity extends AppCompatActivity {

    RelativeLayout rlShareLinkParent;
    Button btnGetShareLink, btnGet1hShareLink, btnGet8hShareLink, btnGet24hShareLink, btnCancelShareLink;
    TextView txvShareLink;
    EditText edtShareTime;
    /**
     * Holds the duration parsed from edtShareTime by the custom button; the preset buttons pass
     * literals instead and leave it untouched.
     */
    int shareTime;

    /**
     * Set to this activity in onCreate so the anonymous listeners and the inner task can build
     * dialogs without qualifying the outer instance.
     */
    private Context context;

    /**
     * Shared by every request path: each button overwrites it before starting a task, and
     * onPostExecute dismisses whatever dialog it references at that moment.
     */
    ProgressDialog progressDialog;

    private String TAG = "ShareLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_link);

        rlShareLinkParent = findViewById(R.id.rlShareLinkParent);

        btnGetShareLink = findViewById(R.id.btnGetShareLink);
        btnGet1hShareLink = findViewById(R.id.btnGet1hShareLink);
        btnGet8hShareLink = findViewById(R.id.btnGet8hShareLink);
        btnGet24hShareLink = findViewById(R.id.btnGet24hShareLink);
        btnCancelShareLink = findViewById(R.id.btnCancelShareLink);

        edtShareTime = findViewById(R.id.edtShareTime);

        txvShareLink = findViewById(R.id.txvShareLink);
        // The link view stays hidden until a request succeeds and onPostExecute fills it.
        txvShareLink.setVisibility(View.GONE);

        context = this;

        // Hides the soft keyboard as soon as the finger goes down, before the click is delivered,
        // so the alert or progress dialog is not shown behind the keyboard.
        btnGetShareLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hideKeyboard(ShareLinkActivity.this);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });

        btnGetShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trim check makes whitespace-only input count as empty, so a field holding "
                // " gets the same alert as a blank one.
                if (edtShareTime.getText().length() == 0 || edtShareTime.getText().toString().trim().isEmpty()) {
                    AlertDialog.Builder dlgBox001 = new AlertDialog.Builder(ShareLinkActivity.this);
                    dlgBox001.setMessage("مدت زمان اشتراک را وارد کنید");
                    dlgBox001.setTitle("");
                    dlgBox001.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            });
                    dlgBox001.show();
                    return;
                } else {

                    try {
                        // Trimming lets input such as " 30 " parse to 30; non-numeric or
                        // out-of-int-range text such as "abc" throws and lands in the catch.
                        shareTime = Integer.parseInt(edtShareTime.getText().toString().trim());
                    }catch (Exception e){
                        // The field is reset to 10 as a suggested value, but the return below
                        // means no request is sent; the user must press the button again to use
                        // it.
                        shareTime = 10;
                        edtShareTime.setText("10");
                        AlertDialog.Builder dlgBox005 = new AlertDialog.Builder(ShareLinkActivity.this);
                        dlgBox005.setMessage("میزان زمان وارد شده معتبر نیست");
                        dlgBox005.setTitle("");
                        dlgBox005.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }

                                });
                        dlgBox005.show();
                        return;
                    }

                    progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
                    // Non-cancelable so the user cannot dismiss the dialog and start a second
                    // request while one is in flight.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new AsyncCallShareLinkWS(MapsActivity.authenticatedCustomer.UserId,MapsActivity.targetedCarInfo.DeviceId, shareTime).execute();
                }
            }
        });

        btnGet1hShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The three preset buttons skip the text field entirely and send fixed expiration
                // values: 60, 8*60 = 480 and 24*60 = 1440, in the same unit the text field
                // supplies.
                new AsyncCallShareLinkWS(MapsActivity.authenticatedCustomer.UserId,MapsActivity.targetedCarInfo.DeviceId, 60).execute();

            }
        });

        btnGet8hShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                new AsyncCallShareLinkWS(MapsActivity.authenticatedCustomer.UserId,MapsActivity.targetedCarInfo.DeviceId, 8*60).execute();

            }
        });

        btnGet24hShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                new AsyncCallShareLinkWS(MapsActivity.authenticatedCustomer.UserId,MapsActivity.targetedCarInfo.DeviceId, 24*60).execute();

            }
        });

        btnCancelShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without sending anything; a task already running still
                // completes against this activity.
                finish();
            }
        });

        // Moving focus from the edit text to the parent layout keeps the field unfocused when the
        // screen opens, so the keyboard does not pop up on entry.
        edtShareTime.clearFocus();
        rlShareLinkParent.requestFocus();
    }

    /**
     * The String params are never read; callers pass all inputs through the constructor and call
     * execute() with no arguments.
     */
    private class AsyncCallShareLinkWS extends AsyncTask<String, Void, Void> {

        int _userId, _deviceId, _expiration;
        public AsyncCallShareLinkWS(int userId, int deviceId, int expiration){
            _userId = userId;
            _deviceId = deviceId;
            _expiration = expiration;
        }

        /**
         * Written on the background thread by doInBackground and read on the UI thread by
         * onPostExecute, which AsyncTask runs after doInBackground returns.
         */
        ShareLinkInfo shareLinkInfo;

        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // The network call must run here, off the main thread; calling ShareTrack from a click
            // handler would block the UI.
            shareLinkInfo = ShareTrack(_userId, _deviceId, _expiration);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");

            progressDialog.dismiss();

            if(shareLinkInfo == null) {
                progressDialog.dismiss();
                AlertDialog.Builder dlgBox007 = new AlertDialog.Builder(context);
                dlgBox007.setMessage("اتصال به سرور با خطا مواجه شد");
                dlgBox007.setTitle("خطای اتصال به سرور");
                dlgBox007.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });
                dlgBox007.show();

            }else if(!shareLinkInfo.isValid){

                progressDialog.dismiss();
                AlertDialog.Builder dlgBox006 = new AlertDialog.Builder(context);
                dlgBox006.setMessage("خطا در ثبت لینک اشتراک");
                dlgBox006.setTitle("خطا");
                dlgBox006.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });
                dlgBox006.show();

            }
            else{
                progressDialog.dismiss();
                Log.i(TAG, "لینک اشتراک برای گیرنده ارسال شد");
                // The link is shown on screen as well as shared, so it remains visible if the
                // chooser is dismissed.
                txvShareLink.setVisibility(View.VISIBLE);
                txvShareLink.setText(shareLinkInfo.Link);

                // Share link via other apps
                Intent sendIntent = new Intent();
                String msg = shareLinkInfo.Link;
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Live Location");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                // createChooser lets the user pick any app that accepts plain text, passing the
                // link as the message body.
                startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");

        }

    }

    /**
     * Blocks until the server answers or a timeout fires, so it is only called from
     * doInBackground.
     */
    public ShareLinkInfo ShareTrack(int userId, int deviceId, int expiration){
        String data = "";

        Log.i(TAG,"ShareTrack->userId:" + userId + " deviceId:" + deviceId + " expiration:" + expiration);

        ShareLinkInfo shareLinkInfo = new ShareLinkInfo();

        // A new client is built per call with a 10 second connect and write limit and a 60 second
        // read limit.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        // The JSON body is built by concatenation; the three values are ints, so no quoting or
        // escaping is needed, and SendBy and Reciever are sent empty.
        RequestBody body = RequestBody.create(mediaType, "{\r\n    \"UserId\": " + userId + ",\r\n    \"DeviceId\": " + deviceId + ",\r\n    \"expiresIn\": " + expiration + ",\r\n    \"SendBy\": \"\",\r\n    \"Reciever\": \"\"\r\n}");
        Request request = new Request.Builder()
                .url("https://geo-service.example:44343/api/sharetrack")
                .method("POST", body)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer " + MapsActivity.authenticatedCustomer.Token)
                .addHeader("Content-Type", "application/json")
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            // Any transport failure, such as a timeout or unreachable host, yields null, which
            // onPostExecute reports as a connection error.
            return null;
        }

        try {
            Log.i(TAG, "Parsing..." + response.code());
            data = response.body().string();
            Log.i(TAG, "Data:" + data);
            // Only an exact 200 is accepted; any other status, such as 201 or 401, returns an
            // object with isValid false and no parsed fields.
            if (response.code() != 200)
                shareLinkInfo.isValid = false;
            else {
                // isValid is set before parsing, so a 200 whose body lacks a field still returns
                // isValid true while isParsed stays false.
                shareLinkInfo.isValid = true;
                JSONObject jdata = new JSONObject(data);
                Log.i(TAG, "" + jdata.toString());

                // getInt and getString throw when a key is missing, which aborts the remaining
                // assignments and falls to the catch below.
                shareLinkInfo.userId = jdata.getInt("userId");
                Log.i(TAG, "" + shareLinkInfo.userId);
                shareLinkInfo.deviceId = jdata.getInt("deviceId");
                Log.i(TAG, "" + shareLinkInfo.deviceId);
                shareLinkInfo.expiresIn = jdata.getInt("expiresIn");
                Log.i(TAG, "" + shareLinkInfo.expiresIn);
                shareLinkInfo.trackCode = jdata.getString("trackCode");
                Log.i(TAG, "" + shareLinkInfo.trackCode);
                shareLinkInfo.expiresAt = jdata.getString("expiresAt");
                Log.i(TAG, "" + shareLinkInfo.expiresAt);
                shareLinkInfo.sendBy = jdata.getString("sendBy");
                Log.i(TAG, "" + shareLinkInfo.sendBy);
                shareLinkInfo.reciever = jdata.getString("reciever");
                Log.i(TAG, "" + shareLinkInfo.reciever);
                shareLinkInfo.deviceIMEI = jdata.getString("deviceIMEI");
                Log.i(TAG, "" + shareLinkInfo.deviceIMEI);
                shareLinkInfo.deviceName = jdata.getString("deviceName");
                Log.i(TAG, "" + shareLinkInfo.deviceName);
                shareLinkInfo.userFullname = jdata.getString("userFullname");
                Log.i(TAG, "" + shareLinkInfo.userFullname);

                // The shareable link is built on the client from trackCode; the server response is
                // not expected to contain a full link.
                shareLinkInfo.Link = "https://geo-service.example/sharetrack?code=" + shareLinkInfo.trackCode;

                // Set only after every field was read, so isParsed true means the whole response
                // was parsed.
                shareLinkInfo.isParsed = true;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + data + "\"");
        }

        // Reached for both non-200 replies and parse failures; only transport errors return null.
        return shareLinkInfo;
    }

    /**
     * Static and taking the activity, so it can be called from the anonymous touch listener
     * without a captured instance.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A fresh unattached View has a null window token; it is used only so the call below
            // has a view to ask.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
