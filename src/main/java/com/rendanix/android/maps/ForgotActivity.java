package com.rendanix.android.maps;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells the user how to get a forgotten password back; the server has no reset call. The back
 * button returns to the login screen.
 */
public class ForgotActivity extends AppCompatActivity {

    Button btnBackForgot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        btnBackForgot = findViewById(R.id.btnBackForgot);

        btnBackForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
