/*
 * Hosts a two-tab user settings screen, with a profile tab and a change-password tab that swap
 * fragments in one container. onCreate builds both fragments once, shows the profile tab and
 * highlights its button. tabClick replaces the container's fragment and swaps the two buttons'
 * styles, and back closes the activity.
 */
package com.rendanix.android.maps;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class UserEditingActivity2 extends AppCompatActivity{

    private Context context;
    FragmentManager fm;
    FragmentTransaction fragmentTransaction;
    Button btnUserDetails, btnUserChangePassword;
    /**
     * Both fragments are created once in onCreate and reused on every tab switch.
     */
    Fragment userProfileFragment;
    Fragment userChangingPasswordFragment;
    RelativeLayout rlUserEditingParent;
    ProgressDialog progressDialog;
    private String TAG = "UserEditingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_editing2);
        userProfileFragment = new UserProfileFragment();
        userChangingPasswordFragment = new UserChangingPasswordFragment();

        btnUserDetails = (Button) findViewById(R.id.btnUserDetailsTab);
        btnUserChangePassword = (Button) findViewById(R.id.btnUserChangePasswordTab);
        rlUserEditingParent = (RelativeLayout) findViewById(R.id.rlUserEditingParent);

        // finish() only schedules the close; onCreate carries on, so the profile fragment is still
        // attached below.
        if(MapsActivity.authenticatedCustomer == null){
            CharSequence text = "دسترسی به کاربر با خطا مواجه شد";
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            finish();
        }

        fm = getSupportFragmentManager();
        fragmentTransaction = fm.beginTransaction();

        fragmentTransaction.replace(R.id.settingFragment, userProfileFragment);
        fragmentTransaction.commit();
        btnUserDetails.setBackgroundResource(R.drawable.header_button_selected2);
        btnUserDetails.setTextColor(Color.parseColor("#0080FF"));

        this.context = this;


    }

    /**
     * Any view other than the password tab selects the profile tab. Each call starts a new
     * transaction, because a committed transaction cannot be committed again.
     */
    public void tabClick(View v){
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.btnUserChangePasswordTab:
                fragmentTransaction.replace(R.id.settingFragment, userChangingPasswordFragment);
                fragmentTransaction.commit();
                btnUserDetails.setBackgroundResource(R.drawable.header_button_unselected2);
                btnUserDetails.setTextColor(Color.parseColor("#000000"));
                btnUserChangePassword.setBackgroundResource(R.drawable.header_button_selected2);
                btnUserChangePassword.setTextColor(Color.parseColor("#0080FF"));
                break;
            default:
                fragmentTransaction.replace(R.id.settingFragment, userProfileFragment);
                fragmentTransaction.commit();
                btnUserChangePassword.setBackgroundResource(R.drawable.header_button_unselected2);
                btnUserChangePassword.setTextColor(Color.parseColor("#000000"));
                btnUserDetails.setBackgroundResource(R.drawable.header_button_selected2);
                btnUserDetails.setTextColor(Color.parseColor("#0080FF"));
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Closes the activity directly whichever tab is shown; the replace transactions are never
        // added to a back stack, so there is nothing to pop.
        finish();
    }
}
