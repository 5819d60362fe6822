import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.angads25.toggle.LabeledSwitch;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import replacement.ReplacementServer;

/**
 * The start: runs the app under Robolectric and does the host's part, as Android would. Robolectric only records
 * startActivity, startService and stopService; this carries them out, lets time pass (in step with the real clock,
 * so the app's threads and its Handler delays keep their order), and takes the user's steps from the command line.
 * Run by scripts/start.sh; not a test (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Start.TaskShadow.class, Start.BindShadow.class})
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.steps", String.join("\n", args));
        // Robolectric's own switch: bindService creates the service, calls onBind and hands the binder over.
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** finishAffinity and finishAndRemoveTask end the whole task (Robolectric finishes only the one activity). */
    @Implements(Activity.class)
    public static class TaskShadow extends ShadowActivity {
        @Implementation
        protected void finishAffinity() {
            taskEnd = 1;
            super.finishAffinity();
        }

        @Implementation
        protected void finishAndRemoveTask() {
            taskEnd = 2;
            super.finishAndRemoveTask();
        }
    }

    /** 1: the task's activities finish; 2: also the task is removed, which started services hear of. */
    static int taskEnd;

    /** Robolectric lists each bindService among the started services too; the binds are noted to tell them apart. */
    @Implements(Instrumentation.class)
    public static class BindShadow extends ShadowInstrumentation {
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            binds.add(intent);
            return super.bindService(intent, connection, flags);
        }

        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            binds.add(intent);
            return super.bindService(intent, flags, executor, connection);
        }
    }

    static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());

    /** An activity of the task, the intent that started it, and who waits for its result. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity caller;
        int requestCode;
        boolean stopped;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Entry> task = new ArrayList<>();
    final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    int startId;
    int screens;
    int toasts;
    String shown = "";
    final long began = SystemClock.uptimeMillis();
    final long realStart = System.nanoTime();

    @Test
    public void start() throws Exception {
        ReplacementServer.start();
        File dir = new File("screens");
        dir.mkdirs();
        for (File f : dir.listFiles((d, name) -> name.endsWith(".png"))) {
            f.delete();
        }
        installApps();
        launch();
        for (String step : System.getProperty("start.steps").split("\n")) {
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                step(step.split(":", 3));
                show();
            }
        }
    }

    /** The phone's other apps: two that use the network, one that does not, and a mail app on the app's block list. */
    void installApps() {
        String[][] apps = {{"com.example.browser", "Browser", "y"}, {"com.example.weather", "Weather", "y"},
                {"com.example.notes", "Notes", "n"}, {"com.google.android.gm", "Mail", "y"}};
        for (int i = 0; i < apps.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = apps[i][0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = apps[i][0];
            info.applicationInfo.uid = 10100 + i;
            info.applicationInfo.nonLocalizedLabel = apps[i][1];
            if (apps[i][2].equals("y")) {
                info.requestedPermissions = new String[] {android.Manifest.permission.INTERNET};
                info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
            }
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** The launcher starts the manifest's MAIN/LAUNCHER activity; then the start-up runs its course. */
    void launch() throws Exception {
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        run(12000);
    }

    void step(String[] s) throws Exception {
        switch (s[0]) {
            case "tap":
                click(find(s.length > 2 ? s[1] + ":" + s[2] : s[1]));
                break;
            case "row":
                View list = find(s[1]);
                int index = Integer.parseInt(s[2]);
                if (list instanceof RecyclerView) {
                    ((RecyclerView) list).scrollToPosition(index);
                    run(100);
                    click(((RecyclerView) list).findViewHolderForAdapterPosition(index).itemView);
                } else {
                    click(clickable(list).get(index));
                }
                break;
            case "type":
                View target = find(s[1]);
                if (target instanceof RatingBar) {
                    // The user touches the star that many from the left (towards its right edge, so it counts whole).
                    RatingBar bar = (RatingBar) target;
                    float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                            * (Float.parseFloat(s[2]) - 0.25f) / bar.getNumStars();
                    long now = SystemClock.uptimeMillis();
                    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
                    bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
                    break;
                }
                TextView field = (TextView) target;
                field.requestFocus();
                field.setText(s[2]);
                break;
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().controller.get().onBackPressed();
                }
                break;
            case "wait":
                run(Math.round(Double.parseDouble(s[1]) * 1000));
                return;
            case "restart":
                // As when the user swipes the app away and opens it again: the process and its data stay.
                taskEnd = 2;
                run(100);
                launch();
                return;
            default:
                throw new IllegalArgumentException("unknown step " + s[0] + " (tap, row, type, back, wait, restart)");
        }
        run(1000);
    }

    /**
     * Lets time pass in steps of up to 100 ms, carrying out after each what the app asked of its host. The clock
     * follows the real one and is never ahead of it, so the app's threads and its Handler delays keep their order.
     */
    void run(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long behind = (System.nanoTime() - realStart) / 1_000_000 - (SystemClock.uptimeMillis() - began);
            if (behind <= 0) {
                Thread.sleep(10);
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(Math.min(100, behind), end - SystemClock.uptimeMillis())));
            host();
            if (!key().equals(shown)) {
                show();
            }
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    void host() throws Exception {
        startServices();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(resolve(intent, false));
            if (service != null) {
                service.destroy();
            }
        }
        services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);

        // Robolectric hands out the newest start first; they are carried out in the order the app made them. Carrying
        // one out may start others, so this goes on pass after pass until no start is left.
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        do {
            starts.clear();
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                starts.add(0, next);
            }
            for (ShadowActivity.IntentForResult started : starts) {
                if (started.intent.filterEquals(android.net.VpnService.prepare(app))) {
                    // The system's VPN consent dialog: the user accepts it.
                    shadowOf(top().controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
                    continue;
                }
                // Robolectric does not record who asked; a result goes to the activity in front.
                startActivity(started.intent, task.isEmpty() ? null : top().controller.get(), started.requestCode);
            }
        } while (!starts.isEmpty());
        shadowOf(app).clearNextStartedActivities();

        if (taskEnd != 0) {
            for (Entry e : task) {
                e.controller.get().finish();
            }
            if (taskEnd == 2 && !task.isEmpty()) {
                startServices();
                for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
                    service.get().onTaskRemoved(task.get(0).intent);
                }
            }
            taskEnd = 0;
        }
        finishActivities();
    }

    void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName name = binds.remove(intent) ? null : resolve(intent, false);
            if (name == null) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void startActivity(Intent intent, Activity caller, int requestCode) throws Exception {
        ComponentName name = resolve(intent, true);
        if (name == null) {
            return;
        }
        int flags = intent.getFlags();
        for (int i = task.size() - 1; i >= 0; i--) {
            Activity activity = task.get(i).controller.get();
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                activity.finish();
            } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && activity.getClass().getName().equals(name.getClassName())) {
                for (int j = i; j < task.size(); j++) {
                    task.get(j).controller.get().finish();
                }
                break;
            }
        }
        Entry previous = task.isEmpty() ? null : top();
        if (previous != null && !previous.stopped) {
            previous.controller.pause();
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(Class.forName(name.getClassName()).asSubclass(Activity.class),
                new Intent(intent).setComponent(name)).setup();
        task.add(entry);
        if (previous != null && !previous.stopped) {
            previous.controller.stop();
            previous.stopped = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        show();
    }

    /** Finished activities leave the task; their results go back; the activity now on top resumes. */
    void finishActivities() {
        List<Entry> finished = new ArrayList<>();
        for (Entry e : task) {
            if (e.controller.get().isFinishing()) {
                finished.add(e);
            }
        }
        if (finished.isEmpty()) {
            return;
        }
        for (Entry e : finished) {
            if (!e.stopped) {
                e.controller.pause();
            }
            task.remove(e);
            if (e.requestCode >= 0 && e.caller != null && !e.caller.isFinishing()) {
                ShadowActivity result = shadowOf(e.controller.get());
                shadowOf(e.caller).receiveResult(e.intent, result.getResultCode(), result.getResultIntent());
            }
        }
        if (!task.isEmpty() && top().stopped) {
            top().controller.restart().resume();
            top().stopped = false;
        }
        for (Entry e : finished) {
            if (!e.stopped) {
                e.controller.stop();
            }
            e.controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's component for the intent, or null (with a note) when it is none of the app's. */
    ComponentName resolve(Intent intent, boolean activity) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = activity ? app.getPackageManager().resolveActivity(intent, 0) : app.getPackageManager().resolveService(intent, 0);
            if (info != null) {
                name = activity ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                        : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
        }
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            System.out.println("   outside the app: " + intent);
            return null;
        }
        return name;
    }

    Entry top() {
        return task.get(task.size() - 1);
    }

    /** The dialogs showing over the activity in front, lowest first. */
    List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !task.isEmpty() && activityOf(dialog.getContext()) == top().controller.get()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    Dialog topDialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** What is in front: the activity and its dialogs. */
    String key() {
        if (task.isEmpty()) {
            return "home";
        }
        StringBuilder key = new StringBuilder().append(System.identityHashCode(top().controller.get()));
        for (Dialog dialog : dialogs()) {
            key.append(' ').append(System.identityHashCode(dialog));
        }
        return key.toString();
    }

    /** Prints the screen in front with its visible texts and saves it as screens/NN-Activity.png. */
    void show() {
        shown = key();
        if (task.isEmpty()) {
            System.out.println(String.format("== %.1fs  no activity of the app in front (the phone's home screen)", seconds()));
            return;
        }
        Activity activity = top().controller.get();
        String name = activity.getClass().getSimpleName();
        File png = new File("screens", String.format("%02d-%s.png", ++screens, name));
        // Drawn first: a drawing also moves on what scrolls (a pager's page, say), as a frame on the phone would.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        StringBuilder texts = new StringBuilder();
        describe(decor, texts);
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, vertical == Gravity.TOP ? 0
                    : vertical == Gravity.BOTTOM ? bitmap.getHeight() - window.getHeight() : (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            texts.append("\n   dialog ").append(dialog.getClass().getSimpleName()).append(':');
            describe(window, texts);
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println(String.format("== %.1fs  %s  (%s)%s", seconds(), name, png, texts));
    }

    double seconds() {
        return (SystemClock.uptimeMillis() - began) / 1000.0;
    }

    /** Texts on screen, with their view's id name, the ids of other views that take a tap or a touch, and [x] or [ ] for what is ticked or not. */
    void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = idName(view.getId());
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        Boolean ticked = view instanceof CompoundButton ? (Boolean) ((CompoundButton) view).isChecked()
                : view instanceof LabeledSwitch ? (Boolean) ((LabeledSwitch) view).isOn() : null;
        String state = ticked == null ? "" : ticked ? "[x] " : "[ ] ";
        if (text.length() > 0) {
            String line = text.toString().replaceAll("\\s+", " ").trim();
            out.append("\n   ").append(state).append(id == null ? "" : id + ": ").append('"')
                    .append(line.length() > 100 ? line.substring(0, 100) + "..." : line).append('"');
        } else if (ticked != null) {
            out.append("\n   ").append(state).append(id == null ? "" : id);
        } else if (id != null && (view.isClickable() || view instanceof RecyclerView || view instanceof TabLayout || view instanceof RatingBar)) {
            out.append("\n   [").append(id).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    String idName(int id) {
        try {
            return id == View.NO_ID ? null : app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** The view with that id name in the window in front (the top dialog's, else the activity's), on screen if one is. */
    View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = topDialog();
        View window = dialog != null ? dialog.getWindow().getDecorView() : task.isEmpty() ? null : top().controller.get().getWindow().getDecorView();
        View view = window == null ? null : onScreen(window, id);
        if (view == null && (view = window == null ? null : window.findViewById(id)) == null) {
            throw new IllegalArgumentException("no view " + idName + " in front");
        }
        return view;
    }

    static View onScreen(View view, int id) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = onScreen(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Views in the group that take a tap, in order (a tab strip's tabs, say). */
    static List<View> clickable(View view) {
        List<View> views = new ArrayList<>();
        if (view.isClickable()) {
            views.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(clickable(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** A tap on the view: on itself, or on the first view inside it that takes a tap. */
    static void click(View view) {
        List<View> views = clickable(view);
        (views.isEmpty() ? view : views.get(0)).performClick();
    }
}
