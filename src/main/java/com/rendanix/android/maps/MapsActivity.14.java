package com.rendanix.android.maps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.rendanix.android.maps.util.CarInfo;
import java.util.Locale;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    public  enum StateTypes {INIT, CUSTOMERCARSINFORECEIVED, TRACKING, ROUTERECEIVED}
    public enum SortTypes {None, Name_Up, Name_Down, Status_Up, Status_Down, Update_Up, Update_Down}
    public enum TrafficTypes {DEFAULT, TRAFFIC}
    public enum MapTypes {DEFAULT, SATELLITE}

    // Refresh rates in milliseconds, from slowest to fastest
    private  enum RateType{
        Rate1(2000),Rate2(1500),Rate3(1000),Rate4(500),Rate5(250),Rate6(100);
        private final int value;
        RateType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * Moves to the next shorter interval. There is no wrap-around: calling next() on Rate6, or
         * previous() on Rate1, throws ArrayIndexOutOfBoundsException.
         */
        public RateType next() {
            return RateType.values()[(ordinal() + 1)];
        }
        public RateType previous() {return RateType.values()[(ordinal() -1)];}
    }

    private Context context;

    public class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, and the map then calls
            // getInfoContents for the body.
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            final Context context = getApplicationContext();

            // Get view for info window layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.car_info_window, null);

            // Get car name and speed text views and set strings
            TextView txtCarName  = (TextView) view.findViewById(R.id.txtTheCarName);
            TextView txtCarSpeed = (TextView) view.findViewById(R.id.txtTheCarSpeed);
            ImageButton imgBtnCarNav  = (ImageButton) view.findViewById(R.id.btnNavigate);

            imgBtnCarNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Display navigation
                    Log.i("MapsActivity","Navigation Clicked");
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format(Locale.US,"google.navigation:q=%f, %f", selectedMarker.getPosition().latitude,selectedMarker.getPosition().longitude))); // latitude , longitude
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context,"Please install Google Navigation", Toast.LENGTH_LONG).show();
                    }
                }
            });

            txtCarName.setText(marker.getTitle());
            if(targetedCarInfo !=null && targetedCarInfo.LastLocation != null) {
                // Left at the layout's default text when there is no location. The cast truncates,
                // so 42.9 shows as "42 km/h".
                txtCarSpeed.setText((int) targetedCarInfo.LastLocation.Speed + " km/h");
            }

            return view;
        }
    }

    /**
     * Static, so every instance of this activity reads and writes the same car.
     */
    public static CarInfo targetedCarInfo = new CarInfo();

    Marker selectedMarker;
}
