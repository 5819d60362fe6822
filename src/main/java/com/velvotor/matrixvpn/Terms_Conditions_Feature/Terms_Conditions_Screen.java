/*
 * Shows the terms layout and waits for the accept button. Accepting writes isLogin=true to the
 * private "DATA" preferences, passes the home menu class to AdsUtils.navigateWithAd and then
 * finishes this screen.
 */
package com.velvotor.matrixvpn.Terms_Conditions_Feature;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.R;

/**
 * Shows the terms. Accepting stores "isLogin" in "DATA", which the start-up screens read, and
 * opens the home menu.
 */
public class Terms_Conditions_Screen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        Button acceptButton = findViewById(R.id.terms_accept);
        acceptButton.setOnClickListener(this::onAccept);
    }

    private void onAccept(View v) {
        SharedPreferences prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // apply() writes in the background, so the flag is in memory before the next screen
        // starts.
        prefs.edit().putBoolean("isLogin", true).apply();
        AdsUtils.navigateWithAd(this, Home_Menu_Navigation_Screen.class, new Intent());
        // Finishing removes the terms from the back stack, so Back does not return here after
        // accepting.
        finish();
    }
}
