/*
 * Plain field holder for a user account: identity, contact, credentials, token, expiry as Date and
 * string, device counts, and up to two images as both Bitmap and String. UserParentId is boxed and
 * null when no parent is set.
 */
package com.rendanix.android.maps.util;

import android.graphics.Bitmap;

import java.util.Date;

public class Customer implements Cloneable {
    public int UserId;
    public int UserTypeId;
    public int UserGenderId;
    public boolean UserIsTrusted;
    public String UserFullName;
    public String UserGender;
    public Date ExpiresDateAt;
    public String ExpiresAt;
    public String UserAddress;
    public String UserWebsite;
    public String UserNationalCode;
    public String UserType;
    public String UserEmail;
    public String UserMobile;
    public String UserUserName;
    public String UserPassword;
    public Integer UserParentId=null;
    public Integer UserOwningDeviceCount;
    public Integer UserTotalDeviceCount;
    public boolean isValid;
    public boolean isParsed=false;
    public String Token;
    public Bitmap UserBitmapImage1;
    public Bitmap UserBitmapImage2;

    public String UserImage1=null;
    public String UserImage2=null;

    public String validationError;

    /**
     * Object.clone makes a shallow copy, so the Date and Bitmap objects are shared with the
     * original. Because the class implements Cloneable, the declared exception is not raised.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
