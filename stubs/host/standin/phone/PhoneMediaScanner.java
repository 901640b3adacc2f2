/*
 * Stand-in for the phone's media scanner (a system service): the files it is given are added to the
 * media store, and each caller's listener hears of each file when it is scanned, on the scanner's
 * own thread, as on a phone (Robolectric's shadow only records the paths).
 */
package standin.phone;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The media scanner: files recorded as Robolectric does, then each one reported scanned. */
@Implements(MediaScannerConnection.class)
public class PhoneMediaScanner extends ShadowMediaScannerConnection {
    private static int sLastId;

    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    callback.onScanCompleted(path, Uri.withAppendedPath(MediaStore.Files.getContentUri("external"),
                            String.valueOf(nextId())));
                }
            }
        }, "media scanner").start();
    }

    private static synchronized int nextId() {
        return ++sLastId;
    }
}
