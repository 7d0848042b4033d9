/*
 * Holds the catalog fields of one device model plus its latest known version, which is an all-zero
 * SMPVersion after initialize.
 */
package com.cyteno.plusmesh.data;

public class SMPSenaDevice {

    public static final String DEVICE_ID_PLUS_MESH = "+Mesh";

    public static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    public static final String KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public static final String KEY_PRODUCT_ID = "KEY_PRODUCT_ID";
    public static final String KEY_QUICK_GUIDE = "KEY_QUICK_GUIDE";
    public static final String KEY_LATEST_VERSION = "KEY_LATEST_VERSION";

    public String deviceID;
    public String deviceName;
    public String productID;
    public String quickGuide;
    public SMPVersion latestVersion;

    /**
     * Reports false only for the +Mesh device id; deviceID must be set first, because it is null
     * after initialize and equals would then throw.
     */
    public boolean isSettingsVolumeSupported() {
        return !deviceID.equals(DEVICE_ID_PLUS_MESH);
    }

    public SMPSenaDevice() {
        initialize();
    }

    public void initialize() {
        deviceID = null;
        deviceName = null;
        productID = null;
        quickGuide = null;
        latestVersion = new SMPVersion();
    }
}
