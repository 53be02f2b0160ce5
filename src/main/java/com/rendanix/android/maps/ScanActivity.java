/*
 * Full-screen barcode scanner built on ZXingScannerView that returns the first decoded text to its
 * caller. The camera runs only between onResume and onPause, and this activity is registered as
 * the result handler each time it resumes. On a decode, handleResult logs the text and format,
 * sets RESULT_OK with a SCAN_RESULT extra and finishes. Camera permission is requested in onCreate
 * if missing; a refusal on Android 6.0 or later brings up a dialog that either asks again or
 * closes the screen.
 */
package com.rendanix.android.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    private String TAG = "ScanActivity";

    /**
     * Ties onRequestPermissionsResult back to the request made by requestPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);

        setContentView(mScannerView);

        // When the permission is not held, the system permission dialog is shown and the answer
        // arrives in onRequestPermissionsResult.
        if (!checkPermission())
            requestPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before startCamera so that a decode from the new camera session reaches
        // handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume starts it again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.i(TAG, rawResult.getText());                 // Prints scan results
        Log.i(TAG, rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

        // Only the decoded text is returned; the format is logged but not passed back. Finishing
        // here means one scan per launch.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SCAN_RESULT", rawResult.getText());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array counts as refused; the array is empty when the
                // request is interrupted.
                boolean locationAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!locationAccepted) {
                    // The dialog appears only on API 23 or later and only if the camera permission
                    // is still not held; otherwise a refusal shows nothing and the scanner view
                    // stays open.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            showMessageOKCancel("این دسترسی جهت اسکن نیاز است",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                                requestPermission();
                                            }
                                        }
                                    });
                        }
                    }
                }
                break;
        }
    }

    /**
     * The positive button runs the caller's listener; the negative button finishes the activity,
     * which then returns without setting a result.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ScanActivity.this)
                .setMessage(message)
                .setPositiveButton("بله", okListener)
                .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }
}
