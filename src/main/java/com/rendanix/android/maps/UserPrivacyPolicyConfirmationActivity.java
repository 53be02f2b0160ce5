package com.rendanix.android.maps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy to a new user before registration. Accepting returns RESULT_OK to
 * UserActivationActivity, which then creates the user; declining returns to it with nothing done.
 */
public class UserPrivacyPolicyConfirmationActivity extends AppCompatActivity {

    Button btnAcceptPrivacyPolicy, btnDeclinePrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy_policy_confirmation);
        btnAcceptPrivacyPolicy = findViewById(R.id.btnAcceptPrivacyPolicy);
        btnDeclinePrivacyPolicy = findViewById(R.id.btnDeclinePrivacyPolicy);

        btnAcceptPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        btnDeclinePrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
