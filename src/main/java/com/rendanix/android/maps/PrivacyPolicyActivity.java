/*
 * Shows the privacy policy layout and finishes when its back button is pressed, returning to the
 * previous screen with no result set.
 */
package com.rendanix.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    Button btnBackPrivacyPolicy;
    private String TAG = "PrivacyPolicyActivity";
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        btnBackPrivacyPolicy = findViewById(R.id.btnBackPrivacyPolicy);

        context = PrivacyPolicyActivity.this;

        btnBackPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the screen; nothing is stored or returned.
                finish();
            }
        });
    }
}
