/*
 * Lets a signed-in user change their password through three password fields with show/hide
 * toggles, a back button and an apply button. onCreateView wires all the listeners. A valid apply
 * click shows a modal progress dialog and starts AsyncCallUpdatePasswordWS: its background step
 * calls updatePassword, and its UI-thread step dismisses the dialog and reacts to the HTTP status.
 * The shared state is MapsActivity.authenticatedCustomer, which supplies the user name that
 * enables the apply button, the user id and the bearer token. On success the new password is saved
 * to shared preferences and the hosting activity finishes.
 */
package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserChangingPasswordFragment extends Fragment {

    /**
     * Fragment is not a Context, so it has no MODE_PRIVATE of its own; this copies the value 0 of
     * Context.MODE_PRIVATE, used when the preferences file is opened on success.
     */
    public static final int MODE_PRIVATE = 0;
    Button btnApplyUserChangePassword;
    EditText edtUserChangePasswordCurrentPassword;
    EditText edtUserChangePasswordNewPassword;
    EditText edtUserChangePasswordNewPasswordRepeat;
    /**
     * A new dialog is created on each valid apply click and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    Button btnBackFromUserChangePassword;
    ImageButton btnCurrentPasswordView, btnNewPasswordView, btnNewPasswordRepeatView;
    /**
     * The hosting activity, captured in onCreateView; it is the context of every alert, and its
     * theme is used when the toggle icons are loaded.
     */
    Context context;
    String TAG = "UserChangingPasswordFragment";
    /**
     * One flag per password field, true while that field shows plain text; all start false, so the
     * first click on a toggle reveals its field.
     */
    Boolean blnCurrentPasswordVisible = false, blnNewPasswordVisible = false, blnNewPasswordRepeatVisible = false;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.user_change_password_fragment, container, false);

        edtUserChangePasswordCurrentPassword = (EditText) view.findViewById(R.id.edtUserChangePasswordCurrentPassword);
        edtUserChangePasswordNewPassword = (EditText) view.findViewById(R.id.edtUserChangePasswordNewPassword);
        edtUserChangePasswordNewPasswordRepeat = (EditText) view.findViewById(R.id.edtUserChangePasswordNewPasswordRepeat);
        btnApplyUserChangePassword = (Button) view.findViewById(R.id.btnApplyUserChangePassword);
        btnBackFromUserChangePassword = (Button) view.findViewById(R.id.btnBackFromUserChangePassword);

        btnCurrentPasswordView = (ImageButton) view.findViewById(R.id.btnCurrentPasswordView);
        btnNewPasswordView = (ImageButton) view.findViewById(R.id.btnNewPasswordView);
        btnNewPasswordRepeatView = (ImageButton) view.findViewById(R.id.btnNewPasswordRepeatView);

        context = getActivity();

        // Each toggle flips its field between plain and masked text. Revealing sets the
        // transformation method to null and shows the hide_64 icon; masking restores a
        // PasswordTransformationMethod and shows visible_64.
        btnCurrentPasswordView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(blnCurrentPasswordVisible == false){
                    ImageButton btnImageButton = (ImageButton) view;
                    // Clears the old image before the new drawable is set.
                    btnImageButton.setImageResource(android.R.color.transparent);
                    // Resources.getDrawable with a theme argument exists only from API 21; older
                    // devices take the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.hide_64, context.getTheme()));
                    } else {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.hide_64));
                    }

                    edtUserChangePasswordCurrentPassword.setTransformationMethod(null);
                    blnCurrentPasswordVisible = true;
                }else{
                    ImageButton btnImageButton = (ImageButton) view;
                    btnImageButton.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.visible_64, context.getTheme()));
                    } else {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.visible_64));
                    }
                    edtUserChangePasswordCurrentPassword.setTransformationMethod(new PasswordTransformationMethod());
                    blnCurrentPasswordVisible = false;
                }

            }

        });

        // Same toggle logic as above, for the new-password field and its own flag.
        btnNewPasswordView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(blnNewPasswordVisible == false){
                    ImageButton btnImageButton = (ImageButton) view;
                    btnImageButton.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.hide_64, context.getTheme()));
                    } else {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.hide_64));
                    }
                    edtUserChangePasswordNewPassword.setTransformationMethod(null);
                    blnNewPasswordVisible = true;
                }else{
                    ImageButton btnImageButton = (ImageButton) view;
                    btnImageButton.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.visible_64, context.getTheme()));
                    } else {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.visible_64));
                    }
                    edtUserChangePasswordNewPassword.setTransformationMethod(new PasswordTransformationMethod());
                    blnNewPasswordVisible = false;
                }

            }

        });

        // Same toggle logic again, for the repeat field and its own flag.
        btnNewPasswordRepeatView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(blnNewPasswordRepeatVisible == false){
                    ImageButton btnImageButton = (ImageButton) view;
                    btnImageButton.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.hide_64, context.getTheme()));
                    } else {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.hide_64));
                    }
                    edtUserChangePasswordNewPasswordRepeat.setTransformationMethod(null);
                    blnNewPasswordRepeatVisible = true;
                }else{
                    ImageButton btnImageButton = (ImageButton) view;
                    btnImageButton.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.visible_64, context.getTheme()));
                    } else {
                        btnImageButton.setImageDrawable(getResources().getDrawable(R.drawable.visible_64));
                    }
                    edtUserChangePasswordNewPasswordRepeat.setTransformationMethod(new PasswordTransformationMethod());
                    blnNewPasswordRepeatVisible = false;
                }

            }

        });


        // Back closes the whole hosting activity, not just this fragment.
        btnBackFromUserChangePassword.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                getActivity().finish();
            }

        });

        // Without a logged-in user name, the apply button is disabled for the life of this view
        // and is never re-enabled here, so clicks cannot reach the send path that reads
        // authenticatedCustomer.
        if(MapsActivity.authenticatedCustomer == null || MapsActivity.authenticatedCustomer.UserUserName == null || MapsActivity.authenticatedCustomer.UserUserName.equals("")){
            btnApplyUserChangePassword.setEnabled(false);
        }

        // The checks run in a fixed order and stop at the first failure: all three fields
        // non-empty, then a new password made only of printable ASCII, then a new password equal
        // to its repeat. For example "abc 12" fails the second check because of its space. The
        // server is called only when all three checks pass.
        btnApplyUserChangePassword.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                //check validity of inputs
                String stringCurrentPassword =  edtUserChangePasswordCurrentPassword.getText().toString();
                String stringNewPassword =  edtUserChangePasswordNewPassword.getText().toString();
                String stringNewPasswordRepeat =  edtUserChangePasswordNewPasswordRepeat.getText().toString();

                if(!stringCurrentPassword.equals("") && !stringNewPassword.equals("") && !stringNewPasswordRepeat.equals("")){
                    //check english
                    if(!isAlpha(stringNewPassword)){
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setMessage("رمز عبور نباید شامل کاراکترهای غیر انگلیسی باشد");
                        adb.setTitle("خطای رمز عبور نامعتبر");
                        adb.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        adb.show();
                    }else if(!edtUserChangePasswordNewPassword.getText().toString().equals(edtUserChangePasswordNewPasswordRepeat.getText().toString())) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setMessage("رمز عبور جدید با تکرار آن مطابقت ندارد");
                        adb.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        adb.show();
                    }else{
                        //calling for connection
                        progressDialog = ProgressDialog.show(getActivity(),"", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // The task keeps its own copies of the id and both strings, so later edits
                        // to the fields do not change the request.
                        new AsyncCallUpdatePasswordWS( MapsActivity.authenticatedCustomer.UserId, stringCurrentPassword, stringNewPassword).execute();
                    }
                }else{
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setMessage("تمام ورودی ها رو پر کنید");
                    adb.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    adb.show();
                }

            }

        });

        // Setting a listener again replaces the one set above; the click still finishes the
        // hosting activity.
        btnBackFromUserChangePassword.setOnClickListener(new View.OnClickListener(){



            public void onClick(View v) {
                getActivity().finish();
            }

        });

        return view;
    }

    /**
     * Returns false at the first character outside 0x21–0x7E, the printable ASCII range without
     * space. For example "Pass1!" passes, while a space (0x20) or any non-Latin letter fails. An
     * empty string returns true, but the caller rejects empty input before it gets here.
     */
    public boolean isAlpha(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) < 0x21 || name.charAt(i) > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocking call: OkHttp's execute waits for the response, so this must run off the main
     * thread, as doInBackground does. It returns whatever HTTP status code arrives, or -2 when any
     * exception is thrown, such as a timeout or an unreachable host.
     */
    public int updatePassword(int id, String oldpass, String newpass){
        Log.i(TAG,"updatePassword->id:" + id);
        // Builds a new client on every call, with 10 s to connect and to write and 60 s to read.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        // passwords are quoted and escaped as JSON strings
        RequestBody body = RequestBody.create(mediaType, "{\r\n    \"UserId\": " + id + ",\r\n    \"OldPassword\": " + JSONObject.quote(oldpass) + ",\r\n    \"NewPassword\": " + JSONObject.quote(newpass) + "\r\n}");
        // Reads the token from MapsActivity.authenticatedCustomer, which must be non-null by this
        // point.
        Request request = new Request.Builder()
                .url("https://service.example:44343/api/login/ChangePassword")
                .method("POST", body)
                .addHeader("Authorization", "Bearer " + MapsActivity.authenticatedCustomer.Token)
                .addHeader("Content-Type", "application/json")
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
            // string() reads the whole body and closes it, so nothing can read the body after this
            // log line.
            Log.i("ServerResponse3", response.code() + "---" + response.body().string());
            return response.code();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return -2;
    }

    /**
     * Carries one password change off the main thread; an AsyncTask can be executed only once, so
     * each apply click creates a new instance.
     */
    private class AsyncCallUpdatePasswordWS extends AsyncTask<String, Void, Void> {
        /**
         * Starts at -2, the same value updatePassword returns on an exception, and onPostExecute
         * treats it as a connection failure.
         */
        int responseCode = -2;
        int _id;
        String _oldpass;
        String _newpass;

        public AsyncCallUpdatePasswordWS(int id, String oldpass, String newpass){
            _id = id;
            _oldpass = oldpass;
            _newpass = newpass;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            // Runs on a worker thread; the result reaches onPostExecute through this field rather
            // than through the Void return value.
            responseCode = updatePassword(_id, _oldpass, _newpass);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // The screen was recreated (rotated, for instance) while the request ran: this fragment
            // has no activity left, and its progress dialog went with the old window.
            if (!isAdded()) {
                return;
            }
            // Dismissed before any alert is shown, so no alert opens behind the progress dialog.
            progressDialog.dismiss();
            Log.i(TAG, "Responsecode:" + responseCode);
            // Dispatches on the status: -2 means a connection error, 401 means not authorized, any
            // other code except 200 is a generic failure, and 200 is success.
            if(responseCode == -2){
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setMessage("اتصال به سرور با خطا مواجه شد");
                adb.setTitle("خطای اتصال به سرور");
                adb.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                adb.show();
            }else if (responseCode == 401) {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setMessage("شما مجوز لازم برای تغییر رمز عبور را ندارید");
                adb.setTitle("خطای دسترسی غیرمجاز");
                adb.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                adb.show();
            }else if(responseCode != 200){
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setMessage("عملیات تغییر رمز عبور با مشکل مواجه شد");
                adb.setTitle("خطا");
                adb.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                adb.show();
            }else{
                Log.i(TAG, "Go to MapsActivity");

                Toast.makeText(getActivity().getApplicationContext(),"تغییر رمز عبور با موفقیت انجام شد",Toast.LENGTH_LONG).show();
                // Replaces the value stored under "password" in that preferences file with the new
                // password; apply() writes it in the background.
                SharedPreferences appSharedPrefs = getActivity().getApplicationContext().getSharedPreferences("MyPreferencesFileName", MODE_PRIVATE);
                SharedPreferences.Editor editor = appSharedPrefs.edit();
                editor.putString("password", _newpass);
                editor.apply();
                // Success closes the hosting activity, just as the back button does.
                getActivity().finish();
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

}
