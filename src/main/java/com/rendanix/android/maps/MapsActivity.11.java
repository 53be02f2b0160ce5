package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.LocationInfo;
import com.rendanix.android.maps.util.MemberInfo;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Context context ;
    /**
     * These static fields are shared by all instances of the activity and outlive any one of them.
     * Code that reads them must tolerate values left over from an earlier instance.
     */
    public static GoogleMap mMap;
    public static CarInfo targetedCarInfo = new CarInfo();
    public CarInfo selectedCarInfo = new CarInfo();
    public Customer parentCustomer;
    public static Customer authenticatedCustomer;
    public Boolean hasBufferTimerStared;
    /**
     * The screen mode is kept in a static field, so it persists when the activity is recreated.
     */
    public static StateTypes state = StateTypes.INIT;
    ProgressDialog progressDialog;
    TextView txvRate;
    ImageButton btnFitZoom;
    private PolylineOptions rectOptions;
    String routeEndTime;
    static List<MemberInfo> memberInfos = new ArrayList<>();
    List<LocationInfo> routePoints;
    static WebSocketClient mWebSocketClient;

    public static enum StateTypes {
        INIT,                   // STATE 0
        CUSTOMERCARSINFORECEIVED,          // STATE 1
        TRACKING,               // STATE 2
        ROUTERECEIVED,          // STATE 3
    }

    /**
     * Returning null from getInfoWindow keeps the default window frame. Only getInfoContents
     * supplies the body, which shows just the bold, centred marker title.
     */
    public class RouteInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoContents(Marker marker) {
            Context context = getApplicationContext();
            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());
            info.addView(title);
            return info;
        }
        @Override
        public View getInfoWindow(Marker marker) { return null; }
    }

    interface StateEventListener {
        public void onChangeState();
    }

    private class AsyncCallMembersTreeWS extends AsyncTask<String, Void, Void> {

        int _id;
        String _token;
        int response = -1;

        public AsyncCallMembersTreeWS(String token ,int id) {
            _id = id;
            _token = token;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            response = getMembers(_token ,_id);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity" ,"onPostExecute");
            // progressDialog must already exist when this task finishes. Every branch below relies
            // on it having been dismissed here.
            progressDialog.dismiss();
            // Any code other than 200 shows the error dialog. That includes the initial -1, which
            // stays if getMembers never returns a value.
            if (response != 200) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("خطایی در دریافت داده ها رخ داده است !");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            } else if (memberInfos.size()==0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("این کاربر، فاقد زیر مجموعه است");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else {
                    Log.i("MapsActivity", "**********************************");
                    Log.i("MapsActivity", "Members is Available");
                    Log.i("MapsActivity", "**********************************");

                    Intent goToMembersActivity = new android.content.Intent(
                            MapsActivity.this, UserTreeActivity.class);
                    // Request code 0 is what onActivityResult receives when UserTreeActivity
                    // returns.
                    startActivityForResult(goToMembersActivity, 0);
            }
        }
    }

    private class AsyncCallGetServicesByCarIdWS extends AsyncTask<String, Void, Void> {

        int _carId = -1;
        int responseCode;
        public AsyncCallGetServicesByCarIdWS(int carid) {
            _carId = carid;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity" ,"onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity" ,"onProgressUpdate");
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            // authenticatedCustomer must be set before this task runs, because its Token is read
            // on the background thread.
            responseCode = getServicesByCarId(authenticatedCustomer.Token, _carId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity" ,"onPostExecute");
            // Only -2 (connection failure) and -1 (unreadable data) show errors. Every other value
            // opens the service screen.
            if (responseCode == -2)
            {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
            else if (responseCode == -1)
            {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
            else
            {
                progressDialog.dismiss();
                Intent intent = new Intent(MapsActivity.this, CarServiceActivity.class);
                // The extras come from the static targetedCarInfo, not from _carId, so the two
                // must refer to the same car.
                intent.putExtra("DeviceIMEI" , targetedCarInfo.DeviceIMEI);
                intent.putExtra("DeviceName" , targetedCarInfo.DeviceDeviceName);
                startActivity(intent);
            }
        }
    }

    private class AsyncCallGetServicesByStatusWS extends AsyncTask<String, Void, Void> {

        int _statusId ;
        int responseCode;
        public AsyncCallGetServicesByStatusWS(int statusId) {
            _statusId = statusId;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity" ,"onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity" ,"onProgressUpdate");
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            // The same result codes apply here: -2 for connection failure, -1 for invalid data,
            // anything else opens the service screen.
            responseCode = getServicesByStatus(_statusId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity" ,"onPostExecute");
            if (responseCode == -2) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
            else if (responseCode == -1) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("داده های دریافتی از سرور معتبر نیست");
                builder.setTitle("خطای فرمت داده ها");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }
            else {
                progressDialog.dismiss();
                Intent intent = new Intent(MapsActivity.this, CarServiceActivity.class);
                // As with the car-based lookup, the screen is labelled with targetedCarInfo,
                // whatever status was requested.
                intent.putExtra("DeviceIMEI" , targetedCarInfo.DeviceIMEI);
                intent.putExtra("DeviceName" ,targetedCarInfo.DeviceDeviceName);
                startActivity(intent);
            }
        }
    }

    private class AsyncCallParentContactWS extends AsyncTask<String, Void, Void> {
        String _token;
        View _dialog;
        int _parentId = -1;

        public AsyncCallParentContactWS(String token, Integer parentId, View dialogShow) {
            _token = token;
            _parentId = parentId;
            _dialog = dialogShow;
        }

        @Override
        protected void onPreExecute() {
            Log.i("MapsActivity" ,"onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i("MapsActivity" ,"onProgressUpdate");
        }
        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity" ,"doInBackground");
            // This runs on the background thread. onPostExecute reads the result on the UI thread
            // after this returns.
            parentCustomer = getContact(_token, _parentId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If getContact gives null, the logo URL line throws and the inner catch shows the
            // fallback logo. The mobile line then throws into the outer catch, so the name and
            // email fields stay hidden.
            Log.i("MapsActivity" ,"onPostExecute");
            try {
                // The contact progress bar is hidden first, so it goes away even when a later step
                // throws.
                ProgressBar pgbRead = (ProgressBar)_dialog.findViewById(R.id.pgbParentContact);
                pgbRead.setVisibility(View.GONE);

                try{
                    String downloadLogoPath = "https://fleet.example/assets/distlogo/" + parentCustomer.UserImage1;

                    Log.i("Logo" ,"https://fleet.example/assets/distlogo/" + parentCustomer.UserImage1);
                    new DownloadImageTask(_dialog).execute(downloadLogoPath);
                }
                catch (Exception e)
                {
                    ProgressBar pgbReadL = (ProgressBar)_dialog.findViewById(R.id.pgbParentLogo);
                    ImageView imgLogo = (ImageView)_dialog.findViewById(R.id.imgAboutLogo);
                    pgbReadL.setVisibility(View.GONE);

                    // getDrawable(int, Theme) exists only from API 21. Older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        imgLogo.setImageResource(android.R.color.transparent);
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2, getApplicationContext().getTheme()));
                    }else {
                        imgLogo.setImageResource(android.R.color.transparent);
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2));
                    }
                }
                TextView txtParentContact = (TextView)_dialog.findViewById(R.id.txtParentContact);
                txtParentContact.setVisibility(View.VISIBLE);
                txtParentContact.setText(parentCustomer.UserMobile);

                if (parentCustomer.UserFullName != null)
                    if (!parentCustomer.UserFullName.equals("") && !parentCustomer.UserFullName.equals("null")) {
                        TextView txtParentFullName = (TextView) _dialog.findViewById(R.id.txtParentFullName);
                        txtParentFullName.setVisibility(View.VISIBLE);
                        txtParentFullName.setText(parentCustomer.UserFullName);
                    }
                if (parentCustomer.UserEmail!= null)
                    if (!parentCustomer.UserEmail.equals("") && !parentCustomer.UserEmail.equals("null")) {
                        TextView txtParentEmail = (TextView)_dialog.findViewById(R.id.txtParentEmail);
                        txtParentEmail.setVisibility(View.VISIBLE);
                        txtParentEmail.setText(parentCustomer.UserEmail);
                    }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        Bitmap bitmap;
        View _dialog;
        public DownloadImageTask(View dialogShow) {
            this.bmImage = bmImage;
            _dialog = dialogShow;
        }

        /**
         * This returns null when the URL is malformed, the connection fails, or the stream cannot
         * be decoded as an image. onPostExecute then shows the fallback logo.
         */
        protected Bitmap doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // The dialog view must contain pgbParentLogo and imgAboutLogo. These lookups sit
            // outside the try block.
            ProgressBar pgbRead = (ProgressBar)_dialog.findViewById(R.id.pgbParentLogo);
            ImageView imgLogo = (ImageView)_dialog.findViewById(R.id.imgAboutLogo);

            // The logo progress bar is hidden whether or not a bitmap arrived.
            pgbRead.setVisibility(View.GONE);
            try {
                if (result != null)
                    imgLogo.setImageBitmap(result);
                else {
                    imgLogo = (ImageView) _dialog.findViewById(R.id.imgAboutLogo);
                    imgLogo.setImageResource(android.R.color.transparent);
                    if (Build.VERSION.SDK_INT >= 21)
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2, getApplicationContext().getTheme()));
                    else
                        imgLogo.setImageDrawable(getResources().getDrawable(R.drawable.radar2));
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public class AsyncCallWSAddress extends AsyncTask<String, Void, Void> {

        double _lat;
        double _lng;
        String geoAddress ;

        public AsyncCallWSAddress(double lat, double lng) {
            _lat = lat;
            _lng = lng;
        }

        @Override
        protected void onPreExecute() {Log.i("MapsActivity","onPreExecute");}

        @Override
        protected void onProgressUpdate(Void... values) {Log.i("MapsActivity","onProgressUpdate");}

        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity","doInBackground");
            // checkAddress runs off the UI thread. Its result is shown as the whole dialog
            // message.
            geoAddress = checkAddress(_lat, _lng);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity","onPostExecute");
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(geoAddress);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }

            });

            builder.show();
        }
    }

    private class AsyncCallWS9 extends AsyncTask<String, Void, Void> {

        CarInfo _carInfo;
        String _startDateTime,_token,_endDateTime;

        public AsyncCallWS9(String token,CarInfo carInfo,String startDateTime,String endDateTime) {

            _carInfo = carInfo;
            _startDateTime = startDateTime;
            _endDateTime = endDateTime;
            _token = token;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("MapsActivity","doInBackground");
            // routePoints is written here on the worker thread. The AsyncTask contract makes the
            // value visible to onPostExecute.
            routePoints = getRouteInfo2(_token ,_carInfo.DeviceId, _startDateTime, _endDateTime);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("MapsActivity","onPostExecute");
            progressDialog.dismiss();
            // A null list means the route request failed and falls through to the error dialog
            // below. A non-null list is checked for content first, and an empty list counts as "no
            // records" because the loop never clears the flag.
            if (routePoints != null) {

                // true when every point of this route is null
                boolean isRoutePointsHasNull = true;
                for (LocationInfo locInfo : routePoints) {
                    if (locInfo != null) {
                        isRoutePointsHasNull = false;
                        break;
                    }
                }

                if (isRoutePointsHasNull == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("هیچ رکوردی برای خودروی " +_carInfo.DeviceDeviceName+ " وجود ندارد");
                    builder.setTitle("رکوردی ثبت نشده است");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {            }
                    });

                    builder.show();
                    // Returning here leaves state, the fit-zoom button and the info window adapter
                    // as they were, so the map stays in its previous mode when the range has no
                    // points.
                    return;
                }

                Log.i("MapsActivity","**********************************");
                Log.i("MapsActivity","ROUTE is Available");
                Log.i("MapsActivity","**********************************");
                // The state only becomes ROUTERECEIVED once at least one non-null point has
                // arrived.
                state = StateTypes.ROUTERECEIVED;

                btnFitZoom.setImageResource(android.R.color.transparent);
                if (Build.VERSION.SDK_INT >= 21)
                    btnFitZoom.setImageDrawable(getResources().getDrawable(R.drawable.fit_zoom_128, getApplicationContext().getTheme()));
                else
                    btnFitZoom.setImageDrawable(getResources().getDrawable(R.drawable.fit_zoom_128));

                btnFitZoom.setVisibility(View.VISIBLE);
                // Route markers get the title-only info window from this point on.
                mMap.setInfoWindowAdapter(new RouteInfoWindowAdapter());

                // A new PolylineOptions is made for each received route, so this route's line does
                // not reuse the previous route's points. argb(255, 0, 0, 139) is fully opaque dark
                // blue.
                rectOptions = new PolylineOptions();
                rectOptions.color(Color.argb(255, 0, 0, 139));

                // The rate text is hidden while a route is shown.
                txvRate.setVisibility(View.GONE);

                // This keeps the end of the requested range from this task, not the time of the
                // last received point.
                routeEndTime = _endDateTime;
                showImportantMarkers();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("خطایی در دریافت اطلاعات مسیر خودروی " + _carInfo.DeviceDeviceName + " رخ داده است");
                builder.setTitle("خطا در دریافت مسیر خودرو");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            }
        }
    }

    private class MyWebSocketConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer thread. It reconnects only when there is no client or the
            // current one is not open, so repeated runs do not open extra connections.
            if (mWebSocketClient == null || mWebSocketClient.isOpen() == false)
                connectWebSocket();
        }
    }
    private class MyBufferTimerTask extends TimerTask {
        LocationInfo _locationInfo ;
        public MyBufferTimerTask(LocationInfo locationInfo) { _locationInfo = locationInfo; }
        @Override
        public void run() {
            // A buffered location is applied only if the selected car is still the one it belongs
            // to when the timer fires. Points for another car are dropped.
            if (selectedCarInfo !=null)
                if (_locationInfo.DeviceId == selectedCarInfo.DeviceId)
                    updateSelectedDevicePosition(_locationInfo);
            // The flag is cleared even when the point was dropped, so the next buffered update can
            // start a new timer.
            hasBufferTimerStared = false;
        }
    }
}
