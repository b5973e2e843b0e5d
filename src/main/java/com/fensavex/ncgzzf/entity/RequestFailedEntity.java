/*
 * Carries a request-failure message and whether the user must log in again.
 */
package com.fensavex.ncgzzf.entity;

public class RequestFailedEntity {
    public String faliedMsg;
    /**
     * False unless a failure handler explicitly sets it.
     */
    public boolean relogin = false;
}
