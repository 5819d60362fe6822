/*
 * Lists installed apps so the user can tick them, with a select-all checkbox whose state is stored
 * under PREF_ENABLED_ALL through ProxyAppsPrefs. onCreate starts LoadAppsTask. The task shows a
 * non-cancelable dialog, collects apps on a pool thread with getEligibleApps, then hands them to
 * ProxyAppsAdapter on the main thread. An idle callback on a main-thread Handler closes the task
 * after two hours without touch, and onPause closes it when another package's activity is on top.
 * Caught exceptions go to logException, which reports them to Firebase Analytics and Flurry.
 */
package com.velvotor.matrixvpn.Proxy_Apps_Feature;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvotor.matrixvpn.My_Base_Activity;
import com.velvotor.matrixvpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Proxy_Apps_Screen extends My_Base_Activity{

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProxyAppsAdapter adapter;
    ImageView backButton;
    /**
     * Static, so it is shared by every instance of this screen. It is assigned in onCreate before
     * restoreSelection reads it.
     */
    static CheckBox allCheckBox;
    /**
     * Created in LoadAppsTask.onPreExecute. dismissDialog hides it but keeps the reference, while
     * onPause and onDestroy also set it to null.
     */
    Dialog loadingDialog;
    ProgressBar progressBar;
    Bundle analyticsBundle;
    FirebaseAnalytics firebaseAnalytics;
    // idle timer
    Handler idleHandler;
    /**
     * resetIdleTimer posts this instance and cancelIdleTimer removes it. removeCallbacks matches
     * by instance, so it must be created only once.
     */
    Runnable idleRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy_apps_feature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Assigned before the task starts, because logException may run on the pool thread from
        // getEligibleApps and reads this field.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // Configures Flurry with verbose logging and uncaught-exception capture before any
        // FlurryAgent.logEvent call in logException.
        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.withLogEnabled(true);
        builder.withCaptureUncaughtExceptions(true).withLogLevel(Log.VERBOSE)
                .build(Proxy_Apps_Screen.this, "YOUR_FLURRY_API_KEY");


        // fires after a long time without user interaction
        idleHandler = new Handler();
        // Runs on the main thread, because the Handler is bound to the looper of the thread
        // running onCreate.
        idleRunnable  = () -> {
              recreateSafely();
        };
        resetIdleTimer();
        // onPreExecute runs synchronously here on the main thread, so loadingDialog exists before
        // the code below runs. onPostExecute is posted to the main thread, so it runs only after
        // onCreate returns, when adapter is already set.
        new LoadAppsTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        allCheckBox = findViewById(R.id.chkAll);
        backButton = findViewById (R.id.proxy_apps_back_pressed);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Removes the pending idle callback so it cannot fire after the user has chosen to
                // leave.
                cancelIdleTimer();
                onBackPressed();
            }
        });

        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean allChecked) {
                // Both branches only save the flag and ask the adapter to rebind every row; no
                // value is passed to the adapter.
                if (allChecked) {
                    ProxyAppsPrefs.setBooleanPref("PREF_ENABLED_ALL", true, getApplicationContext());
                    adapter.notifyDataSetChanged();
                } else {
                    ProxyAppsPrefs.setBooleanPref("PREF_ENABLED_ALL", false, getApplicationContext());
                    adapter.notifyDataSetChanged();
                }
            }
        });


        // use a linear layout manager
        recyclerView = findViewById(R.id.proxy_recyclerView);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration( new DividerItemDecoration(this));
        // specify an adapter
        adapter = new ProxyAppsAdapter(getApplicationContext(), null);
        recyclerView.setAdapter(adapter);

        // Must run after the adapter is assigned, because setChecked fires the listener above,
        // which calls adapter.notifyDataSetChanged.
        restoreSelection();

    }
    /**
     * Finishes this activity and the activities below it in the task that share its affinity. If
     * that throws one of the two caught exceptions, the error is reported and only this activity
     * finishes.
     */
    private void recreateSafely()
    {  try{
            androidx.core.app.ActivityCompat.finishAffinity(this);
            Log.d("Ilde_State", "unexpected");
    }catch (NullPointerException | IllegalArgumentException e){
           logException(e.getMessage());
            finish();
            Log.d("Ilde_State2", "unexpected");
            e.printStackTrace();
        }
    }
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // user interaction restarts the idle timer
        cancelIdleTimer();
        resetIdleTimer();
        Log.d("Interacted", "Proxy_INTERACTED");
    }
    public void cancelIdleTimer() {
        if (idleHandler!= null)
            idleHandler.removeCallbacks(idleRunnable);
    }
    public void resetIdleTimer() {
        if (idleHandler != null) {
            idleHandler.postDelayed(idleRunnable, 7200000);// 2 hours without user interaction
        }
    }


    @Override
    protected void onResume() {
            super.onResume();
    }
    /**
     * PREF_ENABLED_ALL defaults to true, so on first run the box is ticked. When the stored value
     * is false, the box keeps its layout state. The CSV is parsed only when it is non-empty, so a
     * stored "a,b" gives the adapter {"a","b",""}.
     */
    private void restoreSelection() {
        // restore whether we are selecting all
        boolean enableAll  = ProxyAppsPrefs.getBooleanPref("PREF_ENABLED_ALL", true, getApplicationContext());
        if(enableAll)
            allCheckBox.setChecked(enableAll);

        // restore app package checked
        String tickedAppPackagesCSV = ProxyAppsPrefs.getStringPref("TICKED_APP_PACKAGES", "", getApplicationContext());
        if (tickedAppPackagesCSV.equals("")) return;
        adapter.setTickedPackages(ProxyAppsPrefs.parsePackageSet(tickedAppPackagesCSV));
    }

    @Override
    protected void onPause() {
        // When another package's activity is on top, the whole task is closed rather than just
        // paused. Otherwise only the loading dialog is dismissed.
        if(isAppInBackground(this)) {
            cancelIdleTimer();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            Log.d("Back_Called", "send");
          try{
                androidx.core.app.ActivityCompat.finishAffinity(this);
                Log.d("Ilde_State", "unexpected");
        }catch (NullPointerException | IllegalArgumentException e) {
              logException(e.getMessage());
                finish();
                Log.d("Ilde_State2", "unexpected");
                e.printStackTrace();
            }
        }
        else
        {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            Log.d("Back_Called_2", "send_no");
        }
        super.onPause();
    }

    /**
     * Checks only the top task's top activity and returns true when it belongs to a different
     * package. It returns false for a null context, an empty task list, or a SecurityException
     * from getRunningTasks.
     */
    private boolean isAppInBackground(Context context) {
        if (context != null) {
           try{
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (!taskList.isEmpty() && !taskList.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }catch (SecurityException e){
               logException(e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        // Removes the idle callback so it cannot fire after destruction, and dismisses the dialog
        // so it is not left attached to a destroyed activity.
        cancelIdleTimer();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            if(progressBar !=null)
            {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the LoadAppsTask worker thread. The system "android" package is added first, with
     * no checks, when it is found. Each installed app then qualifies only if it holds INTERNET,
     * does not share the system package's uid, and is not in the exclusion list. If the system
     * package is missing, uidOSAndroid stays 0, so apps running as uid 0 are dropped instead.
     */
    public List<ApplicationInfo> getEligibleApps(Context context) {
        List<String> blackListApps = new ArrayList<String>();
        blackListApps.clear();
        blackListApps.add("com.google.android.gm");
        blackListApps.add("com.microsoft.office.outlook");
        blackListApps.add("com.yahoo.mobile.client.android.mail");
        blackListApps.add("com.samsung.android.email.provider");
        blackListApps.add("com.my.mail");
        blackListApps.add("com.tencent.androidqqmail");
        blackListApps.add("com.netease.mail");
        blackListApps.add("com.netease.mobimail");
        blackListApps.add("com.corp21cn.mail189");
        blackListApps.add("com.alibaba.cloudmail");
        blackListApps.add("com.asiainfo.android");
        blackListApps.add("com.sina.mail.free");
        blackListApps.add("com.sohu.mail.client.cordova");
        blackListApps.add("com.dv.adm");
        blackListApps.add("com.ap.transmission.btc");
        blackListApps.add("com.halle.torrentdownloader");
        blackListApps.add("com.bittorrent.client");
        blackListApps.add("com.better.app.torrent");
        blackListApps.add("co.we.torrent");
        blackListApps.add("com.vuze.torrent.downloader");
        blackListApps.add("cn.sddman.downloadllsts");
        blackListApps.add("cn.babayu.hotvideoe");
        blackListApps.add("com.bt.star");
        blackListApps.add("com.checketry.downloadmanager");
        blackListApps.add("com.frostwire.android");
        blackListApps.add("org.proninyaroslav.libretorrent");
        blackListApps.add("intelligems.torrdroid");
        blackListApps.add("org.transdroid.lite");
        blackListApps.add("hu.tagsoft.ttorrent.lite");
        final PackageManager pm = context.getPackageManager();

        // get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> eligibleApplications = new ArrayList<ApplicationInfo>();
        //For android os
        int uidOSAndroid = 0;
        try {
            ApplicationInfo appOSAndroid = pm.getApplicationInfo("android", PackageManager.GET_META_DATA);
            int uid = appOSAndroid.uid;
            eligibleApplications.add(appOSAndroid);
            uidOSAndroid = uid;
        }catch (PackageManager.NameNotFoundException e) {
            logException(e.getMessage());
        }

        for (ApplicationInfo applicationInfo : packages) {
            // checkPermission reports only whether the permission is granted, so an app that
            // requests INTERNET without a grant is left out.
            final boolean isAppHasInternetPermission = pm.checkPermission(Manifest.permission.INTERNET, applicationInfo.packageName) == PackageManager.PERMISSION_GRANTED;
            // app shares the uid of the android system package
            final boolean isSystemPackage = applicationInfo.uid == uidOSAndroid;
            boolean isEligible = false;
            if (isAppHasInternetPermission && !isSystemPackage) {
                if(!blackListApps.contains(applicationInfo.packageName))
                {
                    isEligible = true;
                }
            }
            if (isEligible) {
                eligibleApplications.add(applicationInfo);
            }
        }
        // Sorts by the label the PackageManager gives each app. The system package therefore moves
        // to its alphabetical place instead of staying first.
        Collections.sort(eligibleApplications, new ApplicationInfo.DisplayNameComparator(pm));
        return eligibleApplications;
    }

    /**
     * Each reporter has its own try block, so a failure in the Firebase reporting does not stop
     * the Flurry event. "" + message turns a null message into the text "null" for Firebase, while
     * Flurry receives the raw value.
     */
    public void logException(String message) {
        try {
            analyticsBundle = new Bundle();
            analyticsBundle.putString("miscellaneous_exception_vpn_proxy_Screen", "" + message);
            if (firebaseAnalytics != null && analyticsBundle != null) {
                firebaseAnalytics.logEvent("miscellaneous_exception_vpn_proxy_Screen" , analyticsBundle);
                firebaseAnalytics.setUserProperty("miscellaneous_exception_vpn_proxy_Screen" , "0");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            FlurryAgent.setVersionName("");
            Map<String, String> params = new HashMap<>();
            params.put("miscellaneous_exception_vpn_proxy_Screen", message );
            FlurryAgent.logEvent("miscellaneous_exception_vpn_proxy_Screen", params);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Started on THREAD_POOL_EXECUTOR from onCreate. As an inner class it reads and writes the
     * activity's loadingDialog, progressBar and adapter fields.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<ApplicationInfo>> {

        private Context context;

        LoadAppsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new Dialog(Proxy_Apps_Screen.this);
            loadingDialog.setContentView(R.layout.getting_all_proxy_apps);
            progressBar = loadingDialog.findViewById(R.id.imageDialog);
            progressBar.setVisibility(View.VISIBLE);
            loadingDialog.setCancelable(false);
            if(!isFinishing()) {
                loadingDialog.show();
            }
        }

        @Override
        protected List<ApplicationInfo> doInBackground(final Void... args) {
            return loadApps(args);
        }

        protected List<ApplicationInfo> loadApps(final Void... args) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Uses the application context stored in the constructor rather than the activity.
            return getEligibleApps(context);
        }

        @Override
        protected void onPostExecute(final List<ApplicationInfo> apps) {
            onAppsLoaded(apps);
        }

        /**
         * Runs on the main thread, so runOnUiThread executes dismissDialog at once instead of
         * posting it. The rows are refreshed before the dialog is hidden.
         */
        protected void onAppsLoaded(final List<ApplicationInfo> apps) {
            super.onPostExecute(apps);
            adapter.setApps(apps); // hand the loaded apps to the adapter
            adapter.notifyDataSetChanged(); // refresh the list
            runOnUiThread(this::dismissDialog);
        }

        private void dismissDialog() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Draws one divider under each visible child, across the RecyclerView's width minus its left
     * and right padding.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerItemDecoration(Context context) {
            divider = context.getResources().getDrawable(R.drawable.recyclerview_list_divider);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // For a child with bottom 200, bottomMargin 4 and a drawable of intrinsic height
                // 2, the divider bounds run from top 204 to bottom 206.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}
