/*
 * Value object for a Bluetooth device: an address kept as an upper-case "XX:XX:XX:XX:XX:XX"
 * string, plus an optional name and alias. Two static helpers convert the address between that
 * text form and six raw bytes, and the instance methods build on them. Devices compare by address
 * only. SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE, which initialize sets, marks a device as empty.
 */
package com.cyteno.plusmesh.data;

public class SMPBluetoothDevice {

    public static final int SMP_BLUETOOTH_DEVICE_BD_ADDRESS_LENGTH = 6;
    public static final int SMP_BLUETOOTH_DEVICE_NAME_MIN_LENGTH = 1;
    public static final int SMP_BLUETOOTH_DEVICE_NAME_MAX_LENGTH = 31;

    public static final String SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE = "00:00:00:00:00:00";

    public static final String KEY_BDADDRESS = "BDADDRESS";
    public static final String KEY_NAME = "NAME";
    public static final String KEY_ALIAS = "ALIAS";

    String bdAddress;
    String name;
    String alias;

    /**
     * Returns six bytes, left at their default when the string is null, empty or not exactly six
     * colon-separated parts. Each part is read as hex, so "0A:1B:2C:3D:4E:5F" gives 0x0A, 0x1B,
     * 0x2C, 0x3D, 0x4E, 0x5F; a part that is not hex throws NumberFormatException.
     */
    public static byte[] getBDAddressByteArrayFromString(String bdAddress)
    {

        byte[] bytes = new byte[SMP_BLUETOOTH_DEVICE_BD_ADDRESS_LENGTH];

        if( bdAddress != null && bdAddress.length() >= 1 ) {

            String[] blocks = bdAddress.split(":");

            if( blocks.length == SMP_BLUETOOTH_DEVICE_BD_ADDRESS_LENGTH ) {
                for (int i = 0; i < blocks.length; ++i) {
                    bytes[i] = (byte) Integer.parseInt(blocks[i], 16);
                }
            }
        }

        return bytes;
    }

    public static String getBDAddressFromByteArray(byte[] bytes, int offset)
    {
        String bdAddress = SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE;
        // An array too short to hold six bytes from offset yields the none constant.
        if( bytes != null && bytes.length >= offset + SMP_BLUETOOTH_DEVICE_BD_ADDRESS_LENGTH){
            // Masking with 0xFF prints a byte such as (byte)0xB1 as B1 rather than as a
            // sign-extended negative value.
            bdAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", (0xFF&bytes[offset]), (0xFF&bytes[offset+1]), (0xFF&bytes[offset+2]), (0xFF&bytes[offset+3]), (0xFF&bytes[offset+4]), (0xFF&bytes[offset+5]));
        }
        return bdAddress;
    }

    public SMPBluetoothDevice()
    {
        initialize();
    }

    public SMPBluetoothDevice(SMPBluetoothDevice smpBluetoothDevice)
    {
        initialize();
        copyWith(smpBluetoothDevice);
    }

    public void setBDAddress(String bdAddress)
    {
        if( bdAddress == null ) {
            this.bdAddress = null;
        }
        else {
            // Upper-casing keeps stored addresses in one form; equalsWith and isEmpty ignore case
            // anyway.
            this.bdAddress = bdAddress.toUpperCase();
        }
    }

    public void setBDAddress(byte[] bytes, int offset)
    {
        this.bdAddress = SMPBluetoothDevice.getBDAddressFromByteArray(bytes, offset);
    }

    public String getBDAddress()
    {
        return this.bdAddress;
    }

    public byte[] getBDAddressByteArray()
    {
        return SMPBluetoothDevice.getBDAddressByteArrayFromString(this.bdAddress);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        return this.alias;
    }

    /**
     * Falls back from alias to name to address, skipping null and empty strings.
     */
    public String getCaption()
    {
        if( this.alias != null && this.alias.length() > 0 ){
            return this.alias;
        }
        else if( this.name != null && this.name.length() > 0 ){
            return this.name;
        }
        else {
            return this.bdAddress;
        }
    }

    public void initialize()
    {
        setBDAddress(SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE);
        setName(null);
        setAlias(null);
    }

    public void copyWith(SMPBluetoothDevice smpBluetoothDevice)
    {
        setBDAddress(smpBluetoothDevice.getBDAddress());
        setName(smpBluetoothDevice.getName());
        setAlias(smpBluetoothDevice.getAlias());
    }

    /**
     * Compares addresses only, ignoring case, so devices with different names or aliases still
     * match; this device's address must not be null.
     */
    public boolean equalsWith(SMPBluetoothDevice smpBluetoothDevice)
    {
        return this.bdAddress.equalsIgnoreCase(smpBluetoothDevice.getBDAddress());
    }

    public boolean isEmpty(){

        // A null address counts as empty, as does the none constant in any letter case.
        if( this.bdAddress == null || this.bdAddress.equalsIgnoreCase(SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE) ){
            return true;
        }

        return false;
    }
}
