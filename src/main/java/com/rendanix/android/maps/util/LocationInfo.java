/*
 * Plain field holder for one device position: coordinates X and Y, speed, course, times as plain
 * and Fa strings, status, event and IO codes, and mileage. The constructor creates a fresh
 * LocationAttributes, so Attributes is never null at construction. It also sets Status to
 * "Unknown", TotalMilage to -1 and both state time spans to a fixed default text.
 */
package com.rendanix.android.maps.util;

public class LocationInfo {
    public int DeviceId;
    public double X;
    public double Y;
    public double Speed;
    public String Time;
    public String DeviceTime;
    public String DeviceTimeFa;
    public String DriverId;
    public String LastUpdateTime;
    public String LastUpdateTimeFa;
    public double Course;
    public String Status;
    public String Condition;
    public int EventCode;
    public String CurrentStateTimeSpan;
    public String CurrentOffStateTimeSpan;
    public String TotalInPlaceOperation;
    public int IOStatus;
    public boolean isParsed;
    public boolean isAvailable;
    public long TotalMilage;
    public String Type;
    public LocationAttributes Attributes;

    public LocationInfo() {
        Attributes = new LocationAttributes();
        Status = "Unknown";
        isParsed = false;
        TotalMilage = -1;
        CurrentStateTimeSpan = "دقیقه 0";
        CurrentOffStateTimeSpan = "دقیقه 0";
    }
}
