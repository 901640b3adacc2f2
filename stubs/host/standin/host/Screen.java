// Stand-in for the phone's display and touch screen.
package standin.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obsatro.camera.video.AbstractGLImageRenderer;
import com.obsatro.camera.video.BitmapDrawObject;
import com.obsatro.fitui.view.AbstractQuantityLabel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone host's screen and touch screen (a stand-in for the phone's display): it prints the
 * windows of the app's top activity (the activity, its dialogs, and the system permission dialog
 * on top) view by view, finds views by id name or visible text, taps them, swipes across them,
 * types into text fields and renders the windows to a PNG; it draws them at each frame as a
 * display does. Its speaker tells, for each audio track the app plays, whether it plays and whether
 * it is heard: silent when it doesn't play, at volume 0, or when what the app last wrote to it is all
 * zeros.
 */
class Screen {

    /** A window on the screen: its name and its root view. */
    private static final class Window {
        final String mName;
        final View mRoot;

        Window(String name, View root) {
            mName = name;
            mRoot = root;
        }
    }

    private final Phone mPhone;
    private final PrintStream mOut;

    /** The display's picture of the last frame. */
    private Bitmap mFrame;
    /** What the app last wrote to each audio track, in the order the tracks were first written to. */
    private final Map<AudioTrack, byte[]> mAudioTracks = new LinkedHashMap<>();

    Screen(Phone phone, PrintStream out) {
        mPhone = phone;
        mOut = out;
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (mAudioTracks) {
                mAudioTracks.put(track, data);
            }
        });
        phone.setDisplay(new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        });
    }

    /**
     * Draws the windows that are laid out, as the phone's display does at each frame: what views
     * animate while they draw (a pager settling on its page, a list flinging) moves on.
     */
    private void drawFrame() {
        for (Window window : windows()) {
            View root = window.mRoot;
            // A frame draws what its layout pass laid out: a window waiting for one is drawn after it
            if (root.getWidth() == 0 || root.getHeight() == 0 || root.isLayoutRequested()) {
                continue;
            }
            if (mFrame == null || mFrame.getWidth() < root.getWidth() || mFrame.getHeight() < root.getHeight()) {
                mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(mFrame));
        }
    }

    /** The app dialogs showing over the top activity, bottom first. */
    private static List<Dialog> dialogs(Phone phone) {
        List<Dialog> dialogs = new ArrayList<>();
        Phone.Entry top = phone.top();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog != phone.permissionDialog() && top != null
                    && activityOf(dialog.getContext()) == top.mActivity && !dialogs.contains(dialog)) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** The app's top dialog, or null. */
    static Dialog topDialog(Phone phone) {
        List<Dialog> dialogs = dialogs(phone);
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The windows on the screen, bottom first. */
    private List<Window> windows() {
        List<Window> windows = new ArrayList<>();
        Phone.Entry top = mPhone.top();
        if (top == null) {
            return windows;
        }
        windows.add(new Window("activity " + top.mActivity.getClass().getName(),
                top.mActivity.getWindow().getDecorView()));
        for (Dialog dialog : dialogs(mPhone)) {
            windows.add(new Window("dialog " + dialogName(top.mActivity, dialog), dialog.getWindow().getDecorView()));
        }
        // A drop-down list (a spinner's choices) or another popup over the activity
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() != null
                && activityOf(popup.getContentView().getContext()) == top.mActivity) {
            windows.add(new Window("popup", popup.getContentView().getRootView()));
        }
        if (mPhone.permissionDialog() != null) {
            windows.add(new Window("system permission dialog", mPhone.permissionDialog().getWindow().getDecorView()));
        }
        return windows;
    }

    /** The DialogFragment (framework or support library) that shows the dialog, else the dialog's class. */
    private static String dialogName(Activity activity, Dialog dialog) {
        String name = dialogFragmentName(activity.getFragmentManager(), dialog);
        if (name == null && activity instanceof FragmentActivity) {
            name = dialogFragmentName(((FragmentActivity) activity).getSupportFragmentManager(), dialog);
        }
        return name != null ? name : dialog.getClass().getName();
    }

    private static String dialogFragmentName(android.app.FragmentManager manager, Dialog dialog) {
        for (android.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof android.app.DialogFragment
                    && ((android.app.DialogFragment) fragment).getDialog() == dialog) {
                return fragment.getClass().getName();
            }
            String name = fragment.isAdded() ? dialogFragmentName(fragment.getChildFragmentManager(), dialog) : null;
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    private static String dialogFragmentName(FragmentManager manager, Dialog dialog) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == dialog) {
                return fragment.getClass().getName();
            }
            String name = fragment.isAdded() ? dialogFragmentName(fragment.getChildFragmentManager(), dialog) : null;
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    // ---- screen ----

    void print() {
        List<Window> windows = windows();
        if (windows.isEmpty()) {
            mOut.println("the app has no screen");
        }
        for (Window window : windows) {
            mOut.println(window.mName);
            printView(window.mRoot, 1);
        }
        synchronized (mAudioTracks) {
            int number = 0;
            for (Map.Entry<AudioTrack, byte[]> entry : mAudioTracks.entrySet()) {
                number++;
                AudioTrack track = entry.getKey();
                if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
                    mOut.println("audio track " + number + ": " + (playing ? "playing" : "not playing") + ", "
                            + (playing && isHeard(track, entry.getValue()) ? "audible" : "silent"));
                }
            }
        }
    }

    /** Its volume (Android's player keeps it per channel) is above 0 and the data has sound. */
    private static boolean isHeard(AudioTrack track, byte[] written) {
        float leftVolume = ReflectionHelpers.getField(track, "mLeftVolume");
        float rightVolume = ReflectionHelpers.getField(track, "mRightVolume");
        boolean sound = false;
        for (byte value : written) {
            sound |= value != 0;
        }
        return sound && Math.max(leftVolume, rightVolume) > 0;
    }

    /** One line a visible view; layouts of the framework with no id and no text only indent their children. */
    private void printView(View view, int depth) {
        if (!isVisible(view)) {
            return;
        }
        String id = idName(view);
        String text = text(view);
        boolean plainLayout = view instanceof ViewGroup && id == null && text == null
                && view.getClass().getName().matches("(android|com\\.android)\\..*");
        if (!plainLayout) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                line.append("  ");
            }
            line.append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
            if (text != null) {
                line.append(' ').append(text);
            }
            Bitmap frame = videoFrame(view);
            if (frame != null) {
                line.append(" frame ").append(frame.getWidth()).append('x').append(frame.getHeight());
            }
            if (!view.isEnabled()) {
                line.append(" [disabled]");
            }
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            }
            mOut.println(line);
            depth++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), depth);
            }
        }
    }

    /** Shown, and (once its window is laid out) at least partly inside the window. */
    private static boolean isVisible(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // As Android's own View computes it: an app's view may answer otherwise for its own ends
        return view.getRootView().getWidth() == 0
                || reflector(ViewReflector.class, view).getGlobalVisibleRect(new Rect(), null);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean getGlobalVisibleRect(Rect rect, Point globalOffset);
    }

    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        }
        try {
            Resources resources = view.getResources();
            String name = resources.getResourceEntryName(id);
            return "android".equals(resources.getResourcePackageName(id)) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** The text as the screen shows it (quoted), the hint of an empty field, or the content description. */
    private static String text(View view) {
        if (view instanceof WebView) {
            return standin.phone.PhoneWebView.shown((WebView) view);
        }
        if (view instanceof AbstractQuantityLabel) {
            // A label that draws its text itself: a value such as a time
            CharSequence value = ReflectionHelpers.getField(view, "mValueText");
            return value == null ? null : '"' + value.toString() + '"';
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0) {
                return '"' + shown(textView).toString() + '"';
            }
            if (textView.getHint() != null) {
                return "hint=\"" + textView.getHint() + '"';
            }
        }
        return view.getContentDescription() == null ? null : "description=\"" + view.getContentDescription() + '"';
    }

    private static CharSequence shown(TextView textView) {
        if (textView.getTransformationMethod() == null) {
            return textView.getText();
        }
        return textView.getTransformationMethod().getTransformation(textView.getText(), textView);
    }

    // ---- tap and type ----

    /**
     * Finds a view on the top window by id name, else by visible text (or content description),
     * ignoring case. A view on a window below a dialog can't be reached.
     */
    private View find(String key) {
        // NAME#2: the second view of that name, in the order the screen lists them
        int nth = 1;
        String asked = key;
        Matcher numbered = Pattern.compile("(.+)#(\\d+)").matcher(key);
        if (numbered.matches()) {
            key = numbered.group(1);
            nth = Integer.parseInt(numbered.group(2));
        }
        List<Window> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i).mRoot, key, true, new int[] {nth});
            if (found == null) {
                found = find(windows.get(i).mRoot, key, false, new int[] {nth});
            }
            if (found != null && i < windows.size() - 1) {
                mOut.println("error: '" + key + "' is behind " + windows.get(windows.size() - 1).mName);
                return null;
            }
            if (found != null) {
                return found;
            }
        }
        // A list's item that is scrolled out of sight: the user scrolls to it
        if (!windows.isEmpty() && scrollTo(windows.get(windows.size() - 1).mRoot, key)) {
            mPhone.settle();
            return find(asked);
        }
        mOut.println("error: no view '" + key + "' on the screen");
        return null;
    }

    /** Scrolls a list of the window to its item whose text is the key; false when none has it. */
    private static boolean scrollTo(View view, String key) {
        if (view instanceof AdapterView && isVisible(view)) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                if (item != null && key.equalsIgnoreCase(item.toString()) && (shown == null || !isVisible(shown))) {
                    list.setSelection(i);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) view).getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The view that is the count-th match from here on, counting down count[0]. */
    private static View find(View view, String key, boolean byId, int[] count) {
        if (!isVisible(view)) {
            return null;
        }
        // A view without an id goes by its class name, as the screen lists it
        if ((byId ? key.equals(idName(view)) || ("android:" + key).equals(idName(view))
                || idName(view) == null && key.equals(view.getClass().getSimpleName()) : hasText(view, key))
                && --count[0] == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, byId, count);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String key) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (key.equalsIgnoreCase(textView.getText().toString()) || key.equalsIgnoreCase(shown(textView).toString())) {
                return true;
            }
        }
        return view.getContentDescription() != null && key.equalsIgnoreCase(view.getContentDescription().toString());
    }

    /**
     * Taps a view: the nearest clickable view from it upwards is clicked; an item of a list is
     * clicked as the list's item; a view that nothing above makes clickable, or that is clickable
     * by its own touch handling (no click listener), gets a touch at its centre.
     */
    void tap(String key) {
        if (key.isEmpty()) {
            mOut.println("error: tap what? (an id name or a visible text)");
            return;
        }
        View view = find(key);
        if (view == null) {
            return;
        }
        View target = view;
        while (!target.isClickable() && !(target.getParent() instanceof AdapterView)
                && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        String name = (idName(view) == null ? "" : idName(view) + " ") + view.getClass().getSimpleName();
        if (!target.isEnabled()) {
            mOut.println("error: " + name + " is disabled");
        } else if (!target.isClickable() && target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
            mOut.println("tapped item " + position + " of " + (idName(list) == null ? "" : idName(list) + " ")
                    + list.getClass().getSimpleName());
        } else if (target.isClickable() && (target != view || view.hasOnClickListeners())) {
            target.performClick();
            mOut.println("tapped " + name);
        } else {
            touch(view, target == view);
            mOut.println("touched " + name);
        }
    }

    /** Presses a view long: the nearest long-clickable view from it upwards. */
    void press(String key) {
        View view = find(key);
        if (view == null) {
            return;
        }
        View target = view;
        while (!target.isLongClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        String name = (idName(view) == null ? "" : idName(view) + " ") + view.getClass().getSimpleName();
        if (!target.isLongClickable()) {
            mOut.println("error: " + name + " takes no long press");
        } else {
            target.performLongClick();
            mOut.println("pressed " + name);
        }
    }

    /** A touch at the view's centre; one on the view itself (a pin partly under a slider) goes to it alone. */
    private static void touch(View view, boolean onTheView) {
        int[] location = new int[2];
        if (!onTheView) {
            view.getLocationInWindow(location);
        }
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
            (onTheView ? view : view.getRootView()).dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Swipes a finger across a view (by id name or visible text; none: the top window), from its
     * centre towards the given side (left, right, up or down) over two thirds of its size, in 100 ms.
     */
    void swipe(String argument) {
        String[] words = argument.split("\\s+", 2);
        int direction = java.util.Arrays.asList("left", "right", "up", "down").indexOf(words[0]);
        if (direction < 0) {
            mOut.println("error: swipe left, right, up or down (and an id name or text to swipe on)");
            return;
        }
        List<Window> windows = windows();
        View view = words.length > 1 ? find(words[1]) : windows.isEmpty() ? null : windows.get(windows.size() - 1).mRoot;
        if (view == null) {
            if (windows.isEmpty()) {
                mOut.println("error: the app has no screen");
            }
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        float dx = direction == 0 ? -1 : direction == 1 ? 1 : 0;
        float dy = direction == 2 ? -1 : direction == 3 ? 1 : 0;
        dx *= view.getWidth() / 3f;
        dy *= view.getHeight() / 3f;
        long downTime = SystemClock.uptimeMillis();
        int steps = 10;
        for (int step = 0; step <= steps + 1; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int done = Math.min(step, steps);
            MotionEvent event = MotionEvent.obtain(downTime, downTime + done * 10L, action,
                    x + dx * done / steps, y + dy * done / steps, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        mOut.println("swiped " + words[0] + (idName(view) == null ? "" : " on " + idName(view)));
    }

    /** Focuses a text field and replaces its text, as a user who selects all and types. */
    void type(String id, String text) {
        if (id.isEmpty()) {
            mOut.println("error: type into what? (type <id-name> <text>)");
            return;
        }
        View view = find(id);
        if (view == null) {
            return;
        }
        if (view instanceof DatePicker && text.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            // The user picks the date: year, month and day as YYYY-MM-DD
            String[] date = text.split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
                    Integer.parseInt(date[2]));
            mOut.println("picked " + text + " on " + id);
        } else if (!(view instanceof EditText)) {
            mOut.println("error: " + id + " is a " + view.getClass().getSimpleName() + ", not a text field");
        } else if (!view.isEnabled()) {
            mOut.println("error: " + id + " is disabled");
        } else {
            EditText field = (EditText) view;
            field.requestFocus();
            field.setText(text);
            field.setSelection(field.getText().length());
            mOut.println("typed into " + id);
        }
    }

    // ---- shot ----

    /** Renders the activity's window, and each dialog dimming what is below it, to a PNG file. */
    void shot(String file) {
        if (file.isEmpty()) {
            mOut.println("error: shot takes a file name, e.g. shot screen.png");
            return;
        }
        List<Window> windows = windows();
        if (windows.isEmpty()) {
            mOut.println("error: the app has no screen");
            return;
        }
        View screen = windows.get(0).mRoot;
        layOut(screen, screen.getResources().getDisplayMetrics().widthPixels,
                screen.getResources().getDisplayMetrics().heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        screen.draw(canvas);
        drawVideoFrames(screen, canvas);
        for (Window window : windows.subList(1, windows.size())) {
            View root = window.mRoot;
            layOut(root, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            mOut.println("shot " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } catch (IOException e) {
            mOut.println("error: can't write " + file + ": " + e.getMessage());
        }
    }

    /**
     * The frame a GL surface's renderer was last handed (the phone's GPU would draw it; the
     * display here has none), or null.
     */
    private static Bitmap videoFrame(View view) {
        if (!(view instanceof GLSurfaceView)) {
            return null;
        }
        Object renderer = ReflectionHelpers.getField(view, "mRenderer");
        if (!(renderer instanceof AbstractGLImageRenderer)) {
            return null;
        }
        BitmapDrawObject frame = ReflectionHelpers.getField(renderer, "mQueuedBitmapDrawObject");
        return frame == null ? null : frame.getBitmap();
    }

    /** Draws each GL surface's frame into its place, fitted and centred, as its renderer does. */
    private static void drawVideoFrames(View view, Canvas canvas) {
        Bitmap frame = videoFrame(view);
        if (frame != null && isVisible(view)) {
            Rect place = new Rect();
            view.getGlobalVisibleRect(place);
            float scale = Math.min((float) view.getWidth() / frame.getWidth(), (float) view.getHeight() / frame.getHeight());
            float left = place.left + (view.getWidth() - frame.getWidth() * scale) / 2;
            float top = place.top + (view.getHeight() - frame.getHeight() * scale) / 2;
            canvas.drawBitmap(frame, null, new RectF(left, top, left + frame.getWidth() * scale,
                    top + frame.getHeight() * scale), null);
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawVideoFrames(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** Ends the views' drawable animations, and lays out a window that its window manager hasn't laid out yet. */
    private static void layOut(View root, int width, int height) {
        // As the screen shows it once running state animations (a box being checked) have ended
        root.jumpDrawablesToCurrentState();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            return;
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }
}
