/*
 * Writes a JPEG byte array into a folder under the shared DCIM directory, then asks the media
 * scanner to index the file so it shows up in the gallery. The file name carries the current time
 * in milliseconds. The caller's callback fires only after the scanner reports completion. If the
 * folder cannot be made, the method returns early; if writing fails, the error is logged. In both
 * cases the callback is never invoked.
 */
package com.obsatro.malibu.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.obsatro.logger.Logger;
import com.obsatro.util.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A utilities class for photo items.
 * <p/>
 * Supports saving photos to the gallery.
 */
public class MediaUtil {

    private static final String TAG = "MediaUtil";

    private static final String TOM_TOM_IMAGES_PATH = "TomTom/Images";
    private static final String TOM_TOM_IMAGE_NAME_PREFIX = "image_";
    private static final String TOM_TOM_IMAGE_EXTENSION = ".jpg";

    public static void saveImageToGallery(final Context context, final byte[] byteArray,
            final MediaUtilCallback callback) {

        FileOutputStream fileOutputStream = null;
        try {
            File imageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    TOM_TOM_IMAGES_PATH);
            // mkdirs returns false when the folder already exists, so the exists check lets that
            // case go on; only a folder that is neither created nor present ends the save
            // silently.
            if (!imageDir.mkdirs() && !imageDir.exists()) {
                return;
            }
            File image = new File(imageDir,
                    TOM_TOM_IMAGE_NAME_PREFIX + String.valueOf(System.currentTimeMillis())
                            + TOM_TOM_IMAGE_EXTENSION);

            // The bytes are written unchanged, so the caller must supply image data that is
            // already encoded to match the extension used in the name.
            fileOutputStream = new FileOutputStream(image);
            fileOutputStream.write(byteArray);

            // Passing the application context ties the scan connection to the application rather
            // than to a caller context that may not live as long.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[] { image.getAbsolutePath() },
                    new String[] { ShareHelper.getMimeType(image.getAbsolutePath()) },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Logger.debug(TAG, "Scan completed " + path);
                            callback.onImageSavedToGallery();
                        }
                    });
        } catch (FileNotFoundException e) {
            Logger.exception(e);
        } catch (IOException e) {
            Logger.exception(e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }
    }

    public interface MediaUtilCallback {
        void onImageSavedToGallery();
    }
}
