/*
 * Serializable holder for a watch URL, a return URL and a message. Two instances are equal when
 * all three strings match, with null matching only null, and hashCode is built from the same
 * fields.
 */
package com.fensavex.ncgzzf.mall;

import java.io.Serializable;

public class WatchEntity implements Serializable {
    String watchUrl;
    String returnUrl;
    String msg;

    public String getWatchUrl() {
        return watchUrl;
    }

    public void setWatchUrl(String watchUrl) {
        this.watchUrl = watchUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // WatchEntity.
        if (o == null || getClass() != o.getClass()) return false;

        WatchEntity that = (WatchEntity) o;

        if (watchUrl != null ? !watchUrl.equals(that.watchUrl) : that.watchUrl != null)
            return false;
        if (returnUrl != null ? !returnUrl.equals(that.returnUrl) : that.returnUrl != null)
            return false;
        return msg != null ? msg.equals(that.msg) : that.msg == null;
    }

    @Override
    public int hashCode() {
        // Each null field counts as 0, so an entity with all three fields null hashes to 0. Fields
        // are combined as ((w·31)+r)·31+m, so equal objects always get equal hashes.
        int result = watchUrl != null ? watchUrl.hashCode() : 0;
        result = 31 * result + (returnUrl != null ? returnUrl.hashCode() : 0);
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        return result;
    }
}
