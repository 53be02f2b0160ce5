package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void scannedTextGoesBackAsScanResult() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();

        activity.handleResult(new Result("user:ali", null, null, BarcodeFormat.QR_CODE));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("user:ali", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
