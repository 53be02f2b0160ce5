/*
 * Plain field holder for extra position readings. The constructor sets Rssi 30, Alarm to an empty
 * string, BatteryLevel -1.0 and Sat 0. The other boxed fields start null.
 */
package com.rendanix.android.maps.util;

public class LocationAttributes {
    public int Rssi;
    public boolean isParsed=false;
    public boolean isAvailable;
    public Long Hours;
    public Long TotalDistance;
    public Boolean Ignition;
    public Boolean Motion;
    public String Alarm;
    public Double BatteryLevel;

    public int Sat;
    public String Result;

    public LocationAttributes() {
        Rssi = 30;
        Alarm = "";
        BatteryLevel = -1.0;
        Sat = 0;
    }
}
