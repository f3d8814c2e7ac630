/*
 * Mutable holder for an app's identity: its id, numeric version code, version name and device id.
 * The constructor sets all four together, and each can later be replaced through its own setter.
 */
package cn.talnenix.waybill.model;

public class AppModel {
    private String appId;
    private int appVersionCode;
    private String appVersionName;
    private String appDeviceId;

    /**
     * No no-argument constructor is declared, so every instance must be given all four values at
     * creation. Nulls are stored as given.
     */
    public AppModel(String appId, int appVersionCode, String appVersionName, String appDeviceId) {
        this.appId = appId;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
        this.appDeviceId = appDeviceId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppDeviceId() {
        return appDeviceId;
    }

    public void setAppDeviceId(String appDeviceId) {
        this.appDeviceId = appDeviceId;
    }
}
