package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.LocationInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    public LocationInfo[] dualPoints;
    public enum StateTypes
    {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }
    public static StateTypes state = StateTypes.INIT;
    public static Customer authenticatedCustomer;
    public static List<CarInfo> CarsInfo;
    public static CarInfo targetedCarInfo = new CarInfo();
    public static Marker targetedMarker;
    public static Context mContext;
    public static GoogleMap mMap;
    public CarInfo selectedCarInfo = new CarInfo();
    List<Marker> markers = new ArrayList<Marker>();
    int retryGetUserCarsCount;
    List<Marker> textMarkers ;
    Marker selectedMarker;
    ImageButton btnShareLink, btnList, btnCall, btnCommand;
    LatLngBounds.Builder boundBuilder;
    TableLayout carsListTableLayout;
    private Context context;
    ProgressDialog progressDialog;

    static WebSocketClient mWebSocketClient ;
    private Timer webSocketTimer;
    private PolylineOptions rectOptions ;
    private static Polyline polyLine;
    LinearLayout frmCarsList;
    List<View> carViews;

    Timer notificationTimer;

    private class AsyncCallWS1 extends AsyncTask<String, Void, Void> {
        int _userId;
        int responseCode;
        public AsyncCallWS1(int userId)
        {
            this._userId = userId;
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity", "doInBackground");

            responseCode = getCustomerCarsInfo(authenticatedCustomer.Token, this._userId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity", "onPreExecute");
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity", "onPostExecute");
            // The state changes for every result, including failures. The notification task checks
            // this state before it shows its button.
            MapsActivity.state = StateTypes.CUSTOMERCARSINFORECEIVED;

            // Both failure codes and the empty-list case share retryGetUserCarsCount, and nothing
            // shown here resets it. A mix of failures therefore uses up one combined budget of
            // attempts.
            if(responseCode == -2)
            {
                retryGetUserCarsCount++;
                // The first call plus two re-runs gives three attempts in all. After that the
                // progress dialog closes and the error is shown instead.
                if(retryGetUserCarsCount >= 3) {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("اتصال به سرور با خطا مواجه شد");
                    builder.setTitle("خطای اتصال به سرور");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });

                    builder.show();

                }
                else {
                    new AsyncCallWS1(this._userId).execute();
                }
            }
            else if(responseCode == -1)
            {
                retryGetUserCarsCount++;
                if(retryGetUserCarsCount >= 3) {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                    builder.setTitle("خطای فرمت داده ها");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });

                    builder.show();
                }
                else {
                    new AsyncCallWS1(this._userId).execute();
                }
            }
            else if(CarsInfo.isEmpty())
            {
                retryGetUserCarsCount++;
                // An empty list gets only two attempts. After that the action buttons are hidden,
                // because there is no car for them to act on.
                if(retryGetUserCarsCount >= 2) {

                    btnList.setVisibility(View.GONE);
                    btnShareLink.setVisibility(View.GONE);
                    btnCommand.setVisibility(View.GONE);
                    btnCall.setVisibility(View.GONE);

                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("هیچ ردیابی برای این کاربر فعال نشده است");
                    builder.setTitle("توجه");
                    builder.setIcon(android.R.drawable.ic_menu_info_details);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    });

                    builder.show();

                }
                else {
                    new AsyncCallWS1(this._userId).execute();
                }
            }
            else {
                progressDialog.dismiss();

                // Only one reconnect timer is ever created. The first task runs after 100 ms and
                // then every 5 s. Each run reconnects only when the client is null or closed.
                if( (mWebSocketClient == null || !mWebSocketClient.isOpen()) && webSocketTimer==null) {
                    webSocketTimer = new Timer();
                    webSocketTimer.schedule(new MyWebSocketConnectionTimerTask(), 100, 1000 * 5);
                }
                if(notificationTimer==null)
                {
                    notificationTimer = new Timer();
                    // The first run is immediate. The period is 1000*60*10+3500 = 603,500 ms,
                    // which is 10 min 3.5 s.
                    notificationTimer.schedule( new MyNotificationTimerTask(), 0, 1000*60*10+3500);
                }

                // onPostExecute already runs on the UI thread, so this Runnable runs right away
                // rather than being queued.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boundBuilder = new LatLngBounds.Builder();

                        // The list, the views and the markers are rebuilt from scratch on each
                        // successful load, so nothing from an earlier result remains.
                        carsListTableLayout.removeAllViews();
                        carViews.clear();
                        markers.clear();

                        for (CarInfo carInfo : Sort()) {
                            LatLng latLng = new LatLng(carInfo.LastLocation.X, carInfo.LastLocation.Y);

                            // A car still at (0,0) that belongs to someone else gets no marker
                            // when the user is not trusted. Its ListItemId becomes "NOP" plus the
                            // DeviceId.
                            if((latLng.latitude==0 && latLng.longitude==0) && (authenticatedCustomer.UserId != carInfo.DeviceUserId) && !authenticatedCustomer.UserIsTrusted)
                            {
                                carInfo.ListItemId = "NOP"+carInfo.DeviceId;
                            }
                            else
                            {
                                MarkerOptions markerOption = new MarkerOptions().position(latLng).title(carInfo.DeviceDeviceName);

                                // The icon name is turned into a resource-style name, e.g.
                                // "car-red.png" becomes "car_red". A name with no '.' makes
                                // lastIndexOf return -1, substring throws, and "car_y" is used.
                                String carIcon = carInfo.DeviceIcon.replace('-','_');
                                String icon = "";
                                try {
                                    icon = carIcon.substring(0, carIcon.lastIndexOf('.'));
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    icon = "car_y";
                                }
                                final int resourceId = getResId(icon, R.drawable.class);
                                // If loading the resolved resource fails, car_y is tried next. If
                                // that also fails, the marker keeps the default pin.
                                try {
                                    markerOption.icon(BitmapDescriptorFactory.fromResource(resourceId)); //Default Icon :=> car_y
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    try {
                                        markerOption.icon(BitmapDescriptorFactory.fromResource( R.drawable.car_y));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                markerOption.rotation((float)carInfo.LastLocation.Course);

                                // With no map, no marker is added, and MarkerId and ListItemId
                                // keep their earlier values.
                                if(mMap != null) {
                                    Marker marker = mMap.addMarker(markerOption);
                                    marker.setFlat(true);

                                    carInfo.MarkerId = marker.getId();
                                    carInfo.ListItemId = marker.getId();

                                    double rotation = marker.getRotation();
                                    // The rotation is converted to radians. The minus sign puts it
                                    // in the sense the offset below expects.
                                    double rad = -rotation * Math.PI / 180;

                                    // vertical offset of the name label, depending on the marker rotation
                                    double y = -((0.5 * Math.cos(rad)) - 0.5);
                                    IconGenerator iconFactory = new IconGenerator(mContext);
                                    iconFactory.setColor(Color.TRANSPARENT);
                                    iconFactory.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                    iconFactory.setTextAppearance(R.style.DarkBlueText);

                                    Bitmap icon2 = iconFactory.makeIcon(carInfo.DeviceDeviceName);
                                    // The offset y equals (1 - cos(rad)) / 2. Rotation 0 gives an
                                    // anchor v of 1.9, 90 gives 1.4, and 180 gives 0.9. Because v
                                    // is above 1, the label sits above the point, and it moves
                                    // closer as the car turns away from north.
                                    Marker textBoxMarker =  mMap.addMarker(new MarkerOptions()
                                            .position(marker.getPosition())
                                            .title(carInfo.DeviceDeviceName)
                                            .anchor(0.5F,1.9F - (float) y)
                                            .icon(BitmapDescriptorFactory.fromBitmap(icon2)));

                                    carInfo.TextMarkerId = textBoxMarker.getId();
                                    textMarkers.add(textBoxMarker);

                                    markers.add(marker);
                                    boundBuilder.include(marker.getPosition());
                                }
                            }

                            // The list is shown when there are several cars, or when the only car
                            // has no marker and cannot be picked on the map.
                            if (CarsInfo.size() > 1 || ( CarsInfo.size() == 1 && markers.size() == 0)) {
                                frmCarsList.setVisibility(View.VISIBLE);
                                CreateCarsListItem(carInfo.DeviceId,
                                        carInfo.MarkerId,
                                        carInfo.DeviceDeviceName,
                                        carInfo.LastLocation.CurrentStateTimeSpan,
                                        carInfo.LastLocation.Status,
                                        carInfo.LastLocation.Attributes.Ignition,
                                        carInfo.LastLocation.Speed);
                            }
                        }

                        // Once the activity is tracking, later loads leave the camera and the
                        // selection alone.
                        if(state != StateTypes.TRACKING)
                        {
                            // This centers the camera at the current zoom. The branches below may
                            // move it again.
                            if(markers.size() == 1)
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), mMap.getCameraPosition().zoom  ));
                            if(CarsInfo.size() > 1) {
                                if(markers.size() > 1)
                                {
                                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                                    for (Marker marker : markers) {
                                        bounds.include(marker.getPosition());
                                    }

                                    // Fitting the bounds needs at least two markers. The 20 px
                                    // padding keeps the outermost markers inside the view.
                                    final CameraUpdate locationFit = CameraUpdateFactory.newLatLngBounds(bounds.build(), 20);
                                    mMap.moveCamera(locationFit);
                                    mMap.animateCamera(locationFit);
                                    // After the fit, the view zooms out one level over 2 s so the
                                    // markers are not pressed against the edges.
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target,  mMap.getCameraPosition().zoom -1f), 2000, null);
                                }
                                else if(markers.size() == 1)
                                {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15  ));
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
                                }
                            }
                            else if(CarsInfo.size() == 1 && markers.size() == 1)
                            {
                                // This branch is reached only when CarsInfo and markers each hold
                                // exactly one entry. That makes index 0 of both refer to the same
                                // car.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15  ));
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
                                frmCarsList.setVisibility(View.GONE);
                                btnList.setVisibility(View.GONE);
                                selectedMarker = markers.get(0);
                                selectedCarInfo = CarsInfo.get(0);
                                targetedMarker = selectedMarker;
                                targetedCarInfo = selectedCarInfo;
                                showInfo(markers.get(0), CarsInfo.get(0));
                                LatLng latLng = targetedMarker.getPosition();
                                Log.i("MapsActivity", "XTracking...");
                                // The camera jumps to zoom 18 and then animates out to 15, which
                                // makes it visibly settle on the tracked car.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(15), 1000, null);
                                btnShareLink.setVisibility(View.VISIBLE);
                                btnCommand.setVisibility(View.VISIBLE);
                                btnCall.setVisibility(View.VISIBLE);
                                state = StateTypes.TRACKING;
                                // The first of the two points starts at the last known location,
                                // and the polyline starts empty in dark blue (argb 255, 0, 0,
                                // 139).
                                dualPoints = new LocationInfo[2];
                                dualPoints[0] = targetedCarInfo.LastLocation;
                                rectOptions = new PolylineOptions();
                                rectOptions.color(Color.argb(255, 0, 0, 139));
                                polyLine = mMap.addPolyline(rectOptions);

                                // hide the name label of the single tracked car
                                for (Marker marker : textMarkers) {
                                    // The single car's label marker is found by the TextMarkerId
                                    // stored when it was created.
                                    if ( CarsInfo.get(0).TextMarkerId.equals(marker.getId()) )
                                    {
                                        IconGenerator iconFactory = new IconGenerator(mContext);
                                        iconFactory.setColor(Color.TRANSPARENT);
                                        iconFactory.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                        iconFactory.setTextAppearance(R.style.DarkBlueText);

                                        // An empty-text icon hides the label while keeping the
                                        // marker.
                                        Bitmap icon = iconFactory.makeIcon("");
                                        try {
                                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                                        }
                                        catch (Exception ex)
                                        {
                                            ex.printStackTrace();

                                        }
                                    }
                                }

                            }
                            if (CarsInfo != null && CarsInfo.size() > 1)
                                btnList.setVisibility(View.VISIBLE);
                            else
                                btnList.setVisibility(View.GONE);
                        }

                        Date time = Calendar.getInstance().getTime();
                        List<CarInfo> carsInfoList = Sort();
                        for (CarInfo car : carsInfoList)
                        {
                            // The default of 360 means a null or unparseable expiry date never
                            // opens the dialog below.
                            long diffN = 360;
                            SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date createdDate ;
                            try {
                                // parse reads from the start and ignores trailing text. A value
                                // with seconds or a zone after HH:mm still parses.
                                createdDate = outputFmt.parse(car.DeviceExpiryDate);
                                long diff = createdDate.getTime() - time.getTime();
                                // The conversion truncates toward zero. For example, 36 h gives 1,
                                // -36 h gives -1, and anything under 24 h either way gives 0.
                                diffN = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                            }
                            catch (Exception ex)
                            {

                            }

                            // One dialog opens for each car that expires within 14 days or has
                            // already expired.
                            if(diffN <= 14)
                            {
                                final AlertDialog.Builder deviceExtentionBuilder = new AlertDialog.Builder(MapsActivity.this.context);
                                View mView = getLayoutInflater().inflate(R.layout.device_extention, null);
                                // The dialog is skipped when the name or IMEI is null, empty, or
                                // the text "null".
                                if (car.DeviceDeviceName != null && !car.DeviceDeviceName.equals("") && !car.DeviceDeviceName.equals("null") &&
                                        car.DeviceIMEI != null && !car.DeviceIMEI.equals("") && !car.DeviceIMEI.equals("null")) {
                                    TextView carName = (TextView) mView.findViewById(R.id.txtCarNameExtension);
                                    carName.setText(car.DeviceDeviceName);

                                    TextView IMEI = (TextView) mView.findViewById(R.id.txtIMEINameExtension);
                                    IMEI.setText(car.DeviceIMEI);
                                    // At exactly 0 neither branch runs, so the layout's default
                                    // texts and image stay as they are.
                                    if (diffN > 0) {
                                        carName.setTextColor(Color.parseColor("#ff7d27"));
                                        final ImageView imgExtension = (ImageView) mView.findViewById(R.id.imgExtension);
                                        imgExtension.setImageResource(android.R.color.transparent);
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            imgExtension.setImageDrawable( getResources().getDrawable(R.drawable.time_extending_warning_256 , getApplicationContext().getTheme()));
                                        }
                                        else
                                        {
                                            imgExtension.setImageDrawable( getResources().getDrawable(R.drawable.time_extending_warning_256));
                                        }

                                        TextView textComment = (TextView) mView.findViewById(R.id.txtTextCommentExtension);
                                        textComment.setText(diffN + " روز دیگر فرا می رسد. لینک تمدید اشتراک :");
                                    } else if (diffN < 0) {
                                        TextView carComment = (TextView) mView.findViewById(R.id.txtCarCommentExtension);
                                        // This prepends to the text already in the layout instead
                                        // of replacing it.
                                        carComment.setText("از " + carComment.getText());

                                        TextView textComment = (TextView) mView.findViewById(R.id.txtTextCommentExtension);
                                        textComment.setText(diffN * (-1) + " روز گذشته است . لینک تمدید اشتراک :");
                                    }
                                    TextView extensionLink = (TextView) mView.findViewById(R.id.txtExtensionLink);
                                    // The renewal link carries the user id and the device id.
                                    extensionLink.setText("https://fleet-portal.example/extension?userId=" + authenticatedCustomer.UserId + "&deviceId=" + car.DeviceId);

                                    deviceExtentionBuilder.setView(mView);
                                    final AlertDialog alertDialog = deviceExtentionBuilder.create();
                                    alertDialog.show();

                                    final Button btnRemoveExtentionDialog = (Button) mView.findViewById(R.id.btnRemoveExtensionDialog);
                                    btnRemoveExtentionDialog.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });

                                }
                            }

                        }
                    }
                });
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity", "onProgressUpdate");
        }
    }

    /**
     * This runs on a Timer thread. responceCode is written there and read in the posted Runnable
     * on the UI thread.
     */
    private class MyNotificationTimerTask extends TimerTask {
        int responceCode=0;
        public void run() {
            responceCode = getServicesByStatus(2);
            // post a runnable to the handler
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A negative code leaves the button and the badge unchanged. Zero hides the
                    // button, and a positive count shows it only after the cars have loaded or
                    // while tracking.
                    if(responceCode >= 0) {
                        if (responceCode > 0) {
                            if (state == StateTypes.CUSTOMERCARSINFORECEIVED || state == StateTypes.TRACKING)
                                rlNotificationButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            rlNotificationButton.setVisibility(View.GONE);
                        }
                        badgeNotification.setText(responceCode+"");
                    }
                }
            });
        }
    }

    /**
     * This runs every 5 s for as long as webSocketTimer lives. An open client is left untouched.
     */
    private class MyWebSocketConnectionTimerTask extends TimerTask {
        public void run() {
            if(mWebSocketClient == null || !mWebSocketClient.isOpen())
            {
                connectWebSocket();
            }
        }
    }
}
