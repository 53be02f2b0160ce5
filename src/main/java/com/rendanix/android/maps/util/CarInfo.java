/*
 * Plain field holder for one tracked device. It carries identity and SIM fields, plate and group,
 * the activation, expiry, enable and sell dates as plain and Fa strings, fuel rates, and its last
 * LocationInfo. The constructor sets DeviceIcon to "car_y" and DeviceFuelPer100KM to 10.0. Boxed
 * fields such as DeviceGroupId, DeviceIsEnabled and DeviceFuelPer1H start null. LastLocation also
 * starts null.
 */
package com.rendanix.android.maps.util;

public class CarInfo {
    public int DeviceId;
    public String CarName;
    public String DeviceFullName;
    public String DeviceModel;
    public int DeviceModelId;
    public String DeviceIMEI;
    public int DeviceTraccarId;
    public LocationInfo LastLocation;
    public String DeviceDeviceName;
    public String DeviceIcon;
    public String MarkerId;
    public String TextMarkerId;
    public String DevicePlaque;
    public String DeviceUserName;
    public String DeviceSimNumber;
    public String DeviceActivateDate;
    public String DeviceExpiryDate;
    public String DeviceEnableDate;
    public String DeviceSellDate;
    public String DeviceActivateDateFa;
    public String DeviceExpiryDateFa;
    public String DeviceEnableDateFa;
    public String DeviceSellDateFa;
    public int DeviceUserId;
    public String DeviceStatus;
    public String DeviceGroup;
    public Integer DeviceGroupId;
    public Boolean DeviceIsEnabled;
    public Double DeviceFuelPer1H;
    public Double DeviceFuelPer100KM;
    public String DeviceVin;
    public String DeviceChassis;
    public String ListItemId;
    public boolean isParsed;
    public boolean DeviceIsPlatformOnly=false;
    public boolean isValid;

    public CarInfo() {
        DeviceIcon="car_y";
        DeviceFuelPer100KM=10.0;
    }
}
