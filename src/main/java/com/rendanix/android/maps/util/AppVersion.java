/*
 * Holds app version fields, defaulting to code 100 and name 1.0.0.
 */
package com.rendanix.android.maps.util;

public class AppVersion {
    public int VersionCode=100;
    public String VersionName="1.0.0";
    public String DownloadLink="";
    public String PageLink="http://www.vehicle-tracker.example/Applications/tracker.apk";
}
