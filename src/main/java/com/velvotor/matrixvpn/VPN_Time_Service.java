/*
 * Records the moment the service is created in a static field and formats the time since then as
 * "HHh:MMm:SSs" on request. The statics outlive the service instance, so a caller can stop the
 * service and still read the elapsed time. Each call to getElapsedTime also refreshes currentTime,
 * which the disconnection screen reads right afterwards.
 */
package com.velvotor.matrixvpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class VPN_Time_Service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only started and stopped.
        return null;
    }

    static Date startTime;
    static Date currentTime;
    public static String elapsedText;

    @Override
    public void onCreate() {

        // The service is being created
        super.onCreate();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        // Overwritten each time the service is created, so a new start after a stop begins a fresh
        // count.
        startTime = calendar.getTime();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public static String getElapsedTime() {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        currentTime = calendar.getTime();

        if (startTime != null && currentTime != null) {
            long diff = currentTime.getTime() - startTime.getTime();
            long second = TimeUnit.MILLISECONDS.toSeconds(diff);
            long minute = TimeUnit.MILLISECONDS.toMinutes(diff);
            long hour = TimeUnit.MILLISECONDS.toHours(diff);

            // Calculate remaining seconds after subtracting minutes
            long remainingSecond = second >= 60 ? second % 60 : second;

            // Calculate remaining minutes after subtracting hours
            long remainingMinute = minute >= 60 ? minute % 60 : minute;

            elapsedText = padTwoDigits(hour) + "h:" + padTwoDigits(remainingMinute) +
                    "m:" + padTwoDigits(remainingSecond) + "s";
        }

        // When startTime is null, this returns the previously stored text, which is null before
        // the first successful call.
        return elapsedText;
    }

    /**
     * One digit gets a leading zero, e.g. 3 becomes "03"; two characters pass through, and three
     * or more, such as 100 hours, become "00".
     */
    public static String padTwoDigits(long value) {
        if (String.valueOf(value).length() == 0) {
            return "00";
        } else if (String.valueOf(value).length() == 1) {
            return "0" + value;
        } else if (String.valueOf(value).length() == 2) {
            return String.valueOf(value);
        } else {
            return "00";
        }
    }
}
