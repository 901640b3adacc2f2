package com.obsatro.malibu.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.malibu.gui.firsttimeuse.FirstTimeUseSharedPrefs;
import com.obsatro.malibu.util.MalibuSharedPreferences;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraStandIn;
import standin.host.PhoneHost;
import standin.web.WebServicesStandIn;

/**
 * Runs the app as a user does on the phone host, against the camera stand-in and a web-services
 * stand-in of its own (on the test's address, which the app's default service config is pointed
 * at). A session's commands are the host's, plus "until TEXT", which lets the app run (and looks at
 * the screen) until the host has printed TEXT after the command before it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhoneHostTestBase {
    protected static final String CAMERA = System.getProperty("camera.ssid", "BANDIT-A1B");
    protected static final String PIN = System.getProperty("camera.pin", "12345678");
    /** From the start to the welcome screen: the permissions, then the intro video to its end. */
    protected static final String TO_WELCOME = "tap ALLOW\nallow\nuntil started activity com.obsatro.malibu.gui.WelcomeActivity";
    protected static final String HOME = "started activity com.obsatro.malibu.gui.HomeActivity";

    protected CameraStandIn mCamera;
    protected WebServicesStandIn mWebServices;

    @Before
    public void startStandIns() throws Exception {
        mCamera = CameraStandIn.start();
        mWebServices = new WebServicesStandIn(System.getProperty("camera.address", "127.0.0.1"), 0);
        mWebServices.start();
        // (A test on a phone kept in a folder has no app yet: onPhone points it)
        if (RuntimeEnvironment.application != null) {
            MalibuSharedPreferences.setDefaultServiceConfig(mWebServices.getServiceConfigJson());
        }
    }

    /**
     * The sessions that follow run on the phone kept in the folder (see PhoneHost.keepPhone; the
     * test's Application is created lazily), whose app is pointed at the test's web services.
     */
    protected void onPhone(Path folder) throws IOException {
        PhoneHost.keepPhone(folder);
        RuntimeEnvironment.getApplication();
        MalibuSharedPreferences.setDefaultServiceConfig(mWebServices.getServiceConfigJson());
    }

    @After
    public void stopStandIns() throws InterruptedException {
        mCamera.stop();
        mWebServices.stop();
        EventBus.getDefault().removeAllStickyEvents();
        // The last viewfinder frames the app received finish decoding on their threads
        Thread.sleep(1000);
    }

    /** A camera this phone paired with before (its PIN, id and firmware kept), with the terms accepted. */
    protected static void knownCamera() {
        Camera camera = Camera.fromString("{\"mName\":\"" + CAMERA + "\"}");
        camera.setPreSharedKey(PIN);
        camera.setCameraId("SNA1B00417");
        camera.setFirmwareVersion("1.2.3.4");
        CameraSharedPreferences.setLastConnectedCamera(camera);
        MalibuSharedPreferences.addConnectedCameraToList(CAMERA);
        MalibuSharedPreferences.setTermsAndConditionsChoice(true);
        FirstTimeUseSharedPrefs.setFirstTimeUseDone(true);
    }

    /** The taps of a PIN on the pairing keypad. */
    protected static String pin(String digits) {
        StringBuilder taps = new StringBuilder();
        for (char digit : digits.toCharArray()) {
            taps.append("tap key_").append(digit).append('\n');
        }
        return taps.toString();
    }

    /** An account made elsewhere (on another phone), as the web services keep it. */
    protected void existingAccount(String email, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mWebServices.getBaseUrl() + "/account/create").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(("{\"user\":{\"email\":\"" + email + "\"},\"password\":\"" + password + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(connection.getResponseCode() == 201);
    }

    /**
     * Launches the app on the phone host, as a new process with the app's data kept, runs the
     * commands (lines) and returns what the host printed.
     */
    protected static String session(String... commands) throws Exception {
        // A new process: a new event bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(output, true, "UTF-8");
        PhoneHost.session(new Commands(String.join("\n", commands), output), out, true);
        return output.toString(StandardCharsets.UTF_8.name());
    }

    protected static void assertShows(String screen, String expected) {
        assertTrue("the phone host showed no '" + expected + "' in:\n" + screen, screen.contains(expected));
    }

    protected static void assertNotShown(String screen, String unexpected) {
        assertFalse("the phone host showed '" + unexpected + "' in:\n" + screen, screen.contains(unexpected));
    }

    /**
     * The host's commands; "until TEXT" becomes waits and looks at the screen until TEXT is printed
     * (from the command before it on).
     */
    private static final class Commands extends BufferedReader {
        private final Deque<String> mCommands;
        private final ByteArrayOutputStream mOutput;
        private String mUntil;
        private int mMark;
        private long mDeadline;
        private boolean mLooked;

        Commands(String script, ByteArrayOutputStream output) {
            super(new StringReader(""));
            mCommands = new ArrayDeque<>(Arrays.asList(script.split("\n")));
            mOutput = output;
        }

        @Override
        public String readLine() {
            while (true) {
                if (mUntil != null) {
                    String printed = new String(mOutput.toByteArray(), StandardCharsets.UTF_8);
                    if (printed.indexOf(mUntil, mMark) >= 0 || System.currentTimeMillis() > mDeadline) {
                        mUntil = null;
                        continue;
                    }
                    mLooked = !mLooked;
                    return mLooked ? "screen" : "wait 0.5";
                }
                String command = mCommands.poll();
                if (command == null || !command.startsWith("until ")) {
                    // What follows from this command may already show while it runs
                    mMark = new String(mOutput.toByteArray(), StandardCharsets.UTF_8).length();
                    return command;
                }
                mUntil = command.substring("until ".length());
                mDeadline = System.currentTimeMillis() + 60000;
            }
        }
    }
}
