/*
 * One callback that receives the permissions asked for and their grant results.
 */
package com.garneren.library.core;

/**
 * Result of BaseActivity.requestPermissions.
 */
public interface OnPermissionRequestListener {
    void onResult(String[] permissions, int[] grantResults);
}
