package com.obsatro.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Shares a file that the app saved in a public folder through the Android share sheet.
 */
public final class ShareHelper {

    /** The authority of the app's FileProvider (AndroidManifest.xml), after the package name. */
    private static final String FILE_PROVIDER_AUTHORITY = ".fileprovider";

    private ShareHelper() {
    }

    /**
     * Opens the share sheet for the file, given to the receiving app as a content URI it may read.
     */
    public static void shareFromPublicPath(Context context, String filePath) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY,
                new File(filePath));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * @return the MIME type of the file's extension, e.g. "video/mp4" for "clip.mp4", or null
     */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
    }
}
