/*
 * Checks strings against one fixed mobile-number pattern, rejecting null before matching.
 */
package com.garneren.library.utils;

import java.util.regex.Pattern;

public class PatternUtil {
    /**
     * Mainland China mobile numbers: 11 digits, 1 then 3-9, e.g. 13800000000.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobile(String mobile) {
        // matches() requires the whole string to fit, so a number with a leading or trailing space
        // fails.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
