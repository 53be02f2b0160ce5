/*
 * Activity that forwards only the persistable-state onCreate overload to its superclass, setting
 * no layout or other state.
 */
package com.rendanix.android.maps;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
