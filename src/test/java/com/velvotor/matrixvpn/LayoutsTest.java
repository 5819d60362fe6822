/*
 * Builds an AppCompat activity with the app's theme and inflates every XML file in the module's
 * layout folder into a detached FrameLayout parent. The first layout that cannot inflate fails the
 * test, and the failure names it.
 */
package com.velvotor.matrixvpn;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    // Every layout of the app inflates under the app's theme, with the views and libraries it names.
    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The relative path is resolved against the working directory, so the test must run from
        // the module folder.
        for (File file : new File("src/main/res/layout").listFiles()) {
            String name = file.getName().replace(".xml", "");
            try {
                // The id comes by reflection from the R.layout field named like the file. The
                // parent lets layout params resolve, and attachToRoot false keeps the view
                // unattached.
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                // Wrapping the exception adds the layout's name, which the cause alone does not
                // give.
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
