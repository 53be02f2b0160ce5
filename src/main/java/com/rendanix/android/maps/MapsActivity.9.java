package com.rendanix.android.maps;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.rendanix.android.maps.util.CarInfo;
import com.rendanix.android.maps.util.Customer;
import com.rendanix.android.maps.util.LocationInfo;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    static WebSocketClient mWebSocketClient;
    static TextView txtF5;
    public static Customer authenticatedCustomer;
    public static List<CarInfo> CarsInfo;
    private String notificationTitle;
    private String notificationText;
    public static CarInfo targetedCarInfo = new CarInfo();
    public static StateTypes state = StateTypes.INIT;
    private Timer bufferTimer;

    public Boolean hasBufferTimerStared;
    int illegalSpeedValue;
    int incidentSpeedValue;

    private class MyWebSocketConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mWebSocketClient == null || !mWebSocketClient.isOpen()) {
                connectWebSocket();
            }
        }
    }

    public enum StateTypes {
        INIT,
        CUSTOMERCARSINFORECEIVED,
        TRACKING,
        ROUTERECEIVED
    }

    private Timer webSocketTimer;

    private void connectWebSocket() {

        Log.i("WebSocket", "Connecting...");
        URI uri;
        try {
            uri = new URI("ws://tracker.example:2021/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("WebSocket", "Opened");
                if (webSocketTimer != null) {
                    webSocketTimer.cancel();
                    webSocketTimer.purge();
                    webSocketTimer = null;
                }

                mWebSocketClient.send("PLTLSLogin " + authenticatedCustomer.UserId);
            }

            @Override
            public void onMessage(String s) {
                String[] tmp = s.split(" ", 2);
                String key = tmp[0];
                String value = tmp[1];
                switch (key) {
                    case "LSPLTDev": {
                        final LocationInfo d = parseLSPLTDev(value);
                        Log.i("WebSocket", "Id:" + d.DeviceId + " Status:" + d.Status + " LastUpdate:" + d.LastUpdateTime + " Span:" + d.CurrentStateTimeSpan);
                        if (d == null || d.DeviceId == 0 || state == StateTypes.ROUTERECEIVED)
                            break;
                        if (d.DeviceId == targetedCarInfo.DeviceId && state == StateTypes.TRACKING) {
                            MapsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateStatus(targetedCarInfo.LastLocation.Status, targetedCarInfo.LastLocation.CurrentStateTimeSpan);
                                }
                            });

                            break;
                        } else
                            UpdateDevicesListInfo(d);
                        break;
                    }
                    case "LSPLTPos": {

                        final LocationInfo d = parseLSPLTPos(value);

                        Log.i("WebSocket", "Id:" + d.DeviceId + " Speed:" + d.Speed + " Lat:" + d.X + " Lng:" + d.Y);

                        if (!d.Attributes.Result.equals("null"))
                            break;

                        if (d == null || d.DeviceId == 0 || state == StateTypes.ROUTERECEIVED)
                            break;
                        if (targetedCarInfo != null && d.DeviceId == targetedCarInfo.DeviceId && state == StateTypes.TRACKING) {

                            // Buffer position updates of the tracked car; only the latest one within 1.1s is applied
                            if (!hasBufferTimerStared) {
                                if (bufferTimer == null)
                                    bufferTimer = new Timer();
                            } else {
                                bufferTimer.cancel();
                                bufferTimer.purge();
                                bufferTimer = null;
                                bufferTimer = new Timer();
                            }
                            MyBufferTimerTask myBufferTimerTask = new MyBufferTimerTask(d);
                            bufferTimer.schedule(myBufferTimerTask, 1100);
                            hasBufferTimerStared = true;


                            if (d.Speed > incidentSpeedValue) {
                                notificationTitle = "هشدار سرعت حادثه ساز";
                                notificationText = "خودروی " + targetedCarInfo.DeviceDeviceName + " با سرعت حادثه ساز " + (int) (d.Speed) + " کیلومتر در ساعت در حال حرکت است";
                                sendLocalNotification();
                            } else if (d.Speed > illegalSpeedValue) {
                                notificationTitle = "هشدار سرعت غیر مجاز";
                                notificationText = "خودروی " + targetedCarInfo.DeviceDeviceName + " با سرعت غیر مجاز " + (int) (d.Speed) + " کیلومتر در ساعت در حال حرکت است";
                                sendLocalNotification();
                            }

                        } else {
                            Log.i("WebSocket", "AAAAAAAAAAAAAAAAA");
                            if (d.Speed > incidentSpeedValue) {

                                Log.i("WebSocket", "incidentSpeedValue");
                                notificationTitle = "هشدار سرعت حادثه ساز";
                                String devicename = null;
                                for (CarInfo ci : CarsInfo)
                                    if (ci.DeviceId == d.DeviceId) {
                                        devicename = ci.DeviceDeviceName;
                                        break;
                                    }
                                Log.i("WebSocket", "devicename:" + devicename);
                                if (devicename != null && !devicename.equals("")) {
                                    notificationTitle = "هشدار سرعت حادثه ساز";
                                    notificationText = "خودروی " + devicename + " با سرعت حادثه ساز " + (int) (d.Speed) + " کیلومتر در ساعتدر حال حرکت است";
                                    sendLocalNotification();
                                }
                            } else if (d.Speed > illegalSpeedValue) {
                                Log.i("WebSocket", "illegalSpeedValue");
                                notificationTitle = "هشدار سرعت غیر مجاز";
                                String devicename = null;
                                for (CarInfo ci : CarsInfo)
                                    if (ci.DeviceId == d.DeviceId) {
                                        devicename = ci.DeviceDeviceName;
                                        break;
                                    }
                                Log.i("WebSocket", "devicename:" + devicename);
                                if (devicename != null && !devicename.equals("")) {
                                    notificationTitle = "هشدار سرعت غیر مجاز";
                                    notificationText = "خودروی " + devicename + " با سرعت غیر مجاز " + (int) (d.Speed) + " کیلومتر در ساعت در حال حرکت است";
                                    sendLocalNotification();
                                }
                            }
                            moveDevicePosition(d.DeviceId, d);
                        }

                        break;
                    }
                    case "LSPLTEvt": {


                        Log.i("WebSocket Event", value);
                        final LocationInfo d = parseLSPLTEvt(value);


                        if (d.Attributes != null)
                            if (d.Attributes.Result != null)
                                if (!d.Attributes.Result.equals("") && !d.Attributes.Result.contains("null")) {
                                    Log.i("WebSocket Event", "Step 1");

                                    Log.i("MapsActivity", "WebSocket Event Notification");
                                    setNotificationData(d);
                                    sendLocalNotification();

                                    {
                                        Log.i("MapsActivity", "WebSocket Event DeviceReferenceNumberCommandFragment Event");
                                        Intent intent = new Intent(MapsActivity.this, DeviceReferenceNumberCommandFragment.MyReceiver.class);
                                        intent.setAction("DeviceReferenceNumberAction");

                                        if (d != null)
                                            if (d.Type != null)
                                                if (d.Attributes != null)
                                                    if (d.Attributes.Result != null)
                                                        if (!d.Type.equals("") && !d.Attributes.Result.equals("")) {
                                                            if (d.Type.toLowerCase().contains("commandresult")) {
                                                                if (d.Attributes.Result.toLowerCase().contains("sos"))
                                                                    intent.putExtra("SOS", d.Attributes.Result);
                                                                else if (d.Attributes.Result.toLowerCase().contains("center"))
                                                                    intent.putExtra("CENTER", d.Attributes.Result);
                                                                else if (d.Attributes.Result.trim().startsWith("+98") || d.Attributes.Result.trim().startsWith("09"))
                                                                    intent.putExtra("CENTER", d.Attributes.Result);
                                                            }
                                                        }


                                        sendBroadcast(intent);

                                    }
                                }


                        if (d == null || d.DeviceId == 0 || state == StateTypes.ROUTERECEIVED)
                            break;
                        if (d != null && d.DeviceId == targetedCarInfo.DeviceId && state == StateTypes.TRACKING) {

                            if (d.Attributes != null)
                                if (d.Attributes.Alarm != null)
                                    if (!d.Attributes.Alarm.equals("") && !d.Attributes.Alarm.contains("null"))
                                        MapsActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                txtF5.setText(d.Attributes.Alarm);
                                            }
                                        });
                        } else
                            for (CarInfo ci : CarsInfo) {
                                if (d.DeviceId == ci.DeviceId) {
                                    ci.LastLocation.Attributes.Alarm = d.Attributes.Alarm;
                                    break;
                                }
                            }
                        break;
                    }
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("WebSocket", "Closed " + s);

                if (webSocketTimer == null) {
                    webSocketTimer = new Timer();
                    webSocketTimer.schedule(new MyWebSocketConnectionTimerTask(), 5000, 20000);
                }

            }

            @Override
            public void onError(Exception e) {
                Log.i("WebSocket", "Error " + e.getMessage());
            }
        };
        mWebSocketClient.connect();
    }

    public void sendMessage(View view) {
        EditText editText = (EditText) findViewById(R.id.message);
        mWebSocketClient.send(editText.getText().toString());
        editText.setText("");
    }

    LocationInfo parseLSPLTPos(String value) {
        LocationInfo d = null;
        try {
            JSONObject positionsasarray;
            positionsasarray = new JSONObject(value);

            d = new LocationInfo();

            d.DeviceId = positionsasarray.getInt("deviceId");
            d.X = positionsasarray.getDouble("latitude");
            d.Y = positionsasarray.getDouble("longitude");
            d.Course = positionsasarray.getDouble("course");
            d.DeviceTime = positionsasarray.getString("deviceTime");
            d.Speed = positionsasarray.getDouble("speed");

            Log.i("MapsActivity", "Speed::" + d.Speed);


            for (CarInfo ci : CarsInfo) {
                if (ci.DeviceId == d.DeviceId) {
                    d.Status = ci.LastLocation.Status;
                    d.LastUpdateTime = ci.LastLocation.LastUpdateTime;
                    d.CurrentStateTimeSpan = ci.LastLocation.CurrentStateTimeSpan;
                    break;
                }
            }

            String s = positionsasarray.getString("attributes");
            if (s != null && !s.equals("null") && !s.equals("")) {
                JSONObject attr = new JSONObject(s);
                d.Attributes.Sat = attr.getInt("sat");
                d.Attributes.Ignition = attr.getBoolean("ignition");
                d.Attributes.TotalDistance = attr.getLong("totalDistance");
                d.Attributes.Hours = attr.getLong("hours");
                d.Attributes.BatteryLevel = attr.getDouble("batteryLevel");
                d.Attributes.Motion = attr.getBoolean("motion");
                d.Attributes.Rssi = attr.getInt("rssi");
                d.Attributes.Result = attr.getString("result");
                try {
                    d.Attributes.Alarm = attr.getString("alarm");
                } catch (Exception e1) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return d;
    }

    private class MyBufferTimerTask extends TimerTask {
        LocationInfo _locationInfo;

        public MyBufferTimerTask(LocationInfo d) {
            _locationInfo = d;
        }

        @Override
        public void run() {
            if (selectedCarInfo != null) {
                if (_locationInfo.DeviceId == selectedCarInfo.DeviceId) {
                    updateSelectedDevicePosition(_locationInfo);
                }
            }
            hasBufferTimerStared = false;
        }
    }
}
