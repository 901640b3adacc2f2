/*
 * Stand-in for the phone's web view engine behind android.webkit.WebView (Robolectric's WebView
 * loads nothing and calls its client only when told to): a page loads as it would from a local
 * file, the client hears it start and finish, and the page's text is kept so that the phone
 * host's screen can show it. It reads file:///android_asset/... from the app's assets and other
 * file:/// URLs from the file system; about:blank is empty.
 */
package standin.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A web view that shows local pages as text.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String FILE_PREFIX = "file://";

    private String mPageText = "";

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        mPageText = read(url);
        realView.setWillNotDraw(false);
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, additionalHttpHeaders);
    }

    /** The page fills the space that the layout gives the web view. */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
    }

    /** Draws the page's text, in black on white, as wide as the view. */
    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(16 * realView.getResources().getDisplayMetrics().density);
        int margin = (int) paint.getTextSize();
        StaticLayout.Builder.obtain(mPageText, 0, mPageText.length(), paint,
                Math.max(1, realView.getWidth() - 2 * margin)).build().draw(translated(canvas, margin));
    }

    private static Canvas translated(Canvas canvas, int margin) {
        canvas.translate(margin, margin);
        return canvas;
    }

    /** The view's own frame, which Android's web view leaves to its engine. */
    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** What the web view shows: its URL and the page's text, or null before a page is loaded. */
    public static String shown(WebView webView) {
        PhoneWebView shadow = Shadow.extract(webView);
        if (shadow.getLastLoadedUrl() == null) {
            return null;
        }
        return "page=\"" + shadow.getLastLoadedUrl() + "\" \"" + shadow.mPageText + '"';
    }

    /** The page's text without its markup, or the reason it can't be shown. */
    private static String read(String url) {
        try (InputStream in = url.startsWith(ASSET_PREFIX)
                ? RuntimeEnvironment.getApplication().getAssets().open(url.substring(ASSET_PREFIX.length()))
                : url.startsWith(FILE_PREFIX) ? new FileInputStream(url.substring(FILE_PREFIX.length())) : null) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("(?s)<(head|script|style)[^>]*>.*?</\\1>", " ")
                    .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        } catch (IOException e) {
            return "Web page not available: " + url;
        }
    }
}
