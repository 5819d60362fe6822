/*
 * Tests the proxy-apps screen. Four packages are installed in Robolectric's package manager, and
 * the screen is opened three times from the home menu. Each time, the rows its RecyclerView lays
 * out are read as a map from label to checkbox. Ticks changed on one open must show on the next,
 * which proves they are stored. The last open checks that the lifecycle removes the idle callback.
 * open waits for the list to fill and the loading dialog to close before any row is read.
 */
package com.velvotor.matrixvpn.Proxy_Apps_Feature;

import static com.velvotor.matrixvpn.HomeMenuRun.app;
import static com.velvotor.matrixvpn.HomeMenuRun.openFromHomeMenu;
import static com.velvotor.matrixvpn.HomeMenuRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvotor.matrixvpn.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import replacement.ReplacementServer;

// The proxy-apps job: the installed apps that may use the internet, sorted, without the blacklist;
// "select all" and single ticks kept for the next open.
@RunWith(RobolectricTestRunner.class)
public class ProxyAppsScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ReplacementServer.start();
    }

    @Test
    public void listsInternetAppsSortedWithoutBlacklist_ticksKeptOnNextOpen_backLeavesNoIdleCallback() {
        // Each package gets its own uid; these four, plus the app under test, are what the screen
        // can list.
        install("org.example.weather", "Weather", 10101, true);
        install("org.example.browser", "Browser", 10102, true);
        install("org.example.notes", "Notes", 10103, false); // no internet permission
        install("com.google.android.gm", "Gmail", 10104, true); // on the blacklist

        ActivityController<Proxy_Apps_Screen> screen = open();
        // rows keeps the on-screen order in a LinkedHashMap, so comparing its key list checks the
        // order as well as which apps appear; one of the three labels is the app under test
        // itself.
        Map<String, CheckBox> rows = rows(screen.get());
        // Sorted by label, this app among them; no app without internet, none on the blacklist.
        assertEquals(Arrays.asList("Browser", "MatrixVPN", "Weather"), new ArrayList<>(rows.keySet()));
        // With no stored choice, select-all starts ticked and every row with it.
        assertTrue(allTicked(screen.get()));
        assertTrue(rows.values().stream().allMatch(CheckBox::isChecked));

        // performClick toggles the checkbox as a tap would.
        rows.get("Weather").performClick(); // unticking one app ends "select all"
        assertFalse(allTicked(screen.get()));
        // close uses the screen's own back button and then destroys the activity, so the ticks
        // must survive the destroy to show on the next open.
        close(screen);

        screen = open();
        rows = rows(screen.get());
        // After the reopen, only the unticked app is off, and select-all stays off.
        assertFalse(allTicked(screen.get()));
        assertFalse(rows.get("Weather").isChecked());
        assertTrue(rows.get("Browser").isChecked());
        // Ticking select-all again must tick every row, as the next open shows.
        screen.get().findViewById(R.id.chkAll).performClick();
        close(screen);

        screen = open();
        assertTrue(allTicked(screen.get()));
        assertTrue(rows(screen.get()).values().stream().allMatch(CheckBox::isChecked));

        // The system back leaves the screen; its two-hour idle callback must not outlive it.
        screen.get().onBackPressed();
        // onBackPressed alone does not destroy the activity here, so the controller runs the
        // lifecycle before the handler is checked.
        screen.pause().stop().destroy();
        assertFalse(screen.get().idleHandler.hasCallbacks(screen.get().idleRunnable));
    }

    private static void install(String packageName, String label, int uid, boolean internet) {
        // With internet false, requestedPermissions stays null, so the package requests nothing at
        // all. When true, the permission is both requested and flagged as granted.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // nonLocalizedLabel is the label the package manager reports, and it is the text the row
        // shows.
        info.applicationInfo.nonLocalizedLabel = label;
        if (internet) {
            info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        // Registers the package so that queries for installed packages return it.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static ActivityController<Proxy_Apps_Screen> open() {
        ActivityController<Proxy_Apps_Screen> screen = openFromHomeMenu(R.id.menu_proxy_apps, Proxy_Apps_Screen.class);
        RecyclerView list = screen.get().findViewById(R.id.proxy_recyclerView);
        // Loading runs asynchronously behind a dialog. A non-empty adapter alone could be read
        // mid-load, so the wait also needs the dialog closed.
        waitFor("the apps", () -> list.getAdapter().getItemCount() > 0 && !screen.get().loadingDialog.isShowing());
        return screen;
    }

    private static void close(ActivityController<Proxy_Apps_Screen> screen) {
        // Uses the screen's back button, not the system back.
        screen.get().findViewById(R.id.proxy_apps_back_pressed).performClick();
        screen.pause().stop().destroy();
    }

    private static boolean allTicked(Proxy_Apps_Screen screen) {
        // chkAll is the select-all box.
        return ((CheckBox) screen.findViewById(R.id.chkAll)).isChecked();
    }

    // The rows as laid out: each app's label and its tick.
    private static Map<String, CheckBox> rows(Proxy_Apps_Screen screen) {
        RecyclerView list = screen.findViewById(R.id.proxy_recyclerView);
        // Until it is measured and laid out, the RecyclerView has no child rows. The 1080 by 10000
        // pixel size is large enough to lay out every row at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        Map<String, CheckBox> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.proxy_app_name)).getText().toString(), row.findViewById(R.id.proxy_app_check));
        }
        // Fails if a row was not laid out, or if two rows share a label, since a repeated label
        // overwrites its map entry.
        assertEquals(list.getAdapter().getItemCount(), rows.size());
        return rows;
    }
}
