package com.obsatro.camera.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expressions with their compiled patterns kept.
 */
public class RegexUtil {

    private static final Map<String, Pattern> sPatterns = new HashMap<>();

    /**
     * @return a matcher of the pattern on the whole input, on which matches() has been called, so
     * its groups can be read at once when it matched
     */
    public static Matcher getMatcher(String pattern, String input) {
        Pattern compiled;
        synchronized (sPatterns) {
            compiled = sPatterns.get(pattern);
            if (compiled == null) {
                compiled = Pattern.compile(pattern);
                sPatterns.put(pattern, compiled);
            }
        }
        Matcher matcher = compiled.matcher(input != null ? input : "");
        matcher.matches();
        return matcher;
    }
}
