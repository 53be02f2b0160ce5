/*
 * Shows the device command layout and puts a new DeviceReferenceNumberCommandFragment into its
 * commandFragment container, where all command work happens.
 */
package com.rendanix.android.maps;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the device command screen (DeviceReferenceNumberCommandFragment) for the tracked car.
 */
public class DeviceCommandActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_command);

        // This runs on every creation, restored ones included, so any fragment the system restored
        // into the container is replaced by a fresh one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.commandFragment, new DeviceReferenceNumberCommandFragment())
                .commit();
    }
}
