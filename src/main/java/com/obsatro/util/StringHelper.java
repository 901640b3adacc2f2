/*
 * Small text helpers: concatenating strings, making the tail of a text launch an intent when
 * tapped, and upper-casing a string's first character.
 */
package com.obsatro.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;

public class StringHelper {
    /**
     * Adds the strings with no separator, so ("a", "b") gives "ab" and no arguments give "". A
     * null element comes out as the text "null".
     */
    public static String join(String... strings) {
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            builder.append(string);
        }
        return builder.toString();
    }

    public static SpannableStringBuilder setActivityForLinkedText(final Context context, final Intent intent,
                                                                   CharSequence text, int toLinkFrom) {
        // Text from toLinkFrom to the end starts the given intent when tapped
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        
        // For taps to reach onClick, the TextView that shows this text needs a movement method
        // such as LinkMovementMethod.
        ClickableSpan myActivityLauncher = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                context.startActivity(intent);
            }
        };
        // toLinkFrom must lie between 0 and the text's length, or setSpan throws an
        // IndexOutOfBoundsException.
        strBuilder.setSpan(myActivityLauncher, toLinkFrom, text.length(),0);
        return strBuilder;
    }

    /**
     * "run" becomes "Run" and the rest is left unchanged. Upper-casing uses the default locale,
     * and a null input throws.
     */
    public static String capitalizeFirstLetter(String original) {
        if(original.length() == 0)
            return original;
        return original.substring(0, 1).toUpperCase() +
                original.substring(1);
    }
}
