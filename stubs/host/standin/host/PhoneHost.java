// Stand-in for the Android phone that the app runs on: the phone host behind scripts/start.sh.
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The phone host: a stand-in for the Android phone that the app runs on. Robolectric plays Android:
 * it creates the Application from the manifest, and this host starts the stand-ins of the camera and
 * the web services, launches the manifest's launcher activity and then follows the app (see
 * {@link Phone}). It reads the user's commands, one a line, from standard input or from the file
 * given as the argument, runs the main looper after each and prints what the phone shows:
 * <pre>
 *   screen                 the current activity and its dialogs, view by view
 *   tap ID-NAME|TEXT       taps a view, found by its id name or its visible text (NAME#2: the second)
 *   press ID-NAME|TEXT     presses a view long
 *   type ID-NAME TEXT      puts TEXT in a text field (a date picker takes YYYY-MM-DD)
 *   swipe DIRECTION [ID-NAME|TEXT]  swipes left, right, up or down (on a view, else the screen)
 *   back                   the back button
 *   wait SECONDS           lets background threads and the looper run that long
 *   shot FILE.png          the screen as a picture
 *   allow | deny           answers the system permission dialog
 *   wifi on | off          the phone's Wi-Fi switch
 *   shake                  shakes the phone (its accelerometer)
 *   camera on | off        the camera's power button
 *   quit
 * </pre>
 * Lines starting with # are comments. The screen is a phone's: 360 x 640 dp at xhdpi (720 x 1280
 * pixels). With --phone FOLDER, the phone is kept in the folder between starts (see
 * {@link #keepPhone}). scripts/start.sh builds it and runs {@link #main}, which runs this class
 * under the standard RobolectricTestRunner (it is named so that surefire never runs it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneHost {

    /** The system property that names the command file (none: standard input). */
    private static final String COMMANDS_PROPERTY = "phone.host.commands";
    /** The system property that names the folder that keeps the phone between starts (none: a new phone). */
    private static final String PHONE_PROPERTY = "phone.host.folder";

    /** Arguments: [--phone FOLDER] [command file]. */
    public static void main(String[] args) {
        int next = 0;
        if (args.length > 1 && args[0].equals("--phone")) {
            System.setProperty(PHONE_PROPERTY, args[1]);
            next = 2;
        }
        if (args.length > next) {
            System.setProperty(COMMANDS_PROPERTY, args[next]);
        }
        Result result = new JUnitCore().run(PhoneHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the stand-ins on this machine. It runs inside Robolectric's sandbox before Android
     * creates the Application, so the app finds them from its first step.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        standin.camera.CameraStandIn.start();
        try {
            new standin.web.WebServicesStandIn(standin.web.WebServicesStandIn.DEFAULT_ADDRESS,
                    standin.web.WebServicesStandIn.DEFAULT_PORT).start();
        } catch (java.net.BindException e) {
            // The bundled service config names one address: a second phone shares the running one
            System.err.println("web-services stand-in already running on port "
                    + standin.web.WebServicesStandIn.DEFAULT_PORT + ": using it");
        }
    }

    /** Launches the app and runs the user's commands until quit or the end of the input. */
    @Test
    public void run() throws Exception {
        String phone = System.getProperty(PHONE_PROPERTY);
        if (phone != null) {
            keepPhone(Paths.get(phone));
        }
        String file = System.getProperty(COMMANDS_PROPERTY);
        BufferedReader in = file != null
                ? Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Commands that come from a file or a pipe are echoed, so that the output reads as a session
        session(in, System.out, file != null || System.console() == null);
    }

    /**
     * Keeps the phone in the folder between starts: a start on a folder that a start before used
     * is the same phone starting the app again in a new process, with the app's private data, the
     * permissions the user granted or refused and the shared storage (DCIM, Music) as that start
     * left them; an empty folder is a new phone. It is called before the app's process starts, in
     * a Robolectric test whose Application is created lazily, as this class's is.
     */
    public static void keepPhone(Path folder) throws IOException {
        Phone.keep(folder);
    }

    /**
     * Launches the app from the manifest's launcher activity and runs the commands read from in,
     * printing the results to out (echoing each command first if asked). It runs inside a
     * Robolectric test configured as this class is, with the stand-ins started.
     */
    public static void session(BufferedReader in, PrintStream out, boolean echo) throws IOException {
        Phone phone = new Phone(out);
        Screen screen = new Screen(phone, out);
        try {
            phone.launchApp();
        } catch (Throwable e) {
            report(e, out);
        }
        out.println("ready");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                out.println("> " + line);
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line, phone, screen, out);
                phone.settle();
            } catch (Throwable e) {
                report(e, out);
            }
        }
        try {
            phone.closeApp();
        } catch (Throwable e) {
            report(e, out);
        }
        out.println("bye");
    }

    /** On a phone the app would crash here; the host reports where, and goes on. */
    private static void report(Throwable e, PrintStream out) {
        out.println("error: the app threw " + e);
        // The whole trace goes to the log (standard error), as a phone's log keeps it
        e.printStackTrace();
        for (StackTraceElement element : e.getStackTrace()) {
            if (element.getClassName().matches("(standin\\.host|org\\.robolectric)\\..*")) {
                break;
            }
            out.println("    at " + element);
        }
    }

    private static void command(String line, Phone phone, Screen screen, PrintStream out)
            throws InterruptedException, IOException {
        String[] words = line.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "screen":
                screen.print();
                break;
            case "tap":
                screen.tap(argument);
                break;
            case "type":
                String[] idAndText = argument.split("\\s+", 2);
                screen.type(idAndText[0], idAndText.length > 1 ? idAndText[1] : "");
                break;
            case "swipe":
                screen.swipe(argument);
                break;
            case "press":
                screen.press(argument);
                break;
            case "shake":
                phone.shake();
                break;
            case "wifi":
                if (argument.equals("on") || argument.equals("off")) {
                    phone.setWifiEnabled(argument.equals("on"));
                } else {
                    out.println("error: wifi on or wifi off");
                }
                break;
            case "camera":
                if (argument.equals("on")) {
                    standin.camera.CameraStandIn.nearby().switchOn();
                } else if (argument.equals("off")) {
                    standin.camera.CameraStandIn.nearby().stop();
                } else {
                    out.println("error: camera on or camera off");
                    break;
                }
                out.println("  - the camera is " + argument);
                break;
            case "rotate":
                if (argument.equals("landscape") || argument.equals("portrait")) {
                    phone.rotate(argument.equals("landscape"));
                } else {
                    out.println("error: rotate landscape or rotate portrait");
                }
                break;
            case "back":
                phone.back();
                break;
            case "wait":
                try {
                    phone.waitFor(Double.parseDouble(argument));
                } catch (NumberFormatException e) {
                    out.println("error: wait takes seconds, e.g. wait 2");
                }
                break;
            case "shot":
                screen.shot(argument);
                break;
            case "allow":
            case "deny":
                phone.answerPermissions(words[0].equals("allow"));
                break;
            default:
                out.println("error: unknown command '" + words[0]
                        + "' (screen, tap, press, type, swipe, back, wait, shot, allow, deny, wifi, shake, camera,"
                        + " rotate, quit)");
        }
    }
}
