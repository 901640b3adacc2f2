/*
 * Builds "android_asset/html/..." paths for bundled HTML pages. The terms and privacy pages are
 * localized: the device language is put into a filename pattern, the asset is opened through the
 * application's AssetManager to check that it exists, and it is then closed again. If opening
 * fails, the failure is logged and the English page's path is returned instead.
 */
package com.obsatro.malibu.util;

import android.content.Context;

import com.obsatro.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AssetsReaderUtil {

    public static final String ASSETS_PATH = "android_asset/";
    public static final String HTML_FOLDER_IN_ASSETS = "html/";
    private static final String TERMS_AND_CONDITION = "generaltermsconditions.%s.html";
    private static final String TERMS_AND_CONDITION_EN = "generaltermsconditions.en.html";
    public static final String YOUR_INFORMATION = "yourinformationprivacy.%s.html";
    public static final String YOUR_INFORMATION_EN = "yourinformationprivacy.en.html";
    private static final String OPEN_SOURCE_MOBILE = "openSource.html";

    public static String getMobileAssetsFilePath() {
        return ASSETS_PATH + HTML_FOLDER_IN_ASSETS + OPEN_SOURCE_MOBILE;
    }

    public static String getTermsAndConditionsAssetsFilePath(Context context) {
        return getAssetsFilePath(context, TERMS_AND_CONDITION, TERMS_AND_CONDITION_EN, HTML_FOLDER_IN_ASSETS);
    }

    public static String getYourInfoAssetsFilePath(Context context) {
        return getAssetsFilePath(context, YOUR_INFORMATION, YOUR_INFORMATION_EN, HTML_FOLDER_IN_ASSETS);
    }

    /**
     * Example: with language "de", "yourinformationprivacy.%s.html" becomes
     * "yourinformationprivacy.de.html". If html/ holds that asset, the result is
     * android_asset/html/yourinformationprivacy.de.html; otherwise it is
     * android_asset/html/yourinformationprivacy.en.html.
     */
    private static String getAssetsFilePath(Context context, String fileName, String fileNameEn, String folderInAssets) {
        boolean fileFound = false;
        InputStream is = null;
        String fileToShow = fileNameEn;
        // getLanguage() gives only the language code, so all regional variants of a language share
        // one file.
        String locale = Locale.getDefault().getLanguage();
        try {
            fileName = String.format(fileName, locale);
            is = context.getApplicationContext().getResources().getAssets().open(folderInAssets + fileName);
            if (is != null) {
                fileFound = true;
            }
            // Reached only when open() did not throw, so the English default is replaced only for
            // an asset that exists.
            fileToShow = fileName;
        } catch (IOException e) {
            Logger.exception((new Exception(String.format("No available file for locale %s", locale))));
        } finally {
            // The stream is closed only when it was opened, so a failed open never leads to a
            // close on null.
            if (fileFound) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }
        return ASSETS_PATH + folderInAssets + fileToShow;
    }
}
