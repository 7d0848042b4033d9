/*
 * Builds and recognizes framed command packets for a mesh-port link. getCommand assembles an
 * outgoing frame laid out by the COMMAND_INDEX_ constants: a 0xFF start byte, a version byte, a
 * flag byte, a payload length, a two-byte command id and an optional payload. It reads channel or
 * volume values for that payload from the shared SMPData object. getCommandId and
 * getCommandIdByteArray translate between int type codes and two-byte ids in both directions, and
 * isDataForType checks a received frame against an expected type by masking the high bit of its
 * id.
 */
package com.cyteno.plusmesh.data;

public class SMPCommand {

    /**
     * These int type codes select a frame in getCommand and are returned by getCommandId;
     * getCommand writes only the matching byte-array id into a frame, never the int itself.
     */
    public static final int REQUEST_STATUS_GET_PRODUCT_ID = 12;
    public static final int REQUEST_STATUS_GET_FIRMWARE_VERSION = 13;
    public static final int REQUEST_STATUS_GET_CHANNEL = 14;
    public static final int REQUEST_STATUS_GET_VOLUME = 15;
    public static final int REQUEST_CONTROL_CHANGE_CHANNEL = 26;
    public static final int REQUEST_CONTROL_CHANGE_VOLUME = 27;
    /**
     * Each of these response codes equals its request code plus 1000; getCommandId never returns
     * them, and getCommandIdByteArray gives a zero-filled id for them.
     */
    public static final int RESPONSE_REQUEST_STATUS_GET_PRODUCT_ID = 1012;
    public static final int RESPONSE_REQUEST_STATUS_GET_FIRMWARE_VERSION = 1013;
    public static final int RESPONSE_REQUEST_STATUS_GET_CHANNEL = 1014;
    public static final int RESPONSE_REQUEST_STATUS_GET_VOLUME = 1015;
    public static final int RESPONSE_REQUEST_CONTROL_CHANGE_CHANNEL = 1026;
    public static final int RESPONSE_REQUEST_CONTROL_CHANGE_VOLUME = 1027;
    /**
     * Unlike the response codes above, getCommand accepts this one, and its id
     * RESPONSE_NOTIFY_ID_KEEP_ALIVE is NOTIFY_ID_KEEP_ALIVE with the high bit set.
     */
    public static final int RESPONSE_NOTIFY_KEEP_ALIVE = 62;

    public static final int NOTIFY_KEEP_ALIVE = 45;
    public static final int NOTIFY_CHANNEL = 46;
    public static final int NOTIFY_VOLUME = 47;

    /**
     * getCommandId returns this when no id matches, and isDataForType answers false for it.
     */
    public static final int MESHPORT_DATA_RECEIVE_TYPE_NONE = 0;

    public static final int MESHPORT_DATA_RECEIVE_TIMEOUT = 8000;
    public static final int OTA_START_TIMEOUT = 20000;

    public static final byte COMMAND_FLAG_SINGLE_COMMAND = 0x00;
    public static final byte COMMAND_FLAG_MULTIPLE_COMMANDS = 0x01;

    public static final int COMMAND_INDEX_START = 0;
    public static final int COMMAND_INDEX_VERSION = 1;
    public static final int COMMAND_INDEX_FLAG = 2;
    public static final int COMMAND_INDEX_PAYLOAD_LENGTH = 3;
    public static final int COMMAND_INDEX_COMMAND_ID = 4;
    /**
     * The payload follows the one-byte start, version, flag and length fields and the two-byte id,
     * so a frame without payload is exactly 6 bytes.
     */
    public static final int COMMAND_INDEX_PAYLOAD = 6;

    public static final int COMMAND_LENGTH_START = 1;
    public static final int COMMAND_LENGTH_VERSION = 1;
    public static final int COMMAND_LENGTH_FLAG = 1;
    public static final int COMMAND_LENGTH_PAYLOAD_LENGTH = 1;
    public static final int COMMAND_LENGTH_COMMAND_ID = 2;
    public static final byte COMMAND_VERSION_01 = 0x01;

    /**
     * These two-byte ids are copied into bytes 4 and 5 of a frame; getCommandIdByteArray hands out
     * these same arrays, so writing into its result changes the constants for every later frame.
     */
    public static final byte[] REQUEST_STATUS_ID_GET_PRODUCT_ID = {0x05, 0x01};
    public static final byte[] REQUEST_STATUS_ID_GET_FIRMWARE_VERSION = {0x05, 0x02};
    public static final byte[] REQUEST_STATUS_ID_GET_CHANNEL = {0x07, 0x02};
    public static final byte[] REQUEST_STATUS_ID_GET_VOLUME = {0x07, 0x01};
    public static final byte[] REQUEST_CONTROL_ID_CHANGE_CHANNEL = {0x0A, 0x02};
    public static final byte[] REQUEST_CONTROL_ID_CHANGE_VOLUME = {0x0A, 0x01};
    public static final byte[] RESPONSE_NOTIFY_ID_KEEP_ALIVE = {(byte)0x8F, (byte)0xFF};

    public static final byte[] NOTIFY_ID_KEEP_ALIVE = {0x0F, (byte)0xFF};
    public static final byte[] NOTIFY_ID_CHANNEL = {0x0D, 0x02};
    public static final byte[] NOTIFY_ID_VOLUME = {0x0D, 0x01};

    public static byte[] command_data;

    /**
     * Returns a new array trimmed to the frame's used length, or null for any type the switch does
     * not list, which includes every NOTIFY_ type.
     */
    public static byte[] getCommand(int type) {

        SMPData data = SMPData.getData();
        // The scratch buffer is larger than any frame built here; only the first command_size
        // bytes are copied out at the end.
        byte[] tmp = new byte[256];
        int command_size = COMMAND_INDEX_PAYLOAD;
        tmp[COMMAND_INDEX_START] = (byte) 0xFF;
        tmp[COMMAND_INDEX_VERSION] = COMMAND_VERSION_01;
        tmp[COMMAND_INDEX_FLAG] = COMMAND_FLAG_SINGLE_COMMAND;
        tmp[COMMAND_INDEX_PAYLOAD_LENGTH] = 0;
        switch(type)
        {
            case REQUEST_STATUS_GET_PRODUCT_ID:
                System.arraycopy(REQUEST_STATUS_ID_GET_PRODUCT_ID, 0, tmp, COMMAND_INDEX_COMMAND_ID, COMMAND_LENGTH_COMMAND_ID);
                break;

            case REQUEST_STATUS_GET_FIRMWARE_VERSION:
                System.arraycopy(REQUEST_STATUS_ID_GET_FIRMWARE_VERSION, 0, tmp, COMMAND_INDEX_COMMAND_ID, COMMAND_LENGTH_COMMAND_ID);
                break;

            case REQUEST_STATUS_GET_CHANNEL:
                System.arraycopy(REQUEST_STATUS_ID_GET_CHANNEL, 0, tmp, COMMAND_INDEX_COMMAND_ID, COMMAND_LENGTH_COMMAND_ID);
                break;

            case REQUEST_STATUS_GET_VOLUME:
                System.arraycopy(REQUEST_STATUS_ID_GET_VOLUME, 0, tmp, COMMAND_INDEX_COMMAND_ID, COMMAND_LENGTH_COMMAND_ID);
                break;

            case REQUEST_CONTROL_CHANGE_CHANNEL:
                System.arraycopy(REQUEST_CONTROL_ID_CHANGE_CHANNEL, 0, tmp, COMMAND_INDEX_COMMAND_ID, COMMAND_LENGTH_COMMAND_ID);
                // Control frames carry one payload byte, the low 8 bits of the stored value; a
                // change-channel value of 3 gives the frame FF 01 00 01 0A 02 03, which is 6 + 1 =
                // 7 bytes.
                tmp[COMMAND_INDEX_PAYLOAD_LENGTH] = 1;
                tmp[COMMAND_INDEX_PAYLOAD] = (byte)(data.getChangeChannel() & 0xFF);
                command_size = command_size + tmp[COMMAND_INDEX_PAYLOAD_LENGTH];
                break;

            case REQUEST_CONTROL_CHANGE_VOLUME:
                System.arraycopy(REQUEST_CONTROL_ID_CHANGE_VOLUME, 0, tmp, COMMAND_INDEX_COMMAND_ID, COMMAND_LENGTH_COMMAND_ID);
                tmp[COMMAND_INDEX_PAYLOAD_LENGTH] = 1;
                tmp[COMMAND_INDEX_PAYLOAD] = (byte)(data.getChangeVolume() & 0xFF);
                command_size = command_size + tmp[COMMAND_INDEX_PAYLOAD_LENGTH];
                break;

            case RESPONSE_NOTIFY_KEEP_ALIVE:
                System.arraycopy(RESPONSE_NOTIFY_ID_KEEP_ALIVE, 0, tmp, COMMAND_INDEX_COMMAND_ID, COMMAND_LENGTH_COMMAND_ID);
                break;

            default:
                return null;

        }

        byte[] command = new byte[command_size];
        System.arraycopy(tmp, 0, command, 0, command_size);

        return command;
    }

    /**
     * Checks the known ids in a fixed order and returns the type of the first one
     * SMPData.compareByteArray accepts at offset 0, or MESHPORT_DATA_RECEIVE_TYPE_NONE when none
     * does.
     */
    public static int getCommandId(byte[] command) {

        if (SMPData.compareByteArray(command, REQUEST_STATUS_ID_GET_PRODUCT_ID, 0)) {
            return REQUEST_STATUS_GET_PRODUCT_ID;

        } else if (SMPData.compareByteArray(command, REQUEST_STATUS_ID_GET_FIRMWARE_VERSION, 0)) {
            return REQUEST_STATUS_GET_FIRMWARE_VERSION;

        } else if (SMPData.compareByteArray(command, REQUEST_STATUS_ID_GET_CHANNEL, 0)) {
            return REQUEST_STATUS_GET_CHANNEL;

        } else if (SMPData.compareByteArray(command, REQUEST_STATUS_ID_GET_VOLUME, 0)) {
            return REQUEST_STATUS_GET_VOLUME;

        } else if (SMPData.compareByteArray(command, REQUEST_CONTROL_ID_CHANGE_CHANNEL, 0)) {
            return REQUEST_CONTROL_CHANGE_CHANNEL;

        } else if (SMPData.compareByteArray(command, REQUEST_CONTROL_ID_CHANGE_VOLUME, 0)) {
            return REQUEST_CONTROL_CHANGE_VOLUME;

        } else if (SMPData.compareByteArray(command, NOTIFY_ID_KEEP_ALIVE, 0)) {
            return NOTIFY_KEEP_ALIVE;

        } else if (SMPData.compareByteArray(command, NOTIFY_ID_CHANNEL, 0)) {
            return NOTIFY_CHANNEL;

        } else if (SMPData.compareByteArray(command, NOTIFY_ID_VOLUME, 0)) {
            return NOTIFY_VOLUME;
        }

        return MESHPORT_DATA_RECEIVE_TYPE_NONE;
    }

    /**
     * Returns the shared constant array for the type, or a fresh two-byte array of zeros for any
     * other type, the RESPONSE_ codes included.
     */
    public static byte[] getCommandIdByteArray(int type) {

        switch(type) {
            case REQUEST_STATUS_GET_PRODUCT_ID:
                return REQUEST_STATUS_ID_GET_PRODUCT_ID;

            case REQUEST_STATUS_GET_FIRMWARE_VERSION:
                return REQUEST_STATUS_ID_GET_FIRMWARE_VERSION;

            case REQUEST_STATUS_GET_CHANNEL:
                return REQUEST_STATUS_ID_GET_CHANNEL;

            case REQUEST_STATUS_GET_VOLUME:
                return REQUEST_STATUS_ID_GET_VOLUME;

            case REQUEST_CONTROL_CHANGE_CHANNEL:
                return REQUEST_CONTROL_ID_CHANGE_CHANNEL;

            case REQUEST_CONTROL_CHANGE_VOLUME:
                return REQUEST_CONTROL_ID_CHANGE_VOLUME;

            case NOTIFY_KEEP_ALIVE:
                return NOTIFY_ID_KEEP_ALIVE;

            case NOTIFY_CHANNEL:
                return NOTIFY_ID_CHANNEL;

            case NOTIFY_VOLUME:
                return NOTIFY_ID_VOLUME;
        }

        return new byte[COMMAND_LENGTH_COMMAND_ID];
    }

    /**
     * Reads bytes 4 and 5 of a received frame, so buffer must hold at least 6 bytes or arraycopy
     * throws; type is an int code as returned by getCommandId.
     */
    public static boolean isDataForType(byte[] buffer, int type)
    {
        if (type == MESHPORT_DATA_RECEIVE_TYPE_NONE) {
            return false;
        }
        byte[] target = new byte[COMMAND_LENGTH_COMMAND_ID];
        System.arraycopy(buffer, COMMAND_INDEX_COMMAND_ID, target, 0, COMMAND_LENGTH_COMMAND_ID);
        // Clear the high bit so a response matches the id of its request
        target[0] = (byte)(target[0] & 0x7F);
        // For example, id 8F FF masks to 0F FF and matches NOTIFY_KEEP_ALIVE, and 0A 01 matches
        // REQUEST_CONTROL_CHANGE_VOLUME whether or not its high bit was set.
        return SMPData.compareByteArray(target, getCommandIdByteArray(type), 0);
    }
}
