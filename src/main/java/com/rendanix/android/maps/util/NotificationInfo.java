/*
 * Plain field holder for one notification: title, comment, type and device, with dates kept both
 * as Date and as stamp strings. Defaults are 0 for ids and type, deviceName "myCar", isAvailable
 * true, isHidden false and hasAlarm 0.
 */
package com.rendanix.android.maps.util;

import java.util.Date;

public class NotificationInfo {
    public int notificationID=0;
    public int deviceID=0;
    public String deviceName="myCar";
    public Date notificationDate;
    public String notificationDateStamp;
    public String notificationDateTimeStamp;
    public String notificationTitle;
    public String notificationComment;
    public int notificationType=0;
    public Date notificationReceiveDate;
    public String notificationReceiveDateStamp;
    public String notificationReceiveDateTimeStamp;
    public int displayID=0;
    public Boolean isAvailable=true;
    public String deviceIMEI;
    public Boolean isHidden=false;
    public int hasAlarm=0;
}
