/*
 * App version information from the server: a display tip, a numeric androidVersion, a version
 * label, a force-update flag and a download URL. Its fields are public and also have getters and
 * setters, so callers can use either.
 */
package com.fensavex.ncgzzf.entity;

public class VersionEntity {
    public String tip;
    /**
     * An integer, so it can be compared numerically with the installed version code; versionStr is
     * only the text shown to users.
     */
    public int androidVersion;
    public String versionStr;
    public boolean forceUpdate;
    public String downloadUrl;

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public int getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(int androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getVersionStr() {
        return versionStr;
    }

    public void setVersionStr(String versionStr) {
        this.versionStr = versionStr;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
