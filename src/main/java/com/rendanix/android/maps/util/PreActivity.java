/*
 * Routes startup by saved credentials. It reads "username" and "password" from the private
 * preferences file MY_PREF. If either is missing, it opens LoginActivity. Otherwise it opens
 * MapsActivity with both values as extras. Any exception while reading or starting also leads to
 * LoginActivity.
 */
package com.rendanix.android.maps.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.rendanix.android.maps.LoginActivity;
import com.rendanix.android.maps.MapsActivity;

public class PreActivity extends Activity{
    private static final String TAG = "PreActivity";
   public  static final String MY_PREF = "MyPreferencesFileName";//file name to store
    String strUsername, strPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences settings = getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);


        try {
            //Get preferences
            strUsername = settings.getString("username", null);
            strPassword = settings.getString("password", null);

            //if null get to login page
            if (strUsername == null || strPassword == null) {
                Log.d(TAG, "username and password is null.");
                startActivity(new Intent(this, LoginActivity.class));
            }
            else
            {
                //go to map page
                Log.d(TAG, "username:" + strUsername);
                // MapsActivity receives the credentials under the same keys they are stored under.
                Intent intent=new Intent(this,MapsActivity.class);
                intent.putExtra("username",strUsername);
                intent.putExtra("password",strPassword);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
