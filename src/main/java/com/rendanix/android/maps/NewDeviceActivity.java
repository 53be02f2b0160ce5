/*
 * Collects a tracking device's IMEI and optional details from a form, sends them as JSON to a
 * server on a background thread, and reports the outcome. The Add button's handler checks the IMEI
 * and fuel fields, copies the form into the activity's device fields, shows a blocking progress
 * dialog, then starts AsyncCallWS. Its doInBackground calls addNewDevice, which posts the request
 * and maps the HTTP status and JSON reply onto a Customer. onPostExecute dismisses the dialog,
 * then either shows an error dialog or finishes, depending on that Customer's state. CustomAdapter
 * fills the icon spinner from a list of icon names, and the selected name is kept in deviceIcon.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.android.maps.util.Customer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class NewDeviceActivity extends AppCompatActivity {

    private String TAG = NewDeviceActivity.class.getSimpleName();

    RelativeLayout rlCarEditingParent;
    Button btnAddNewDevice;
    Button btnCancelNewDevice;
    Button btnForgot;
    EditText edtNewDeviceName;
    EditText edtNewDeviceIMEI;
    EditText edtNewDevicePlaque1;
    EditText edtNewDevicePlaque2;
    EditText edtNewDevicePlaque3;
    EditText edtNewDevicePlaque4;
    EditText edtNewDeviceSimNumber;
    EditText edtNewDeviceFuelPer100KM;
    Spinner spnNewDeviceIcon;
    ArrayList<String> iconTextList;
    LayoutInflater inflator;

    /**
     * The Add handler fills these from the form just before the request starts, and addNewDevice
     * reads them on the background thread instead of the views. deviceFuelPer100KM starts at 10.0
     * and keeps its last value when the fuel field is left empty.
     */
    String deviceIMEI;
    String deviceSimNumber;
    String deviceName;
    Double deviceFuelPer100KM = 10.0;
    String devicePlaque;
    String deviceIcon;
    String deviceModel;

    private Context context;
    /**
     * Created by the Add handler and dismissed in onPostExecute, so one dialog spans each request.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);

        rlCarEditingParent = (RelativeLayout) findViewById((R.id.rlNewDeviceParent));
        btnAddNewDevice = (Button) findViewById(R.id.btnAddNewDevice);
        btnCancelNewDevice = (Button) findViewById(R.id.btnCancelNewDevice);
        edtNewDeviceName = (EditText) findViewById(R.id.edtNewDeviceName);
        edtNewDeviceIMEI = (EditText) findViewById(R.id.edtNewDeviceIMEI);
        edtNewDevicePlaque1 = (EditText) findViewById(R.id.edtNewDevicePlaque1);
        edtNewDevicePlaque2 = (EditText) findViewById(R.id.edtNewDevicePlaque2);
        edtNewDevicePlaque3 = (EditText) findViewById(R.id.edtNewDevicePlaque3);
        edtNewDevicePlaque4 = (EditText) findViewById(R.id.edtNewDevicePlaque4);
        edtNewDeviceSimNumber = (EditText) findViewById(R.id.edtNewDeviceSimNumber);
        spnNewDeviceIcon = (Spinner) findViewById(R.id.spnNewDeviceIcon);
        edtNewDeviceFuelPer100KM = (EditText) findViewById(R.id.edtNewDeviceFuelPer100KM);

        context = NewDeviceActivity.this;

        // Icon names in spinner order. Each name is shown as text, used to look up the row's
        // drawable, and sent as the icon file name when selected.
        iconTextList = new ArrayList<>();
        iconTextList.add("car_b1");
        iconTextList.add("car_dr");
        iconTextList.add("car_g");
        iconTextList.add("car_gy");
        iconTextList.add("car_lb");
        iconTextList.add("car_ll");
        iconTextList.add("car_p");
        iconTextList.add("car_r");
        iconTextList.add("car_w");
        iconTextList.add("car_y");
        iconTextList.add("tr_1");
        iconTextList.add("tr_2");
        iconTextList.add("tro_2");
        iconTextList.add("trp_1");
        iconTextList.add("pickup_b");
        iconTextList.add("pickup_d");
        iconTextList.add("pickup_w");
        iconTextList.add("phone_b");
        iconTextList.add("phone_g");
        iconTextList.add("phone_n");

        // Matches the selection made below, so deviceIcon has a value even before the spinner
        // listener fires.
        deviceIcon = "car_y";

        Log.i(TAG, "Spinner Creating...");
        CustomAdapter customAdapter = new CustomAdapter(NewDeviceActivity.this, iconTextList);
        spnNewDeviceIcon.setAdapter(customAdapter);

        inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        spnNewDeviceIcon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the selected position, which indexes iconTextList directly because the
                // adapter shows that same list in the same order.
                deviceIcon = iconTextList.get(arg2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Index 9 is "car_y", counting from "car_b1" at 0, so the initial selection agrees with
        // the default deviceIcon.
        spnNewDeviceIcon.setSelection(9);

        btnCancelNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnAddNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first test catches an empty field and the second a field of only spaces;
                // either way a message is shown and no request is sent.
                if (edtNewDeviceIMEI.getText().length() == 0 ||
                        edtNewDeviceIMEI.getText().toString().trim().isEmpty()){

                    AlertDialog.Builder builder = new AlertDialog.Builder(NewDeviceActivity.this);
                    builder.setMessage("لطفا IMEI را وارد کنید");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

                    builder.show();


                    return;
                }

                // An empty fuel field skips parsing and keeps the current deviceFuelPer100KM,
                // which is 10.0 unless an earlier click parsed another value.
                if (edtNewDeviceFuelPer100KM.getText().length() != 0 &&
                        !edtNewDeviceFuelPer100KM.getText().toString().trim().isEmpty()) {


                    try {
                        // Example: "7.5" parses to 7.5, while "abc" throws. That resets both the
                        // value and the field to 10.0 and stops this submission so the user can
                        // look again before pressing Add.
                        deviceFuelPer100KM = Double.parseDouble(edtNewDeviceFuelPer100KM.getText().toString().trim());
                    } catch (Exception x) {
                        deviceFuelPer100KM = 10.0;
                        edtNewDeviceFuelPer100KM.setText("10.0");
                        AlertDialog.Builder builder = new AlertDialog.Builder(NewDeviceActivity.this);
                        builder.setMessage("مقدار مصرف سوخت وارد شده معتبر نیست");
                        builder.setTitle("");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });

                        builder.show();

                        return;



                    }
                }

                deviceIMEI = edtNewDeviceIMEI.getText().toString().trim();
                deviceName = edtNewDeviceName.getText().toString().trim();
                deviceSimNumber = edtNewDeviceSimNumber.getText().toString().trim();

                // The plaque is joined only when all four parts are non-empty and none contains
                // the text "null"; e.g. "12", "B", "345", "67" give "12B34567". Otherwise
                // devicePlaque keeps its earlier value, null unless a previous click set it, and
                // null is sent as JSON null.
                if (!edtNewDevicePlaque1.getText().toString().trim().contains("null") &&
                        !edtNewDevicePlaque1.getText().toString().trim().equals("")  &&
                        !edtNewDevicePlaque2.getText().toString().trim().contains("null") &&
                        !edtNewDevicePlaque2.getText().toString().trim().equals("")  &&
                        !edtNewDevicePlaque3.getText().toString().trim().contains("null") &&
                        !edtNewDevicePlaque3.getText().toString().trim().equals("")  &&
                        !edtNewDevicePlaque4.getText().toString().trim().contains("null") &&
                        !edtNewDevicePlaque4.getText().toString().trim().equals("")) {

                    devicePlaque = edtNewDevicePlaque1.getText().toString().trim() +
                            edtNewDevicePlaque2.getText().toString().trim() +
                            edtNewDevicePlaque3.getText().toString().trim() +
                            edtNewDevicePlaque4.getText().toString().trim();
                }


                // Non-cancelable, so the user can't dismiss it and submit again while the request
                // runs; onPostExecute dismisses it.
                progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                new AsyncCallWS().execute();

                // ArrayAdapter reports an item's position as its id, so this logs the same index
                // used to read iconTextList.
                Log.i(TAG, "ID:" + spnNewDeviceIcon.getSelectedItemId());
                Log.i(TAG, iconTextList.get((int) spnNewDeviceIcon.getSelectedItemId()));
            }
        });

        // Moves focus from the IMEI field to the parent layout, so the form opens with no field
        // focused.
        edtNewDeviceIMEI.clearFocus();
        rlCarEditingParent.requestFocus();
    }

    /**
     * Holds a row's two views in the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        ImageView mFlag;
        TextView mName;
    }

    /**
     * Spinner adapter that draws each icon name as an image plus its text. The list is kept here
     * rather than passed to super, so getCount is overridden to report its size.
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        Context mContext;
        ArrayList<String> spinnerTitles;

        public CustomAdapter(Context context, ArrayList<String> spinnerTitles) {
            super(context, R.layout.caricon_carname);
            this.mContext = context;
            this.spinnerTitles = spinnerTitles;
        }

        @Override
        public int getCount() {
            return spinnerTitles.size();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its holder stored as the tag, while a recycled row brings
            // its holder back. Both then get the image and text for this position.
            ViewHolder viewHolder = new ViewHolder();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.caricon_carname, parent, false);

                viewHolder.mFlag = (ImageView) convertView.findViewById(R.id.imgDeviceIcon);
                viewHolder.mName = (TextView) convertView.findViewById(R.id.txtDeviceType);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // The icon name and the drawable class go to MapsActivity.getResId, and its result is
            // set as the image resource.
            viewHolder.mFlag.setImageResource(MapsActivity.getResId(spinnerTitles.get(position), R.drawable.class));

            viewHolder.mName.setText(spinnerTitles.get(position));
            return convertView;

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use the same layout and binding as the closed spinner.
            return getView(position, convertView, parent);
        }
    }

    /**
     * Runs addNewDevice off the main thread and handles its result on the main thread. The
     * returned Customer is kept in a field because the task's result type is Void.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void> {

        Customer customer;

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            // MapsActivity.authenticatedCustomer must already be set; its UserId is sent as the
            // user the device is added to.
            customer = addNewDevice(MapsActivity.authenticatedCustomer.UserId, deviceIMEI);

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");

            progressDialog.dismiss();

            // Four outcomes are checked in this order. Null means executing the call threw, e.g. a
            // timeout or no connection. isValid false means status 450 to 453, each with its own
            // message. isParsed false means a reply that did not parse. Anything else is success.
            if (customer == null){

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                builder.show();
            }
            else if (customer.isValid == false){

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(customer.validationError);
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                builder.show();

            }
            else if (customer.isParsed == false){

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                builder.show();

            }
            else {
                Log.i(TAG, "Go to MapsActivity from " + NewDeviceActivity.class.getSimpleName());

                Toast.makeText(context, "خودروی جدید با موفقیت افزوده شد", Toast.LENGTH_LONG).show();

                // The SOURCE extra names this activity, so the caller can tell which screen
                // returned RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("SOURCE", NewDeviceActivity.class.getSimpleName());
                setResult(RESULT_OK, intent);
                finish();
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
     * Posts userid, imei and the form values held in this activity's fields. Returns a Customer
     * describing the outcome, or null when the call could not be executed. It blocks, which is why
     * AsyncCallWS calls it from doInBackground.
     */
    public Customer addNewDevice(int userid, String imei) {

        String result = "";

        Log.i(TAG, "addNewDevice->userid:" + userid + " imei:" + imei);

        Customer customer = new Customer();

        // Connecting and writing give up after 10 seconds, while reading the reply may take up to
        // 60.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        MediaType mediaType = MediaType.parse("application/json");
        // The JSON is built by concatenation. JSONObject.quote adds quotes and escapes, and a null
        // operand becomes the literal null. Example: imei "123", empty name, empty SIM, icon
        // "car_y" and fuel 10.0 give "deviceName": "123", "simNumber": null, "iconName":
        // "car-y.png" and "fuelPer100km": 10.0.
        RequestBody body = RequestBody.create(mediaType,
                "{\r\n    \"userid\": " + userid + ",\r\n    \"imei\": " + JSONObject.quote(imei) +
                        // The form's details, in the keys and form of CarEditingActivity's device update.
                        ",\r\n    \"deviceName\": " + JSONObject.quote(deviceName.equals("") ? imei : deviceName) +
                        ",\r\n    \"simNumber\": " + (deviceSimNumber.equals("") ? null : JSONObject.quote(deviceSimNumber)) +
                        ",\r\n    \"plaque\": " + (devicePlaque == null ? null : JSONObject.quote(devicePlaque)) +
                        ",\r\n    \"iconName\": \"" + deviceIcon.replace('_', '-') + ".png\"" +
                        ",\r\n    \"fuelPer100km\": " + deviceFuelPer100KM + "\r\n}");

        Request request = new Request.Builder()
                .url("https://tracker.example:44343/api/login/AddExistingDevice")
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();

        Response response = null;
        try {
            // Any exception while executing the call returns null, which onPostExecute reports as
            // a connection error.
            response = client.newCall(request).execute();
        } catch (Exception ce) {
            ce.printStackTrace();
            return null;
        }
        try {
            Log.i(TAG, "Parsing..." + response.code());
            // The body is read once here, before the status check, so result holds it for both the
            // parser and the error log.
            result = response.body().string();

            if (response.code() == 450) { //device is not valid
                customer.isValid = false;
                customer.validationError = "این IMEI وارد شده، معتبر نیست";
            }
            else if (response.code() == 451) { //device already assigned to another user
                customer.isValid = false;
                customer.validationError = "این IMEI قبلا به کاربر دیگری اختصاص داده شده است";
            }
            else if (response.code() == 452) { //device already assigned to this user
                customer.isValid = false;
                customer.validationError = "این IMEI قبلا به این کاربر اختصاص داده شده است";
            }
            else if (response.code() == 453) { //user does not exist
                customer.isValid = false;
                customer.validationError = "این کاربر وجود ندارد";
            }
            else {
                // Every status other than 450 to 453, including other error codes, takes this path
                // and is parsed as customer JSON.
                customer.isValid = true;



                // getInt and getString throw when a key is missing or has the wrong type. That
                // exception reaches the outer catch and skips the remaining reads, including the
                // line that sets isParsed.
                JSONObject reader = new JSONObject(result);

                customer.UserId = reader.getInt("id");
                Log.i(TAG, "" + customer.UserId);

                try {
                    // parentId, totalDeviceCount and owningDeviceCount are optional: a missing or
                    // non-integer value stores null instead of failing the parse.
                    customer.UserParentId = reader.getInt("parentId");
                } catch (Exception jsone) {
                    customer.UserParentId = null;
                }
                Log.i(TAG, "PID:" + customer.UserParentId);

                customer.UserTypeId = reader.getInt("typeId");
                Log.i(TAG, "" + customer.UserTypeId);

                customer.UserUserName = reader.getString("username");
                Log.i(TAG, "" + customer.UserUserName);

                customer.UserPassword = reader.getString("password");

                customer.UserFullName = reader.getString("fullname");
                Log.i(TAG, "" + customer.UserFullName);

                customer.UserGenderId = reader.getInt("genderId");
                Log.i(TAG, "" + customer.UserGenderId);

                customer.UserMobile = reader.getString("mobile");
                Log.i(TAG, "" + customer.UserMobile);

                customer.UserWebsite = reader.getString("website");
                Log.i(TAG, "" + customer.UserWebsite);

                customer.UserImage1 = reader.getString("image1");
                Log.i(TAG, "" + customer.UserImage1);

                customer.UserImage2 = reader.getString("image2");
                Log.i(TAG, "" + customer.UserImage2);

                customer.UserAddress = reader.getString("address");
                Log.i(TAG, "" + customer.UserAddress);

                customer.UserNationalCode = reader.getString("nationalCode");
                Log.i(TAG, "" + customer.UserNationalCode);

                try {
                    customer.UserTotalDeviceCount = reader.getInt("totalDeviceCount");
                } catch (Exception jsone) {
                    customer.UserTotalDeviceCount = null;
                }
                Log.i(TAG, "TDC:" + customer.UserTotalDeviceCount);

                try {
                    customer.UserOwningDeviceCount = reader.getInt("owningDeviceCount");
                } catch (Exception jsone) {
                    customer.UserOwningDeviceCount = null;
                }
                Log.i(TAG, "ODC:" + customer.UserOwningDeviceCount);

                customer.UserEmail = reader.getString("email");
                Log.i(TAG, "" + customer.UserEmail);

                customer.UserType = reader.getString("type");
                Log.i(TAG, "" + customer.UserType);

                customer.UserGender = reader.getString("gender");
                Log.i(TAG, "" + customer.UserGender);



                Log.i(TAG, "Parsed.");
                // Reached only after every required key was read, so onPostExecute treats isParsed
                // as the success marker.
                customer.isParsed = true;

            }


        } catch (Exception e) {
            // The customer is still returned after a failure, with isParsed not set to true here,
            // so the caller shows its data-format error instead of a connection error.
            e.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + result + "\"");
        }

        return customer;
    }


}
