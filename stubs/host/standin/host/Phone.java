// Stand-in for the phone's system side: Android's activity and service managers and its permission controller.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system side of the phone host (a stand-in for Android's activity and service managers and
 * its permission controller). It launches the manifest's launcher activity and follows the app as
 * Android would: the activities it starts go on a stack (started for a result, the result goes back
 * to the caller), finished ones come off and the one below resumes; the services it starts are
 * created and given their start commands until they stop; a runtime permission request shows the
 * system permission dialog. Robolectric records these calls; {@link #settle()} plays them out after
 * running the main looper a frame of the display at a time. The phone's Wi-Fi switch, location
 * services (on) and media player (PhoneMedia) are here too.
 */
class Phone {

    /** An activity on the stack. */
    static final class Entry {
        ActivityController<? extends Activity> mController;
        Activity mActivity;
        Intent mIntent;
        /** Who started it for a result, and the request code (-1: no result wanted). */
        Entry mCaller;
        int mRequestCode;
        /** 0 created, 1 resumed, 2 paused, 3 stopped. */
        int mState;
        /** The last permission request that was answered. */
        ShadowActivity.PermissionsRequest mAnsweredRequest;
    }

    private static final int CREATED = 0;
    private static final int RESUMED = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;

    /** A started service and its last start id. */
    private static final class RunningService {
        ServiceController<? extends Service> mController;
        int mLastStartId;
    }

    /** A permission request that waits for the user in the system permission dialog. */
    private static final class PermissionQuestion {
        Entry mEntry;
        ShadowActivity.PermissionsRequest mRequest;
        int[] mResults;
        List<String> mAsked;
        Dialog mDialog;
    }

    /** The time between two frames of the display. */
    private static final Duration FRAME = Duration.ofMillis(16);

    private final PrintStream mOut;
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final PackageManager mPackageManager = mApplication.getPackageManager();
    private final List<Entry> mStack = new ArrayList<>();
    private final Map<ComponentName, RunningService> mServices = new LinkedHashMap<>();
    /** How often the user has denied each permission: the second denial is for good. */
    private final Map<String, Integer> mDenials = new HashMap<>();
    private PermissionQuestion mQuestion;
    /** Draws the screen's windows once a frame (set by the Screen). */
    private Runnable mDisplay;
    private int mToastsSeen;
    private int mCrashReportsSeen;
    private int mEventsSeen;
    private int mWebRequestsSeen = standin.web.WebServicesStandIn.getAnswered().size();

    Phone(PrintStream out) {
        mOut = out;
        // The manifest's install-time (normal) permissions are granted; dangerous ones wait for the user
        try {
            String[] requested = mPackageManager.getPackageInfo(mApplication.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : requested == null ? new String[0] : requested) {
                if (!isDangerous(permission)) {
                    shadowOf(mApplication).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Location services are on, as a phone's are
        Settings.Secure.putInt(mApplication.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ShadowLocationManager location = shadowOf(
                (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A phone kept in a folder (see keep) holds the user's answers to the permission dialog
        mFolder = folder();
        if (mFolder != null) {
            Properties answers = new Properties();
            try (Reader in = Files.newBufferedReader(mFolder.resolve(ANSWERS))) {
                answers.load(in);
            } catch (NoSuchFileException e) {
                // No answer yet
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String permission : answers.stringPropertyNames()) {
                int denials = Integer.parseInt(answers.getProperty(permission));
                if (denials == 0) {
                    shadowOf(mApplication).grantPermissions(permission);
                } else {
                    mDenials.put(permission, denials);
                    shadowOf(mPackageManager).setShouldShowRequestPermissionRationale(permission, denials == 1);
                }
            }
        }
        // Its storage: the shared storage is mounted, and each volume reports this machine's disk space
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // (one for the phone's life, as apps keep its paths; its public folders, such as DCIM, lie in it)
        if (sStorage == null) {
            sStorage = Environment.getExternalStorageDirectory().toPath();
        }
        Path storage = mFolder != null ? mFolder.resolve(STORAGE) : sStorage;
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        for (File volume : new File[] {Environment.getRootDirectory(), Environment.getDataDirectory(),
                Environment.getExternalStorageDirectory()}) {
            volume.mkdirs();
            ShadowStatFs.registerStats(volume, blocks(volume.getTotalSpace()), blocks(volume.getFreeSpace()),
                    blocks(volume.getUsableSpace()));
        }
        // Its media player plays the app's own videos
        PhoneMedia.install(mApplication);
        // Its media store, with the music on its storage
        Robolectric.buildContentProvider(PhoneMediaStore.class).create(MediaStore.AUTHORITY);
        // Its accelerometer, which a shake moves
        shadowOf((SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Its other apps: e-mail, a web browser and the app store
        installApp("standin.mail", Intent.ACTION_SENDTO, "mailto");
        installApp("standin.browser", Intent.ACTION_VIEW, "http", "https");
        installApp("standin.store", Intent.ACTION_VIEW, "market");
        // Its display draws a frame each 16 ms of the clock, so that a looping animation runs as time passes
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
    }

    /** Another app on the phone, with an activity that handles the action on URIs of the schemes. */
    private void installApp(String packageName, String action, String... schemes) {
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(mPackageManager).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(mPackageManager).addIntentFilterForActivity(activity, filter);
    }

    /** The phone's shared storage. */
    private static Path sStorage;

    /** In the folder of a phone that is kept between starts: the app's data folder, the shared storage, the answers. */
    private static final String DATA = "data";
    private static final String STORAGE = "storage";
    private static final String ANSWERS = "permissions";

    /** The folder that keeps this phone between starts, or null. */
    private final Path mFolder;

    /**
     * Keeps the phone in the folder between starts, so that a start on it is this phone starting
     * the app again in a new process: the app's data folder (its shared preferences, files and
     * databases) lies in folder/data, the shared storage (DCIM, Music) in folder/storage, and the
     * user's answers to the permission dialog in folder/permissions. It is called before the app's
     * process starts (Robolectric creates the Application lazily, and puts its data folder where
     * it finds one); a later call on the same folder while the app runs is the same phone.
     */
    static void keep(Path folder) throws IOException {
        Path data = Files.createDirectories(folder.resolve(DATA)).toRealPath();
        Files.createDirectories(folder.resolve(STORAGE));
        Properties config = new Properties();
        try (InputStream in = Phone.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Path appData = RuntimeEnvironment.getTempDirectory().getBasePath()
                .resolve(config.getProperty("android_custom_package") + "-dataDir");
        if (Files.isSymbolicLink(appData) ? !appData.toRealPath().equals(data) : RuntimeEnvironment.application != null) {
            throw new IllegalStateException("the app already runs on another phone than the one in " + folder);
        }
        if (!Files.isSymbolicLink(appData)) {
            Files.createSymbolicLink(appData, data);
        }
    }

    /** The folder that keeps the phone: where the app's data folder lies, if keep put it there. */
    private Path folder() {
        Path data = mApplication.getDataDir().toPath();
        try {
            return Files.isSymbolicLink(data) ? data.toRealPath().getParent() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the user's answers to the permission dialog in the phone's folder: 0 granted, else the refusals. */
    private void keepAnswers() {
        if (mFolder == null) {
            return;
        }
        Properties answers = new Properties();
        for (String permission : declaredPermissions()) {
            if (isDangerous(permission) && mApplication.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                answers.setProperty(permission, "0");
            }
        }
        for (Map.Entry<String, Integer> denials : mDenials.entrySet()) {
            answers.setProperty(denials.getKey(), denials.getValue().toString());
        }
        try (Writer out = Files.newBufferedWriter(mFolder.resolve(ANSWERS))) {
            answers.store(out, "The user's answers to the permission dialog: 0 granted, else the refusals");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /** Runtime permissions, as Android 15 lists them for the groups a phone asks about. */
    private static boolean isDangerous(String permission) {
        return permission.matches("android\\.permission\\.(ACCESS_(COARSE|FINE|BACKGROUND|MEDIA)_LOCATION"
                + "|(READ|WRITE)_EXTERNAL_STORAGE|READ_MEDIA_.*|CAMERA|RECORD_AUDIO|(READ|WRITE)_CONTACTS"
                + "|GET_ACCOUNTS|(READ|WRITE)_CALENDAR|(READ|WRITE)_CALL_LOG|READ_PHONE_(STATE|NUMBERS)"
                + "|CALL_PHONE|ANSWER_PHONE_CALLS|ADD_VOICEMAIL|USE_SIP|(SEND|RECEIVE|READ)_SMS|RECEIVE_(MMS|WAP_PUSH)"
                + "|BODY_SENSORS.*|ACTIVITY_RECOGNITION|BLUETOOTH_(SCAN"
                + "|CONNECT|ADVERTISE)|NEARBY_WIFI_DEVICES|POST_NOTIFICATIONS|UWB_RANGING)");
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity in a new task. */
    void launchApp() {
        Intent launch = mPackageManager.getLaunchIntentForPackage(mApplication.getPackageName());
        if (launch == null) {
            mOut.println("error: the manifest has no MAIN/LAUNCHER activity");
            return;
        }
        startActivity(launch, null, -1);
        settle();
    }

    /** What draws the screen at each frame. */
    void setDisplay(Runnable display) {
        mDisplay = display;
    }

    /** Ends the app as the phone does when it is switched off: its activities and services are destroyed. */
    void closeApp() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.remove(i);
            if (!entry.mActivity.isDestroyed()) {
                if (entry.mState == RESUMED) {
                    entry.mController.pause();
                }
                if (entry.mState != STOPPED) {
                    entry.mController.stop();
                }
                entry.mController.destroy();
            }
        }
        for (ComponentName service : new ArrayList<>(mServices.keySet())) {
            stopService(service);
        }
        ShadowLooper.shadowMainLooper().idle();
    }

    /** The activity on top, or null when the app has no activity left. */
    Entry top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /** The system permission dialog while it is up, else null. */
    Dialog permissionDialog() {
        return mQuestion == null ? null : mQuestion.mDialog;
    }

    /**
     * Runs the main looper and plays out what the app did meanwhile, until it is still: activities
     * started and finished, services started and stopped, permission requests, toasts, what
     * reached the crash service and the web services.
     */
    void settle() {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        for (int round = 0; round < 100; round++) {
            // One frame of time: what is due runs, and the display draws
            looper.idleFor(FRAME);
            if (mDisplay != null) {
                mDisplay.run();
            }
            boolean changed = followActivities();
            changed |= followServices();
            changed |= followPermissionRequest();
            if (!changed) {
                break;
            }
        }
        List<Toast> toasts = shadowOf(mApplication).getShownToasts();
        for (; mToastsSeen < toasts.size(); mToastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(mToastsSeen)), "text");
            mOut.println("  - toast \"" + text + "\"");
        }
        // What reached the crash and analytics service (its stand-in logs it): log lines counted, events shown
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        if (reports.size() > mCrashReportsSeen) {
            mOut.println("  - crash service: " + (reports.size() - mCrashReportsSeen) + " log lines");
            mCrashReportsSeen = reports.size();
        }
        List<String> answered = standin.web.WebServicesStandIn.getAnswered();
        for (; mWebRequestsSeen < answered.size(); mWebRequestsSeen++) {
            mOut.println("  - web services: " + answered.get(mWebRequestsSeen));
        }
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Answers");
        for (; mEventsSeen < events.size(); mEventsSeen++) {
            mOut.println("  - analytics event: " + events.get(mEventsSeen).msg);
        }
    }

    /** Lets background threads run for the given time, with the main looper's clock following. */
    void waitFor(double seconds) throws InterruptedException {
        long step = 50;
        for (long waited = 0; waited < seconds * 1000; waited += step) {
            Thread.sleep(step);
            // settle() adds the step's last frame
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(step).minus(FRAME));
            settle();
        }
    }

    /** The phone's Wi-Fi switch, as the user turns it in the quick settings. */
    void setWifiEnabled(boolean enabled) {
        ((WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
        mOut.println("  - Wi-Fi " + (enabled ? "on" : "off"));
    }

    /**
     * The user shakes the phone: the accelerometer reports eight samples 50 ms apart, swung left
     * and right at about 18 m/s² (gravity included), then the phone at rest.
     */
    void shake() {
        SensorManager sensors = (SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int sample = 0; sample <= 8; sample++) {
            float x = sample == 8 ? 0f : sample % 2 == 0 ? 15f : -15f;
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer,
                    new float[] {x, 0f, SensorManager.GRAVITY_EARTH})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
        }
        mOut.println("  - the phone was shaken");
    }

    /**
     * The user turns the phone: the display takes the orientation, and the top activity gets the
     * configuration change, recreated as Android does when its manifest entry doesn't handle it.
     */
    void rotate(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        Entry top = top();
        if (top != null) {
            top.mController.configurationChange();
            top.mActivity = top.mController.get();
            if (!top.mActivity.getWindow().getDecorView().isAttachedToWindow()) {
                top.mController.visible();
                ShadowLooper.shadowMainLooper().idleFor(FRAME);
                top.mController.windowFocusChanged(true);
            }
        }
        mOut.println("  - the phone is in " + (landscape ? "landscape" : "portrait"));
    }

    /** The back button: to the system permission dialog, else the top dialog, else the activity. */
    void back() {
        if (mQuestion != null) {
            answerPermissions(false);
            return;
        }
        Dialog dialog = Screen.topDialog(this);
        if (dialog != null) {
            pressBack(dialog);
        } else if (top() != null) {
            pressBack(top().mActivity);
        } else {
            mOut.println("error: the app has no screen");
        }
    }

    private static void pressBack(Object window) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0);
            if (window instanceof Dialog) {
                ((Dialog) window).dispatchKeyEvent(event);
            } else {
                ((Activity) window).dispatchKeyEvent(event);
            }
        }
    }

    // ---- Activities ----

    /**
     * Starts what the app started (and what those started while being created), then takes
     * finished activities off the stack.
     */
    private boolean followActivities() {
        boolean changed = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        do {
            started.clear();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(mApplication).getNextStartedActivityForResult()) != null) {
                started.add(next);
                // Robolectric keeps the intents in a second list too
                shadowOf(mApplication).getNextStartedActivity();
            }
            // Robolectric hands them out last first
            Collections.reverse(started);
            Entry caller = top();
            for (ShadowActivity.IntentForResult intent : started) {
                startActivity(intent.intent, caller, intent.requestCode);
                changed = true;
            }
        } while (!started.isEmpty());
        return removeFinished() || changed;
    }

    private void startActivity(Intent intent, Entry caller, int requestCode) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // The permission controller: followPermissionRequest plays it
            return;
        }
        ResolveInfo info = mPackageManager.resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(mApplication.getPackageName())) {
            StringBuilder extras = new StringBuilder(intent.getData() == null ? "" : "\n      data=" + intent.getDataString());
            for (String key : intent.getExtras() == null ? Collections.<String>emptySet() : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                extras.append("\n      ").append(key).append('=')
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            mOut.println("  - an activity outside the app, not followed: " + intent
                    + (info == null ? "" : " (" + info.activityInfo.packageName + ")") + extras);
            return;
        }
        ComponentName component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            mOut.println("error: the manifest names " + component.getClassName() + ", which is not in the build");
            return;
        }
        Entry below = top();
        if (below != null && below.mState == RESUMED) {
            below.mController.pause();
            below.mState = PAUSED;
        }
        Entry entry = new Entry();
        entry.mIntent = intent;
        entry.mCaller = requestCode >= 0 ? caller : null;
        entry.mRequestCode = requestCode;
        entry.mController = Robolectric.buildActivity(type, intent);
        entry.mActivity = entry.mController.get();
        mStack.add(entry);
        mOut.println("  - started activity " + component.getClassName());
        entry.mController.create();
        // An activity that finishes in onCreate goes straight to onDestroy
        if (!entry.mActivity.isFinishing()) {
            entry.mController.start().postCreate(null).resume().postResume().visible();
            // The window is attached at the display's next frame, then it gets the focus
            ShadowLooper.shadowMainLooper().idleFor(FRAME);
            entry.mController.windowFocusChanged(true);
            entry.mState = RESUMED;
            // What it covers stops
            for (Entry covered : mStack) {
                if (covered != entry && covered.mState == PAUSED) {
                    covered.mController.stop();
                    covered.mState = STOPPED;
                }
            }
        }
    }

    /**
     * Takes finished activities off the stack, as Android does: the finished top pauses, the one
     * below restarts, gets the result it asked for and resumes, then the finished ones stop and
     * are destroyed.
     */
    private boolean removeFinished() {
        List<Entry> finished = new ArrayList<>();
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            if (entry.mActivity.isFinishing() || entry.mActivity.isDestroyed()) {
                mStack.remove(i);
                if (entry.mState == RESUMED) {
                    entry.mController.pause();
                    entry.mState = PAUSED;
                }
                finished.add(entry);
            }
        }
        if (finished.isEmpty()) {
            return false;
        }
        Entry top = top();
        boolean resume = top != null && top.mState != RESUMED && mQuestion == null;
        if (resume && top.mState == STOPPED) {
            top.mController.restart();
        }
        for (Entry entry : finished) {
            if (entry.mCaller != null && mStack.contains(entry.mCaller)) {
                ShadowActivity shadow = shadowOf(entry.mActivity);
                shadowOf(entry.mCaller.mActivity).receiveResult(entry.mIntent, shadow.getResultCode(),
                        shadow.getResultIntent());
            }
        }
        if (resume) {
            top.mController.resume().postResume().windowFocusChanged(true);
            top.mState = RESUMED;
        }
        for (Entry entry : finished) {
            if (!entry.mActivity.isDestroyed()) {
                if (entry.mState == PAUSED) {
                    entry.mController.stop();
                }
                entry.mController.destroy();
            }
            mOut.println("  - finished activity " + entry.mActivity.getClass().getName());
        }
        if (mStack.isEmpty()) {
            mOut.println("  - the app has no activity left");
        }
        return true;
    }

    // ---- Services ----

    /** Creates the services the app started and gives them their start commands; stops stopped ones. */
    private boolean followServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
            changed = true;
            ComponentName component = resolveService(intent);
            if (component == null) {
                continue;
            }
            RunningService service = mServices.get(component);
            if (service == null) {
                try {
                    service = new RunningService();
                    service.mController = Robolectric.buildService(
                            Class.forName(component.getClassName()).asSubclass(Service.class), intent);
                } catch (ClassNotFoundException e) {
                    mOut.println("error: the manifest names " + component.getClassName() + ", which is not in the build");
                    continue;
                }
                mServices.put(component, service);
                mOut.println("  - started service " + component.getClassName());
                service.mController.create();
            }
            service.mController.withIntent(intent).startCommand(0, ++service.mLastStartId);
        }
        while ((intent = shadowOf(mApplication).getNextStoppedService()) != null) {
            ComponentName component = resolveService(intent);
            if (component != null && mServices.containsKey(component)) {
                stopService(component);
                changed = true;
            }
        }
        for (Map.Entry<ComponentName, RunningService> running : new ArrayList<>(mServices.entrySet())) {
            Object shadow = Shadow.extract(running.getValue().mController.get());
            if (ReflectionHelpers.getField(shadow, "selfStopped")) {
                int id = Math.max((int) ReflectionHelpers.getField(shadow, "stopSelfId"),
                        (int) ReflectionHelpers.getField(shadow, "stopSelfResultId"));
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
                // stopSelf(startId) stops only when no later start command came in
                if (id <= 0 || id == running.getValue().mLastStartId) {
                    stopService(running.getKey());
                    changed = true;
                }
            }
        }
        return changed;
    }

    private ComponentName resolveService(Intent intent) {
        ResolveInfo info = mPackageManager.resolveService(intent, 0);
        if (info == null) {
            mOut.println("  - no service in the manifest for " + intent);
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private void stopService(ComponentName component) {
        mServices.remove(component).mController.destroy();
        mOut.println("  - stopped service " + component.getClassName());
    }

    // ---- Runtime permissions ----

    /**
     * Answers a new permission request of the top activity: permissions already granted (or
     * refused for good, or not in the manifest) are answered at once; the others show the
     * system permission dialog, which pauses the activity until the user answers.
     */
    private boolean followPermissionRequest() {
        Entry top = top();
        if (top == null || mQuestion != null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top.mActivity).getLastRequestedPermission();
        if (request == null || request == top.mAnsweredRequest) {
            return false;
        }
        top.mAnsweredRequest = request;
        PermissionQuestion question = new PermissionQuestion();
        question.mEntry = top;
        question.mRequest = request;
        question.mResults = new int[request.requestedPermissions.length];
        question.mAsked = new ArrayList<>();
        List<String> declared = declaredPermissions();
        for (int i = 0; i < request.requestedPermissions.length; i++) {
            String permission = request.requestedPermissions[i];
            if (mApplication.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                question.mResults[i] = PackageManager.PERMISSION_GRANTED;
            } else if (!declared.contains(permission) || mDenials.getOrDefault(permission, 0) >= 2) {
                question.mResults[i] = PackageManager.PERMISSION_DENIED;
            } else {
                question.mAsked.add(permission);
            }
        }
        if (question.mAsked.isEmpty()) {
            deliverPermissions(question);
            return true;
        }
        if (top.mState == RESUMED) {
            top.mController.pause();
            top.mState = PAUSED;
        }
        StringBuilder names = new StringBuilder();
        for (String permission : question.mAsked) {
            names.append(names.length() > 0 ? "\n" : "").append(permission.replace("android.permission.", ""));
        }
        CharSequence label = mApplication.getApplicationInfo().loadLabel(mPackageManager);
        question.mDialog = new AlertDialog.Builder(top.mActivity,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("Allow " + label + " to use:")
                .setMessage(names)
                .setCancelable(false)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answerPermissions(true);
                    }
                })
                .setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answerPermissions(false);
                    }
                })
                .show();
        mQuestion = question;
        mOut.println("  - system permission dialog: " + label + " asks for "
                + names.toString().replace("\n", ", ") + " (allow / deny)");
        return true;
    }

    private List<String> declaredPermissions() {
        try {
            String[] requested = mPackageManager.getPackageInfo(mApplication.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested == null ? Collections.<String>emptyList() : Arrays.asList(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's answer in the system permission dialog: grants or refuses what it asked for. */
    void answerPermissions(boolean allow) {
        PermissionQuestion question = mQuestion;
        if (question == null) {
            mOut.println("error: no system permission dialog is showing");
            return;
        }
        mQuestion = null;
        question.mDialog.dismiss();
        String[] permissions = question.mRequest.requestedPermissions;
        for (int i = 0; i < permissions.length; i++) {
            if (!question.mAsked.contains(permissions[i])) {
                continue;
            }
            if (allow) {
                shadowOf(mApplication).grantPermissions(permissions[i]);
                mDenials.remove(permissions[i]);
                question.mResults[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                // After a first refusal Android shows the rationale; after a second it asks no more
                int denials = mDenials.getOrDefault(permissions[i], 0) + 1;
                mDenials.put(permissions[i], denials);
                shadowOf(mPackageManager).setShouldShowRequestPermissionRationale(permissions[i], denials == 1);
                question.mResults[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        keepAnswers();
        mOut.println("  - permissions " + (allow ? "allowed" : "denied"));
        deliverPermissions(question);
    }

    /** Delivers onRequestPermissionsResult, then resumes the activity if the dialog paused it. */
    private void deliverPermissions(PermissionQuestion question) {
        Entry entry = question.mEntry;
        if (!mStack.contains(entry)) {
            return;
        }
        entry.mActivity.onRequestPermissionsResult(question.mRequest.requestCode,
                question.mRequest.requestedPermissions, question.mResults);
        if (entry == top() && entry.mState == PAUSED) {
            entry.mController.resume().postResume();
            entry.mState = RESUMED;
        }
    }
}
