/*
 * Moves a map marker along a queue of LocationInfo points, one ObjectAnimator run per point. Each
 * frame interpolates the position, extends the route polyline through MapsActivity and recenters
 * the camera. When a run ends, the detail panel rows are filled from the head point, the head is
 * removed and the next run starts, so the queue drains from the front. animateLine appends points
 * to this instance's queue and starts the chain. The class also relies on static state held in
 * MapsActivity: the map, playback flags, the play/pause button and the details panel.
 */
package com.rendanix.android.maps;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.Property;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.LocationInfo;
import com.rendanix.android.maps.util.PersianCalendar;

import java.util.ArrayList;
import java.util.List;

public class MarkerAnimation {
    private static final String TAG = "MarkerAnimation";
    public ObjectAnimator animator;
    Marker _marker;
    List<LocationInfo> _locationsInfo = new ArrayList<>();
    LatLngInterpolator _latLngInterpolator;
    /**
     * Length of each per-point run in milliseconds; the constructor replaces the 1000 default.
     */
    public int AnimationDuration = 1000;
    public CarInfo _carInfo;
    public MapsActivity.StateTypes _state;
    public Boolean _animateCamera;
    PersianCalendar persianCalendar;

    static GoogleMap map;

    public MarkerAnimation(int duration) {
        // Computes the marker position for each frame from the animation fraction and the two
        // endpoints.
        _latLngInterpolator = new LatLngInterpolator.Spherical();
        AnimationDuration = duration;
        persianCalendar = new PersianCalendar();
    }

    public void animateLine(final List<LocationInfo> locationsInfo, GoogleMap googleMap,
                            final Marker marker, final CarInfo carInfo, Context context,
                            final MapsActivity.StateTypes state,
                            final Boolean animateCamera) {
        // While stopping is being condensed, point i is kept if ignition is on, if it is an inner
        // point whose ignition differs from the next point, or if it is the first or last point.
        // Example: ignitions off, off, off, on, off keep indices 0, 2, 3 and 4.
        if (MapsActivity.carStopping) {
            // Keep moving points, ignition changes and the first and last point only
            for (int i = 0; i < locationsInfo.size(); i++) {
                if(locationsInfo.get(i).Attributes.Ignition ||
                        (i > 0 && i < locationsInfo.size()-1 && locationsInfo.get(i).Attributes.Ignition != locationsInfo.get(i+1).Attributes.Ignition) ||
                        i == locationsInfo.size() - 1 || i==0) {
                    _locationsInfo.add(locationsInfo.get(i));
                }
            }
        } else {
            _locationsInfo.addAll(locationsInfo);
        }
        if(_locationsInfo.size() <=2 && _state == MapsActivity.StateTypes.ROUTERECEIVED){
                return;
            }
        // An empty queue returns before the marker, camera flag, car and state are stored.
        if (_locationsInfo.size() <= 0)
            return;
        _marker = marker;
        _animateCamera = animateCamera;
        _carInfo = carInfo;
        _state = state;

        animateMarker();
    }

    public void animateMarker() {
        // Called on each frame with a fraction from 0 to 1. Besides returning the position, it
        // extends the polyline and moves the camera to the new point at the current zoom. With
        // _animateCamera it also animates to a tilted view whose bearing is the segment bearing
        // plus 20 degrees.
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                LatLng newLatLng = _latLngInterpolator.interpolate(fraction, startValue, endValue);
                MapsActivity.updatePolyLine(newLatLng);
                float newbearingBetweenLatLngs = MapsActivity.bearingBetweenLatLngs(startValue, endValue);

                MapsActivity.mMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(newLatLng, MapsActivity.mMap.getCameraPosition().zoom));

                if (_animateCamera) {
                    CameraPosition currentPlace = new CameraPosition.Builder()
                            .target(newLatLng)
                            .bearing(newbearingBetweenLatLngs + 20.0f)
                            .tilt(90)
                            .build();

                    MapsActivity.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 1000, null);
                }
                return newLatLng;
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class,
                "position");
        // Each run targets the current head of the queue.
        LatLng latLng = new LatLng(_locationsInfo.get(0).X, _locationsInfo.get(0).Y);
        if(_locationsInfo.size() == 1 && _state == MapsActivity.StateTypes.ROUTERECEIVED){
            if(animator != null) {
                animator.cancel();
                animator.end();
            }
            // The click ends playback from play mode only; a step taken while paused gets here outside it.
            MapsActivity.driverMode = true;
            MapsActivity.btnPlayPause.callOnClick();
            Log.i(TAG, "Animation End Order");
            return;
        }

        // With a single target value, the animator reads the start position from the marker
        // through the position property, so each run starts wherever the marker is.
        animator = ObjectAnimator.ofObject(_marker, property, typeEvaluator, latLng);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Walks a fixed view layout: the panel's first child, then two nested
                // LinearLayouts whose children are the rows. Child 1 of each row is the value
                // TextView; a different layout makes these casts throw.
                LinearLayout linearLayout1 = (LinearLayout) ((RelativeLayout) MapsActivity.detailsFragment.getChildAt(0)).getChildAt(0);
                LinearLayout linearLayout2 = (LinearLayout) linearLayout1.getChildAt(0);
                LinearLayout linearLayout;
                TextView txtValue;

                // The marker is turned to the point's course only during route playback.
                if (_state == MapsActivity.StateTypes.ROUTERECEIVED)
                    _marker.setRotation((float) _locationsInfo.get(0).Course);
                for (int i = 0; i < linearLayout2.getChildCount(); i++) {
                    linearLayout = (LinearLayout) linearLayout2.getChildAt(i);
                    txtValue = (TextView) linearLayout.getChildAt(1);

                    // Only rows 1 to 4 are updated; row 0 and any further rows are left as they
                    // are.
                    switch (i) {
                        //Speed / Status
                        case 1:
                            if (_state == MapsActivity.StateTypes.ROUTERECEIVED) {
                                MapsActivity.updateSpeedImage();
                                // The speed is cut to an int for display. For example, 123.9 shows
                                // as "123 km" in red because it is over 120, and 80 shows in light
                                // blue.
                                if (_locationsInfo.get(0).Speed > 120) {
                                    txtValue.setText((int) _locationsInfo.get(0).Speed + " km");
                                    txtValue.setTextColor(Color.RED);
                                } else {
                                    txtValue.setText((int) _locationsInfo.get(0).Speed + " km");
                                    txtValue.setTextColor(Color.rgb(66, 192, 251));
                                }
                            } else if (_state == MapsActivity.StateTypes.TRACKING) {
                                MapsActivity.updateSignalStrengthImage(_locationsInfo.get(0).Status,_locationsInfo.get(0).Attributes.Rssi);
                                MapsActivity.updateStatus(_locationsInfo.get(0).Status,
                                        _locationsInfo.get(0).CurrentStateTimeSpan);
                            }
                            break;
                        //Time
                        case 2:
                            MapsActivity.updateTimeImage();
                            if (_state == MapsActivity.StateTypes.ROUTERECEIVED) {
                                txtValue.setText(MapsActivity.getPersianDateTime(_locationsInfo.get(0).DeviceTime, false));
                            } else if (_state == MapsActivity.StateTypes.TRACKING) {
                                // In tracking mode, time, satellites and ignition come from the
                                // car's last location, while battery, status and signal come from
                                // the queue head.
                                txtValue.setText(MapsActivity.getPersianDateTime(_carInfo.LastLocation.DeviceTime, false));
                            }
                            break;
                        //Sat
                        case 3:
                            MapsActivity.updateSatImage();
                            if (_state == MapsActivity.StateTypes.ROUTERECEIVED)
                                txtValue.setText(_locationsInfo.get(0).Attributes.Sat + " Sat");
                            else if (_state == MapsActivity.StateTypes.TRACKING) {
                                txtValue.setText(_carInfo.LastLocation.Attributes.Sat + " Sat");
                                MapsActivity.updateBattImage(_locationsInfo.get(0).Attributes.BatteryLevel);
                                try {
                                    // The battery value sits at child 3 of the satellite row; any
                                    // exception is ignored, so a row without it is skipped.
                                    TextView txtBattValue = (TextView) linearLayout.getChildAt(3);
                                    txtBattValue.setText(_locationsInfo.get(0).Attributes.BatteryLevel + "%");
                                } catch (Exception e) {
                                }
                            }
                            break;
                        //AccStatus
                        case 4:
                            if (_state == MapsActivity.StateTypes.ROUTERECEIVED) {
                                MapsActivity.updateAccImage(_locationsInfo.get(0).Attributes.Ignition,
                                        _locationsInfo.get(0).Speed,
                                        _locationsInfo.get(0).DeviceTime,
                                        _locationsInfo.get(0).Attributes.Alarm);
                            }
                            else if (_state == MapsActivity.StateTypes.TRACKING) {
                                MapsActivity.updateAccImage(_carInfo.LastLocation.Attributes.Ignition,
                                        _carInfo.LastLocation.Speed,
                                        _carInfo.LastLocation.DeviceTime,
                                        _carInfo.LastLocation.Attributes.Alarm);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The finished head is dropped and the next run starts before the one-step check,
                // so that check sees the new animator and the shortened queue.
                if (_locationsInfo.size() > 1) {
                    _locationsInfo.remove(0);
                    animateMarker();
                    // Animator.pause and isPaused need API 19, so step mode only works from that
                    // level.
                    if (Build.VERSION.SDK_INT >= 19) {
                        // In step mode the flag is cleared after one step. If one point remains,
                        // playback is ended through the play/pause button; otherwise the newly
                        // started run is paused at its start until resumed.
                        if (MapsActivity.oneStepPlay) {
                            Log.i(TAG, "oneStepPlay Pause");
                            MapsActivity.oneStepPlay = false;
                            if(animator != null && _locationsInfo.size() == 1) {
                                animator.cancel();
                                animator.end();
                                MapsActivity.btnPlayPause.callOnClick();
                                Log.i(TAG, "oneStepPlay END");
                            }else if(animator != null && !animator.isPaused()) {
                                animator.pause();
                            }
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Every run lasts the same time whatever the distance, so the marker moves faster on long
        // segments than on short ones.
        animator.setDuration(AnimationDuration);
        animator.start();
    }
}
