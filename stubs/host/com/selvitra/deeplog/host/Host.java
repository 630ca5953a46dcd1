package com.selvitra.deeplog.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.android.volley.RequestQueue;
import com.selvitra.deeplog.managers.ApiManager;
import com.selvitra.deeplog.managers.AuthenticationManager;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.managers.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host stand-in: plays Android's part for the app on Robolectric, and nothing of the app's own
 * logic. It starts the launcher activity and then every activity the app starts, keeps the back
 * stack's lifecycle (pause, stop, destroy when finished, resume what is uncovered), lets time pass
 * on the main looper so the app's delayed steps run, and can print each screen it reaches. Before
 * the app runs, it starts the backend stand-in and points the app at it.
 */
public class Host {

    private static final Duration STEP = Duration.ofMillis(100);
    /** Real time per step: the clock runs four times as fast as a device's. */
    private static final long REAL_STEP_MILLIS = 25;

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What the app asked the system to show: settings pages, the Bluetooth prompt, home. */
    public final List<Intent> handedOver = new ArrayList<>();
    private final boolean print;

    /** The backend stand-in the app is pointed at. */
    public final BackendStandIn backend = BackendStandIn.start();

    public Host(boolean print) {
        this.print = print;
        newProcess();
        startProcess();
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next: drop the singletons of
     * an earlier run (the app's managers, WorkManager and its start-up), as a new process would
     * start without them.
     */
    private static void newProcess() {
        try {
            Object old = field(ApiManager.class, "instance").get(null);
            if (old != null) {
                ((RequestQueue) field(ApiManager.class, "queue").get(old)).stop();
            }
            for (Class<?> singleton : new Class<?>[]{ApiManager.class, AuthenticationManager.class,
                    DataManager.class, BleManager.class}) {
                field(singleton, "instance").set(null, null);
            }
            field(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
            field(WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
            field(AppInitializer.class, "sInstance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * What Android does as the process starts: installs the manifest's content providers
     * (WorkManager's start-up) and reports a validated network.
     */
    private void startProcess() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.selvitra.deeplog.androidx-startup");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Starts an activity as the launcher would. */
    public Activity launch(Class<? extends Activity> activityClass) {
        return start(new Intent(app, activityClass));
    }

    /** The activity in the foreground, or null when the app has left every screen. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the given time pass, starting what the app starts and resuming what it uncovers. */
    public Activity run(Duration time) {
        for (Duration passed = Duration.ZERO; passed.compareTo(time) < 0; passed = passed.plus(STEP)) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            settle();
            try {
                // real time passes too, so the servers the app talks to answer in time
                Thread.sleep(REAL_STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return current();
    }

    /** Runs until the foreground activity is of the given class, or 20 s have passed. */
    public Activity runUntil(Class<? extends Activity> activityClass) {
        runUntil(() -> activityClass.isInstance(current()), Duration.ofSeconds(20));
        return current();
    }

    /** Runs until the condition holds, or the time is over; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition, Duration limit) {
        for (Duration passed = Duration.ZERO; passed.compareTo(limit) < 0; passed = passed.plus(STEP)) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(STEP);
        }
        return condition.getAsBoolean();
    }

    /**
     * The system's permission dialog: the foreground activity pauses while it shows, gets the
     * user's answer to what it last asked for, and resumes.
     */
    public void answerPermissionRequest(boolean granted) {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        top.pause();
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (granted) {
                shadowOf(app).grantPermissions(permissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        top.get().onRequestPermissionsResult(request.requestCode, permissions, results);
        top.resume();
        settle();
    }

    /** The user turns Bluetooth off: the adapter goes off and the system says so. */
    public void turnBluetoothOff() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        settle();
    }

    /** The user leaves the app for the home screen: the foreground activity pauses and stops. */
    public void leaveApp() {
        stack.get(stack.size() - 1).pause().stop();
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (print) {
                    System.out.println("-- the app hands over to the system: " + next.getAction());
                }
                handedOver.add(next);
                continue;
            }
            start(next);
        }
        ActivityController<? extends Activity> top;
        while (!stack.isEmpty() && (top = stack.get(stack.size() - 1)).get().isFinishing()) {
            stack.remove(top);
            top.pause().stop().destroy();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> uncovered = stack.get(stack.size() - 1);
                if (!uncovered.get().isFinishing()) {
                    uncovered.restart().resume();
                    show(uncovered.get());
                }
            }
        }
    }

    private Activity start(Intent intent) {
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.add(controller);
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                stack.remove(previous);
                previous.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        show(controller.get());
        return controller.get();
    }

    /** Prints the screen: its activity, title and visible texts. */
    public void show(Activity activity) {
        if (!print) {
            return;
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " | title: " + activity.getTitle());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
