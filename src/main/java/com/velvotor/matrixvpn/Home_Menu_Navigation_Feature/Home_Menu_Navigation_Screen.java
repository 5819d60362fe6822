/*
 * Sets up the home menu screen: on first creation it places Home_Screen in the fragment container,
 * then wires up the menu buttons. Four of the buttons open their screens through
 * AdsUtils.navigateWithAd, and the fifth shows the premium dialog.
 */
package com.velvotor.matrixvpn.Home_Menu_Navigation_Feature;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Change_Server_Feature.Change_Server_Screen;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.PremiumDialog;
import com.velvotor.matrixvpn.Location_Feature.Location_Screen;
import com.velvotor.matrixvpn.Proxy_Apps_Feature.Proxy_Apps_Screen;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Settings_Feature.Settings_Screen;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;

/**
 * The home menu: hosts Home_Screen and opens the change-server, location, proxy-apps and settings
 * screens through the ad navigation, and the premium dialog.
 */
public class Home_Menu_Navigation_Screen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_menu);
        // Only on a fresh start; after a recreation the fragment manager restores the fragment
        // itself, and replacing it would throw away the restored one's state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_fragment_container, new Home_Screen())
                    .commit();
        }
        findViewById(R.id.menu_change_server).setOnClickListener(v -> open(Change_Server_Screen.class));
        findViewById(R.id.menu_location).setOnClickListener(v -> open(Location_Screen.class));
        findViewById(R.id.menu_proxy_apps).setOnClickListener(v -> open(Proxy_Apps_Screen.class));
        findViewById(R.id.menu_settings).setOnClickListener(v -> open(Settings_Screen.class));
        findViewById(R.id.menu_premium).setOnClickListener(this::showPremiumDialog);
    }

    private void open(Class<?> screen) {
        // An empty Intent is passed, so the target screen gets no extras from here.
        AdsUtils.navigateWithAd(this, screen, new Intent());
    }

    private void showPremiumDialog(View v) {
        // A new dialog is made on each tap, using a full-screen theme without a title bar.
        new PremiumDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
    }
}
