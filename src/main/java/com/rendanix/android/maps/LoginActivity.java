/*
 * Runs the login screen: the click handler checks that both fields are filled in, copies them into
 * the username and password fields, shows a blocking progress dialog and starts AsyncCallWS. That
 * task calls checkAuthentication off the main thread, and onPostExecute picks one of three error
 * dialogs or opens MapsActivity with the token, user id and credentials. The username, password
 * and progressDialog fields are shared between the click handler and the task, so they must be set
 * before execute. Back presses pop fragments first, and otherwise need a second press within two
 * seconds to exit.
 */
package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.android.maps.util.Customer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private Context context;
    private String TAG = "LoginActivity";
    /**
     * Set from the text fields in the login click handler. checkAuthentication builds its request
     * body from these fields, and onPostExecute saves them and passes them on.
     */
    String username, password;
    /**
     * Created in the login click handler and dismissed only in AsyncCallWS.onPostExecute.
     */
    ProgressDialog progressDialog;

    // UI references.
    Button btnLogin, btnForgot;
    CheckBox chbSaveLoginInfo;
    RelativeLayout rlLoginParent;
    EditText edtUserName;
    EditText edtPassword;
    ImageButton btnGotoScan;

    // Variables
    File updateApkFile;
    Uri updateApkUri;
    public static Map<String, Integer> cars = new HashMap<>();

    /**
     * Set by the first back press with an empty fragment back stack; a Handler clears it 2000 ms
     * later.
     */
    boolean doubleBackToExitPressedOnce = false;
    public static String fullname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // UI
        btnLogin = findViewById(R.id.btnLogin);
        edtUserName = findViewById(R.id.edtUserName);
        edtPassword = findViewById(R.id.edtPassword);
        chbSaveLoginInfo = findViewById(R.id.chbSaveLoginInfo);
        btnForgot = findViewById(R.id.btnForgot);
        rlLoginParent = findViewById(R.id.rlLoginParent);
        btnGotoScan = findViewById(R.id.btnGotoScan);

        // UI Variables
        context = LoginActivity.this;
        // Focus moves to the parent layout at the end of onCreate, so the username field does not
        // hold focus when the screen opens.
        edtUserName.clearFocus();

        // Control Action Events
        btnGotoScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, UserActivationActivity.class);
                startActivity(intent);
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be filled in before logging in.
                if (edtUserName.getText().length() == 0 || edtUserName.getText().toString() == "" ||
                        edtPassword.getText().length() == 0 || edtPassword.getText().toString() == "") {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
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
                username = edtUserName.getText().toString();
                password = edtPassword.getText().toString();

                progressDialog = new ProgressDialog(LoginActivity.this);
                // The dialog is indeterminate and not cancelable, so the back key cannot dismiss
                // it while the request runs.
                progressDialog = ProgressDialog.show(LoginActivity.this, "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                // OkHttp's execute call blocks, so the request has to run in the task's background
                // method rather than on the main thread.
                new AsyncCallWS().execute();
            }
        });
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotActivity.class);
                startActivity(intent);
            }
        });
        edtUserName.clearFocus();
        rlLoginParent.requestFocus();
    }

    /**
     * doInBackground stores the result in customer, and onPostExecute reads it on the main thread
     * after the background work finishes.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {
        Customer customer;

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            customer = checkAuthentication(username, password);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            progressDialog.dismiss();

            // The checks run in this order. null means the HTTP call threw, for example on a
            // timeout. A false isValid means the server answered 404 or 401. A false isParsed
            // means the status was accepted but reading the JSON failed.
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
                Log.i(TAG, "UserName or Password is Wrong");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("نام کاربری یا رمز عبور شما معتبر نیست");
                builder.setTitle("خطای نام کاربری یا رمز عبور");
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
                Log.i(TAG, "Go to MapsActivity");
                // The credentials are written to the shared preferences file only when the box is
                // checked; apply writes asynchronously.
                if (chbSaveLoginInfo.isChecked()) {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPreferencesFileName", MODE_PRIVATE).edit();
                    editor.putString("username", username);
                    editor.putString("password", password);
                    editor.apply();
                    Log.i(TAG, "username & password saved");
                }
                // The login activity is not finished here, so it stays on the back stack under
                // MapsActivity.
                Intent intent = new Intent(LoginActivity.this, MapsActivity.class);
                intent.putExtra("token", customer.Token);
                intent.putExtra("id", customer.UserId);
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                intent.putExtra("savelogininfo", chbSaveLoginInfo.isChecked());
                startActivity(intent);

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
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // Fragments on the back stack are popped one per press before the exit logic applies.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // On a second press within the window, the task is moved to the back and the process
            // is then killed.
            if (doubleBackToExitPressedOnce) {
                this.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "جهت خروج از برنامه مجددا دکمه BACK را بزنید", Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread and posts the reset to its looper.
            // Example: a press at 0 s shows the toast, and a press at 1.5 s exits; a press at 2.5
            // s would show the toast again instead.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

    }

    /**
     * Blocking call that must run off the main thread. It returns null only when sending the
     * request throws; otherwise it returns a Customer whose isValid and isParsed flags describe
     * the outcome. The user argument is used only in the log line.
     */
    public Customer checkAuthentication(String user, String pass) {
        Log.i(TAG, "checkAuthentication->user:" + user);
        String serverResponse = "";

        Customer customer = new Customer();

        // Connecting and writing may take 10 s each, and the read timeout is 60 s.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        // JSONObject.quote escapes the value and wraps it in quotes, so a password such as a"b is
        // sent as "a\"b" and the JSON stays well formed.
        RequestBody body = RequestBody.create(mediaType, "{\r\n    \"username\" : " + JSONObject.quote(username) + ",\r\n    \"password\" : " + JSONObject.quote(password) + "\r\n}");
        Request request = new Request.Builder()
                .url("https://tracker.example:44343/api/login/Authenticate")
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();
        Response response = null;

        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            Log.i("ServerResponse", "Parsing...");
            // The body is read in full before the status is checked, so it is also available for
            // the error log below.
            serverResponse = response.body().string();

            int res = response.code();
            // Only 404 and 401 mark the login as invalid. Every other status is parsed as a
            // successful login, so a non-JSON body throws into the catch below with isValid
            // already true.
            if (res == 404) {
                customer.isValid = false;
            } else if (res == 401) {
                customer.isValid = false;
            } else {
                customer.isValid = true;
                JSONObject reader = new JSONObject(serverResponse);
                customer.Token = reader.getString("token");
                // The user value is read as text and then parsed again as its own JSONObject.
                String userString = reader.getString("user");
                JSONObject userJson = new JSONObject(userString);
                customer.UserId = userJson.getInt("id");

                // parentId may be missing or null. getInt then throws, and the field is stored as
                // null instead of failing the login; the device counts below follow the same
                // pattern. Required fields throw to the outer catch.
                try {
                    customer.UserParentId = userJson.getInt("parentId");
                } catch (Exception e) {
                    customer.UserParentId = null;
                }
                customer.UserTypeId = userJson.getInt("typeId");
                customer.UserUserName = userJson.getString("username");
                customer.UserPassword = userJson.getString("password");
                customer.UserFullName = userJson.getString("fullname");
                customer.UserGenderId = userJson.getInt("genderId");
                customer.UserMobile = userJson.getString("mobile");
                // org.json's getString returns the text "null" for a JSON null. Only mobile and
                // email convert that to an empty string; the other string fields keep it.
                if (customer.UserMobile.equals("null"))
                    customer.UserMobile = "";
                customer.UserWebsite = userJson.getString("website");
                customer.UserImage1 = userJson.getString("image1");
                customer.UserImage2 = userJson.getString("image2");
                customer.UserAddress = userJson.getString("address");
                customer.UserNationalCode = userJson.getString("nationalCode");
                try {
                    customer.UserTotalDeviceCount = userJson.getInt("totalDeviceCount");
                } catch (Exception e) {
                    customer.UserTotalDeviceCount = null;
                }
                try {
                    customer.UserOwningDeviceCount = userJson.getInt("owningDeviceCount");
                } catch (Exception e) {
                    customer.UserOwningDeviceCount = null;
                }
                customer.UserEmail = userJson.getString("email");
                if (customer.UserEmail.equals("null"))
                    customer.UserEmail = "";
                customer.UserIsTrusted = userJson.getBoolean("isTrusted");
                customer.UserType = userJson.getString("type");
                customer.UserGender = userJson.getString("gender");

                // Reached only after every field was read, so any throw above leaves isValid true
                // but isParsed not set.
                customer.isParsed = true;
            }
        } catch (Exception e) {
            // A parse failure is logged together with the raw body, and the partly filled Customer
            // is still returned.
            e.printStackTrace();
            Log.e("ServerResponse", "Could not parse malformed JSON: \"" + serverResponse + "\"");
        }
        return customer;
    }


}
