/*
 * Plain data holder for one update record: texts, version strings, a download URL, a checksum, a
 * QR code URL and two integer codes. It has no logic beyond getters and setters.
 */
package com.pelvizo.memberApp.common.update.model;

/**
 * Several accessor names differ in letter case from their fields, for example getDownloadurl
 * returns downloadUrl and getIfforce returns ifForce.
 */
public class TBBUpdateModel {
    private String updateInfo;
    private String updateInfoStr;
    private String lastApkVersion;
    private String version;
    private String downloadUrl;
    /**
     * Stored and returned only; nothing here computes or checks it.
     */
    private String md5;
    private String qrcodeUrl;
    /**
     * Update kind code; TBBUpdateManger treats 0 as an APK update and any other value as a bundle
     * update.
     */
    private int updateType;
    /**
     * Update level code; TBBUpdateManger treats 0 as no update offered.
     */
    private int ifForce;

    public String getDownloadurl() {
        return downloadUrl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadUrl = downloadurl;
    }

    public String getUpdateinfo() {
        return updateInfo;
    }

    public void setUpdateinfo(String updateinfo) {
        this.updateInfo = updateinfo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLastApkVersion() {
        return lastApkVersion;
    }

    public void setLastApkVersion(String lastApkVersion) {
        this.lastApkVersion = lastApkVersion;
    }

    public String getUpdateInfoStr() {
        return updateInfoStr;
    }

    public void setUpdateInfoStr(String updateInfoStr) {
        this.updateInfoStr = updateInfoStr;
    }

    public int getUpdatetype() {
        return updateType;
    }

    public void setUpdatetype(int updatetype) {
        this.updateType = updatetype;
    }

    public int getIfforce() {
        return ifForce;
    }

    public void setIfforce(int ifforce) {
        this.ifForce = ifforce;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getQrcodeurl() {
        return qrcodeUrl;
    }

    public void setQrcodeurl(String qrcodeurl) {
        this.qrcodeUrl = qrcodeurl;
    }
}
