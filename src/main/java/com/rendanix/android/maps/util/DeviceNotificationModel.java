/*
 * Plain field holder for a device record: ids, name, IMEI, phone, model, status, last update as
 * Date and text, and the ids of its geofences.
 */
package com.rendanix.android.maps.util;

import java.util.Date;

public class DeviceNotificationModel {

    public int id;
    public int positionId;
    public String name;
    public String category;
    public String contact;
    public String imei;
    public String phone;
    public String disbaled;
    public int groupId;
    public String model;
    public String status;
    public Date lastUpdate;
    public String lastUpdateFa;
    public String lastUpdateString;
    public int[] geofenceIds;
}
