/*
 * Lets a signed-in user change their username, mobile number and email, and sends the change to a
 * web service. The Apply handler checks the typed values against the customer held in
 * MapsActivity.authenticatedCustomer. If they are valid and differ from the stored ones, it saves
 * them in fields, shows a blocking progress dialog and starts AsyncCallUpdateProfileWS. That task
 * calls updateProfile off the main thread, which posts a hand-built JSON body and parses the reply
 * into a Customer. Back on the main thread, the task either shows one of three error alerts, or
 * copies the new values into the shared customer and the preferences and closes the host activity.
 */
package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rendanix.android.maps.util.Customer;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UserProfileFragment extends Fragment {
    String TAG = "UserProfileFragment";
    Button btnApplyUserProfile;
    Button btnBackFromUserProfile;
    EditText edtUserProfileSimNumber;
    /**
     * The trimmed inputs are written here by the Apply handler before the task starts, and
     * doInBackground reads them on the worker thread; execute() makes these writes visible to that
     * thread.
     */
    String userProfileSimNumber;
    EditText edtUserProfileEmail;
    EditText edtUserProfileUserName;
    String userProfileEmail;
    String userProfileUserName;
    /**
     * Set to the host activity in onCreateView and used later for the dialogs and toast in
     * onPostExecute.
     */
    Context context;
    /**
     * Shown just before the task starts and dismissed only in onPostExecute, so it must exist
     * whenever the task finishes while the fragment is still added.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the same value as Context.MODE_PRIVATE, so the preferences file in onPostExecute can
     * be opened without going through a Context constant.
     */
    public static final int MODE_PRIVATE = 0;

    public UserProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.user_profile_fragment, container, false);
        context = getActivity();
        btnApplyUserProfile = (Button) view.findViewById(R.id.btnApplyUserProfile);
        btnBackFromUserProfile = (Button) view.findViewById(R.id.btnBackFromUserProfile);
        edtUserProfileSimNumber = (EditText) view.findViewById(R.id.edtUserProfileSimNumber);
        edtUserProfileEmail = (EditText) view.findViewById(R.id.edtUserProfileEmail);
        edtUserProfileUserName = (EditText) view.findViewById(R.id.edtUserProfileUserName);

        // The form is filled in only when there is a signed-in customer whose username is not null
        // and not empty.
        if (MapsActivity.authenticatedCustomer != null && MapsActivity.authenticatedCustomer.UserUserName != null
        && !MapsActivity.authenticatedCustomer.UserUserName.equals( "")) {
            edtUserProfileSimNumber.setText(MapsActivity.authenticatedCustomer.UserMobile);
            edtUserProfileEmail.setText(MapsActivity.authenticatedCustomer.UserEmail);
            edtUserProfileUserName.setText(MapsActivity.authenticatedCustomer.UserUserName);
        } else {
            // Disabling Apply keeps the click handler, which reads authenticatedCustomer without a
            // null check, from running when there is no usable customer.
            btnApplyUserProfile.setEnabled(false);
        }

        btnApplyUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Customer cc = new Customer();
                try {
                    cc = (Customer) MapsActivity.authenticatedCustomer.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // Trimming happens before both the empty check and the comparison with stored
                // values, so " bob " counts as "bob" in those checks.
                userProfileSimNumber = edtUserProfileSimNumber.getText().
                        toString().trim();
                userProfileEmail = edtUserProfileEmail.getText().
                        toString().trim();
                userProfileUserName = edtUserProfileUserName.getText().
                        toString().trim();
                // An input made only of whitespace trims to "" and ends here with an alert, so no
                // request is sent.
                if (userProfileUserName.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("فیلد نام کاربری نمی تواند خالی باشد");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                    });
                    builder.show();
                } else if (!isAlpha(edtUserProfileUserName.getText().toString())) {
                    // Reached when the trimmed name is not empty but isAlpha rejects the raw,
                    // untrimmed text. For example, "bob " fails because the space is code 32, and
                    // any non-ASCII letter fails as well.
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    builder.setMessage("نام کاربری نباید شامل کاراکترهای غیر انگلیسی باشد");
                    builder.setTitle("خطای نام کاربری نامعتبر");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                    });
                    builder.show();
                } else if (userProfileSimNumber.equals(MapsActivity.
                            authenticatedCustomer.UserMobile) && userProfileEmail.
                        equals(MapsActivity.authenticatedCustomer.UserEmail) &&
                        userProfileUserName.equals(MapsActivity.authenticatedCustomer.
                                UserUserName)) {
                    // All three trimmed inputs equal the stored values, so nothing changed and the
                    // screen closes with no request. If a stored value is null, equals returns
                    // false and the request goes ahead.
                    Log.i(TAG, "Equal");
                    // Close the activity
                    getActivity().finish();
                } else {
                    // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
                    // dismisses it.
                    progressDialog = ProgressDialog.show(getActivity(),"", "لطفا صبر کنید...", true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // The task reads the three fields set above, so they must be assigned before
                    // execute() is called.
                    new AsyncCallUpdateProfileWS().execute();
                }
            }
        });

        // Handle user back navigation button click
        btnBackFromUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole host activity; it does not just pop this fragment.
                getActivity().finish();
            }
        });

        return view;
    }

    // Check if all the characters are printable ASCII
    // If within the 33-126 range of ascii it will return true else false
    public boolean isAlpha(String s) {
        // Each char is checked against the printable ASCII range 33 to 126. For "ab c", the space
        // (32) returns false at index 2, while "a_b!" passes.
        for (int ascii = 0; ascii < s.length(); ascii++) {
            if (s.charAt(ascii) < 33 || s.charAt(ascii) > 126) {
                return false;
            }
        }
        // An empty string returns true because the loop never runs; the Apply handler rejects
        // empty names before calling this.
        return true;
    }

    /**
     * Makes a blocking network call, so it runs only from doInBackground. It returns null if the
     * call itself fails. Otherwise it returns a Customer whose isValid and isParsed flags show how
     * far parsing got before any failure.
     */
    public Customer updateProfile(String userSimNumber, String userEmail,
                                  String userUserName){
        Log.i(TAG, "updateProfile->simNumber:" + userSimNumber + " email:" + userEmail +
                " user:" + userUserName);
        Customer customer = new Customer();
        // Connecting and writing may each take up to 10 seconds and reading up to 60. When a
        // timeout fires, execute() throws and the method returns null.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();
        MediaType mediaType = MediaType.parse("application/json");
        // Numeric fields are joined in as text. A null Integer such as UserParentId becomes the
        // JSON literal null, giving "parentId": null.
        String updateJsonBody = "{\r\n" +
                "    \"parentId\": " + MapsActivity.authenticatedCustomer.UserParentId + ","
                + "\r\n" +
                "    \"typeId\": " + MapsActivity.authenticatedCustomer.UserTypeId + ",";
        // The typed username is sent only when the stored one is set, is not empty and is not the
        // text "null". Otherwise the key is sent as null whatever the user typed.
        if (MapsActivity.authenticatedCustomer.UserUserName != null && !MapsActivity.
                authenticatedCustomer.UserUserName.equals("") && !MapsActivity.
                authenticatedCustomer.UserUserName.equals("null")) {
            // JSONObject.quote wraps and escapes the text the user typed, and the stored fields
            // further down.
            updateJsonBody = updateJsonBody +"\r\n" +
                    "    \"username\": " + JSONObject.quote(userUserName) + ",";
        } else {
            // Joining the null literal writes the word null, which the server reads as a JSON
            // null.
            updateJsonBody = updateJsonBody +"\r\n" +
                    "    \"username\": " + null + ",";
        }
        // genderId is written in both branches; only fullname changes between a quoted value and
        // null.
        if(MapsActivity.authenticatedCustomer.UserFullName != null && !MapsActivity.
                authenticatedCustomer.UserFullName.equals("") && !MapsActivity.
                authenticatedCustomer.UserFullName.equals("null")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"fullname\": " + JSONObject.quote(MapsActivity.authenticatedCustomer.
                    UserFullName) + "," + "\r\n" +
                    "    \"genderId\": " + MapsActivity.authenticatedCustomer.
                    UserGenderId + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"fullname\": " + null + ","
                    + "\r\n" +
                    "    \"genderId\": " + MapsActivity.authenticatedCustomer.
                    UserGenderId + ",";
        }
        // Mobile and email come from the form, not from the stored customer, so clearing one of
        // those fields sends null for it.
        if(userSimNumber != null && !userSimNumber.equals("")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"mobile\": " + JSONObject.quote(userSimNumber) + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"mobile\": " + null + ",";
        }
        if (MapsActivity.authenticatedCustomer.UserWebsite != null &&
        !MapsActivity.authenticatedCustomer.UserWebsite.equals("") &&
        !MapsActivity.authenticatedCustomer.UserWebsite.equals("null")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"website\": "  + JSONObject.quote(MapsActivity.authenticatedCustomer.UserWebsite)
                    + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"website\": " + null + ",";
        }
        if (MapsActivity.authenticatedCustomer.UserImage1 != null &&
        !MapsActivity.authenticatedCustomer.UserImage1.equals("") &&
        !MapsActivity.authenticatedCustomer.UserImage1.equals("null")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"image1\": " + JSONObject.quote(MapsActivity.authenticatedCustomer.UserImage1)
                    + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"image1\": " + null + ",";
        }
        if(MapsActivity.authenticatedCustomer.UserImage2 != null && !MapsActivity.
                authenticatedCustomer.UserImage2.equals("") && !MapsActivity.
                authenticatedCustomer.UserImage2.equals("null")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"image2\": " + JSONObject.quote(MapsActivity.authenticatedCustomer.
                    UserImage2) + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"image2\": " + null + ",";
        }
        if(MapsActivity.authenticatedCustomer.UserAddress != null && !MapsActivity.
                authenticatedCustomer.UserAddress.equals("") && !MapsActivity.
                authenticatedCustomer.UserAddress.equals("null")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"address\": " + JSONObject.quote(MapsActivity.authenticatedCustomer.
                    UserAddress) + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"address\": " + null + ",";
        }
        if (MapsActivity.authenticatedCustomer.UserNationalCode != null &&
        !MapsActivity.authenticatedCustomer.UserNationalCode.equals("") &&
        !MapsActivity.authenticatedCustomer.UserNationalCode.equals("null")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"nationalCode\": " + JSONObject.quote(MapsActivity.authenticatedCustomer.
                    UserNationalCode) + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"nationalCode\": " + null + ",";
        }
        // As with mobile, an empty email is sent as JSON null, not as an empty string.
        if(userEmail != null && !userEmail.equals("")) {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"email\": " + JSONObject.quote(userEmail) + ",";
        } else {
            updateJsonBody = updateJsonBody + "\r\n" +
                    "    \"email\": " + null + ",";
        }
        // isTrusted is the only entry with no trailing comma, which is what closes the object as
        // valid JSON.
        updateJsonBody = updateJsonBody + "\r\n" +
                "    \"isTrusted\": " + MapsActivity.authenticatedCustomer.
                UserIsTrusted + "\r\n" + "}";
        Log.i(TAG, updateJsonBody);
        RequestBody body = RequestBody.create(mediaType, updateJsonBody);
        // The target is chosen by the stored UserId, and the request is authorised with the stored
        // token as a Bearer header.
        Request request = new Request.Builder()
                .url("https://service.example:44343/api/users/update/" +
                        MapsActivity.authenticatedCustomer.UserId)
                .method("POST", body)
                .addHeader("Authorization", "Bearer " +
                        MapsActivity.authenticatedCustomer.Token)
                .addHeader("Content-Type", "application/json")
                .build();
        Response response = null;
        try {
            // Any exception from the blocking call, such as a timeout or a failed connection,
            // returns null, and onPostExecute shows that as a connection error.
            response = client.newCall(request).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // Kept outside the try so the catch can log whatever body text was read.
        String data = "";
        try {
            // The status code is only logged, not checked, so an error reply is parsed like a
            // success and fails later if its body lacks these fields.
            Log.i(TAG, "Parsing..." + response.code() );
            customer = new Customer();
            data = response.body().string();
            Log.i(TAG, "Data:" + data);
            // isValid is set once the body has been read but before parsing. A failure while
            // reading the body returns the customer without this assignment, while a failure
            // during JSON parsing leaves isValid true and isParsed unset.
            customer.isValid = true;
            JSONObject jsonObject = new JSONObject(data);
            Log.i(TAG, "" + jsonObject.toString());
            // getInt throws when the key is missing or is not a number, which sends control to the
            // outer catch.
            customer.UserId = jsonObject.getInt("id");
            Log.i(TAG, "" + customer.UserId);
            try {
                // parentId may be missing or null without failing the whole parse; in that case it
                // becomes null.
                customer.UserParentId = jsonObject.getInt("parentId");
            } catch (Exception ex) {
                customer.UserParentId = null;
            }
            Log.i(TAG, "PID:" + customer.UserParentId);
            customer.UserTypeId = jsonObject.getInt("typeId");
            Log.i(TAG, "" + customer.UserTypeId);
            // getString returns the text "null" for a JSON null value, which is why later checks
            // compare against "null".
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
            try {
                // Both device counts are optional in the same way as parentId, while typeId and
                // genderId are required.
                customer.UserTotalDeviceCount = jsonObject.getInt("totalDeviceCount");
            } catch (Exception ex) {
                customer.UserTotalDeviceCount = null;
            }
            Log.i(TAG, "TDC:" + customer.UserTotalDeviceCount);
            try {
                customer.UserOwningDeviceCount = jsonObject.getInt("owningDeviceCount");
            } catch (Exception ex) {
                customer.UserOwningDeviceCount = null;
            }
            Log.i(TAG, "ODC:" + customer.UserOwningDeviceCount);
            customer.UserEmail = jsonObject.getString("email");
            Log.i(TAG, "" + customer.UserEmail);
            customer.UserType = jsonObject.getString("type");
            Log.i(TAG, "" + customer.UserType);
            customer.UserGender = jsonObject.getString("gender");
            Log.i(TAG, "" + customer.UserGender);
            Log.i(TAG, "Parsed.");
            // isParsed is reached only if every required field above was read without an
            // exception.
            customer.isParsed = true;
            return customer;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + data + "\"");
            // Returns the partly filled customer, so the caller can tell from isParsed that
            // parsing stopped partway.
            return customer;
        }
    }

    /**
     * Runs updateProfile on a worker thread and handles its result on the main thread, where the
     * views and dialogs can be touched.
     */
    private class AsyncCallUpdateProfileWS extends AsyncTask<String, Void, Void> {
        Customer customer;
        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            // The result is kept in a field because the Void return type passes nothing to
            // onPostExecute.
            customer = updateProfile(userProfileSimNumber, userProfileEmail, userProfileUserName);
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
            // Check  if something happened during connecting to server
            progressDialog.dismiss();
            // The checks run in order of how far the request got: null means no reply, isValid
            // false means the body could not be read, and isParsed false means the reply was not
            // the expected profile.
            if (customer == null) {
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                });
                builder.show();
            } else if (!customer.isValid) {
                // Shown when updateProfile returned a customer on which isValid was never set to
                // true.
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                });
                builder.show();
            } else if (!customer.isParsed) {
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                // This alert covers any parse failure after the body was read, including an error
                // reply. Its text suggests the username may already belong to another user.
                builder.setMessage("ممکن است این نام کاربری پیش تر به کاربر دیگری اختصاص داده شده باشد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                });
                builder.show();
            } else {
                Log.i(TAG, "Go to MapsActivity");
                // The text "null" or an empty value from the server is stored as "", which matches
                // the empty-username check in onCreateView.
                if(!customer.UserMobile.equals("") && !customer.UserMobile.equals("null")){
                    MapsActivity.authenticatedCustomer.UserMobile = customer.UserMobile;
                } else {
                    MapsActivity.authenticatedCustomer.UserMobile = "";
                }
                if(!customer.UserEmail.equals("") && !customer.UserEmail.equals("null")){
                    MapsActivity.authenticatedCustomer.UserEmail = customer.UserEmail;
                } else {
                    MapsActivity.authenticatedCustomer.UserEmail = "";
                }
                if(!customer.UserUserName.equals("") && !customer.UserUserName.equals("null")){
                    // Only mobile, email and username are copied into the shared customer; the
                    // other fields the server returned are not copied.
                    MapsActivity.authenticatedCustomer.UserUserName = customer.UserUserName;
                } else {
                    MapsActivity.authenticatedCustomer.UserUserName = "";
                }

                // The toast uses the context saved in onCreateView, which is still valid here
                // because isAdded was checked above.
                Toast.makeText(context,"بروزرسانی پروفایل شما با موفقیت انجام شد", Toast.LENGTH_LONG).show();

                // The raw username from the server is written to the file as it is, without the
                // "null"-to-"" mapping used for the shared customer above.
                SharedPreferences sharedPreferences =
                        getActivity().getApplicationContext().getSharedPreferences(
                                "MyPreferencesFileName", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("username", customer.UserUserName);
                // apply() writes to disk in the background, so the activity can finish right after
                // without waiting for it.
                editor.apply();

                // Close the activity
                getActivity().finish();
            }
        }

        @Override
        protected void onPreExecute() {
            // Only logs; the progress dialog is shown by the click handler before execute() is
            // called.
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Only logs; publishProgress is never called in this class.
            Log.i(TAG, "onProgressUpdate");
        }
    }
}
