package com.obsatro.fitui.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Provides helper to get fonts from the assets folder.
 */
public class Typefaces {

    private static final String PATH_GOTHAM_BOOK = "fonts/Gotham-Book.otf";
    private static final String PATH_GOTHAM_BOLD = "fonts/Gotham-Bold.otf";
    private static final String PATH_GOTHAM_BOOK_MONO = "fonts/GothamOffice-Regular.ttf";
    private static final String PATH_GOTHAM_BOLD_MONO = "fonts/GothamOffice-Bold.ttf";
    private static final String PATH_GOTHAM_SS_BOOK = "fonts/GothamSSmTF-Book.ttf";
    private static final String PATH_GOTHAM_SS_BOLD = "fonts/GothamSSmTF-Bold.ttf";
    private static final String PATH_GOTHAM_SS_MEDIUM = "fonts/GothamSSmTF-Medium.ttf";

    /**
     * Keyed by enum name. Each font is loaded from assets once per process and then shared by all
     * callers.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * Identifiers for the fonts that can be requested.
     */
    public enum Font {
        GOTHAM(PATH_GOTHAM_BOOK),
        GOTHAM_BOLD(PATH_GOTHAM_BOLD),
        GOTHAM_MONO(PATH_GOTHAM_BOOK_MONO),
        GOTHAM_BOLD_MONO(PATH_GOTHAM_BOLD_MONO),
        GOTHAM_SS_BOOK(PATH_GOTHAM_SS_BOOK),
        GOTHAM_SS_BOLD(PATH_GOTHAM_SS_BOLD),
        GOTHAM_SS_MEDIUM(PATH_GOTHAM_SS_MEDIUM);

        /**
         * Intializes a new instance based on the path to the font.
         *
         * @param path
         *            the path within the assets folder
         */
        Font(final String path) {
            mPath = path;
        }

        /**
         * Gets the path to the font.
         *
         * @return the path to the font.
         */
        public String path() {
            return mPath;
        }

        String mPath;
    }

    /**
     * Gets the TypeFace for the given font.
     *
     * @param c
     *            {@link Context} to use to access the assets.
     * @param font
     *            the font to get
     * @return the requests font
     */
    public static Typeface get(Context c, Font font) {

        // Locking the whole check-and-create stops two threads from both loading the same font.
        // Hashtable's per-call locking alone would not cover the containsKey/put pair.
        synchronized (cache) {

            if (!cache.containsKey(font.name())) {

                // The application context keeps the cache from referencing an Activity.
                // createFromAsset throws if the asset is missing, and in that case nothing is
                // cached.
                Typeface t = Typeface.createFromAsset(c.getApplicationContext().getAssets(), font.path());
                cache.put(font.name(), t);
            }

            return cache.get(font.name());
        }
    }
}
