/*
 * Plain field holder for a shared device link: sender, receiver, device, link, track code and
 * response code. Expiry is kept as a string, as a Date and as an int expiresIn. A clone is
 * shallow, so dateExpiresAt is the same Date object in both copies.
 */
package com.rendanix.android.maps.util;

import java.util.Date;

public class ShareLinkInfo implements Cloneable {
    public int userId;
    public String userFullname;
    public boolean isValid;
    public boolean isParsed=false;
    public String sendBy;
    public String reciever;
    public String deviceIMEI;
    public String deviceName;
    public String expiresAt;
    public Date dateExpiresAt;
    public int  expiresIn;
    public int responseCode;
    public int deviceId;
    public String Link;
    public String trackCode;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
