/*
 * Lets the user edit one tracked device's name, SIM number, plate, icon and fuel use per 100 km,
 * then saves the changes to a web service. onCreate fills the form from the launching intent's
 * extras and wires the buttons. The apply handler checks the input and copies it into the activity
 * fields, then starts AsyncCallUpdateCarWS. That task calls updateCar off the UI thread, which
 * posts a JSON body built from those fields plus the shared MapsActivity.targetedCarInfo record.
 * On success the task writes the server's reply back into that shared record and marker, and
 * finishes with RESULT_OK.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rendanix.android.maps.util.CarInfo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CarEditingActivity extends AppCompatActivity {
    /**
     * Log tag used by every Log call in the activity and its inner classes.
     */
    private String TAG = "CarEditingActivity";
    /**
     * Set to the activity in onCreate, so the click listeners, adapters and the async task can
     * build dialogs and toasts with it.
     */
    private Context context;

    /**
     * These device fields first hold the values passed in the intent. The apply handler then
     * overwrites them with the edited values, and AsyncCallUpdateCarWS reads them from its
     * background thread.
     */
    String deviceActivationDate;
    String deviceExpirationDate;
    String deviceName;
    String deviceSimNumber;
    String devicePlaque;
    String deviceIMEI;
    String deviceModel;


    ProgressDialog progressDialog;
    RelativeLayout rlCarEditingParent;
    Button btnApplyCarEditing;
    Button btnCancelEditing;
    EditText edtDeviceName;
    TextView txtCarIMEI;
    TextView txtDeviceActivationDate;
    TextView txtDeviceExpirationDate;

    EditText edtDevicePlaque1;
    EditText edtDevicePlaque2;
    EditText edtDevicePlaque3;
    EditText edtDevicePlaque4;
    EditText edtDeviveSimNumber;
    EditText edtDeviceFuelPer100KM;
    TextView txtDeviceModel;
    Button btnForgot;


    Spinner spnDeviceIcon;
    /**
     * Icon drawable names in spinner order. The switch in onCreate and the lookup in the apply
     * handler both depend on this order, so adding or moving an entry means updating both.
     */
    ArrayList<String> iconTextList;
    /**
     * Icon file name in the server's form, with dashes and a .png suffix, for example car-y.png.
     */
    String deviceIcon;

    /**
     * The 10.0 starting value never reaches the form, because onCreate replaces it with the intent
     * extra, which is 0.0 when the extra is missing.
     */
    Double deviceFuelPer100KM = 10.0;


    /**
     * Assigned in onCreate after the spinner adapter is set; only spinAdapter reads it.
     */
    LayoutInflater inflator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_editing);
        rlCarEditingParent = (RelativeLayout) findViewById(R.id.rlCarEditingParent);
        btnApplyCarEditing = (Button) findViewById(R.id.btnApplyCarEditing);
        btnCancelEditing = (Button) findViewById(R.id.btnCancelEditing);
        edtDeviceName = (EditText) findViewById(R.id.edtDeviceName);
        txtCarIMEI = (TextView) findViewById(R.id.txtDeviceIMEI);
        txtDeviceActivationDate = (TextView) findViewById(R.id.txtDeviceActivationDate);
        txtDeviceExpirationDate = (TextView) findViewById(R.id.txtDeviceExpirationDate);

        edtDevicePlaque1 = (EditText) findViewById(R.id.edtDevicePlaque1);
        edtDevicePlaque2 = (EditText) findViewById(R.id.edtDevicePlaque2);
        edtDevicePlaque3 = (EditText) findViewById(R.id.edtDevicePlaque3);
        edtDevicePlaque4 = (EditText) findViewById(R.id.edtDevicePlaque4);
        edtDeviveSimNumber = (EditText) findViewById(R.id.edtDeviceSimNumber);
        txtDeviceModel = (TextView) findViewById(R.id.txtDeviceModel);
        spnDeviceIcon = (Spinner) findViewById(R.id.spnDeviceIcon);
        edtDeviceFuelPer100KM = (EditText) findViewById(R.id.edtDeviceFuelPer100KM);

        context = this;

        // Requires the launching intent to carry extras; the reads below use the bundle without
        // checking it for null.
        Bundle extras = getIntent().getExtras();
        deviceIMEI = (String) extras.get("DeviceIMEI");
        deviceActivationDate = (String) extras.get("DeviceActivateDateFa");
        deviceExpirationDate = (String) extras.get("DeviceExpiryDateFa");
        deviceName = (String) extras.get("DeviceName");
        deviceSimNumber = (String) extras.get("DeviceSimNumber");
        devicePlaque = (String) extras.get("DevicePlaque");
        // Falls back to the given default model text when the intent has no DeviceModel string.
        deviceModel = extras.getString("DeviceModel", "GT-RADAR");
        deviceFuelPer100KM = extras.getDouble("DeviceFuelPer100KM");

        iconTextList = new ArrayList<String>();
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


        // Uses car-y.png when no icon name was passed.
        deviceIcon = extras.getString("DeviceIcon", "car-y.png");

        Log.i(TAG, "deviceIcon:" + deviceIcon);

        // Drawable names use '_' instead of '-' and have no file extension
        String iconName = deviceIcon.replace('-', '_');
        // Fallback drawable name, kept when the icon name has no dot: lastIndexOf then returns -1
        // and substring(0, -1) throws, which the catch below absorbs.
        String deviceIconWithoutPNG = "car_y";
        try {
            int pos = iconName.lastIndexOf(".");
            // Example: car-gy.png becomes car_gy.png after the replace, then car_gy here, and the
            // switch below selects position 3.
            deviceIconWithoutPNG = iconName.substring(0, pos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Empty text and the literal text null are treated like a missing value, so the view keeps
        // its layout default instead of showing them.
        if (deviceIMEI != null && !deviceIMEI.equals("") && !deviceIMEI.equals("null")) {
            txtCarIMEI.setText(deviceIMEI);
        }

        if (deviceName != null && !deviceName.equals("") && !deviceName.equals("null")) {
            edtDeviceName.setText(deviceName);
        }
        if (deviceSimNumber != null && !deviceSimNumber.equals("") && !deviceSimNumber.equals("null")) {
            edtDeviveSimNumber.setText(deviceSimNumber);
        }
        // Only a plate of at least eight characters is split. It fills the four boxes with
        // characters 0-1, 2, 3-5 and 6-7; anything after the eighth character is not shown. A
        // shorter plate leaves all four boxes empty.
        if (devicePlaque != null && !devicePlaque.equals("") && !devicePlaque.contains("null")) {
            if (devicePlaque.length() >= 8) {
                edtDevicePlaque1.setText(devicePlaque.substring(0, 2));
                edtDevicePlaque2.setText(devicePlaque.substring(2, 3));
                edtDevicePlaque3.setText(devicePlaque.substring(3, 6));
                edtDevicePlaque4.setText(devicePlaque.substring(6, 8));
            }
        }
        if (deviceModel != null && !deviceModel.equals("") && !deviceModel.equals("null"))
            txtDeviceModel.setText(deviceModel);
        if (deviceActivationDate != null && !deviceActivationDate.equals("") && !deviceActivationDate.equals("null"))
            txtDeviceActivationDate.setText(deviceActivationDate);
        if (deviceExpirationDate != null && !deviceExpirationDate.equals("") && !deviceExpirationDate.equals("null"))
            txtDeviceExpirationDate.setText(deviceExpirationDate);


        // String.valueOf on the stored double shows, for example, 10.0 for ten.
        edtDeviceFuelPer100KM.setText(String.valueOf(deviceFuelPer100KM));

        Log.i(TAG, "Spinner Creating...");
        // CustomAdapter shows each icon with its drawable name; the spinner position equals the
        // index in iconTextList.
        spnDeviceIcon.setAdapter(new CustomAdapter(CarEditingActivity.this, iconTextList));
        inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        spnDeviceIcon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Turns the drawable name into a spinner position that matches iconTextList. Any unknown
        // name falls to position 9, car_y, the same icon as the default extra.
        switch (deviceIconWithoutPNG) {
            case "car_b1":
                spnDeviceIcon.setSelection(0);
                break;
            case "car_dr":
                spnDeviceIcon.setSelection(1);
                break;
            case "car_g":
                spnDeviceIcon.setSelection(2);
                break;
            case "car_gy":
                spnDeviceIcon.setSelection(3);
                break;
            case "car_lb":
                spnDeviceIcon.setSelection(4);
                break;
            case "car_ll":
                spnDeviceIcon.setSelection(5);
                break;
            case "car_p":
                spnDeviceIcon.setSelection(6);
                break;
            case "car_r":
                spnDeviceIcon.setSelection(7);
                break;
            case "car_w":
                spnDeviceIcon.setSelection(8);
                break;
            case "car_y":
                spnDeviceIcon.setSelection(9);
                break;
            case "tr_1":
                spnDeviceIcon.setSelection(10);
                break;
            case "tr_2":
                spnDeviceIcon.setSelection(11);
                break;
            case "tro_2":
                spnDeviceIcon.setSelection(12);
                break;
            case "trp_1":
                spnDeviceIcon.setSelection(13);
                break;
            case "pickup_b":
                spnDeviceIcon.setSelection(14);
                break;
            case "pickup_d":
                spnDeviceIcon.setSelection(15);
                break;
            case "pickup_w":
                spnDeviceIcon.setSelection(16);
                break;
            case "phone_b":
                spnDeviceIcon.setSelection(17);
                break;
            case "phone_g":
                spnDeviceIcon.setSelection(18);
                break;
            case "phone_n":
                spnDeviceIcon.setSelection(19);
                break;
            default:
                spnDeviceIcon.setSelection(9);
                break;
        }


        // Closes without setting a result, so the caller receives the default cancelled result.
        btnCancelEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnApplyCarEditing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a name of only spaces counts as empty and stops the save with an
                // alert.
                deviceName = edtDeviceName.getText().toString().trim();
                if (deviceName == null || deviceName.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("نام خودرو را وارد کنید");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    return;
                }
                try {
                    deviceSimNumber = edtDeviveSimNumber.getText().toString().trim();
                    // The plate is rebuilt only when all four boxes are non-empty and none
                    // contains the text null. Otherwise devicePlaque keeps the value from the
                    // intent extras.
                    if (!edtDevicePlaque1.getText().toString().trim().contains("null") && !edtDevicePlaque1.getText().toString().trim().equals("")
                            && !edtDevicePlaque2.getText().toString().trim().contains("null") && !edtDevicePlaque2.getText().toString().trim().equals("")
                            && !edtDevicePlaque3.getText().toString().trim().contains("null") && !edtDevicePlaque3.getText().toString().trim().equals("")
                            && !edtDevicePlaque4.getText().toString().trim().contains("null") && !edtDevicePlaque4.getText().toString().trim().equals("")
                            )
                        devicePlaque =
                                edtDevicePlaque1.getText().toString().trim()
                                        + edtDevicePlaque2.getText().toString().trim()
                                        + edtDevicePlaque3.getText().toString().trim()
                                        + edtDevicePlaque4.getText().toString().trim();

                    // A value that is not a number throws NumberFormatException here, which the
                    // catch below turns into the invalid-value alert without contacting the
                    // server.
                    deviceFuelPer100KM = Double.parseDouble(edtDeviceFuelPer100KM.getText().toString().trim());

                    // getSelectedItemId is the position, since ArrayAdapter ids equal positions.
                    // It picks the drawable name, which is turned back into the server form.
                    // Example: position 3 gives car_gy, then car-gy, then car-gy.png.
                    deviceIcon = iconTextList.get((int)spnDeviceIcon.getSelectedItemId()).replace("_", "-");
                    deviceIcon = deviceIcon + ".png";
                    // If every edited value matches the shared record, the activity closes without
                    // a network call and without setting a result.
                    if (deviceName.equals(MapsActivity.targetedCarInfo.DeviceDeviceName) && deviceSimNumber.equals(MapsActivity.targetedCarInfo.DeviceSimNumber) && devicePlaque.equals(MapsActivity.targetedCarInfo.DevicePlaque) && deviceIcon.equals(MapsActivity.targetedCarInfo.DeviceIcon) && deviceFuelPer100KM.equals(MapsActivity.targetedCarInfo.DeviceFuelPer100KM)) {
                        Log.i(TAG, "Equal");
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("مقدار وارد شده معتبر نیست");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    return;
                }
                // Shows an indeterminate, non-cancellable wait dialog that onPostExecute
                // dismisses, so the form cannot be used while the request runs.
                progressDialog = ProgressDialog.show(CarEditingActivity.this.context, "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The task reads the activity fields set above, so they must be assigned before
                // this call.
                new AsyncCallUpdateCarWS().execute();

            }
        });

        edtDeviceName.clearFocus();
        rlCarEditingParent.requestFocus();
    }

    /**
     * Runs updateCar on a background thread and handles its three possible results on the UI
     * thread in onPostExecute.
     */
    private class AsyncCallUpdateCarWS extends AsyncTask<String, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these two so the
         * value is visible to the UI thread.
         */
        CarInfo carInfo;
        @Override
        protected Void doInBackground(String... string) {
            Log.i(TAG, "doInBackground");
            carInfo = updateCar(deviceName, deviceSimNumber, devicePlaque, deviceIcon, deviceFuelPer100KM);
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.i(TAG, "onPostExecute");
            progressDialog.dismiss();
            // A null carInfo means the request itself failed, as updateCar returns null only when
            // the call throws.
            if (carInfo == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CarEditingActivity.this.context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else if (carInfo.isParsed == false) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(CarEditingActivity.this.context);
                builder1.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder1.setTitle("خطای فرمت داده ها");
                builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder1.show();
            } else {
                {
                    Log.i(TAG, "Go to MapsActivity");
                    // Success path: copies the server's confirmed values into the shared record
                    // that MapsActivity uses, so the map shows the edit without a reload.
                    MapsActivity.targetedCarInfo.DeviceDeviceName = carInfo.DeviceDeviceName;
                    MapsActivity.targetedCarInfo.DeviceSimNumber = carInfo.DeviceSimNumber;
                    MapsActivity.targetedCarInfo.DevicePlaque = carInfo.DevicePlaque;
                    // The marker icon takes the drawable name from the spinner, with underscores,
                    // while the stored DeviceIcon keeps the server's own spelling.
                    MapsActivity.changeTargetedMarkerIcon(iconTextList.get((int)spnDeviceIcon.getSelectedItemId()));
                    MapsActivity.targetedCarInfo.DeviceIcon = carInfo.DeviceIcon;
                    MapsActivity.targetedCarInfo.DeviceFuelPer100KM = carInfo.DeviceFuelPer100KM;
                    MapsActivity.targetedMarker.setTitle(carInfo.DeviceDeviceName);
                    Intent resultIntent = new Intent();
                    // Tells the calling activity which screen produced this result.
                    resultIntent.putExtra("SOURCE", CarEditingActivity.class.getSimpleName());
                    setResult(RESULT_OK, resultIntent);

                    String message = "ویرایش خودرو با موفقیت انجام شد";
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Sends the edited values to the device update endpoint and returns what the server reports.
     * It returns null if the HTTP call throws, and a CarInfo with isParsed false if the body
     * cannot be read or parsed in full. Otherwise it returns a fully filled CarInfo. The call
     * blocks, so it must not run on the UI thread.
     */
    public CarInfo updateCar(String deviceName, String simNumber, String plaque, String icon, Double fuelPer100KM) {
        Log.i(TAG, "updateCar->name:" + deviceName + " simNumber:" + simNumber + " plaque:" + plaque + " icon:" + icon + " fuel:" + fuelPer100KM);
        CarInfo carInfo = new CarInfo();
        String response = "";
        // The device id from the shared record selects which device the server updates.
        String url = "https://tracker.example:44343/api/devices/update/" + MapsActivity.targetedCarInfo.DeviceId;


        // The JSON is built by string joining, with CRLF line breaks. Numbers and booleans from
        // the shared record go in unquoted. Record strings are wrapped in plain quotes without
        // escaping.
        String payload = "{\r\n" +
                "    \"modelId\": " + MapsActivity.targetedCarInfo.DeviceModelId + ",\r\n" +
                "    \"userId\": " + MapsActivity.targetedCarInfo.DeviceUserId + ",\r\n" +
                "    \"imei\": \"" + MapsActivity.targetedCarInfo.DeviceIMEI + "\",";
        if (deviceName == null || deviceName.equals("")) {
            // An empty name falls back to the device's IMEI as its display name.
            payload += "\r\n    \"deviceName\": \"" + MapsActivity.targetedCarInfo.DeviceIMEI + "\",";
        } else {
            // JSONObject.quote escapes quotes, backslashes and control characters in the user's
            // text, so any typed name gives valid JSON.
            payload += "\r\n    \"deviceName\": " + JSONObject.quote(deviceName) + ",";
        }
        if (MapsActivity.targetedCarInfo.DeviceSellDate == null || MapsActivity.targetedCarInfo.DeviceSellDate.equals("") || MapsActivity.targetedCarInfo.DeviceSellDate.equals("null")) {
            // Joining a String with null gives the text null, so the key is sent as a JSON null.
            // This happens when the stored date is missing, empty or the text null.
            payload += "\r\n    \"sellDate\": " + null + ",";
        } else {
            payload += "\r\n    \"sellDate\": \"" + MapsActivity.targetedCarInfo.DeviceSellDate + "\",";
        }
        payload += "\r\n    \"groupId\": " + MapsActivity.targetedCarInfo.DeviceGroupId + ",";
        if (MapsActivity.targetedCarInfo.DeviceActivateDate == null || MapsActivity.targetedCarInfo.DeviceActivateDate.equals("") || MapsActivity.targetedCarInfo.DeviceActivateDate.equals("null")) {
            payload += "\r\n    \"activateDate\": " + null + ",";
        } else {
            payload += "\r\n    \"activateDate\": \"" + MapsActivity.targetedCarInfo.DeviceActivateDate + "\",";
        }
        if (simNumber == null || simNumber.equals("")) {
            // An empty SIM number is sent as JSON null rather than as an empty string.
            payload += "\r\n    \"simNumber\": " + null + ",";
        } else {
            payload += "\r\n    \"simNumber\": " + JSONObject.quote(simNumber) + ",";
        }
        if (plaque == null || plaque.equals("")) {
            payload += "\r\n    \"plaque\": " + null + ",";
        } else {
            // The plate the user entered is escaped with JSONObject.quote like the name and SIM
            // number.
            payload += "\r\n    \"plaque\": " + JSONObject.quote(plaque) + ",";
        }
        Log.i(TAG, "Vin:" + MapsActivity.targetedCarInfo.DeviceVin);
        if (MapsActivity.targetedCarInfo.DeviceVin == null || MapsActivity.targetedCarInfo.DeviceVin.equals("") || MapsActivity.targetedCarInfo.DeviceVin.equals("null")) {
            payload += "\r\n    \"vin\": " + null + ",";
        } else {
            payload += "\r\n    \"vin\": \"" + MapsActivity.targetedCarInfo.DeviceVin + "\",";
        }
        if (MapsActivity.targetedCarInfo.DeviceChassis == null || MapsActivity.targetedCarInfo.DeviceChassis.equals("") || MapsActivity.targetedCarInfo.DeviceChassis.equals("null")) {
            payload += "\r\n    \"chassis\": " + null + ",";
        } else {
            payload += "\r\n    \"chassis\": \"" + MapsActivity.targetedCarInfo.DeviceChassis + "\",";
        }
        payload += "\r\n    \"isEnabled\": " + MapsActivity.targetedCarInfo.DeviceIsEnabled + ",";
        if (MapsActivity.targetedCarInfo.DeviceEnableDate == null || MapsActivity.targetedCarInfo.DeviceEnableDate.equals("") || MapsActivity.targetedCarInfo.DeviceEnableDate.equals("null")) {
            payload += "\r\n    \"enableDate\": " + null + ",";
        } else {
            payload += "\r\n    \"enableDate\": \"" + MapsActivity.targetedCarInfo.DeviceEnableDate + "\",";
        }
        // The icon always comes from iconTextList plus .png in the apply handler, so it goes in
        // quoted but unescaped.
        payload += "\r\n    \"iconName\": \"" + icon + "\",";
        // The Double's toString is placed as a number, for example 8.5; a null value would appear
        // as JSON null.
        payload += "\r\n    \"fuelPer100km\": " + fuelPer100KM + ",";
        payload += "\r\n    \"fuelPer1h\": " + MapsActivity.targetedCarInfo.DeviceFuelPer1H + ",";
        // The last key has no trailing comma, and the CRLF plus brace closes the object.
        payload += "\r\n    \"isPlatformOnly\": " + MapsActivity.targetedCarInfo.DeviceIsPlatformOnly + "\r\n}";

        Log.i(TAG, payload);

        OkHttpClient client = new OkHttpClient().newBuilder().build();
        MediaType mediaType = MediaType.parse("application/json");
        // With no charset in the media type, OkHttp 3 encodes the string as UTF-8, which keeps
        // Persian names intact.
        RequestBody body = RequestBody.create(mediaType, payload);
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Authorization", "Bearer " + MapsActivity.authenticatedCustomer.Token)
                .addHeader("Content-Type", "application/json")
                .build();
        Response wsResponse = null;
        try {
            // Runs the request synchronously. A network or I/O failure lands in the catch and
            // gives the null result that onPostExecute reports as a connection error.
            wsResponse = client.newCall(request).execute();
        } catch (Exception wsEx) {
            wsEx.printStackTrace();
            return null;
        }

        //Parse json
        try {
            Log.i(TAG, "Parsing...");
            // The body is read whatever the HTTP status, so an error response reaches the JSON
            // parser and ends with isParsed false.
            response = wsResponse.body().string();
            Log.i(TAG, response);

            // Set once a body is read, before parsing, so isValid can be true while isParsed stays
            // false.
            carInfo.isValid = true;

            // Each getString, getInt, getDouble and getBoolean below throws if its key is missing
            // or cannot be converted. That jumps to the outer catch and leaves carInfo partly
            // filled, with isParsed false.
            JSONObject obj = new JSONObject(response);
            carInfo.DeviceDeviceName = obj.getString("deviceName");
            carInfo.DeviceIMEI = obj.getString("imei");
            carInfo.DeviceSimNumber = obj.getString("simNumber");
            carInfo.DevicePlaque = obj.getString("plaque");
            Log.i(TAG, "DevicePlaque::" + carInfo.DevicePlaque);
            carInfo.DeviceModel = obj.getString("model");
            carInfo.DeviceIcon = obj.getString("iconName");
            carInfo.DeviceId = obj.getInt("id");
            carInfo.DeviceFuelPer100KM = obj.getDouble("fuelPer100km");
            carInfo.DeviceTraccarId = obj.getInt("traccarId");
            carInfo.DeviceModelId = obj.getInt("modelId");
            carInfo.DeviceUserId = obj.getInt("userId");
            carInfo.DeviceSellDate = obj.getString("sellDate");
            carInfo.DeviceSellDateFa = obj.getString("sellDateFa");
            // groupId alone may be missing or non-numeric: this inner catch stores null and
            // parsing continues.
            try {
                carInfo.DeviceGroupId = obj.getInt("groupId");
            } catch (Exception e) {
                e.printStackTrace();
                carInfo.DeviceGroupId = null;
            }
            carInfo.DeviceActivateDate = obj.getString("activateDate");
            carInfo.DeviceActivateDateFa = obj.getString("activateDateFa");
            carInfo.DeviceVin = obj.getString("vin");
            carInfo.DeviceChassis = obj.getString("chassis");
            carInfo.DeviceIsEnabled = obj.getBoolean("isEnabled");
            carInfo.DeviceEnableDate = obj.getString("enableDate");
            carInfo.DeviceEnableDateFa = obj.getString("enableDateFa");
            carInfo.DeviceStatus = obj.getString("status");
            carInfo.DeviceFuelPer1H = obj.getDouble("fuelPer1h");
            carInfo.DeviceIsPlatformOnly = obj.getBoolean("isPlatformOnly");
            carInfo.DeviceUserName = obj.getString("username");
            carInfo.DeviceFullName = obj.getString("fullname");
            carInfo.DeviceGroup = obj.getString("group");

            // Reached only when every required key above was read.
            carInfo.isParsed = true;
            Log.i(TAG, "Parsed.");
        } catch (Exception e) {
            e.printStackTrace();
            // Not a valid json
            Log.e(TAG, "Could not parse malformed JSON: \"" + response + "\"");
        }


        // The caller tells failures apart by null versus isParsed, never by an exception.
        return carInfo;
    }

    /**
     * Spinner adapter over a list of drawable names. It builds each row from the caricon_carname
     * layout with a fresh inflate on every call and no view reuse.
     */
    class spinAdapter extends BaseAdapter implements SpinnerAdapter {

        List<String> values;

        public spinAdapter(List<String> values) {
            this.values = values;
            Log.i(TAG, "Spiner Created");
        }

        public int getCount() {
            return this.values.size();
        }

        public Object getItem(int position) {
            return this.values.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Uses the activity's inflator field, which onCreate assigns.
            convertView = inflator.inflate(R.layout.caricon_carname, parent, false);
            TextView spnDeviceType = (TextView) convertView.findViewById(R.id.txtDeviceType);
            ImageView spnDeviceIcon = (ImageView) convertView.findViewById(R.id.imgDeviceIcon);

            Log.i(TAG, "position:" + position + " value:" + values.get(position));
            // The image is the drawable whose resource id MapsActivity.getResId returns for the
            // row's name.
            spnDeviceIcon.setImageDrawable(ContextCompat.getDrawable(context, MapsActivity.getResId(values.get(position), R.drawable.class)));

            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    spnDeviceType.setText("سواری");
                    spnDeviceType.setText(values.get(position));
                }
                break;
                case 10:
                case 11:
                case 12:
                case 13: {
                    spnDeviceType.setText("کامیون");
                    spnDeviceType.setText(values.get(position));
                }
                break;
                case 14:
                case 15:
                case 16: {
                    spnDeviceType.setText("وانت");
                    spnDeviceType.setText(values.get(position));
                }
                break;
                case 17:
                case 18:
                case 19: {
                    spnDeviceType.setText("گوشی");
                    spnDeviceType.setText(values.get(position));
                }
                break;
            }


            return convertView;

        }

    }
    /**
     * Holds a row's image and text views in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder
    {
        ImageView mFlag;
        TextView  mName;
    }
    /**
     * The adapter the icon spinner uses: each row shows the drawable named by spinnerTitles at
     * that position, next to that name.
     */
    public class CustomAdapter extends ArrayAdapter<String>
    {
        Context mContext;
        ArrayList<String> spinnerTitles;
        public CustomAdapter(Context context, ArrayList<String> spinnerTitles)
        {
            // No list is passed to the superclass, so getCount is overridden to read
            // spinnerTitles; otherwise the spinner would show no rows.
            super(context, R.layout.caricon_carname);
            this.mContext = context;
            this.spinnerTitles = spinnerTitles;
        }
        @Override
        public int getCount() {
            return spinnerTitles.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A null convertView means no row is available for reuse: a new one is inflated and
            // its holder stored as the tag. Otherwise the holder is read back from the tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                LayoutInflater mInflater =  (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.caricon_carname, parent, false);
                holder.mFlag = (ImageView)convertView.findViewById(R.id.imgDeviceIcon);
                holder.mName = (TextView)convertView.findViewById(R.id.txtDeviceType);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            // The image resource is looked up by name through MapsActivity.getResId on every bind,
            // as recycled rows may show a different position.
            holder.mFlag.setImageResource(MapsActivity.getResId(spinnerTitles.get(position), R.drawable.class));
            holder.mName.setText(spinnerTitles.get(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // The open drop-down list uses the same row layout and binding as the closed spinner.
            return getView(position, convertView, parent);
        }
    }
}
