/*
 * Plain field holder for an event: type, related ids, server time and device. EventAttribute is a
 * non-static inner class, so each instance needs an enclosing EventNotificationModel.
 */
package com.rendanix.android.maps.util;

import java.util.Date;

public class EventNotificationModel {
    public String type;
    public int id;
    public int positionId;
    public int deviceId;
    public int maintenanceId;
    public int geofenceId;
    public Date serverTime;
    public String serverTimeFa;
    public String deviceName;
    public String imei;
    public EventAttribute attributes;

    class EventAttribute {
        public EventAttribute() {

        }

        public String alarm;
        public String result;
    }
}
