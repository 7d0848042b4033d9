/*
 * Extends SMPBluetoothDevice with a string id and an int index field. Its initialize override and
 * its copyWith each delegate to the superclass first, then reset or copy these two fields, so both
 * stay in step with the base state.
 */
package com.cyteno.plusmesh.data;

public class SMPMeshPort extends SMPBluetoothDevice {

    public static final String KEY_ID = "ID";
    public static final String KEY_PASSWORD = "PASSWORD";

    public static final int SMP_BLUETOOTH_MESHPORT_NAME_MIN_LENGTH = 1;

    /*
     * Port name must be between 4 characters and 21 characters.
     */
    public static final int SMP_BLUETOOTH_MESHPORT_NAME_MIN_LENGTH_ALLOWED_BY_MESHPORT = 4;

    public static final int SMP_BLUETOOTH_MESHPORT_NAME_MAX_LENGTH = 21;

    public static final int SMP_MESHPORT_ID_LENGTH = 2;

    public static final int SMP_MESHPORT_PASSWORD_MIN_LENGTH = 1;

    public static final int SMP_MESHPORT_PASSWORD_MAX_LENGTH = 6;

    String id;

    int indexSenaDevices;

    public SMPMeshPort() {
        initialize();
    }

    public SMPMeshPort(SMPMeshPort device) {
        initialize();
        copyWith(device);
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    // The id is the last two bytes of the Bluetooth address
    public void setIDFromBDAddress() {
        // Strips the colons from bdAddress and keeps the text from character 8 on, so a
        // twelve-digit address yields its last four hex digits; a null address, or one shorter
        // than 8 characters after stripping, throws.
        setID(this.bdAddress.replaceAll(":", "").substring(8));
    }

    public void setIndexSenaDevices(int index) {
        this.indexSenaDevices = index;
    }

    public int getIndexSenaDevices() {
        return this.indexSenaDevices;
    }

    @Override
    public void initialize() {
        super.initialize();
        id = null;
        indexSenaDevices = -1;
    }

    /**
     * Copies the base fields first, then this class's id and index.
     */
    public void copyWith(SMPMeshPort device) {
        super.copyWith(device);
        this.setID(device.getID());
        this.setIndexSenaDevices(device.getIndexSenaDevices());
    }
}
