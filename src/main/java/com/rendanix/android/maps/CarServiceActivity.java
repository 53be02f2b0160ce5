/*
 * Shows one vehicle's periodic service items together with its odometer and engine-hour counters.
 * The user can add or delete items, set the odometer or reset the hours, and each change goes to
 * the server. It reads and writes state held in MapsActivity's static fields: the car's last
 * location attributes, the list of service items and the login token. CreateService builds each
 * item row and returns an integer tag, which is also the row's index in serviceViews and
 * tempServiceInfos. Network calls run in AsyncTask subclasses that call the blocking request
 * methods off the main thread, then update views and shared state in onPostExecute.
 */
package com.rendanix.android.maps;

import static com.rendanix.android.maps.MapsActivity.authenticatedCustomer;
import static com.rendanix.android.maps.MapsActivity.serviceInfos;
import static com.rendanix.android.maps.MapsActivity.targetedCarInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.android.maps.util.PersianCalendar;
import com.rendanix.android.maps.util.ServiceInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CarServiceActivity extends AppCompatActivity {

    //region Controls
    LinearLayout lnlServices;
    /**
     * Summary icon for all items. It shows the danger drawable when an item has alarm status 2 and
     * the warning drawable for status 1. It switches to the ok drawable once a deletion leaves no
     * alarmed item.
     */
    ImageView imgServiceOverview;
    EditText edtNewServiceValue, edtOdoMeterValue;
    AutoCompleteTextView atvNewServiceName;
    Button btnAddNewService, btnCancelService, btnApplyService;
    TextView txtCarName, txtCarIMEI, txtHoursValue;
    RelativeLayout rlCarServiceParent;
    /**
     * Shared between the odometer and hours actions. The confirm handler creates and shows it
     * before starting its task, and that task's onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;
    ImageButton btnSetOdoMeter, btnResetHours;
    //endregion

    private Context context;
    /**
     * Read from the launching intent's extras. Each is shown only when it is not null, not empty
     * and not the text "null".
     */
    String deviceIMEI, deviceName;

    //region Private Members
    private String TAG = "CarServiceActivity";
    /**
     * Next row tag. It starts at 0 and rises by one for each CreateService call, so a tag equals
     * the row's position in serviceViews. The add and delete code relies on that to look rows up
     * with get(tag).
     */
    int inflateTag = 0;
    /**
     * Every inflated row, in creation order. Rows removed from lnlServices stay in this list,
     * which keeps later indexes equal to their tags.
     */
    List<View> serviceViews = new ArrayList<>();
    /**
     * Local mirror of the rows on screen. One entry is appended for each CreateService call, in
     * the same order, so get(tag) finds a row's item. Deletion only marks an entry's isExist false
     * and never removes it from the list.
     */
    List<ServiceInfo> tempServiceInfos = new ArrayList<>();

    /**
     * Whole-number format with no grouping: pattern "#" and zero fraction digits.
     */
    DecimalFormat df;
    //endregion

    //region Default Values
    String[] defaultServiceNames = { "تسمه تایم", "روغن", "روغن گیربکس", "لنت جلو", "لنت عقب",
            "فیلتر بنزین", "فیلتر هوا", "فیلتر اتاق", "تایر جلو", "تایر عقب"
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, otherwise every lookup returns
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_service);

        // Starts from an empty row list so that the tags handed out from 0 line up with list
        // indexes.
        serviceViews.clear();

        rlCarServiceParent = findViewById(R.id.rlCarServiceParent);
        lnlServices = findViewById(R.id.lnlServices);
        txtCarName = findViewById(R.id.txtCarNameOnService);
        txtCarIMEI = findViewById(R.id.txtCarIMEIOnService);
        btnApplyService = findViewById(R.id.btnApplyService);
        btnCancelService = findViewById(R.id.btnCancelService);
        atvNewServiceName = findViewById(R.id.atvNewServiceName);
        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (this,android.R.layout.simple_list_item_1,defaultServiceNames);
        // AutoCompleteTextView applies a threshold of 1 for any value at or below 0, so filtered
        // suggestions still need a typed character. The focus and click listeners below call
        // showDropDown so the full list of default names appears without typing.
        atvNewServiceName.setThreshold(0);
        atvNewServiceName.setAdapter(adapter);
        edtNewServiceValue = findViewById(R.id.edtNewServiceValue);
        btnAddNewService = findViewById(R.id.btnAddNewService);
        imgServiceOverview = findViewById(R.id.imgServiceOverview);
        edtOdoMeterValue = findViewById(R.id.edtOdoMeterValue);
        txtHoursValue = findViewById(R.id.txtHoursValue);
        btnSetOdoMeter = findViewById(R.id.btnSetOdoMeter);
        btnResetHours = findViewById(R.id.btnResetHours);

        // Kept so that dialogs and toasts built inside the anonymous listeners and the AsyncTask
        // classes have a Context.
        context = this;

        // Assumes the launching intent carries extras. DeviceIMEI and DeviceName are read and cast
        // to String.
        Bundle i = getIntent().getExtras();
        deviceIMEI = (String) i.get("DeviceIMEI");
        deviceName = (String) i.get("DeviceName");

        if(deviceIMEI != null && !deviceIMEI.equals("") && !deviceIMEI.equals("null"))
            txtCarIMEI.setText(deviceIMEI);

        if(deviceName != null && !deviceName.equals("") && !deviceName.equals("null"))
            txtCarName.setText(deviceName);

        df = new DecimalFormat("#");
        df.setMaximumFractionDigits(0);

        // The odometer field shows TotalDistance divided by 1000, truncated and then grouped:
        // 123,456,789 becomes 123456 and then "123,456". This is the km unit that the odometer
        // task multiplies back by 1000 on success.
        if(targetedCarInfo.LastLocation != null && targetedCarInfo.LastLocation.Attributes != null)
            edtOdoMeterValue.setText(CarServiceActivity
                    .ServiceValueStringFormatter(String
                            .valueOf((long)(targetedCarInfo.LastLocation.Attributes.TotalDistance / 1000))));

        // Regroups the digits after each edit. Typing 6 after "12,345" gives "12,3456", which
        // becomes 123456 once the commas are stripped and is shown as "123,456".
        edtOdoMeterValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                edtOdoMeterValue.removeTextChangedListener(this);

                // reformat with thousands separators without re-triggering this watcher
                edtOdoMeterValue.setText(CarServiceActivity.ServiceValueStringFormatter(edtOdoMeterValue.getText().toString()));

                // setText puts the cursor at the start. This moves it back to the end so typing
                // continues after the last digit.
                edtOdoMeterValue.setSelection(edtOdoMeterValue.getText().length());

                edtOdoMeterValue.addTextChangedListener(this);
            }
        });

        // Hours is divided by 3600000 and truncated, so 9,000,000 gives 2. Only a successful reset
        // changes this text again.
        if(targetedCarInfo.LastLocation != null && targetedCarInfo.LastLocation.Attributes != null)
            txtHoursValue.setText(CarServiceActivity.ServiceValueStringFormatter(String.valueOf
                    ((long)(targetedCarInfo.LastLocation.Attributes.Hours / 3600000))));

        // Same regrouping as the odometer field, applied to the new item's km value. The add
        // handler strips the commas again before parsing.
        edtNewServiceValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                edtNewServiceValue.removeTextChangedListener(this);

                // reformat with thousands separators without re-triggering this watcher
                edtNewServiceValue.setText(CarServiceActivity.ServiceValueStringFormatter(edtNewServiceValue.getText().toString()));

                // Same cursor reset as for the odometer field.
                edtNewServiceValue.setSelection(edtNewServiceValue.getText().length());

                edtNewServiceValue.addTextChangedListener(this);
            }
        });

        // Builds one row per stored item in list order, so the first item gets tag 0. displayID
        // records that tag so the delete handler can find the item's server id. Each item is also
        // appended to tempServiceInfos so its index stays equal to its tag.
        for (ServiceInfo item: serviceInfos) {
            item.displayID = CreateService(item.serviceName, item.serviceRemainValue,
                    MapsActivity.getPersianDate(item.serviceRegisterDateStamp),
                    item.serviceAlarmStatus, item.serviceRegValue);
            tempServiceInfos.add(item);
            Log.i(TAG, "id:" + item.serviceID + " name:" + item.serviceName);
            // Status 2 switches the summary icon to danger and status 1 switches it to warning.
            // Items with any other status leave the icon as it is.
            if(item.serviceAlarmStatus == 2) {
                imgServiceOverview.setImageResource(android.R.color.transparent);
                // getDrawable(int, Theme) exists from API 21 (LOLLIPOP), and older devices use the
                // one-argument form. The same branch repeats wherever a drawable is set in this
                // class.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgServiceOverview.setImageDrawable(getResources().getDrawable(R.drawable.service_overview_danger,
                            getApplicationContext().getTheme()));
                } else {
                    imgServiceOverview.setImageDrawable(getResources().getDrawable(R.drawable.service_overview_danger));
                }
            }
            else if(item.serviceAlarmStatus == 1) {
                imgServiceOverview.setImageResource(android.R.color.transparent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgServiceOverview.setImageDrawable(getResources().getDrawable(R.drawable.service_overview_warning,
                            getApplicationContext().getTheme()));
                } else {
                    imgServiceOverview.setImageDrawable(getResources().getDrawable(R.drawable.service_overview_warning));
                }
            }
        }

        btnAddNewService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Both fields are trimmed, so a value made only of spaces counts as empty.
                String tempName = atvNewServiceName.getText().toString().trim();
                String tempValue = edtNewServiceValue.getText().toString().trim();

                // matches("") is true only for an empty string, so this branch catches a missing
                // name or a missing value.
                if(tempName.matches("") || tempValue.matches("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(CarServiceActivity.this);
                    builder.setMessage("لطفا تمام فیلد ها را پر کنید");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    builder.show();
                }
                else {
                    try {
                        try {
                            // Removes the separators the watcher inserted: "45,000" becomes
                            // "45000".
                            tempValue = tempValue.replace(",", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A value above Integer.MAX_VALUE, or one with non-digits, throws
                        // NumberFormatException. It reaches the invalid-input dialog before any
                        // row is built, so no tag is used up.
                        int value = Integer.parseInt(tempValue);
                        // The row appears before the server answers. Its remaining and registered
                        // values are both the entered km, its alarm status is 0 and its date is
                        // today's Persian short date. If the add fails, AsyncAddNewServiceCallWS
                        // removes this row from lnlServices.
                        int tag = CreateService(atvNewServiceName.getText().toString(), value,
                                new PersianCalendar().getPersianShortDate(),
                                0, value);

                        // This local entry is appended at index tag even if the server add fails
                        // later, which keeps tempServiceInfos aligned with serviceViews. The
                        // server's own record reaches serviceInfos only through addNewService, on
                        // success.
                        ServiceInfo temp = new ServiceInfo();
                        temp.serviceName = tempName;
                        temp.serviceRemainValue = value;
                        temp.displayID = tag;
                        temp.serviceRegisterDate = new Date();
                        SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd");
                        // The stamp is the date pattern yyyy-MM-dd followed directly by HH:mm:ss,
                        // with nothing between them.
                        temp.serviceRegisterDateStamp = dateformatJava.format(temp.serviceRegisterDate);
                        dateformatJava = new SimpleDateFormat("HH:mm:ss");
                        temp.serviceRegisterDateStamp += dateformatJava.format(temp.serviceRegisterDate);
                        tempServiceInfos.add(temp);

                        new AsyncAddNewServiceCallWS(tempName, value,
                                tag).execute();
                    } catch (NumberFormatException ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("مقدار وارد شده معتبر نیست");
                        builder.setTitle("عدم اعتبار ورودی");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        builder.show();
                    }

                    // Both inputs are cleared after every add attempt, whether the value parsed or
                    // not.
                    atvNewServiceName.setText("");
                    edtNewServiceValue.setText("");
                }
            }
        });

        // Cancel and Apply both just close the screen. Each add, delete and counter change is sent
        // to the server at the moment it is made.
        btnCancelService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnApplyService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The dropdown opens on any focus change and on each tap, listing all default names
        // without typing.
        atvNewServiceName.setOnFocusChangeListener((new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                atvNewServiceName.showDropDown();
            }
        }));

        atvNewServiceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                atvNewServiceName.showDropDown();
            }
        });

        atvNewServiceName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Fills in a suggested km value for the chosen default name. The checks are not
                // exclusive and run in order. The third default name contains the second, so
                // choosing it matches both checks, and the later assignment, 80000, replaces 5000.
                String itemText = (String) adapterView.getItemAtPosition(i);

                if(itemText.contains("تسمه تایم"))
                    edtNewServiceValue.setText("45000");
                if(itemText.contains("روغن"))
                    edtNewServiceValue.setText("5000");
                if(itemText.contains("روغن گیربکس"))
                    edtNewServiceValue.setText("80000");
                if(itemText.contains("لنت جلو"))
                    edtNewServiceValue.setText("40000");
                if(itemText.contains("لنت عقب"))
                    edtNewServiceValue.setText("50000");
                if(itemText.contains("فیلتر بنزین"))
                    edtNewServiceValue.setText("20000");
                if(itemText.contains("فیلتر هوا"))
                    edtNewServiceValue.setText("7500");
                if(itemText.contains("فیلتر اتاق"))
                    edtNewServiceValue.setText("10000");
                if(itemText.contains("تایر جلو"))
                    edtNewServiceValue.setText("70000");
                if(itemText.contains("تایر عقب"))
                    edtNewServiceValue.setText("70000");
            }
        });

        // Asks for confirmation first. On OK it parses the odometer field; a parse failure shows
        // an error and sends nothing.
        btnSetOdoMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("آیا برای بروزرسانی کیلومتر شمار مطمئن هستید؟");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        long odo;
                        try {
                            // Commas are removed before the long parse, so "123,456" becomes
                            // 123456. Empty or non-digit text falls into the catch.
                            odo = Long.parseLong(edtOdoMeterValue.getText().toString().trim().replace(",", ""));
                        }
                        catch (Exception ex)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("مقدار وارد شده برای کیلومتر شمار نامعتبر است");
                            builder.setTitle("خطای ورودی نامعتبر");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                            builder.show();
                            return;
                        }
                        // The dialog cannot be cancelled, so the user waits for
                        // AsyncSetTotalDistanceCallWS, whose onPostExecute dismisses it.
                        progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Sends the typed km together with the stored Hours value, which
                        // setTotalDistance converts to whole hours. The hours part of the request
                        // therefore repeats the current value instead of changing it.
                        new CarServiceActivity.AsyncSetTotalDistanceCallWS(
                                targetedCarInfo.DeviceId,
                                odo,
                                targetedCarInfo.LastLocation.Attributes.Hours).execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            }
        });

        // Confirmation, then the same blocking progress dialog as the odometer action;
        // AsyncResetHoursCallWS dismisses it.
        btnResetHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("آیا برای ریست کردن ساعت کارکرد مطمئن هستید؟");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressDialog = ProgressDialog.show(context, "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Uses the same endpoint as the odometer update. It resends the current
                        // TotalDistance in km, as the odometer shows it, and sets hours to 0.
                        new CarServiceActivity.AsyncResetHoursCallWS(
                                targetedCarInfo.DeviceId,
                                targetedCarInfo.LastLocation.Attributes.TotalDistance / 1000,
                                0).execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            }
        });

        // Moves focus to the root layout so the name field does not start focused.
        atvNewServiceName.clearFocus();
        rlCarServiceParent.requestFocus();
    }

    /**
     * Inflates one service_case row and tags the row and its children with inflateTag. It fills in
     * the name, remaining km, date and registered km, picks an icon from keywords in the name and
     * colours the row by alarmStatus. It then appends the row to lnlServices and serviceViews and
     * returns the tag it used.
     */
    private int CreateService(String serviceName, int remainValue, String serviceDateAdded,
                               int alarmStatus, int serviceRegValue) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View childInflate = inflater.inflate(R.layout.service_case, null);
        // The delete button's tag is the value its click handler reads back. Every other child
        // carries the same tag.
        childInflate.setTag(inflateTag);
        TextView tempHeader = childInflate.findViewById(R.id.txtServiceName);
        tempHeader.setTag(inflateTag);
        tempHeader.setText(serviceName);
        TextView temptxt = childInflate.findViewById(R.id.txtServiceValue);
        temptxt.setTag(inflateTag);
        temptxt.setText(ServiceValueStringFormatter2(remainValue));
        Button btnDelteService = childInflate.findViewById(R.id.btnDeleteService);
        btnDelteService.setTag(inflateTag);
        TextView txtServiceDateAdded = childInflate.findViewById(R.id.txtServiceDateAdded);
        txtServiceDateAdded.setTag(inflateTag);
        txtServiceDateAdded.setText(serviceDateAdded);
        TextView txtServiceRegValue = childInflate.findViewById(R.id.txtServiceRegValue);
        txtServiceRegValue.setTag(inflateTag);
        txtServiceRegValue.setText(ServiceValueStringFormatter2(serviceRegValue));

        // The icon checks run top to bottom and the first match wins, so combined names are tested
        // before single keywords. "Oil Filter" gets the oil filter icon, "Air filter" the plain
        // filter icon and "Engine oil" the oil icon. English words are matched case-insensitively
        // and Persian keywords as typed. A name that matches nothing keeps the layout's image.
        if((serviceName.contains("فیلتر") && serviceName.contains("روغن")) ||
                (serviceName.toLowerCase().contains("filter") && serviceName.toLowerCase().contains("oil"))) {
            ImageView tempImg = childInflate.findViewById(R.id.imgService);
            tempImg.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.oil_filter_64,
                        getApplicationContext().getTheme()));
            } else {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.oil_filter_64));
            }
        }
        else if((serviceName.contains("فیلتر") && serviceName.contains("بنزین")) ||
                (serviceName.toLowerCase().contains("filter") && serviceName.toLowerCase().contains("fuel"))) {
            ImageView tempImg = childInflate.findViewById(R.id.imgService);
            tempImg.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.fuel_fillter_64,
                        getApplicationContext().getTheme()));
            } else {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.fuel_fillter_64));
            }
        } else if(serviceName.contains("فیلتر") ||
                serviceName.toLowerCase().contains("filter")) {
            ImageView tempImg = childInflate.findViewById(R.id.imgService);
            tempImg.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.filter_64,
                        getApplicationContext().getTheme()));
            } else {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.filter_64));
            }
        }
        else if(serviceName.contains("روغن") || serviceName.toLowerCase().contains("oil")) {
            ImageView tempImg = childInflate.findViewById(R.id.imgService);
            tempImg.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.oil_64,
                        getApplicationContext().getTheme()));
            } else {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.oil_64));
            }
        }
        else if(serviceName.contains("تایر") || serviceName.contains("چرخ") ||
                serviceName.toLowerCase().contains("wheel") ||
                serviceName.toLowerCase().contains("tire")) {
            ImageView tempImg = childInflate.findViewById(R.id.imgService);
            tempImg.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.wheel_64,
                        getApplicationContext().getTheme()));
            } else {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.wheel_64));
            }
        } else if(serviceName.contains("تسمه") || serviceName.toLowerCase().contains("belt")) {
            ImageView tempImg = childInflate.findViewById(R.id.imgService);
            tempImg.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.timing_belt_64,
                        getApplicationContext().getTheme()));
            } else {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.timing_belt_64));
            }
        } else if(serviceName.contains("لنت") || (serviceName.toLowerCase().contains("brake")
                && serviceName.toLowerCase().contains("pad"))) {
            ImageView tempImg = childInflate.findViewById(R.id.imgService);
            tempImg.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.brake_pads_64,
                        getApplicationContext().getTheme()));
            } else {
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.brake_pads_64));
            }
        }

        // The row was inflated with a null parent, so it has no layout params yet. addView assigns
        // the LinearLayout's default params, which extend MarginLayoutParams, so this call must
        // come before getLayoutParams and the cast below.
        lnlServices.addView(childInflate);
        serviceViews.add(childInflate);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                childInflate.getLayoutParams();
        // The top margin becomes 10 pixels and the other margins are kept.
        int dpMarginInPixels = 10;
        params.setMargins(params.leftMargin, dpMarginInPixels, params.rightMargin, params.bottomMargin);
        childInflate.setLayoutParams(params);

        try {
            // Status 2 and status 1 paint the row in two different opaque colours. Any other
            // status keeps the layout background.
            if (alarmStatus == 2) {
                childInflate.setBackgroundColor(0xffd9534f);
            }
            if (alarmStatus == 1) {
                childInflate.setBackgroundColor(0xfffd6a02);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        btnDelteService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // This is the tag set on the button when the row was built. It indexes both
                // serviceViews and tempServiceInfos.
                final int tag = (int)view.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("آیا برای حذف سرویس مطمئن هستید؟");
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Continues only if the row at index tag still carries that tag, which
                        // holds as long as rows are only ever appended.
                        if(serviceViews != null && serviceViews.size() >= 1
                                && (int)serviceViews.get(tag).getTag() == tag) {
                            // Finds the server id through displayID in the shared serviceInfos and
                            // starts one delete request for the first match. If no entry matches,
                            // for example a row whose add has not returned yet, no request is
                            // sent, but the local steps below still run.
                            for (ServiceInfo service: serviceInfos) {
                                Log.i(TAG, "id:" + service.serviceID + " name:" + service.serviceName +
                                        " displayId:" + service.displayID + " Tag:" + tag);
                                if(service.displayID == tag) {
                                    Log.i(TAG, "sid:" + service.serviceID + " name:" + service.serviceName);
                                    new AsyncDeleteServiceCallWS(service.serviceID, tag).execute();
                                    break;
                                }
                            }

                            // The item is marked gone locally at once, before the server answers.
                            // The row itself is removed only on HTTP 200.
                            tempServiceInfos.get(tag).isExist = false;

                            // Rebuilds the summary icon from the items still marked as existing.
                            // Suppose one status-2 item and one status-1 item exist and the first
                            // is deleted: criticals ends at 0, warnings at 1, and the icon becomes
                            // warning.
                            int criticals = 0;
                            for (ServiceInfo item: tempServiceInfos) {
                                if(item.serviceAlarmStatus == 2 && item.isExist) {
                                    imgServiceOverview.setImageResource(android.R.color.transparent);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        imgServiceOverview.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.service_overview_danger,
                                                getApplicationContext().getTheme()));
                                    } else {
                                        imgServiceOverview.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.service_overview_danger));
                                    }
                                    criticals++;
                                }
                            }
                            int warnings = 0;
                            // Warnings are counted only when no critical item remains, so the
                            // warning icon never replaces danger here.
                            if(criticals == 0)
                            {
                                for (ServiceInfo item: tempServiceInfos) {
                                    if(item.serviceAlarmStatus == 1 && item.isExist) {
                                        imgServiceOverview.setImageResource(android.R.color.transparent);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            imgServiceOverview.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.service_overview_warning,
                                                    getApplicationContext().getTheme()));
                                        } else {
                                            imgServiceOverview.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.service_overview_warning));
                                        }
                                        warnings++;
                                    }
                                }
                            }

                            // When neither kind is found the icon becomes ok, including when every
                            // item has been deleted.
                            if(criticals == 0 && warnings == 0) {
                                imgServiceOverview.setImageResource(android.R.color.transparent);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    imgServiceOverview.setImageDrawable(getResources()
                                            .getDrawable(R.drawable.service_overview_ok,
                                            getApplicationContext().getTheme()));
                                } else {
                                    imgServiceOverview.setImageDrawable(getResources()
                                            .getDrawable(R.drawable.service_overview_ok));
                                }
                            }
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            }
        });

        // Returns the current tag and then advances it: the first call returns 0, the next returns
        // 1.
        return inflateTag++;
    }

    /**
     * Regroups a digit string with US comma separators. It removes commas, parses the rest as a
     * long and formats it, so "1234567" and "1,234,567" both give "1,234,567", and "-5000" gives
     * "-5,000". Empty, non-numeric or out-of-range text fails to parse and comes back unchanged. A
     * null input also comes back as null, because the Throwable catch absorbs the
     * NullPointerException.
     */
    public static String ServiceValueStringFormatter(String sV) {
        try {
            String orgString = sV.toString();
            if (orgString.contains(","))
                orgString = orgString.replaceAll(",", "");
            Long v;

            v = Long.parseLong(orgString);
            String newString;
            // Locale.US makes the separator a comma, which is the character every caller strips
            // before parsing.
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            formatter.applyPattern("#,###,###,###");
            newString = formatter.format(v);
            return newString;
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return sV;
        }
        catch (Throwable t)
        {
        }
        return sV;
    }

    /**
     * Formats an int with a separator every three digits, so 45000 becomes "45,000". The separator
     * symbol comes from the default locale.
     */
    public static String ServiceValueStringFormatter2(int input) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        return formatter.format(input);
    }

    /**
     * Sends a POST with the body {} to the delete endpoint for serviceId, authorised by the shared
     * login token. It returns -2 if the call throws, -1 if reading the response body throws, and
     * otherwise the HTTP status. It blocks, and here it runs from AsyncDeleteServiceCallWS.
     */
    public int deleteService(int serviceId) {
        Log.i(TAG, "deleteService->ServiceId:" + serviceId);
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, "{}");
        Request request = new Request.Builder()
                .url("https://fleet-service.example:44343/api/services/delete/" + serviceId)
                .method("POST", body)
                .addHeader("Authorization", "Bearer " + authenticatedCustomer.Token)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        String jsonData = "";
        try {
            Log.i(TAG, "Parsing...");
            jsonData = response.body().string();
            jsonData = jsonData.replace("\"", "'");
            // The body is read, but only the status code decides the result.
            return response.code();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + jsonData + "\"");
            return -1;
        }
    }

    /**
     * Posts a JSON body with the car's DeviceId, the name, the Km value and a NotifyThreshold of
     * 10. From a parsable reply it builds a ServiceInfo, sets its displayID to the row tag and
     * appends it to serviceInfos, which lets the delete handler find the server id. It returns -2
     * if the call throws, -1 if the body lacks any field read below, and otherwise the HTTP
     * status.
     */
    public int addNewService(String serviceName, long serviceRegValue, int displayID) {
        Log.i(TAG, "addNewService->ServiceName:" + serviceName +
                " serviceRegValue:" + serviceRegValue);
        Response response;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        // The name goes through JSONObject.quote, which adds the surrounding quotes and escapes
        // quotes and backslashes. The numbers are inserted as they are.
        RequestBody body = RequestBody.create(mediaType, "{\r\n    \"DeviceId\": " +
                targetedCarInfo.DeviceId +
                ",\r\n    \"Name\": " + JSONObject.quote(serviceName) + ",\r\n    \"Km\": " +
                serviceRegValue + ",\r\n    \"NotifyThreshold\": 10\r\n}");
        Request request = new Request.Builder()
                .url("https://fleet-service.example:44343/api/services")
                .method("POST", body)
                .addHeader("Authorization", "Bearer " + authenticatedCustomer.Token)
                .build();
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        String jsonData = "";
        try {
            Log.i(TAG, "Parsing...");
            jsonData = response.body().string();
            Log.i(TAG, "Response:" + jsonData);
            // A body that is not a JSON object, or that lacks any field read below, throws. That
            // gives -1 even with a 200 status, and nothing is added to serviceInfos.
            JSONObject Jobject = new JSONObject(jsonData);
            ServiceInfo serviceInfo = new ServiceInfo();
            serviceInfo.serviceID = Jobject.getInt("id");
            serviceInfo.deviceID = Jobject.getInt("deviceId");
            serviceInfo.serviceName = Jobject.getString("name");
            Log.i(TAG, "id::" + serviceInfo.serviceID +
                    " deviceID:" + serviceInfo.deviceID + " name::" + serviceInfo.serviceName);
            serviceInfo.serviceRegisterDateStamp = Jobject.getString("regDate");
            serviceInfo.serviceRegisterDateStampFa = Jobject.getString("regDateFa");
            serviceInfo.serviceRegValue = Jobject.getInt("km");
            Log.i(TAG, "KM::" + serviceInfo.serviceRegValue);
            serviceInfo.serviceRemainValue = Jobject.getInt("remainKm");
            Log.i(TAG, "RemainValue::" + serviceInfo.serviceRemainValue);
            serviceInfo.serviceAlarmStatus = Jobject.getInt("alarmStatus");
            serviceInfo.displayID = displayID;
            serviceInfos.add(serviceInfo);
            return response.code();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + jsonData + "\"");
            return -1;
        }
    }

    /**
     * hours is divided by 3600000 before sending, so milliseconds go as hours. For example,
     * 7,200,000 is sent as 2. Both counters go in the URL path of a POST with an empty body.
     */
    public int setTotalDistance(int deviceId, long totalMileage, long hours) {
        hours = hours / 3600000;

        Log.i(TAG, "setTotalDistance->deviceId:" + deviceId);
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, "");
        Request request = new Request.Builder()
                .url("https://fleet-service.example:44343/api/devices/SetDeviceAccumulator/" + deviceId + "/" + totalMileage + "/" + hours)
                .method("POST", body)
                .addHeader("Authorization", "Bearer " + authenticatedCustomer.Token)
                .build();
        Response response;
        // Reading the body sits in the same try as the call, so a failure there also returns -2
        // and is shown as a connection error. The body is only logged.
        try {
            response = client.newCall(request).execute();
            Log.i(TAG, "responseBody:" + response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        String jsonData = "";
        try {
            Log.i(TAG, "Parsing...");
            return response.code();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + jsonData + "\"");
            return -1;
        }
    }

    /**
     * Sends the same request as setTotalDistance, but the hours are sent as given, without
     * dividing by 3600000; the caller passes 0. The km value is TotalDistance divided by 1000,
     * truncated by integer division.
     */
    public int resetHours(int deviceId, long totalMileage, long hours) {
        Log.i(TAG, "setTotalDistance->deviceId:" + deviceId);
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, "");
        Request request = new Request.Builder()
                .url("https://fleet-service.example:44343/api/devices/SetDeviceAccumulator/" + deviceId + "/" + totalMileage + "/" + hours)
                .method("POST", body)
                .addHeader("Authorization", "Bearer " + authenticatedCustomer.Token)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        String jsonData = "";
        try {
            Log.i(TAG, "Parsing...");
            return response.code();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Could not parse malformed JSON: \"" + jsonData + "\"");
            return -1;
        }
    }

    /**
     * Calls resetHours off the main thread. onPostExecute dismisses the shared progressDialog and,
     * only on HTTP 200, shows 0 hours and keeps 0 as the car's hours, which the odometer call sends.
     */
    private class AsyncResetHoursCallWS extends AsyncTask<String, Void, Void> {
        /**
         * Result of resetHours: an HTTP code, or -2 or -1 for local failures. It is written in
         * doInBackground on the worker thread and read in onPostExecute on the main thread.
         */
        int responseCode;
        int _id;
        long _totalMileage;
        long _hours;

        public AsyncResetHoursCallWS(int id, long totalMileage, long hours) {
            this._id = id;
            this._totalMileage = totalMileage;
            this._hours = hours;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            Log.i(TAG, "doInBackground");
            responseCode = resetHours(_id, _totalMileage, _hours);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Dismissed first so the blocking dialog closes on every outcome.
            progressDialog.dismiss();
            // -2 means the connection failed. Any other value that is not 200, including -1, is
            // reported as invalid server data.
            if (responseCode == -2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else if (responseCode != 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else {
                Toast.makeText(context, "ساعت کارکرد ریست شد", Toast.LENGTH_SHORT).show();
                txtHoursValue.setText("0");
                targetedCarInfo.LastLocation.Attributes.Hours = 0L;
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
     * Calls setTotalDistance off the main thread and reports the result. Any value other than -2
     * or 200 is shown as invalid server data. On 200 the car keeps the km sent, which a reset of
     * hours sends.
     */
    private class AsyncSetTotalDistanceCallWS extends AsyncTask<String, Void, Void> {
        /**
         * Holds the setTotalDistance result for onPostExecute, with the same meaning of -2, -1 and
         * HTTP codes.
         */
        int responseCode;
        int _id;
        long _totalMileage;
        long _hours;

        public AsyncSetTotalDistanceCallWS(int id, long totalMileage, long hours) {
            this._id = id;
            this._totalMileage = totalMileage;
            this._hours = hours;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            responseCode = setTotalDistance(_id, _totalMileage, _hours);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            progressDialog.dismiss();
            Log.i(TAG, "responseCode:" + responseCode);
            if (responseCode == -2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else if (responseCode != 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else {
                Toast.makeText(context, "کیلومتر شمار شما بروزرسانی شد", Toast.LENGTH_SHORT).show();
                // Stored in the unit the screen divides by 1000, so 123456 km is kept as
                // 123,456,000.
                targetedCarInfo.LastLocation.Attributes.TotalDistance = _totalMileage * 1000;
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
     * Runs addNewService off the main thread for the row tagged _tag. On -2 or any other non-200
     * result it removes that row from lnlServices and shows an error; on 200 it only shows a
     * toast. The row stays in serviceViews and its entry stays in tempServiceInfos, so later tags
     * keep their indexes.
     */
    private class AsyncAddNewServiceCallWS extends AsyncTask<String, Void, Void> {
        int responseCode;
        String _serviceName;
        long _serviceRegValue;
        int _tag;

        public AsyncAddNewServiceCallWS(String serviceName, long serviceRegValue, int tag) {
            this._serviceName = serviceName;
            this._serviceRegValue = serviceRegValue;
            this._tag = tag;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            // The tag is passed on so that the ServiceInfo built from the reply carries its row's
            // displayID.
            responseCode = addNewService(_serviceName, _serviceRegValue, _tag);
            Log.i(TAG, "ResponseCode: " + responseCode);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            if (responseCode == -2) {
                lnlServices.removeView(serviceViews.get(_tag));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else if (responseCode != 200) {
                lnlServices.removeView(serviceViews.get(_tag));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else {
                Toast.makeText(context, "سرویس دوره ای موردنظر افزوده شد", Toast.LENGTH_SHORT).show();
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
     * Runs deleteService off the main thread. The row tagged _tag is removed from lnlServices only
     * on HTTP 200. On failure the row stays visible, while its tempServiceInfos entry stays marked
     * as gone.
     */
    private class AsyncDeleteServiceCallWS extends AsyncTask<String, Void, Void> {
        int responseCode;
        int _serviceId;
        int _tag;

        public AsyncDeleteServiceCallWS(int serviceId, int tag) {
            this._serviceId = serviceId;
            this._tag = tag;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");
            // The server id was looked up through displayID before this task started. The tag is
            // kept only to find the row to remove.
            responseCode = deleteService(_serviceId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            if (responseCode == -2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else if (responseCode != 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            } else {
                lnlServices.removeView(serviceViews.get(_tag));
                Toast.makeText(context, "سرویس دوره ای موردنظر حذف شد", Toast.LENGTH_SHORT).show();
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
