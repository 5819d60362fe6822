/*
 * Opens from a launch intent carrying a "shortcutId" extra and asks the launcher to add a
 * home-screen shortcut to Splash_Screen. On API 26 and later it makes a pinned-shortcut request
 * whose outcome comes back as a broadcast whose action is the shortcut id. On older releases it
 * sends the legacy INSTALL_SHORTCUT broadcast. A ShortcutDenyTask sends "deny" on that same action
 * after two seconds unless a real answer cancels it first. The outcome paths end in
 * finishWithResult, which sets the result, schedules navigation by login state and closes the
 * activity.
 */
package com.velvotor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.velvotor.matrixvpn.Ads_Module.AdsUtils;
import com.velvotor.matrixvpn.Home_Menu_Navigation_Feature.Home_Menu_Navigation_Screen;
import com.velvotor.matrixvpn.My_Base_Activity;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Rate_Us_Feature.VpnProfileControlActivity;
import com.velvotor.matrixvpn.Splash_Feature.Latency_Calculation_Service;
import com.velvotor.matrixvpn.Splash_Feature.Splash_Screen;
import com.velvotor.matrixvpn.Terms_Conditions_Feature.Terms_Conditions_Screen;

import java.util.List;

public class Home_Shortcut_Feature extends My_Base_Activity {
    /**
     * Refreshed from the "isLogin" preference each time finishWithResult runs, so it holds no
     * state between calls.
     */
    boolean loggedIn;
    /**
     * Copied from the "shortcutId" extra, or "NULL" when absent; serves as the shortcut id and as
     * the action of every approve/deny broadcast.
     */
    private String shortcutId;
    /**
     * The private "DATA" file opened in onCreate; finishWithResult reads it, so it must not run
     * before onCreate assigns this.
     */
    SharedPreferences preferences;

    /**
     * Sets RESULT_OK with the outcome under "result", posts a navigation runnable delayed 4000 ms,
     * then finishes at once; the posted runnable still fires later on the current thread's looper,
     * after the activity is gone.
     */
    private void finishWithResult(String result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
       if (isNetworkAvailable()){
           Intent intent=new Intent(Home_Shortcut_Feature.this, Latency_Calculation_Service.class);
           intent.putExtra("Scenario",1);
           startService(intent);
           {
               try {
                   Intent stopServiceIntent = new Intent(this, Stop_Service_On_App_Destroy.class);
                   startService(stopServiceIntent);

               } catch (Exception e) {
                   e.printStackTrace();
               }

               // When neither VPN check reports a connection, Splash_Screen.sharedPrefs is pointed
               // at the default preferences, which ServerCache needs before it will read or write
               // anything.
               if (!VpnProfileControlActivity.isVpnConnectionReady() && !Latency_Calculation_Service.isVpnConnected()){
                   Splash_Screen.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
               }

           }
           Mint.initAndStartSession(this.getApplication(), "YOUR_MINT_API_KEY");

           // A missing "isLogin" counts as false, so a fresh install is sent to
           // Terms_Conditions_Screen and a logged-in user to Home_Menu_Navigation_Screen through
           // AdsUtils.
           loggedIn=preferences.getBoolean("isLogin",false);
           if(!loggedIn) {
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {

                       Intent i= new Intent(Home_Shortcut_Feature.this, Terms_Conditions_Screen.class);
                       startActivity(i);
                   }
               }, 4000);

           }
           else{
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       AdsUtils.navigateWithAd(Home_Shortcut_Feature.this, Home_Menu_Navigation_Screen.class, new Intent());

                   }
               }, 4000);
           }
       }
       else{
           // Offline path: the same login-based navigation, but no services are started and no
           // Mint session begins.
           loggedIn=preferences.getBoolean("isLogin",false);
           if(!loggedIn) {
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {

                       Intent i= new Intent(Home_Shortcut_Feature.this, Terms_Conditions_Screen.class);
                       startActivity(i);
                   }
               }, 4000);}
           else{
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {

                       AdsUtils.navigateWithAd(Home_Shortcut_Feature.this, Home_Menu_Navigation_Screen.class, new Intent());
                   }
               }, 4000);
           }
       }

        // On API 21 and later the task is also removed from recents; older releases just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           finishAndRemoveTask();
        } else {
            finish();
        }
    }
    /**
     * True only when an active network exists and reports connected; no active network, as in
     * airplane mode, gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_shortcut_feature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must precede createShortcut, since the "already exists" path calls finishWithResult
        // synchronously and reads these preferences.
        preferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        String result = getIntent().getStringExtra("shortcutId");
        if (result == null) result = "NULL";
        shortcutId = result;
        // The id is already copied, so the launching intent is cleared.
        setIntent(null);
        createShortcut(this, Splash_Screen.class);

    }

    /**
     * Looks up pinned shortcuts for shortcutId; a match reports "shortcutExists", otherwise it
     * registers the answer receiver, starts the deny timer and requests the pin.
     */
    private void createPinnedShortcut(Context context, Class target) {
        final int ACTIVITY_REQUEST_CODE = 99;
        // Below API 26 or with a null context nothing happens here and the activity stays open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null) {
        } else {
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ShortcutManager mgr = getSystemService(ShortcutManager.class);
                    if (mgr != null && mgr.isRequestPinShortcutSupported()) {
                List<ShortcutInfo> shortcuts = mgr.getPinnedShortcuts();
                boolean exists = false;
                // Stops at the first id match; an empty list leaves exists false, so a request is
                // made.
                for (int i = 0; i < shortcuts.size() && !exists; i++)
                    exists = shortcuts.get(i).getId().equals(shortcutId);

                if (exists) {
                    Toast.makeText(context, String.format("Shortcut %s already exists.", shortcutId), Toast.LENGTH_LONG).show();
                    finishWithResult("shortcutExists");
                } else {
                    // The action equals shortcutId, the same as the receiver's IntentFilter and
                    // the deny task's broadcast, so all three meet on one action.
                    final Intent intent = new Intent(shortcutId);
                    intent.putExtra("msg", "approve");

                    // wait for the approve/deny message and stop the deny timer once it arrives.
                    final AsyncTask<Void, Void, Void> task = new ShortcutDenyTask(2).execute();
                    try {
                        // Registered before requestPinShortcut so the answer cannot arrive
                        // unheard; the first answer unregisters it and cancels the timer, and
                        // cancel(true) interrupts its sleep so no deny follows. A later approval
                        // after the timer's deny is not heard.
                        registerReceiver(new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                unregisterReceiver(this);
                                String result = intent.getStringExtra("msg");
                                if (result == null) result = "NULL";
                                task.cancel(true);
                                finishWithResult(result);
                            }
                        }, new IntentFilter(shortcutId), Context.RECEIVER_EXPORTED);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intentClass = new Intent(context, target);
                    // The launcher will start the target activity with this action set to the
                    // shortcut id.
                    intentClass.setAction(shortcutId);
                    final ShortcutInfo pinShortcutInfo =
                            new android.content.pm.ShortcutInfo.Builder(context, shortcutId)
                                    .setShortLabel(context.getString(R.string.app_name))
                                    .setIcon(Icon.createWithResource(context, R.drawable.app_icon))
                                    .setIntent(intentClass)
                                    .build();

                    // Fired by the launcher when the pin is accepted, delivering "approve" to the
                    // receiver registered above.
                    final PendingIntent pinnedShortcutCallbackIntent =
                            PendingIntent.getBroadcast(context, ACTIVITY_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);

                    // Returns before the user answers; the result arrives only through the
                    // broadcast or the timer's deny.
                    mgr.requestPinShortcut(pinShortcutInfo, pinnedShortcutCallbackIntent.getIntentSender());


                }
            } else finishWithResult("deny");}

            }catch (Exception e){

                e.printStackTrace();

            }

        }

    }

    // sends a "deny" message when no answer has arrived within the delay
    class ShortcutDenyTask extends AsyncTask<Void, Void, Void> {
        /**
         * Seconds times 1000, so ShortcutDenyTask(2) waits 2000 ms.
         */
        final int delayMillis;
         private ShortcutDenyTask(int seconds) {
            delayMillis = seconds * 1000;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendDeny(params);
        }

        /**
         * Sleeps, then broadcasts "deny" on shortcutId; cancel(true) interrupts the sleep, and the
         * exception skips the broadcast.
         */
        protected Void sendDeny(Void... params) {
            try {
                Thread.sleep(delayMillis);
                Intent intent = new Intent(shortcutId);
                intent.putExtra("msg", "deny");
                sendBroadcast(intent);
            } catch(InterruptedException ie) {}
            return null;
        }
    }

    /**
     * Sends the pre-API-26 install broadcast and reports "allow" straight away, with no
     * confirmation from the launcher.
     */
    private void createLegacyShortcut(Activity activity, Class target) {
        // the actual target of the shortcut
        Intent shortcutIntent = new Intent(getApplicationContext(), target);
        // New task, no animation and clear top, so the shortcut opens the target fresh from
        // outside any task.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // create the shortcut
        Intent addIntent = new Intent();
        // notice: INTENT refers to the target, not the intent which triggers this creation.
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
        addIntent.putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(activity, R.drawable.app_icon));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // "duplicate" false asks the launcher not to add a second copy of the shortcut.
        addIntent.putExtra("duplicate", false);
        activity.sendBroadcast(addIntent);
        // report the result and finish this activity.
        Toast.makeText(activity, "Created pre-api26 shortcut", Toast.LENGTH_LONG).show();
        finishWithResult("allow");
    }

    /**
     * Chooses the pinned route on API 26 and later, the legacy broadcast otherwise.
     */
    private void addShortcut(Activity activity, Class target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createPinnedShortcut(activity, target);
        } else {
            createLegacyShortcut(activity, target);
        }
    }


    private void createShortcut(Activity activity, Class target) {
        addShortcut(activity, target);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
