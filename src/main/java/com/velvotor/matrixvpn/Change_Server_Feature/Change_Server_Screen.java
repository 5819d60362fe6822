/*
 * Lists VPN servers in a pager and lets the user refresh their latency data. The pager shows free
 * and premium tabs when the stored premium status is "1"; otherwise it shows a single free page.
 * Refresh first disconnects any active VPN, through the bound VpnStateService or the OpenVPN
 * management interface. It then restarts Latency_Calculation_Service and shows a progress dialog,
 * usually for six seconds. A two-hour inactivity timer, reset on every user interaction, and
 * leaving to another app's activity both close the task affinity.
 */
package com.velvotor.matrixvpn.Change_Server_Feature;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Change_Server_Feature.Free_Servers_Feature.Free_servers;
import com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature.Premiun_servers_fragment;
import com.velvotor.matrixvpn.My_Base_Activity;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Vpn_Fragments.ConnectedDialog;
import com.velvotor.matrixvpn.Vpn_Fragments.ConnectedDialogBuilder;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.matrixvpn.strongswan.logic.VpnStateService;

public class Change_Server_Screen extends My_Base_Activity implements com.mukesh.countrypicker.listeners.OnCountrySelectedListener {
    ImageView backButton, refreshButton;
    /**
     * Static, so it outlives the instance: rebuilt in onCreate and onResume with this screen as
     * listener, and cleared in onDestroy.
     */
    public static Country_Flag_Picker countryPicker;
    /**
     * Shared by every refresh path and read back by the countdown timers, so a timer acts on
     * whichever dialog is stored when it fires.
     */
    public static Dialog progressDialog;
    public static ProgressBar progressBar;
    Typeface regularTypeface;
    /**
     * Null until vpnServiceConnection receives the binder, and set back to null on disconnect.
     */
    public VpnStateService vpnStateService;
    Typeface boldTypeface;
    /**
     * Set once the bind made in onResume connects; disconnectAndRefresh only stops OpenVPN when
     * this is non-null.
     */
    protected OpenVPNService openVpnService;
    ServiceConnection openVpnConnection;
    SharedPreferences prefs;
    String premiumStatus;
    /**
     * Created in onCreate before the first schedule; the schedule and cancel methods do nothing
     * while it is null.
     */
    Handler handler;
    /**
     * One instance is kept so that removeCallbacks can match the exact runnable that postDelayed
     * queued.
     */
    Runnable inactivityRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_server_feature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Binding is asynchronous, so vpnStateService is only available after onServiceConnected;
        // this bind is undone in onDestroy.
        bindService(new Intent(this, VpnStateService.class), vpnServiceConnection, Context.BIND_AUTO_CREATE);

        // Built once here, but bound in onResume and unbound in onPause, so each resume and pause
        // pair binds and unbinds it once.
        openVpnConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
                openVpnService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        prefs = getSharedPreferences("DATA", MODE_PRIVATE);
        // getString returns the default "" when the key is missing, so a missing status falls to
        // the free-only layout below.
        premiumStatus = prefs.getString("premium_status_Value", "");

        countryPicker = new Country_Flag_Picker.Builder()
                .context(this)

                .listener(this)
                .build();

        backButton = findViewById(R.id.toolbar_back_button);

        refreshButton = findViewById(R.id.toolbar_back_button2);

        boldTypeface = Typeface.createFromAsset(getAssets(), "ptsanswebbold.ttf");

        regularTypeface = Typeface.createFromAsset(getAssets(), "ptsanswebregular.ttf");

        // Only the exact value "1" gets the two-tab premium layout; any other value gets one free
        // page with the tab strip hidden.
        if (premiumStatus != null) {

            if (premiumStatus.equals("1")) {
                final ViewPager viewPager = findViewById(R.id.viewpager);
                ServerPagerAdapter adapter = new ServerPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(adapter);
                TabLayout tabLayout = findViewById(R.id.sliding_tabs);
                tabLayout.setupWithViewPager(viewPager);
            } else {
                final ViewPager viewPager = findViewById(R.id.viewpager);
                FreeServersAdapter adapter = new FreeServersAdapter(getSupportFragmentManager());
                viewPager.setAdapter(adapter);

                TabLayout tabLayout = findViewById(R.id.sliding_tabs);
                tabLayout.setVisibility(View.GONE);
            }
        }

        backButton.setOnClickListener(this::onBackButtonClicked);
        refreshButton.setOnClickListener(this::onRefreshClicked);

        // The no-argument Handler uses the looper of the creating thread, here the main thread, so
        // reloadActivity runs on the UI thread.
        handler = new Handler();
        inactivityRunnable = () -> reloadActivity();

        // First schedule; after this, onUserInteraction cancels and reposts, so the two hours
        // count from the last touch.
        scheduleInactivityTimer();

    }

    private void onBackButtonClicked(View view) {
        // The shared ad counter is written back to "DATA" under Counter_Value, so the increment is
        // stored as well as kept in memory.
        AdConfig.counter++;
        SharedPreferences settings = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        cancelInactivityTimer();

        if (settings != null) {
            SharedPreferences.Editor myEdit = settings.edit();
            if (myEdit != null) {
                myEdit.putInt("Counter_Value", AdConfig.counter).apply();
            }
        }
        finish();
    }

    private void onRefreshClicked(View view) {

        // The first matching case wins: a ready profile uses VpnStateService, a tun/ppp interface
        // uses OpenVPN, a plain network refreshes at once, and no network shows a toast.
        if (VpnProfileControlActivity.isVpnConnectionReady()) {

            AdConfig.counter++;
            SharedPreferences settings = getSharedPreferences("DATA", Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor myEdit = settings.edit();
                if (myEdit != null) {
                    myEdit.putInt("Counter_Value", AdConfig.counter).apply();
                }
            }
            new ConnectedDialogBuilder(this)
                    .setTitle("Already Connected")
                    .setMessage("Disconnect Vpn to Refresh Servers")
                    .setCancelable(true)
                    .setTitleTypeface(boldTypeface)
                    .setMessageTypeface(regularTypeface)
                    .setPositiveButton("OK", dialog -> {

                        // The state is read when OK is pressed, not when the dialog is built;
                        // states other than CONNECTING or CONNECTED leave the dialog open and do
                        // nothing.
                        if (vpnStateService.getState() == VpnStateService.State.CONNECTING) {

                            vpnStateService.disconnect();

                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            // Unlike the CONNECTED branch, no countdown is started here, so this
                            // dialog stays until the user cancels it.
                            progressDialog = new Dialog(this);
                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            progressDialog.setContentView(R.layout.refreshing_data_progress);
                            progressBar = progressDialog.findViewById(R.id.imageDialog);
                            progressBar.setVisibility(View.VISIBLE);
                            progressDialog.setCancelable(true);
                            if (!isFinishing()) {
                                progressDialog.show();
                            }

                            restartLatencyService(this);

                        } else if (vpnStateService.getState() == VpnStateService.State.CONNECTED) {

                            vpnStateService.disconnect();

                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            progressDialog = new Dialog(this);
                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            progressDialog.setContentView(R.layout.refreshing_data_progress);
                            progressBar = progressDialog.findViewById(R.id.imageDialog);
                            progressBar.setVisibility(View.VISIBLE);
                            progressDialog.setCancelable(true);
                            if (!isFinishing()) {
                                progressDialog.show();
                            }

                            // With a 6000 ms total and 1000 ms ticks, onTick is empty and only
                            // onFinish matters: after six seconds it dismisses the dialog, but
                            // only if the screen is still alive and that dialog is still showing.
                            new CountDownTimer(6000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    if (!isFinishing()) {
                                        if (progressDialog != null) {
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                                progressBar.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                            }.start();

                            // The service restart is not delayed by the timer; it starts right
                            // away, while the six-second dialog is still up.
                            restartLatencyService(this);

                        }
                    })
                    .setNegativeButton("CANCEL", Change_Server_Screen::dismissDialog)
                    .build()
                    .show();
        } else if (isVpnInterfaceUp()) {

            new ConnectedDialogBuilder(this)
                    .setTitle("Already Connected")
                    .setMessage("Disconnect Vpn to Refresh Servers")
                    .setCancelable(true)
                    .setTitleTypeface(boldTypeface)
                    .setMessageTypeface(regularTypeface)
                    .setPositiveButton("OK", this::disconnectAndRefresh)
                    .setNegativeButton("CANCEL", Change_Server_Screen::dismissDialog)
                    .build()
                    .show();

        } else if (isInternetConnected()) {

            // No VPN is detected but a network is, so the refresh runs straight away without a
            // confirmation dialog.
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.refreshing_data_progress);
            progressBar = progressDialog.findViewById(R.id.imageDialog);
            progressBar.setVisibility(View.VISIBLE);
            progressDialog.setCancelable(true);
            if (!isFinishing()) {
                progressDialog.show();
            }

            new CountDownTimer(6000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }.start();

            restartLatencyService(this);

        } else {
            Toast.makeText(this, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
        }
    }

    private void disconnectAndRefresh(ConnectedDialog dialog) {

        // The profile is marked disconnected before management is told to stop, and this step runs
        // even if the OpenVPN service is not bound.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (openVpnService != null && openVpnService.getManagement() != null) {
            this.openVpnService.getManagement().stopVPN(false);
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        // From here on, the steps match the plain refresh path: a six-second progress dialog plus
        // an immediate restart of the latency service.
        progressDialog = new Dialog(Change_Server_Screen.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.refreshing_data_progress);
        progressBar = progressDialog.findViewById(R.id.imageDialog);
        progressBar.setVisibility(View.VISIBLE);
        progressDialog.setCancelable(true);
        if (!Change_Server_Screen.this.isFinishing()) {
            progressDialog.show();
        }

        new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }.start();

        restartLatencyService(this);
    }

    /**
     * Static, so the negative button can use it as a method reference; it only dismisses the
     * dialog and changes no state.
     */
    private static void dismissDialog(ConnectedDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void reloadActivity() {
        // Runs after 2 hours without user interaction
        try {
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity; if it throws, only this activity is finished.
            androidx.core.app.ActivityCompat.finishAffinity(this);
        } catch (NullPointerException | IllegalArgumentException e) {
            finish();
            e.printStackTrace();
        }
    }

    /**
     * The parameter is only checked for null; both intents target this screen's context. The
     * service is stopped, then started again with Scenario set to 2, so it gets a fresh start
     * command with that extra.
     */
    public void restartLatencyService(Context activity) {
        if (isInternetConnected()) {
            if (activity != null) {
                Intent serviceIntent = new Intent(Change_Server_Screen.this, Latency_Calculation_Service.class);
                this.stopService(serviceIntent);
                Intent serviceIntent1 = new Intent(Change_Server_Screen.this, Latency_Calculation_Service.class);
                serviceIntent1.putExtra("Scenario", 2);
                this.startService(serviceIntent1);
            }
        } else {
            Toast.makeText(this, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isInternetConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is reported as
        // false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Checks each interface in turn and returns true at the first name containing tun, ppp or
     * pptp. A SocketException from enumeration is logged, and the method returns false.
     */
    public static boolean isVpnInterfaceUp() {
        try {
            String iface = "";
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp())
                    iface = ni.getName();

                Log.d("DEBUG", "IFACE NAME: " + iface);
                if (iface != null && (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp"))) {
                    return true;
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Initialized as a field, so it already exists when onCreate passes it to bindService.
     */
    private final ServiceConnection vpnServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnStateService = ((VpnStateService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnStateService = null;
        }
    };

    @Override
    public void onResume() {

        // Replaces the static picker on every resume, so it always refers to the screen that is
        // currently resumed.
        countryPicker = new Country_Flag_Picker.Builder()
                .context(this)

                .listener(this)
                .build();

        Log.d("OnResume", "onresume");
        // The explicit START_SERVICE action goes with the OpenVPN bind; the matching unbind is in
        // onPause.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE);

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is added only when the superclass saved nothing, so the bundle handed back is
        // never empty.
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bind in onCreate; the inactivity post would otherwise outlive the screen.
        unbindService(vpnServiceConnection);
        cancelInactivityTimer();
        // The static fields may already hold a newer screen's dialog; only this screen's is dropped.
        if (progressDialog != null && ((ContextWrapper) progressDialog.getContext()).getBaseContext() == this) {
            progressDialog = null;
            progressBar = null;
        }
        // Cleared without a check, unlike the dialog, so a newer screen's picker could be dropped
        // here; onResume rebuilds it.
        countryPicker = null;
        super.onDestroy();
    }

    /**
     * Used when the premium status is not "1"; the tab strip is hidden in that layout, so the
     * empty title is never shown.
     */
    private class FreeServersAdapter extends FragmentPagerAdapter {
        public FreeServersAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * getCount reports one page, so only position 0 is requested. Both branches give the same
         * fragment.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new Free_servers();
            } else {
                return new Free_servers();
            }
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return "";
            else
                return null;
        }
    }

    /**
     * Two fixed pages, free at 0 and premium at 1; getCount is 2, so the fallback branch is never
     * reached through the pager.
     */
    public class ServerPagerAdapter extends FragmentPagerAdapter {
        public ServerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new Free_servers();
            } else if (position == 1) {
                return new Premiun_servers_fragment();
            } else {
                return new Free_servers();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // setupWithViewPager uses these strings as the tab labels; any position other than 0
            // or 1 gets no title.
            switch (position) {
                case 0:
                    return "Free Servers";
                case 1:
                    return "Premium Servers";
                default:
                    return null;
            }
        }
    }

    @Override
    public void onCountrySelected(com.mukesh.countrypicker.Country country) {

    }

    @Override
    protected void onPause() {
        // openVpnConnection is set in onCreate, so after that this unbind always runs, matching
        // the bind in onResume.
        if (openVpnConnection != null) {
            unbindService(openVpnConnection);
        }
        // Leaving for another app's activity closes this task affinity at once and stops the
        // timer; leaving within this app only logs.
        if (isOtherAppInForeground(this)) {

            cancelInactivityTimer();
            try {
                androidx.core.app.ActivityCompat.finishAffinity(this);
            } catch (NullPointerException | IllegalArgumentException e) {
                finish();
                e.printStackTrace();
            }

        } else {
            Log.d("Back_Called_Change_server", "Change_server");
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The ad helper runs first; then finish and the superclass's back handling both end the
        // activity.
        AdsUtils.showBackPressAd(this);
        finish();
        super.onBackPressed();
    }

    /**
     * Compares the package of the top activity in the single task that getRunningTasks(1) reports
     * with this app's package. A null context, an empty list or a SecurityException all give
     * false.
     */
    public boolean isOtherAppInForeground(Context context) {
        if (context != null) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

                if (!taskInfo.isEmpty()) {
                    String topActivityPackageName = taskInfo.get(0).topActivity.getPackageName();
                    String myPackageName = context.getPackageName();
                    return !topActivityPackageName.equals(myPackageName);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Cancel before scheduling, so only one inactivity callback is ever queued, no matter how
        // many interactions occur.
        cancelInactivityTimer();
        scheduleInactivityTimer();
    }

    public void cancelInactivityTimer() {
        // Remove the pending callback from the handler
        if (handler != null) {
            handler.removeCallbacks(inactivityRunnable);
        }
    }

    public void scheduleInactivityTimer() {
        // Schedule the inactivityRunnable to run after 2 hours
        if (handler != null) {
            // 2 * 60 * 60 * 1000 = 7,200,000 ms, which fits in an int without overflow.
            handler.postDelayed(inactivityRunnable, 2 * 60 * 60 * 1000); // 2 hours in milliseconds
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
