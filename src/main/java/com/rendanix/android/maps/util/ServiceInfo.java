/*
 * Plain field holder for one service entry on a device: registration value and date, remaining
 * value, name and alarm status. Defaults are 0 for the ids, type and alarm status,
 * serviceTolerance 1, displayID 0 and isExist true.
 */
package com.rendanix.android.maps.util;

import java.util.Date;

public class ServiceInfo {
    public int serviceID=0;
    public int deviceID=0;
    public int serviceType=0;
    public int serviceRegValue;
    public Date serviceRegisterDate;
    public String serviceRegisterDateStamp;
    public String serviceRegisterDateTimeStamp;
    public double serviceTolerance=1;
    public String serviceRegisterDateStampFa;
    public int displayID=0;
    public int serviceRemainValue;
    public String serviceName;
    public int serviceAlarmStatus=0;
    public Boolean isExist=true;
}
