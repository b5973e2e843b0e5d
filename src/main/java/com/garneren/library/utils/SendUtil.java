/*
 * Holds shared string constants for relogin success and dialog dismissal.
 */
package com.garneren.library.utils;

public class SendUtil {

    public static final String RELOGIN_SUCCESS_ACTION = "relogin-success-ohyeah";

    public static final String DISMISS_DIALOG = "dismiss-dialog-yeah";
}
