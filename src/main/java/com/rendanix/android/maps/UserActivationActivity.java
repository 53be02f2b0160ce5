/*
 * Collects a username, password and IMEI, typed in or filled from a scan result, and registers
 * them with a web API after a confirmation screen. The create button checks the fields, copies
 * them into the imei, username and password fields, and starts
 * UserPrivacyPolicyConfirmationActivity with request code 1. The scan button starts ScanActivity
 * with request code 0. onActivityResult parses scan text into the inputs for code 0; for code 1
 * with RESULT_OK it runs AsyncCallWS, which calls createUser on a background thread and then shows
 * an error alert or opens MapsActivity.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.android.maps.util.Customer;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UserActivationActivity extends AppCompatActivity {

    /**
     * Shared by every log call, including those made from the inner AsyncCallWS task.
     */
    private String TAG = "UserActivationActivity";
    ImageButton btnScan;
    Button btnCancelScan;
    EditText edtScanUserName;
    EditText edtScanPassword;
    EditText edtScanIMEI;
    /**
     * Holds this activity; the progress dialog and the alert builders in AsyncCallWS use it as
     * their context.
     */
    Context context;
    RelativeLayout rlScanParent;
    Button btnCreateUser;

    /**
     * These three are filled only by the create button, before the confirmation screen opens, and
     * AsyncCallWS reads them from its background thread once that screen returns RESULT_OK.
     */
    String imei;
    String username;
    String password;

    /**
     * Shown in onActivityResult just before the task starts, and dismissed in onPostExecute
     * whatever the result.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_activation);
        btnScan = (ImageButton) findViewById(R.id.btnScan);
        btnCancelScan = (Button) findViewById(R.id.btnCancelScan);
        edtScanUserName = (EditText) findViewById(R.id.edtScanUserName);
        edtScanPassword = (EditText) findViewById(R.id.edtScanPassword);
        edtScanIMEI = (EditText) findViewById(R.id.edtScanIMEI);
        rlScanParent = (RelativeLayout) findViewById(R.id.rlScanParent);
        btnCreateUser = (Button) findViewById(R.id.btnCreateUser);

        context = this;

        edtScanUserName.clearFocus();

        btnCreateUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any field is empty, an alert is shown and the method returns, so the stored
                // values stay as they were and no screen is started; the length checks are what
                // catch empty input.
                if(edtScanUserName.getText().length()==0||
                        edtScanUserName.getText().toString()==""||
                        edtScanPassword.getText().length()==0||
                        edtScanPassword.getText().toString()==""||
                        edtScanIMEI.getText().length()==0||
                        edtScanPassword.getText().toString()==""){
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserActivationActivity.this);
                    builder.setMessage("لطفا ورودی ها را پر کنید");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    return;
                }

                username = edtScanUserName.getText().toString();
                password = edtScanPassword.getText().toString();
                imei = edtScanIMEI.getText().toString();

                // Request code 1 routes this screen's result to the registration branch of
                // onActivityResult.
                Intent goToUserPrivacyPolicyConfirmationActivity=new Intent(UserActivationActivity.this,UserPrivacyPolicyConfirmationActivity.class);
                goToUserPrivacyPolicyConfirmationActivity.putExtra("username",username);
                goToUserPrivacyPolicyConfirmationActivity.putExtra("password",password);
                goToUserPrivacyPolicyConfirmationActivity.putExtra("imei",imei);
                UserActivationActivity.this.startActivityForResult(goToUserPrivacyPolicyConfirmationActivity, 1);
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToScanActivity = new Intent(UserActivationActivity.this, ScanActivity.class);
                // Request code 0 routes the scanner's result to the parsing branch of
                // onActivityResult.
                UserActivationActivity.this.startActivityForResult(goToScanActivity, 0);
            }
        });

        btnCancelScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActivationActivity.this.finish();
            }
        });

        edtScanUserName.clearFocus();
        // Moves focus to the parent layout so that no input field holds focus when the screen
        // opens.
        rlScanParent.requestFocus();
        rlScanParent.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // With RESULT_OK the scanner is expected to put its decoded text in the
                // SCAN_RESULT extra.
                String contents = data.getStringExtra("SCAN_RESULT");
                Log.i(TAG, contents);
                // Splits on carriage returns first and falls back to newlines if that gives fewer
                // than 3 pieces; for example, "user:a\r\npass:b\r\nIMEI\r\nx" gives 4 pieces with
                // leading newlines, which trim() removes later, while newline-only text gives 1
                // piece and is split again on "\n".
                String[] afterSplitByWinUnix = contents.split("\r");
                Log.i(TAG, "size:" + afterSplitByWinUnix.length);
                if (afterSplitByWinUnix.length < 3) {
                    afterSplitByWinUnix = contents.split("\n");
                }
                Log.i(TAG, "size:" + afterSplitByWinUnix.length);
                // Text with fewer than 4 lines leaves every input unchanged.
                if (afterSplitByWinUnix.length < 4) {
                    return;
                }

                // Lines look like "user:...", "pass:..." and a bare IMEI line of at least 15 chars
                for (String str : afterSplitByWinUnix) {
                    // Each line is lowercased before matching, so the username put into its field
                    // is lowercase too; the password is taken from the line as scanned.
                    String line = str.trim();
                    str = str.toLowerCase();
                    str = str.trim();
                    // A line counts as the IMEI if, after trimming, it has neither keyword and is
                    // at least 15 characters long; if several lines match, the last one wins.
                    if ((!str.contains("user")&&!str.contains("pass")&&!str.equals(""))&&(str.length()>=15))
                        edtScanIMEI.setText(str);

                    // The value starts 5 characters after the keyword, skipping the keyword and
                    // one separator: "user:ali" has "user" at 0, so substring(5) gives "ali".
                    if (str.contains("user"))
                        edtScanUserName.setText(str.substring(str.indexOf("user") + 5, str.length()));

                    if (str.contains("pass"))
                        edtScanPassword.setText(line.substring(str.indexOf("pass") + 5, line.length()));
                }
            }

            // A result code of 2 from the scanner is only logged; the inputs stay unchanged.
            if (resultCode == 2) {
                Log.i(TAG, "handle cancel");
            }

        }
        // Request code 1 is the privacy policy screen: accepting it runs the registration.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
            // The button stays disabled until onPostExecute runs, so it can't send a second
            // registration while one is in progress.
            btnCreateUser.setEnabled(false);
            new AsyncCallWS().execute();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        UserActivationActivity.this.finish();
    }

    /**
     * Makes a blocking network call, so it must run off the main thread, as it does from
     * AsyncCallWS. It returns null if the request fails, a Customer with isValid false for status
     * 450, 451, 454 or 455, and otherwise a Customer with isValid true whose isParsed is set only
     * if the whole body was read.
     */
    public Customer createUser(String imei, String user, String pass) {
        String responseString = "";
        Log.i(TAG, "createUser->imei" + imei +
                " user:" + user);

        Customer customer = new Customer();

        // Connecting and writing may each take 10 seconds and reading up to 60, so a slow server
        // holds the progress dialog for at most about that long.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        // JSONObject.quote adds the surrounding quotes and escapes each value, so a password
        // containing a quote or backslash still gives valid JSON.
        okhttp3.RequestBody body = RequestBody.create(mediaType, "{\r\n    \"username\": " + JSONObject.quote(user) + ",\r\n    \"password\": " + JSONObject.quote(pass) + ",\r\n    \"imei\": " + JSONObject.quote(imei) + "\r\n}");
        Request request = new Request.Builder()
                .url("https://api.example:44343/api/login/AddExistingDevice")
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();

        Response response;
        try {
            // Any failure here, such as a timeout or an unreachable host, returns null, which
            // onPostExecute reports as a connection error.
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            Log.i(TAG, "Parsing..." + response.code());

            // The body is read once, before the status is checked, so the error branches also log
            // it.
            responseString = response.body().string();
            Log.i(TAG, responseString);
            // Each listed status maps to its own user-facing message in validationError; any
            // status not listed falls through to the success branch.
            if(response.code()==450){
                customer.isValid=false;
                customer.validationError = "مقدار IMEI وارد شده، معتبر نیست";
            }
            else if(response.code()==455){
                customer.isValid=false;
                customer.validationError = "خطایی در ایجاد کاربر رخ داده است.";
            }
            else if(response.code()==454){
                customer.isValid=false;
                customer.validationError = "این نام کاربری قبلا ایجاد شده است";
            }

            else if(response.code()==451){
                customer.isValid=false;
                customer.validationError = "این IMEI قبلا به کاربر دیگری اختصاص داده شده است";
            }

            else {
                // Any other status counts as success. If the body is not a JSON object or a
                // required key is missing, the catch below leaves isValid true and isParsed false,
                // which onPostExecute reports as a data-format error.
                customer.isValid=true;
                JSONObject jsonObject = new JSONObject(responseString);
                Log.i(TAG, "" + jsonObject.toString());
                customer.UserId = jsonObject.getInt("id");
                Log.i(TAG, "" + customer.UserId);
                try{
                    // parentId is optional: if it is missing or not an integer, the value becomes
                    // null instead of ending the parse, unlike id or typeId.
                    customer.UserParentId = jsonObject.getInt("parentId");}
                catch (Exception ex){
                    customer.UserParentId=null;
                }
                Log.i(TAG, "PID:" + customer.UserParentId);
                customer.UserTypeId = jsonObject.getInt("typeId");
                Log.i(TAG, "" + customer.UserTypeId);
                customer.UserUserName = jsonObject.getString("username");
                Log.i(TAG, "" + customer.UserUserName);
                customer.UserPassword = jsonObject.getString("password");
                customer.UserFullName = jsonObject.getString("fullname");
                Log.i(TAG, "" + customer.UserFullName);
                customer.UserGenderId = jsonObject.getInt("genderId");
                Log.i(TAG, "" + customer.UserGenderId);
                customer.UserMobile = jsonObject.getString("mobile");
                Log.i(TAG, "" + customer.UserMobile);
                customer.UserWebsite = jsonObject.getString("website");
                Log.i(TAG, "" + customer.UserWebsite);
                customer.UserImage1 = jsonObject.getString("image1");
                Log.i(TAG, "" + customer.UserImage1);
                customer.UserImage2 = jsonObject.getString("image2");
                Log.i(TAG, "" + customer.UserImage2);
                customer.UserAddress = jsonObject.getString("address");
                Log.i(TAG, "" + customer.UserAddress);
                customer.UserNationalCode = jsonObject.getString("nationalCode");
                Log.i(TAG, "" + customer.UserNationalCode);
                try{
                    // The two device counts are optional in the same way as parentId and become
                    // null when absent.
                    customer.UserTotalDeviceCount = jsonObject.getInt("totalDeviceCount");}
                catch (Exception ex){
                    customer.UserTotalDeviceCount=null;
                }
                Log.i(TAG, "TDC:" + customer.UserTotalDeviceCount);
                try{
                    customer.UserOwningDeviceCount = jsonObject.getInt("owningDeviceCount");
                }
                catch (Exception ex){
                    customer.UserOwningDeviceCount=null;
                }
                Log.i(TAG, "ODC:" + customer.UserOwningDeviceCount);
                customer.UserEmail = jsonObject.getString("email");
                Log.i(TAG, "" + customer.UserEmail);
                customer.UserType = jsonObject.getString("type");
                Log.i(TAG, "" + customer.UserType);
                customer.UserGender = jsonObject.getString("gender");
                Log.i(TAG, "" + customer.UserGender);
                Log.i(TAG, "Parsed.");
                // Reached only after every required key has been read, so isParsed true means the
                // whole body was parsed.
                customer.isParsed = true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + responseString + "\"");
        }
        return customer;
    }

    /**
     * The params are ignored and the input comes from the activity's fields; the customer field
     * carries the result from doInBackground to onPostExecute, which runs on the main thread.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {
        Customer customer;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            customer = createUser(UserActivationActivity.this.imei, UserActivationActivity.this.username, UserActivationActivity.this.password);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            UserActivationActivity.this.progressDialog.dismiss();
            // The checks run in a set order: null means a connection error, isValid false shows
            // the server's message, isParsed false means a format error, and only a fully parsed
            // customer opens the map.
            if (customer == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else if (!customer.isValid) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(customer.validationError);
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else if (!customer.isParsed) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            } else {
                Log.i(TAG, "Go to LoginActivity");
                Intent goToMapActivity = new Intent(UserActivationActivity.this, MapsActivity.class);
                goToMapActivity.putExtra("token", customer.Token);
                goToMapActivity.putExtra("id", customer.UserId);
                goToMapActivity.putExtra("username", customer.UserUserName);
                // The password passed on is the one the user entered, kept in the activity field,
                // not the one read from the response.
                goToMapActivity.putExtra("password", UserActivationActivity.this.password);
                UserActivationActivity.this.startActivity(goToMapActivity);
            }
            // Runs after every outcome, including after MapsActivity has been started, so the
            // button can be used again.
            btnCreateUser.setEnabled(true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

}
