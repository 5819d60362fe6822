/*
 * Shows a portrait-locked info screen with a fixed version label and a back button, and closes the
 * app's task stack once the user has been idle for two hours. One Handler and one Runnable make up
 * the idle timer: onCreate starts it, each user interaction cancels and restarts it, and onDestroy
 * cancels it. Leaving through the back button also increments the shared AdConfig click counter
 * and saves it. When the screen pauses while another app's activity is on top, the task stack is
 * closed straight away.
 */
package com.velvotor.matrixvpn.About_Us_Feature;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvotor.matrixvpn.Ads_Module.AdConfig;
import com.velvotor.matrixvpn.R;

import java.util.List;

public class About_Us_Screen extends AppCompatActivity {
    ImageView backButton;
    TextView descriptionView;
    Handler handler;
    Runnable idleRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about__us_feature);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The handler must exist before startIdleTimer runs, because both timer methods do nothing
        // while it is null.
        this.handler = new Handler();
        this.idleRunnable = () -> onIdleTimeout();
        startIdleTimer();
        this.descriptionView = findViewById(R.id.textViewdescription2);
        Log.d("Version_Code", "  " + 126 + "           " + "1.2.6");
        if ("1.2.6".equals("")) {
            this.descriptionView.setText("v 0.7.0");
        } else {
            this.descriptionView.setText("1.2.6");
        }
        this.backButton = findViewById(R.id.back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                About_Us_Screen.this.cancelIdleTimer();
                // Increments the static counter shared with the ads code and saves it under
                // "Counter_Value" in the "DATA" preferences, so the count survives a restart.
                AdConfig.clickCounter++;
                SharedPreferences sharedPref = About_Us_Screen.this.getSharedPreferences("DATA", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (editor != null) {
                        editor.putInt("Counter_Value", AdConfig.clickCounter).apply();
                    }
                }
                About_Us_Screen.this.onBackPressed();
            }
        });
    }

    /**
     * Runs when the idle timer fires. It closes every activity of this task, and falls back to
     * closing only this one if that call throws.
     */
    private void onIdleTimeout() {
        try {
            androidx.core.app.ActivityCompat.finishAffinity(this);
            Log.d("Ilde_State", "unexpected");
        } catch (NullPointerException | IllegalArgumentException e) {
            finish();
            Log.d("Ilde_State2", "unexpected");
            e.printStackTrace();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Cancelling before restarting leaves exactly one pending idle callback, so the two hours
        // are counted from the latest interaction.
        cancelIdleTimer();
        startIdleTimer();
        Log.d("Interacted", "HOME_INTERACTED");
    }


    public void cancelIdleTimer() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.idleRunnable);
        }
    }

    public void startIdleTimer() {
        if (this.handler != null) {
            // 7,200,000 ms is 2 hours (7,200 s).
            this.handler.postDelayed(this.idleRunnable, 7200000);
        }
    }

    @Override
    protected void onPause() {
        // Checked before super.onPause. When another app is on top, the timer is cancelled and the
        // task is closed rather than left in the background.
        if (isOtherAppForeground(this)) {
            cancelIdleTimer();
            try {
                androidx.core.app.ActivityCompat.finishAffinity(this);
                Log.d("Ilde_State", "unexpected");
            } catch (NullPointerException | IllegalArgumentException e) {
                finish();
                Log.d("Ilde_State2", "unexpected");
                e.printStackTrace();
            }
        } else {
            Log.d("Back_Called_2", "send_no");
        }
        super.onPause();
    }

    /**
     * Reads the most recent running task and reports true only when its top activity belongs to a
     * different package. A null context, an empty list or a SecurityException all give false.
     */
    private boolean isOtherAppForeground(Context context) {
        if (context != null) {
            try {
                List<ActivityManager.RunningTaskInfo> recentTasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
                if (!recentTasks.isEmpty() && !recentTasks.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending callback so the idle timeout cannot fire after this activity is
        // gone.
        cancelIdleTimer();
        super.onDestroy();
    }
}
