package com.rendanix.android.maps;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.LocationInfo;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {


    static Boolean driverMode = false;

    static Boolean carStopping = true;
    static TextView txtTimeSpan;
    static TextView txtF2;
    static ImageView imgF2;
    static ImageView imgF3;
    TextView txtF3;
    public static FrameLayout detailsFragment;
    static LinearLayout playBackRateLinearLayout;
    static ImageView imgBattery;
    static TextView txtBattery;

    static TextView txtMovingState;
    TextView txtF4;
    static ImageView imgF4;
    static ImageView imgF5;
    static TextView txtF5;
    public static FrameLayout playBackSettingFragment;
    public static StateTypes state = StateTypes.INIT;
    public static GoogleMap mMap;


    /**
     * Route rendering in showImportantMarkers only runs in ROUTERECEIVED; it does nothing in any
     * other state.
     */
    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }

    SharedPreferences preferences;

    public CarInfo selectedCarInfo = new CarInfo();

    /**
     * Redraws a received route: start and end flags, event markers on the points between them, the
     * polyline, and the summary panel. It returns without touching the map unless state is
     * ROUTERECEIVED and routePoints has at least one point.
     */
    public void showImportantMarkers() {
        if (state == StateTypes.ROUTERECEIVED && routePoints.size() > 0) {
            // The preference default is 1, unlike the field's initial 2. The event flags below are
            // reloaded only when events are on; otherwise they keep earlier values but are not
            // read, because the event branch also requires status 1.
            showEventsStatus = preferences.getInt("ShowEventsStatus", 1);
            if (showEventsStatus == 1) {
                carStopping = preferences.getBoolean("CarStopping", true);
                carTurningOn = preferences.getBoolean("CarTurningOn", false);
                carTurningOff = preferences.getBoolean("CarTurningOff", false);
                incidentSpeed = preferences.getBoolean("IncidentSpeed", true);
                illegalSpeed = preferences.getBoolean("IllegalSpeed", true);
                incidentSpeedValue = preferences.getInt("IncidentSpeedValue", 140);
                illegalSpeedValue = preferences.getInt("IllegalSpeedValue", 120);
                carAlarm = preferences.getBoolean("CarAlarm", true);
                carDirection = preferences.getBoolean("CarDirection", false);
                carInPlaceOperation = preferences.getBoolean("CarInPlaceOperation", false);
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // clear() drops every marker and polyline on the map. The list is then emptied so
            // later index lookups only see markers made in this pass.
            mMap.clear();
            for (Marker marker : importantMarkers) {
                marker.remove();
            }
            importantMarkers.clear();

            rectOptions = new PolylineOptions();
            int colo = Color.argb(255, 0, 0, 139);
            rectOptions.color(colo);//DarkBlue


            // Playback needs at least one point between the start and end flags.
            if (routePoints.size() > 2) {
                playBackRateLinearLayout.setVisibility(View.VISIBLE);
            } else {
                playBackRateLinearLayout.setVisibility(View.INVISIBLE);
            }
            int currImportantMarkerIndex = 0;
            int currInPlaceOperationMarkerIndex = 0;
            String carStopStartTime = "";
            String carStopStartTimePersian = "";
            String carInPlaceOperationStartTime = "";
            String carInPlaceOperationStartTimePersian = "";
            String carStopEndTimePersian = "";
            String carWorkEndTimePersian = "";
            String carStopEndTime = "";
            String carWorkEndTime = "";
            String carStopInterval = "";
            String carInPlaceOperationInterval = "";
            // Points 0 and size-1 always get the START and END flags, so event markers only land
            // on interior points and the "i > 0" checks inside are always true. A one-point route
            // gets only START.
            for (int i = 0; i < routePoints.size(); i++) {

                LatLng latLng = new LatLng(routePoints.get(i).X, routePoints.get(i).Y);

                // In driver mode no points are added, so the polyline drawn at the end is empty,
                // but the bounds still cover every point.
                if (!driverMode) {
                    rectOptions.add(latLng);
                }

                builder.include(latLng);
                if (i == 0) {
                    mMap.addMarker(new MarkerOptions().position(latLng).title("START").icon(BitmapDescriptorFactory.fromResource(R.drawable.start_flagx_48))).showInfoWindow();
                } else if (i == routePoints.size() - 1) {
                    mMap.addMarker(new MarkerOptions().position(latLng).title("END")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_flag_48))
                    ).showInfoWindow();
                } else if (showEventsStatus == 1) {
                    // stop: ignition went off at this point
                    if (carStopping && i > 0) {

                        // Opens a stop on an ignition on-to-off edge. The marker first measures to
                        // the route end, and the index is kept so the matching off-to-on edge can
                        // retitle it.
                        if (routePoints.get(i).Attributes.Ignition == false && routePoints.get(i - 1).Attributes.Ignition == true) {
                            carStopStartTime = routePoints.get(i).DeviceTime;
                            // routeEndTime's trailing "Z" is replaced with the last point's text
                            // from its final '+', so the end time carries the same offset suffix
                            // as the device times.
                            if (!routeEndTime.equals("") && routeEndTime.contains("Z") && routePoints.get(routePoints.size() - 1).DeviceTime.contains("+")) {
                                carStopEndTime = routeEndTime.replace("Z", routePoints.get(routePoints.size() - 1).DeviceTime.substring(routePoints.get(routePoints.size() - 1).DeviceTime.lastIndexOf("+")));
                            } else {
                                carStopEndTime = routePoints.get(routePoints.size() - 1).DeviceTime;
                            }
                            try {
                                carStopStartTimePersian = "از: " + getPersianDateTime(carStopStartTime, true);
                            } catch (Exception ex) {
                                carStopStartTimePersian = carStopStartTime.replace("T", "");
                            }
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                                Date date1 = simpleDateFormat.parse(carStopStartTime);
                                Date date2 = simpleDateFormat.parse(carStopEndTime);
                                long difference = date2.getTime() - date1.getTime();
                                Log.i("MapsActivity", "date1:" + date1 + " date2:" + date2 + " diff:" + difference);
                                // Despite the name, this value is whole seconds. Worked example:
                                // 93784 s gives 1 day, 7384 s left, then 2 h, 184 s left, then 3
                                // min and 4 s. That shows as days plus hours.
                                int differenceInDays = (int) (difference / 1000L);

                                int days = (int) (differenceInDays / (3600 * 24));
                                int differenceInHoursR = differenceInDays - days * 86400;
                                int hours = (int) (differenceInHoursR / 3600);
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = (int) (differenceInMinutesR / 60);
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;

                                // Seven days or more shows days only; one to six days shows days
                                // and hours; under a day shows hours and minutes; under an hour
                                // shows minutes and seconds; under a minute shows seconds only. A
                                // negative gap of a day or more matches no branch and keeps the
                                // previous text.
                                if (days >= 7) {
                                    carStopInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carStopInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carStopInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carStopInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carStopInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Any parse failure shows the "unknown" label instead of an
                                // interval.
                                carStopInterval = "نامشخص";
                            }
                            Marker importantMarker = addImportantMarker(latLng, "توقف\n" + carStopStartTimePersian + "\nتا انتها\n" + carStopInterval, 240);
                            importantMarkers.add(importantMarker);
                            currImportantMarkerIndex = importantMarkers.size() - 1;
                        }
                        // end of stop: ignition came back on
                        if (routePoints.get(i).Attributes.Ignition == true && routePoints.get(i - 1).Attributes.Ignition == false && !carStopStartTime.equals("")) {
                            // carStopEndTime is shared with the in-place branch, which overwrites
                            // it with the route end. Both stop branches assign it before reading
                            // it.
                            carStopEndTime = routePoints.get(i).DeviceTime;
                            try {
                                carStopEndTimePersian = "تا: " + getPersianDateTime(carStopEndTime, true);
                            } catch (Exception ex) {

                                carStopEndTimePersian = carStopEndTime.replace("T", "");
                                int pos = carStopEndTimePersian.indexOf("+");
                                if (pos > 0)
                                    carStopEndTimePersian = carStopEndTimePersian.substring(0, pos);
                            }

                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                Date date1 = simpleDateFormat.parse(carStopStartTime);
                                Date date2 = simpleDateFormat.parse(carStopEndTime);


                                int differenceInDays = (int) ((date2.getTime() - date1.getTime()) / (1000L));

                                int days = (int) (differenceInDays / (3600 * 24));
                                int differenceInHoursR = differenceInDays - days * 86400;
                                int hours = (int) (differenceInHoursR / 3600);
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = (int) (differenceInMinutesR / 60);
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;

                                if (days >= 7) {
                                    carStopInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carStopInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carStopInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carStopInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carStopInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                carStopInterval = "نامشخص";
                            }


                            // The marker is retitled from the open-ended form to the closed
                            // from/to form. Clearing the start time stops a second off-to-on edge
                            // from retitling it again.
                            importantMarkers.get(currImportantMarkerIndex).setTitle("توقف\n" + carStopStartTimePersian + "\n" + carStopEndTimePersian + "\n" + carStopInterval);
                            carStopStartTime = "";
                            carStopStartTimePersian = "";
                        }
                    }
                    // in-place operation: ignition on while standing (speed below 5)
                    if (carInPlaceOperation && i > 0) {

                        // Starts an in-place run when the ignition stays on and speed drops from 5
                        // or more to below 5. Point 0 cannot carry this marker, so a route that
                        // begins already idling with ignition on is opened at i == 1 using point
                        // 0's time and the "from the start" label.
                        if (
                                (routePoints.get(i).Attributes.Ignition == true && routePoints.get(i).Speed < 5.0 && routePoints.get(i - 1).Attributes.Ignition == true && routePoints.get(i - 1).Speed >= 5.0)
                                        ||
                                        (routePoints.get(0).Attributes.Ignition == true && routePoints.get(0).Speed < 5.0 && i==1)
                        ) {
                            carInPlaceOperationStartTime = routePoints.get(i).DeviceTime;
                            if (!routeEndTime.equals("") && routeEndTime.contains("Z") && routePoints.get(routePoints.size() - 1).DeviceTime.contains("+")) {
                                carStopEndTime = routeEndTime.replace("Z", routePoints.get(routePoints.size() - 1).DeviceTime.substring(routePoints.get(routePoints.size() - 1).DeviceTime.lastIndexOf("+")));
                            } else {
                                carStopEndTime = routePoints.get(routePoints.size() - 1).DeviceTime;
                            }
                            try {
                                if (routePoints.get(0).Attributes.Ignition == true && routePoints.get(0).Speed < 5.0 && i==1) {
                                    carInPlaceOperationStartTime = routePoints.get(0).DeviceTime;
                                    carInPlaceOperationStartTimePersian = "از ابتدا";
                                } else {
                                    carInPlaceOperationStartTimePersian = "از: " + getPersianDateTime(carInPlaceOperationStartTime, true);
                                }
                            } catch (Exception ex) {

                                carInPlaceOperationStartTimePersian = carInPlaceOperationStartTime.replace("T", "");
                            }
                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                                Date date1 = simpleDateFormat.parse(carInPlaceOperationStartTime);
                                Date date2 = simpleDateFormat.parse(carStopEndTime);
                                int differenceInDays = (int) ((date2.getTime() - date1.getTime()) / (1000L));

                                int days = (int) (differenceInDays / (3600 * 24));
                                int differenceInHoursR = differenceInDays - days * 86400;
                                int hours = (int) (differenceInHoursR / 3600);
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = (int) (differenceInMinutesR / 60);
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;

                                if (days >= 7) {
                                    carInPlaceOperationInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carInPlaceOperationInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carInPlaceOperationInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carInPlaceOperationInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carInPlaceOperationInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                carInPlaceOperationInterval = "نامشخص";
                            }


                            Marker importantMarker = addImportantMarker(latLng, "کارکرد درجا\n" + carInPlaceOperationStartTimePersian + "\nتا انتها\n" + carInPlaceOperationInterval, 30);
                            importantMarkers.add(importantMarker);
                            currInPlaceOperationMarkerIndex = importantMarkers.size() - 1;
                        }
                        // Ends an open in-place run when the previous point was idling with
                        // ignition on and this point either moves at 5 or more or has ignition
                        // off.
                        if (
                                (routePoints.get(i).Attributes.Ignition == true && routePoints.get(i).Speed >= 5.0
                                        || routePoints.get(i).Attributes.Ignition == false)
                                        && routePoints.get(i - 1).Attributes.Ignition == true && routePoints.get(i - 1).Speed < 5.0
                                        && !carInPlaceOperationStartTime.equals("")
                        ) {
                            carWorkEndTime = routePoints.get(i).DeviceTime;
                            try {
                                carWorkEndTimePersian = "تا: " + getPersianDateTime(carWorkEndTime, true);
                            } catch (Exception ex) {
                                carWorkEndTimePersian = carWorkEndTime.replace("T", "");
                                int pos = carWorkEndTimePersian.indexOf("+");
                                if (pos > 0)
                                    carWorkEndTimePersian = carWorkEndTimePersian.substring(0, pos);
                            }
                            // This is declared outside the try so the duration check below can
                            // read it. If parsing fails it stays 0, which also removes the marker.
                            long difference = 0L;

                            try {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                Date date1 = simpleDateFormat.parse(carInPlaceOperationStartTime);
                                Date date2 = simpleDateFormat.parse(carWorkEndTime);

                                difference = date2.getTime() - date1.getTime();

                                int differenceInDays = (int) (difference / (1000L));

                                int days = (int) (differenceInDays / (3600 * 24));
                                int differenceInHoursR = differenceInDays - days * 86400;
                                int hours = (int) (differenceInHoursR / 3600);
                                int differenceInMinutesR = differenceInHoursR - hours * 3600;

                                int minutes = (int) (differenceInMinutesR / 60);
                                int differenceInSeconds = differenceInMinutesR - minutes * 60;
                                if (days >= 7) {
                                    carInPlaceOperationInterval = days + " روز";
                                } else if (days < 7 && days > 0) {
                                    carInPlaceOperationInterval = days + " روز و " + hours + " ساعت";
                                } else if (days == 0) {
                                    if (hours > 0) {
                                        carInPlaceOperationInterval = hours + " ساعت و " + minutes + " دقیقه";
                                    }
                                    if (hours == 0) {
                                        carInPlaceOperationInterval = minutes + " دقیقه و " + differenceInSeconds + " ثانیه";
                                        if (minutes == 0) {
                                            carInPlaceOperationInterval = differenceInSeconds + " ثانیه";
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                carInPlaceOperationInterval = "نامشخص";
                            }


                            importantMarkers.get(currInPlaceOperationMarkerIndex).setTitle("کارکرد درجا\n" + carInPlaceOperationStartTimePersian + "\n" + carWorkEndTimePersian + "\n" + carInPlaceOperationInterval);
                            // drop in-place operations shorter than three minutes
                            if ((int) difference / 1000 < 180) {
                                importantMarkers.get(currInPlaceOperationMarkerIndex).remove();
                            }
                            carInPlaceOperationStartTime = "";
                            carInPlaceOperationStartTimePersian = "";

                        }
                    }
                    // The ignition-on marker shares its point with a stop's end, and the
                    // ignition-off marker shares its point with a stop's start. The two are tilted
                    // in opposite directions.
                    if (carTurningOn && i > 0 && routePoints.get(i).Attributes.Ignition == true && routePoints.get(i - 1).Attributes.Ignition == false) {
                        Marker importantMarker = addImportantMarker(latLng, "روشن شدن خودرو", 120);
                        importantMarker.setRotation(15);
                        importantMarkers.add(importantMarker);
                    }
                    if (carTurningOff && i > 0 && routePoints.get(i).Attributes.Ignition == false && routePoints.get(i - 1).Attributes.Ignition == true) {
                        Marker importantMarker = addImportantMarker(latLng, "خاموش شدن خودرو", 0);
                        importantMarker.setRotation(345);
                        importantMarkers.add(importantMarker);
                    }
                    // Both limits are strict. With the 120 and 140 defaults, a point above 140
                    // gets both the illegal-speed and the incident-speed markers.
                    if (illegalSpeed && routePoints.get(i).Speed > illegalSpeedValue) {
                        Marker importantMarker = addImportantMarker(latLng, "سرعت غیرمجاز", 270);
                        importantMarkers.add(importantMarker);
                    }
                    if (incidentSpeed && routePoints.get(i).Speed > incidentSpeedValue) {
                        Marker importantMarker = addImportantMarker(latLng, "سرعت حادثه ساز", 300);
                        importantMarkers.add(importantMarker);
                    }
                    // Alarm texts that are empty or contain "null" are skipped.
                    if (carAlarm && !routePoints.get(i).Attributes.Alarm.equals("") && !routePoints.get(i).Attributes.Alarm.contains("null")) {
                        Marker importantMarker = addImportantMarker(latLng, routePoints.get(i).Attributes.Alarm, 60);
                        importantMarkers.add(importantMarker);
                    }
                }
            }
            // build() needs at least one included point; the size check at the top guarantees one.
            LatLngBounds bounds = builder.build();
            // The camera padding is 10% of the screen width.
            int padding = (int) (screenWidth * 0.1); // offset from edges of the map 10% of screen
            txtCarName.setText(selectedCarInfo.DeviceDeviceName);
            txtF2.setTextColor(Color.BLACK);
            txtF2.setText("");
            txtTimeSpan.setTextColor(Color.BLACK);
            txtTimeSpan.setText("");

            txtF3.setTextColor(Color.BLACK);
            txtF3.setText("");
            txtF4.setText("");
            txtF5.setText("");
            txtBattery.setText("");
            imgBattery.setImageResource(android.R.color.transparent);

            txtMovingState.setText("");
            playBackSettingFragment.setVisibility(View.GONE);
            playBackControlLinearLayout.setVisibility(View.VISIBLE);
            selectedCarControlLinearLayout.setVisibility(View.GONE);
            detailsFragment.setVisibility(View.VISIBLE);
            f5LinearLayout.setVisibility(View.VISIBLE);
            imgF5.setVisibility(View.VISIBLE);
            try {
                // Engine hours are the difference between the last and first points; a negative
                // difference shows "-".
                long hours = routePoints.get(routePoints.size() - 1).Attributes.Hours - routePoints.get(0).Attributes.Hours;
                imgF2.setImageResource(android.R.color.transparent);
                // The theme-aware getDrawable overload exists from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232, getApplicationContext().getTheme()));
                } else {
                    imgF2.setImageDrawable(getResources().getDrawable(R.drawable.interval_232));
                }

                imgF2.setVisibility(View.VISIBLE);
                if (hours >= 0) {
                    txtF2.setText(formatInterval(hours));
                } else {
                    txtF2.setText("-");
                }
            } catch (Exception e) {
                txtF2.setText("");
            }
            double totalKMDistance = 0;
            imgF3.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132, getApplicationContext().getTheme()));
            } else {
                imgF3.setImageDrawable(getResources().getDrawable(R.drawable.distance_132));
            }

            // TotalDistance is divided by 1000 and shown as km, and only an increase is shown. For
            // example, 12345 gives "12 km"; the int cast truncates.
            if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                totalKMDistance = (double) (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance - routePoints.get(0).Attributes.TotalDistance) / (double) (1000);
                txtF3.setText((int) totalKMDistance + " km");
            } else {
                txtF3.setText("-");
            }
            imgF4.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512, getApplicationContext().getTheme()));
            } else {
                imgF4.setImageDrawable(getResources().getDrawable(R.drawable.fuel_512));
            }
            txtF4.setTextColor(Color.BLACK);

            // This uses the same condition as the distance, so totalKMDistance is set here. Worked
            // example: an untruncated 250 km at 8 per 100 km gives 20 Litre.
            if (routePoints.get(routePoints.size() - 1).Attributes.TotalDistance > routePoints.get(0).Attributes.TotalDistance) {
                double fuel = (double) (totalKMDistance * (double) (selectedCarInfo.DeviceFuelPer100KM)) / (double) 100;
                txtF4.setText((int) fuel + " Litre");
            } else {
                txtF4.setText("-");
            }
            double criticalSpeed = 0;
            // The maximum covers every point, including start and end, and starts from 0.
            for (LocationInfo item : routePoints) {
                criticalSpeed = Math.max(criticalSpeed, item.Speed);
            }


            imgF5.setImageResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128, getApplicationContext().getTheme()));
            } else {
                imgF5.setImageDrawable(getResources().getDrawable(R.drawable.max_speed_128));
            }
            txtF5.setTextColor(Color.RED);
            txtF5.setText((int) criticalSpeed + " km/h");
            txtMovingState.setText("");
            // The previously selected marker was removed by clear() above.
            selectedMarker = null;

            mMap.addPolyline(rectOptions);

            // The polyline is added before the camera is fitted to every route point.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));


        }
    }

    private PolylineOptions rectOptions;





    /**
     * Events are shown only when this is 1; showImportantMarkers reloads it from preferences on
     * each call.
     */
    int showEventsStatus = 2;
    Boolean incidentSpeed;
    Boolean illegalSpeed;
    Boolean carTurningOn;
    Boolean carTurningOff;
    Boolean carAlarm;
    Boolean carDirection;
    Boolean carInPlaceOperation;
    int incidentSpeedValue;
    int illegalSpeedValue;
    TextView txtCarName;
    int screenWidth;
    List<LocationInfo> routePoints;
    String routeEndTime;
    Marker selectedMarker;
    /**
     * This holds the event markers of the current route. Stored indices into this list tie a stop
     * or in-place marker to the branch that later retitles it.
     */
    List<Marker> importantMarkers;

    LinearLayout playBackControlLinearLayout;
    LinearLayout selectedCarControlLinearLayout;
    LinearLayout f5LinearLayout;

}
