/*
 * Validates email and password text. null is rejected, an email must match Android's
 * Patterns.EMAIL_ADDRESS in full, and a password must match PASSWORD_PATTERN.
 */
package com.obsatro.malibu.util;

import android.util.Patterns;

import java.util.regex.Pattern;

public class MalibuTextUtil {
    public static final int MINIMUM_PASSWORD_LENGTH = 6;
    //allows aA-zZ 0-9 . , ? ! @ _ / # * space ; -
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("^([A-Za-z0-9.,?!@_/;#* -]+)$");

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidPassword(CharSequence target) {
        if (target == null) {
            return false;
        }
        // Example: "abc 12" matches, and "abc$" fails on the dollar sign. An empty string also
        // fails, because the pattern needs at least one character. Length is not compared with
        // MINIMUM_PASSWORD_LENGTH here.
        return PASSWORD_PATTERN.matcher(target).matches();
    }
}
