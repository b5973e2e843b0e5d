package com.garneren.library.core;

/**
 * Override onResult to handle the outcome.
 */
public abstract class PermissionRequestAdapter implements OnPermissionRequestListener {
    @Override
    public void onResult(String[] permissions, int[] grantResults) {
    }
}
