/*
 * Holds the shared state and behaviour for finding mesh ports, connecting to them and talking with
 * them over BLE, plus shared constants and static conversion helpers. A scan passes each
 * advertisement to processScanResult, which lists only devices whose scan record carries the
 * expected marker and whose product id appears in senaDevices. senaDevices is loaded by readXML
 * from bundled assets or the web and is kept by savePreferences and readPreferences. After
 * connectBluetoothGatt, the GATT callback turns on notifications, and readMeshPortData decodes
 * each packet and chains the firmware-version, channel and volume requests, while a
 * ThreadInputStreamCheck watchdog tears the link down if a reply comes late. UI work goes through
 * triggerHandler to the handler, which calls back into the context cast to
 * SMPInterfaceForActivity, so the context must implement that interface.
 */
package com.cyteno.plusmesh.data;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;

import com.cyteno.plusmesh.R;
import com.cyteno.plusmesh.ui.SMPInterfaceForActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * Class which contains Constant Values, Methods and BLE methods
 *
 */
public class SMPData {

    // Constant values
    public static final int READ_XML_NOT_UPDATED = -1;
    /**
     * Returned by readXML only for a web read that is skipped because networkConnected reports no
     * Wi-Fi or mobile network; the web thread then ends without trying the English file.
     */
    public static final int READ_XML_STOP = -2;

    /**
     * Returned for any exception while opening or parsing, including a missing asset or an
     * unreachable URL; both readers take it as the cue to retry with the English file when the
     * locale is not English.
     */
    public static final int READ_XML_NOT_FOUND = 0;
    /**
     * Returned only after the whole document has been parsed; callers then save preferences, and
     * the web thread also refreshes the fragment.
     */
    public static final int READ_XML_UPDATED = 1;

    public static final int ANIM_NONE = 0;
    public static final int ANIM_FLOAT = 1;
    public static final int ANIM_DROP = 2;
    public static final int ANIM_LEFT_RIGHT = 3;
    public static final int ANIM_RIGHT_LEFT = 4;

    public static final int ACTIVITY_REQUEST_BLUETOOTH_ENABLE = 1001;
    public static final int ACTIVITY_REQUEST_LOCATION_ENABLE = 1002;
    public static final int ACTIVITY_REQUEST_ASK_PERMISSIONS = 1003;

    /**
     * Milliseconds. scanMeshPorts(true) schedules its own stop after 2000 ms, and the stop path
     * waits a further 1000 ms before it clears the scanning flag and hides the progress bar, so
     * one scan shows progress for about 3 s.
     */
    public static final int TIMEOUT_SCANNING_MESHPORTS = 2000;
    public static final int TIMEOUT_STOPPING_SCANNING_MESHPORTS_INTERVAL = 1000;
    /**
     * Watchdog length used only when the link comes up, covering service discovery; later request
     * steps use the default SMPCommand.MESHPORT_DATA_RECEIVE_TIMEOUT.
     */
    public static final int TIMEOUT_CONNECTING_MESHPORTS = 15000;

    /**
     * Prefix for the preference keys of the selected port; the SMPMeshPort key suffix is appended
     * directly, as in KEY_MESHPORT_ followed by SMPMeshPort.KEY_ID.
     */
    public static final String KEY_MESHPORT = "KEY_MESHPORT_";
    /**
     * Keys for saved ports put a two-digit index between the prefix and the suffix, so the id of
     * the third saved port is stored under KEY_MESHPORTS_SAVED_02 followed by SMPMeshPort.KEY_ID.
     */
    public static final String KEY_MESHPORTS_SAVED = "KEY_MESHPORTS_SAVED_";

    public static final String KEY_GROUPS_SAVED = "KEY_GROUPS_SAVED_";
    public static final String KEY_BLUETOOTH_DEVICES_SAVED = "KEY_BLUETOOTH_DEVICES_SAVED_";

    public static final int BLE_MAX_MTU = 256;

    /**
     * getActionEnabled returns false only for PROGRESS_STATUS_ACTION_DISABLED, so NONE counts as
     * enabled.
     */
    public static final int PROGRESS_STATUS_NONE = 0;
    public static final int PROGRESS_STATUS_ACTION_ENABLED = 1;
    public static final int PROGRESS_STATUS_ACTION_DISABLED = 2;

    public static final int MODE_NONE = -1;
    public static final int MODE_SELECT_MESHPORT = 0;
    public static final int MODE_SETTINGS = 1;
    public static final int MODE_QUICK_GUIDE = 2;

    public static final int TASK_ON_RESUME_NONE = -1;

    /**
     * Message codes for handler. triggerHandler removes any pending message with the same code
     * before it sends, so repeated triggers collapse into one.
     */
    public static final int HANDLER_SHOW_PROGRESS_BAR = 1001;
    public static final int HANDLER_SHOW_PROGRESS_BAR_ENABLED = 1002;
    private static final int HANDLER_HIDE_PROGRESS_BAR = 1003;
    private static final int HANDLER_MOVE_TO_MODE_SETTINGS = 1004;
    private static final int HANDLER_UPDATE_FRAGMENT = 1005;
    private static final int HANDLER_MESHPORT_DATA_RECEIVE_SUCCESS = 1006;
    private static final int HANDLER_MESHPORT_DATA_RECEIVE_TIMEOUT = 1007;
    public static final int HANDLER_SIGN_OUT = 1009;

    /**
     * Notifications from the port are turned on for the TX characteristic inside the TX service,
     * and writeMeshPortData writes every command to the RX characteristic inside the RX service.
     */
    public static final String SERVICE_TX_UUID = "EC307A38-9A57-4155-853C-C1E575088639";
    public static final String SERVICE_RX_UUID = "39389A30-DEE3-4AFE-8CF8-A8137A568B08";
    public static final String CHARACTERISTIC_TX_UUID = "932E2B17-1401-40B7-BAA3-DD132486329A";
    public static final String CHARACTERISTIC_RX_UUID = "8799B56F-EF62-481C-958E-FD5A88D4DCF4";

    /**
     * Built once when the class loads; getUuid() on these is what the GATT lookups in
     * onServicesDiscovered use.
     */
    public static final ParcelUuid SERVICE_TX_PARCEL_UUID = ParcelUuid.fromString(SERVICE_TX_UUID);
    public static final ParcelUuid SERVICE_RX_PARCEL_UUID = ParcelUuid.fromString(SERVICE_RX_UUID);
    public static final ParcelUuid CHARACTERISTIC_TX_PARCEL_UUID = ParcelUuid.fromString(CHARACTERISTIC_TX_UUID);
    public static final ParcelUuid CHARACTERISTIC_RX_PARCEL_UUID = ParcelUuid.fromString(CHARACTERISTIC_RX_UUID);
    /**
     * Descriptor that onServicesDiscovered writes ENABLE_NOTIFICATION_VALUE to, so that the port
     * starts sending notifications.
     */
    public static final ParcelUuid PARCEL_CCCD = ParcelUuid.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Compared with the upper-case hex of the two bytes at INDEX_SCAN_RECORD_SENA and the byte
     * after it; a record that does not match is ignored.
     */
    static final String STRING_SENA_SCAN_RECORD = "092B";
    static final int INDEX_SCAN_RECORD_SENA = 5;
    /**
     * The two bytes here become four upper-case hex digits, so bytes 0x1A and 0x05 give "1A05",
     * which must equal a productID string from the XML catalogue exactly.
     */
    static final int INDEX_SCAN_RECORD_PRODUCT_ID = 7;

    /**
     * Length of the productId buffer, filled from the payload of a GET_PRODUCT_ID response and
     * zeroed on every disconnect.
     */
    public static final int SIZE_PRODUCT_ID = 2;

    /**
     * readXML opens an asset for INDEX_XML_FROM_ASSETS and an HTTP URL for INDEX_XML_FROM_WEB.
     */
    public static final int INDEX_XML_FROM_SETTINGS = 0;
    public static final int INDEX_XML_FROM_ASSETS = 1;
    public static final int INDEX_XML_FROM_WEB = 2;

    /**
     * Sentinel for senaDeviceIndex; while it holds, the first keep-alive from a connected port
     * starts the status request chain.
     */
    public static final int INDEX_NOT_AVAILABLE = -1;

    public static final String KEY_VERSION_XML = "KEY_VERSION_XML";
    public static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    public static final String KEY_MESHPORT_VERSION_LATEST = "KEY_MESHPORT_VERSION_LATEST";

    /**
     * addSMPMeshPortsSaved trims the history to this many newest entries, which keeps the indexes
     * within the two digits used in the preference keys.
     */
    public static final int MAX_SIZE_MESHPORTS_SAVED = 50;

    public static final int SETTINGS_TYPE_CHANNEL = 0;
    public static final int SETTINGS_TYPE_VOLUME = 1;

    /**
     * Used as the fallback when a value is missing from CHANNEL_VALUES or VOLUME_VALUES during
     * name lookup, and restored by initializeAsBluetoothNotConnected.
     */
    public static final int CHANNEL_DEFAULT = 1;
    public static final int VOLUME_DEFAULT = 10;

    /**
     * Set by the constructor, so it always refers to the most recently built SMPData, and to null
     * before any is built.
     */
    public static SMPData smpData = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int settingsType = SMPData.SETTINGS_TYPE_CHANNEL;

    /**
     * Position i pairs with the string resource smp_settings_channel_value_i in
     * getChannelValueName, so both orders must stay in step.
     */
    public static final int[] CHANNEL_VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Lazily filled name caches. settingsValueLanguage records the language resource string in
     * effect when CHANNEL_NAMES was built, so a locale change triggers a rebuild.
     */
    public static String[] CHANNEL_NAMES = null;
    public static String settingsValueLanguage = null;

    /**
     * Volume 8 pairs with smp_settings_volume_value_0 and so on up to 12 with value_4.
     */
    public static final int[] VOLUME_VALUES = {8, 9, 10, 11, 12};
    public static String[] VOLUME_NAMES = null;

    int progressStatus;
    int mode;
    int versionXML;
    String language;

    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner bleScanner;
    /**
     * bluetoothGatt is set by connectBluetoothGatt and nulled by disconnectBluetoothGatt.
     * bluetoothGattCharacteristicRx is found after service discovery and is the target of every
     * write.
     */
    BluetoothGatt bluetoothGatt;
    BluetoothGattCharacteristic bluetoothGattCharacteristicRx;

    /**
     * smpMeshPort is the selected port; smpMeshPorts lists the ports found in the current scan and
     * is cleared at each scan start; smpMeshPortsSaved is a history ordered newest first.
     */
    SMPMeshPort smpMeshPort;
    ArrayList<SMPSenaDevice> senaDevices;
    ArrayList<SMPMeshPort> smpMeshPorts;
    ArrayList<SMPMeshPort> smpMeshPortsSaved;

    /**
     * Index into senaDevices for the connected port; it stays INDEX_NOT_AVAILABLE until the first
     * keep-alive copies it from smpMeshPort.
     */
    int senaDeviceIndex;
    byte[] productId;
    SMPVersion smpVersion;

    Context context;

    boolean scanningMeshPorts;
    /**
     * Set by every scanMeshPorts(true, ...) call. When true, processScanResult drops
     * advertisements from the selected port.
     */
    boolean ignoreCurrentMeshPortOnScanning;

    int connectedBluetoothDevicePhone;
    int[] connectedBluetoothDevicesHelmets;
    int connectedGroupsGroup;
    int[] groupMembersConnectionStatus;

    /**
     * Command type that the next incoming packet is expected to answer. readMeshPortData tests it
     * first through SMPCommand.isDataForType, before decoding the id carried in the packet.
     */
    int meshPortDataReceiveType;

    /**
     * threadReadXMLWeb stays non-null while a web read runs, which stops a second one from
     * starting. threadInputStreamCheck is the current watchdog; an older one that wakes sees it is
     * no longer current and stays silent.
     */
    ThreadReadXMLWeb threadReadXMLWeb;
    ThreadInputStreamCheck threadInputStreamCheck;

    PowerManager.WakeLock wakeLock;

    /**
     * channel and volume hold the last values the port reported, from a status response or from a
     * notification.
     */
    int channel;
    int volume;
    int changeChannel;
    int changeVolume;

    int taskOnResume;

    /**
     * Read by the getXFromFirmwareData helpers, which index into it directly; a lookup for block n
     * needs at least 36 + 32 × (n + 1) bytes.
     */
    byte[] firmwareData;

    /**
     * Returns the instance published by the latest constructor call, or null if none has been
     * built.
     */
    public static SMPData getData(){
        return smpData;
    }

    /**
     * Language code of the current configuration locale, such as "en"; the XML readers compare it
     * with "en" to pick a file name.
     */
    public static String getLanguageString(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static void setScreenSize(int screenWidth, int screenHeight) {
        SMPData.screenWidth = screenWidth;
        SMPData.screenHeight = screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12, 0x34}, and 70000 (0x11170)
     * loses its top bits and gives {0x11, 0x70}.
     */
    public static byte[] getCookieByteArray(int cookie) {
        byte[] cookieArray = new byte[2];

        cookieArray[0] =(byte)((cookie & 0xFF00) >> 8);
        cookieArray[1] = (byte)(cookie & 0x00FF);

        return cookieArray;
    }

    /**
     * Reverses getCookieByteArray and reads both bytes as unsigned, so the result lies in
     * 0..65535; {0xFF, 0x01} gives 65281. The array needs an element at offset + 1.
     */
    public static int getCookieFromByteArray(byte[] cookieArray, int offset) {
        int cookie;

        cookie = (cookieArray[offset] & 0xFF) << 8;
        cookie |= cookieArray[offset + 1] & 0xFF;

        return cookie;
    }

    /**
     * Field initialisers such as handler and the callbacks run before this body. initialize reads
     * resources and locale, so the context must be non-null, and the instance is published as
     * smpData only after it is fully reset.
     */
    public SMPData(Context context) {

        initialize(context);
        smpData = this;
    }

    /**
     * Callback for the BluetoothLeScanner API. scanMeshPorts scans through the adapter with
     * leScanCallback instead, and both callbacks hand results to processScanResult.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (final ScanResult result : results) {
                processResult(result);
            }

        }

        @Override
        public void onScanFailed(int error) {

        }

        // getScanRecord().getBytes() is the raw advertisement record that processScanResult checks
        // by length and offsets.
        private void processResult(final ScanResult result) {

            processScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    };

    /**
     * scanMeshPorts passes this same instance to both startLeScan and stopLeScan, so the stop
     * matches the scan it started.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            processScanResult(device, rssi, scanRecord);
        }
    };

    /**
     * Runs on the scan callback's thread for each advertisement. A matching port is either
     * refreshed in smpMeshPorts or appended with a fragment update. Nothing can match until
     * senaDevices has been loaded, because the product id is looked up there.
     */
    private void processScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String deviceName = device.getName();
        String senaString;
        String productIdString;
        int senaDeviceIndex;
        SMPMeshPort meshPort;

        // Unnamed devices are skipped. The exact 62-byte length also makes sure that offsets 5 to
        // 8 exist before they are read.
        if(deviceName == null || deviceName.length() < 1 || scanRecord.length != 62) {
            return;
        }

        // The Sena marker and the product id are two bytes each at fixed offsets of the scan record
        senaString = String.format("%02X%02X", scanRecord[INDEX_SCAN_RECORD_SENA], scanRecord[INDEX_SCAN_RECORD_SENA + 1]);
        productIdString = String.format("%02X%02X", scanRecord[INDEX_SCAN_RECORD_PRODUCT_ID], scanRecord[INDEX_SCAN_RECORD_PRODUCT_ID + 1]);

        if(!senaString.equals(STRING_SENA_SCAN_RECORD)) {
            return;
        }

        // Gives -1 when the product id is not in the catalogue, and the device is then ignored.
        senaDeviceIndex = getIndexSenaDevices(productIdString);

        if(senaDeviceIndex > -1 && senaDeviceIndex < senaDevices.size()) {
            meshPort = new SMPMeshPort();

            meshPort.setBDAddress(device.getAddress());
            meshPort.setName(deviceName);
            meshPort.setIDFromBDAddress();
            meshPort.setIndexSenaDevices(senaDeviceIndex);

            // After a disconnect, scanning restarts with this flag set, so the port that just
            // dropped is kept out of the list and its stored data is not refreshed.
            if(ignoreCurrentMeshPortOnScanning) {
                if(smpMeshPort != null && smpMeshPort.equalsWith(meshPort)) {
                    return;
                }
            }

            // The default alias is the advertised name, a space and the id that setIDFromBDAddress
            // derived from the address.
            meshPort.setAlias(meshPort.getName() + " " + meshPort.getID());

            // A rescan of the selected port refreshes its address, alias and device index in place.
            if(smpMeshPort != null && smpMeshPort.equalsWith(meshPort)) {
                smpMeshPort.setBDAddress(meshPort.getBDAddress());
                smpMeshPort.setAlias(meshPort.getAlias());
                smpMeshPort.setIndexSenaDevices(meshPort.getIndexSenaDevices());
            }

            // A port already in the list only gets its address and alias updated, and the early
            // return skips the fragment update.
            for(int j = 0; j < smpMeshPorts.size(); j++) {
                if(smpMeshPorts.get(j).equalsWith(meshPort)) {
                    smpMeshPorts.get(j).setBDAddress(meshPort.getBDAddress());
                    smpMeshPorts.get(j).setAlias(meshPort.getAlias());

                    return;
                }
            }

            // Only genuinely new ports reach here; the handler then redraws the list on its own
            // thread.
            addSMPMeshPorts(meshPort);

            triggerHandler(HANDLER_UPDATE_FRAGMENT, null);
        }
    }

    /**
     * True when firstArray matches secondArray starting at offset, and false when secondArray is
     * too short; for example {0x01, 0x02} against {0x00, 0x01, 0x02} at offset 1 gives true. An
     * empty firstArray matches whenever offset is within secondArray's length.
     */
    public static boolean compareByteArray(byte[] firstArray, byte[] secondArray, int offset) {
        int length = firstArray.length;

        if(secondArray.length < offset + length) return false;

        for(int i = 0; i < length; i++) {
            if(firstArray[i] != secondArray[offset + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parses two hex digits per byte: "1A05" gives {0x1A, 0x05}, and "FF" gives (byte)-1. An odd
     * trailing character is dropped, and a character that is not hex throws NumberFormatException.
     */
    public static byte[] getByteArrayFromString(String string) {
        int length = string.length() / 2;
        byte[] bytes = new byte[length];

        String hex;
        int decimal = 0;

        for(int i = 0; i < length; i++) {
            hex = string.substring(2 * i, 2 * (i + 1));
            decimal = Integer.parseInt(hex, 16);
            bytes[i] = (byte)(decimal & 0xff);
        }

        return bytes;
    }

    /**
     * Upper-case hex, two digits per byte, the reverse of getByteArrayFromString; an empty array
     * gives "".
     */
    public static String getStringFromByteArray(byte[] bytes) {
        String string = "";

        for (int i = 0; i < bytes.length; i++) {
            string += String.format("%02X", bytes[i] & 0xff);
        }

        return string;
    }

    /**
     * Returns the text after the last '/', so "a/b/list.xml" gives "list.xml". It returns null for
     * null or empty input, for input with no '/', or for input ending in '/'.
     */
    public static String getFileNameFromURL(String url) {
        String fileName;
        int index;

        if(url == null || url.length() < 1) {
            return null;
        }

        index = url.lastIndexOf('/');

        if(index == -1) {
            return null;
        }

        if(index == url.length() - 1) {    // if the last character is '/'
            return null;
        }

        fileName = url.substring(index + 1);

        return fileName;
    }

    /**
     * Linear search that returns the first position, or -1 when absent; channel 5 gives 4.
     */
    public static int getChannelIndex(int channel) {
        int channelIndex = -1;

        for(int i = 0; i < CHANNEL_VALUES.length; i++) {
            if(CHANNEL_VALUES[i] == channel) {
                channelIndex = i;

                break;
            }
        }

        return channelIndex;
    }

    /**
     * Rebuilds the name cache when it is empty or the locale has changed. An unknown channel shows
     * the default's name: channel 12 gives -1, so CHANNEL_DEFAULT 1 is used and CHANNEL_NAMES[0]
     * is returned. Null is returned only if the default is missing from CHANNEL_VALUES.
     */
    public static String getChannelValueName(Context context, int channel) {
        String channelValueName = null;
        int channelIndex;

        if(CHANNEL_NAMES == null || !context.getResources().getString(R.string.smp_language_string).equals(settingsValueLanguage)) {
            CHANNEL_NAMES = new String[CHANNEL_VALUES.length];

            CHANNEL_NAMES[0] = context.getResources().getString(R.string.smp_settings_channel_value_0);
            CHANNEL_NAMES[1] = context.getResources().getString(R.string.smp_settings_channel_value_1);
            CHANNEL_NAMES[2] = context.getResources().getString(R.string.smp_settings_channel_value_2);
            CHANNEL_NAMES[3] = context.getResources().getString(R.string.smp_settings_channel_value_3);
            CHANNEL_NAMES[4] = context.getResources().getString(R.string.smp_settings_channel_value_4);
            CHANNEL_NAMES[5] = context.getResources().getString(R.string.smp_settings_channel_value_5);
            CHANNEL_NAMES[6] = context.getResources().getString(R.string.smp_settings_channel_value_6);
            CHANNEL_NAMES[7] = context.getResources().getString(R.string.smp_settings_channel_value_7);
            CHANNEL_NAMES[8] = context.getResources().getString(R.string.smp_settings_channel_value_8);

            settingsValueLanguage = context.getResources().getString(R.string.smp_language_string);

            // getVolumeValueName refills its cache only when it is null, so clearing it here makes
            // volume names follow the same locale change.
            VOLUME_NAMES = null;
        }

        channelIndex = getChannelIndex(channel);

        if(channelIndex == -1) {
            channelIndex = getChannelIndex(SMPData.CHANNEL_DEFAULT);
        }

        if(channelIndex > -1 && channelIndex < CHANNEL_VALUES.length) {
            channelValueName = CHANNEL_NAMES[channelIndex];
        }

        return channelValueName;
    }

    /**
     * Volume 10 gives index 2; a value outside VOLUME_VALUES gives -1.
     */
    public static int getVolumeIndex(int volume) {
        int volumeIndex = -1;

        for(int i = 0; i < VOLUME_VALUES.length; i++) {
            if(VOLUME_VALUES[i] == volume) {
                volumeIndex = i;

                break;
            }
        }

        return volumeIndex;
    }

    /**
     * Volume 20 is not in VOLUME_VALUES, so VOLUME_DEFAULT 10 is used and VOLUME_NAMES[2] is
     * returned. The cache is refreshed only after getChannelValueName or changeLanguage clears it.
     */
    public static String getVolumeValueName(Context context, int volume) {
        String volumeValueName = null;
        int volumeIndex;

        if(VOLUME_NAMES == null) {
            VOLUME_NAMES = new String[VOLUME_VALUES.length];

            VOLUME_NAMES[0] = context.getResources().getString(R.string.smp_settings_volume_value_0);
            VOLUME_NAMES[1] = context.getResources().getString(R.string.smp_settings_volume_value_1);
            VOLUME_NAMES[2] = context.getResources().getString(R.string.smp_settings_volume_value_2);
            VOLUME_NAMES[3] = context.getResources().getString(R.string.smp_settings_volume_value_3);
            VOLUME_NAMES[4] = context.getResources().getString(R.string.smp_settings_volume_value_4);
        }

        volumeIndex = getVolumeIndex(volume);

        if(volumeIndex == -1) {
            volumeIndex = getVolumeIndex(SMPData.VOLUME_DEFAULT);
        }

        if(volumeIndex > -1 && volumeIndex < VOLUME_VALUES.length) {
            volumeValueName = VOLUME_NAMES[volumeIndex];
        }

        return volumeValueName;
    }

    /**
     * Resets the whole instance. The lists, productId and smpVersion must be created first,
     * because initializeAsBluetoothNotConnected clears smpMeshPorts, zeroes productId and calls
     * smpVersion.initialize(). The lists are new objects, so references taken from earlier getters
     * no longer track this instance.
     */
    public void initialize(Context cxt) {
        context = cxt;

        progressStatus = PROGRESS_STATUS_NONE;
        mode = MODE_NONE;
        versionXML = 0;

        language = getLanguageString(context);

        bluetoothAdapter = null;
        bleScanner = null;
        smpMeshPort = null;

        senaDevices = new ArrayList<SMPSenaDevice>();
        smpMeshPorts = new ArrayList<SMPMeshPort>();
        smpMeshPortsSaved = new ArrayList<SMPMeshPort>();

        productId = new byte[SIZE_PRODUCT_ID];

        smpVersion = new SMPVersion();

        initializeAsBluetoothNotConnected();

        // Releases any wake lock still held by this instance.
        turnOffWakeLock();
    }

    /**
     * Resets only the state tied to a connection: it closes the GATT, stops the watchdog and
     * resets device index, product id, version, channel and volume. The catalogue, the saved ports
     * and the selected port are kept. Disconnects, failed discovery and receive timeouts all call
     * it.
     */
    public void initializeAsBluetoothNotConnected() {
        setSenaDeviceIndex(INDEX_NOT_AVAILABLE);
        smpMeshPorts.clear();
        scanningMeshPorts = false;

        disconnectBluetoothGatt();

        for(int i = 0; i < productId.length; i++) {
            productId[i] = (byte)0x00;
        }

        smpVersion.initialize();

        channel = SMPData.CHANNEL_DEFAULT;
        volume = SMPData.VOLUME_DEFAULT;

        // With no expected type, the next packet is decoded from its own command id.
        meshPortDataReceiveType = SMPCommand.MESHPORT_DATA_RECEIVE_TYPE_NONE;
    }

    public void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }

    public int getProgressStatus() {
        return progressStatus;
    }

    public boolean getActionEnabled() {
        return !(progressStatus == PROGRESS_STATUS_ACTION_DISABLED);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setVersionXML(int versionXML) {
        this.versionXML = versionXML;
    }

    public int getVersionXML() {
        return versionXML;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Clears both name caches, reloads the catalogue from assets for the current locale, then
     * starts the web read, which does nothing if one is already running.
     */
    public void changeLanguage() {
        CHANNEL_NAMES = null;
        VOLUME_NAMES = null;

        readXMLs();

        startThreadReadXMLWeb();
    }

    public void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * On API 21 and later it returns false when the adapter gives a null scanner, as it does while
     * Bluetooth is off; older releases return true with no scanner. setBluetoothAdapter must be
     * called first.
     */
    public boolean setBLEScanner() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();

            if(bleScanner == null) {
                return false;
            }
        }

        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public int getSenaDeviceIndex() {
        return senaDeviceIndex;
    }

    public void setSenaDeviceIndex(int senaDeviceIndex) {
        this.senaDeviceIndex = senaDeviceIndex;
    }

    public ArrayList<SMPSenaDevice> getSenaDevices() {
        return senaDevices;
    }

    /**
     * Returns the live list, which scan callbacks append to and scanMeshPorts clears.
     */
    public ArrayList<SMPMeshPort> getSMPMeshPorts() {
        return smpMeshPorts;
    }

    public void addSMPMeshPorts(SMPMeshPort smpMeshPort) {
        smpMeshPorts.add(smpMeshPort);
    }

    public ArrayList<SMPMeshPort> getSMPMeshPortsSaved() {
        return smpMeshPortsSaved;
    }

    /**
     * Adds a new SMPMeshPort built from the argument at the head, then drops the first older entry
     * equal to it and trims to MAX_SIZE_MESHPORTS_SAVED. Saving B into [A, B, C] gives [B', A, B,
     * C] and then [B', A, C].
     */
    public void addSMPMeshPortsSaved(SMPMeshPort smpMeshPort) {
        SMPMeshPort meshPort;

        smpMeshPortsSaved.add(0, new SMPMeshPort(smpMeshPort));

        for(int i = 1; i < smpMeshPortsSaved.size(); i++) {
            meshPort = smpMeshPortsSaved.get(i);

            if(meshPort.equalsWith(smpMeshPort)) {
                smpMeshPortsSaved.remove(i);

                break;
            }
        }

        // Removes from the tail, so a list of 51 entries loses only index 50, its oldest.
        for(int i = smpMeshPortsSaved.size() - 1; i >= MAX_SIZE_MESHPORTS_SAVED; i--) {
            smpMeshPortsSaved.remove(i);
        }
    }

    public SMPMeshPort getSMPMeshPort() {
        return smpMeshPort;
    }

    public void setSMPMeshPort(SMPMeshPort smpMeshPort) {
        this.smpMeshPort = smpMeshPort;
    }

    public boolean getScanningMeshPorts() {
        return scanningMeshPorts;
    }

    public void setScanningMeshPorts(boolean scanningMeshPorts) {
        this.scanningMeshPorts = scanningMeshPorts;
    }

    public int getChannel() {
        return channel;
    }

    public int getVolume() {
        return volume;
    }

    public int getChangeChannel() {
        return changeChannel;
    }

    public void setChangeChannel(int changeChannel) {
        this.changeChannel = changeChannel;
    }

    public int getChangeVolume() {
        return changeVolume;
    }

    public void setChangeVolume(int changeVolume) {
        this.changeVolume = changeVolume;
    }

    /**
     * Can be called from the GATT and scan threads, since the message runs on the handler's
     * thread. Removing pending messages with the same code first keeps only the latest object for
     * that code.
     */
    public void triggerHandler(int messageWhat, String messageObject) {
        Message message;

        if(handler.hasMessages(messageWhat)) {
            handler.removeMessages(messageWhat);
        }

        message = handler.obtainMessage();
        message.what = messageWhat;

        if(messageObject != null) {
            message.obj = messageObject;
        }

        handler.sendMessage(message);
    }

    /**
     * The delay holds back the whole call, so duplicate removal happens when the delay expires;
     * two delayed calls with the same code both fire. A delay of 0 or less sends at once.
     */
    public void triggerHandler(final int messageWhat, final String messageObject, int delayedTime) {
        if(delayedTime > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggerHandler(messageWhat, messageObject);
                }
            }, delayedTime);
        } else {
            triggerHandler(messageWhat, messageObject);
        }
    }

    public SMPVersion getSMPVersion() {
        return smpVersion;
    }

    public void setMeshPortDataReceiveType(int meshPortDataReceiveType) {
        this.meshPortDataReceiveType = meshPortDataReceiveType;
    }

    public void scanMeshPorts(boolean enable) {
        scanMeshPorts(enable, false);
    }

    /**
     * The enable path clears the current list, shows the scanning progress bar and starts the
     * adapter scan, which stops by itself after TIMEOUT_SCANNING_MESHPORTS. The disable path stops
     * the scan at once, but the flag and progress bar stay on for another second. bluetoothAdapter
     * must be set.
     */
    public void scanMeshPorts(boolean enable, boolean ignoreCurrentMeshPortOnScanning) {

        if(enable) {
            this.ignoreCurrentMeshPortOnScanning = ignoreCurrentMeshPortOnScanning;

            smpMeshPorts.clear();

            setScanningMeshPorts(true);

            // The automatic stop is scheduled before the scan starts, so each enable call is
            // paired with its own stop.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanMeshPorts(false);
                }
            }, TIMEOUT_SCANNING_MESHPORTS);

            triggerHandler(HANDLER_SHOW_PROGRESS_BAR, context.getResources().getString(R.string.smp_progress_bar_description_scanning_meshports));

            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScanningMeshPorts(false);
                    triggerHandler(HANDLER_HIDE_PROGRESS_BAR, null);
                }
            }, TIMEOUT_STOPPING_SCANNING_MESHPORTS_INTERVAL);
        }
    }

    public String getMeshPortAliasFromSMPMeshPortsSaved(byte[] productId) {
        String string = null;
        SMPMeshPort meshPort;

        for(int i = 0; i < smpMeshPortsSaved.size(); i++) {
            meshPort = smpMeshPortsSaved.get(i);
        }

        return string;
    }

    /**
     * Copies the alias of the first saved port that equalsWith matches; the argument is left
     * unchanged when none matches.
     */
    public void setMeshPortAliasFromSMPMeshPortsSaved(SMPMeshPort smpMeshPort) {
        SMPMeshPort meshPort;

        for(int i = 0; i < smpMeshPortsSaved.size(); i++) {
            meshPort = smpMeshPortsSaved.get(i);

            if(smpMeshPort.equalsWith(meshPort)) {
                smpMeshPort.setAlias(meshPort.getAlias());

                return;
            }
        }
    }

    private final  BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, a 15 s watchdog covers service discovery. On disconnect, the link is
            // torn down, the UI returns to port selection and a scan starts. Other states are
            // ignored.
            switch(newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    startThreadInputStreamCheck(TIMEOUT_CONNECTING_MESHPORTS);

                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    triggerHandler(HANDLER_HIDE_PROGRESS_BAR, null);
                    gatt.close();
                    // Besides the gatt passed in, this nulls the stored bluetoothGatt and stops
                    // any running watchdog.
                    disconnectBluetoothGatt();
                    initializeAsBluetoothNotConnected();

                    ((SMPInterfaceForActivity)context).switchMode(SMPData.MODE_SELECT_MESHPORT);

                    // Passing true keeps the port that just dropped out of the new scan list.
                    scanMeshPorts(true, true);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService bluetoothGattService;
            BluetoothGattCharacteristic bluetoothGattCharacteristic;

            if(status == BluetoothGatt.GATT_SUCCESS) {
                SMPData.this.stopThreadInputStreamCheck();

                bluetoothGattService = gatt.getService(SERVICE_TX_PARCEL_UUID.getUuid());

                if(bluetoothGattService != null) {
                    bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(CHARACTERISTIC_TX_PARCEL_UUID.getUuid());
                    // This only turns on notification delivery inside the app; the descriptor
                    // write below is what asks the port to start sending.
                    gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);

                    BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(PARCEL_CCCD.getUuid());

                    if(descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                        // The first packet after setup, usually a keep-alive, is decoded from its
                        // own id.
                        meshPortDataReceiveType = SMPCommand.MESHPORT_DATA_RECEIVE_TYPE_NONE;

                        // The watchdog restarts right after notifications are turned on, so a port
                        // that never sends its first packet is disconnected by the timeout
                        // handler.
                        startThreadInputStreamCheck();

                        bluetoothGattService = gatt.getService(SERVICE_RX_PARCEL_UUID.getUuid());

                        if (bluetoothGattService != null) {
                            bluetoothGattCharacteristicRx = bluetoothGattService.getCharacteristic(CHARACTERISTIC_RX_PARCEL_UUID.getUuid());
                        } else {
                            triggerHandler(HANDLER_HIDE_PROGRESS_BAR, null);
                            gatt.disconnect();
                            gatt.close();
                            disconnectBluetoothGatt();
                            initializeAsBluetoothNotConnected();

                            ((SMPInterfaceForActivity)context).switchMode(SMPData.MODE_SELECT_MESHPORT);

                            // Unlike a disconnect, this rescan does not skip the current port, so
                            // it can be listed again.
                            scanMeshPorts(true);
                        }
                    } else {
                        triggerHandler(HANDLER_HIDE_PROGRESS_BAR, null);
                        gatt.disconnect();
                        gatt.close();
                        disconnectBluetoothGatt();
                        initializeAsBluetoothNotConnected();

                        ((SMPInterfaceForActivity)context).switchMode(SMPData.MODE_SELECT_MESHPORT);

                        scanMeshPorts(true);
                    }
                } else {
                    triggerHandler(HANDLER_HIDE_PROGRESS_BAR, null);
                    gatt.disconnect();
                    gatt.close();
                    disconnectBluetoothGatt();
                    initializeAsBluetoothNotConnected();

                    ((SMPInterfaceForActivity)context).switchMode(SMPData.MODE_SELECT_MESHPORT);

                    scanMeshPorts(true);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results and notifications are parsed the same way, through the frame splitter
            // below.
            readMeshPortData(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            readMeshPortData(characteristic);
        }
    };

    /**
     * Any packet first cancels the watchdog. Each step of the request chain then restarts the
     * watchdog and sets the expected type before it writes, so the reply, which comes on the GATT
     * thread, finds the expectation already in place. The chain runs product id, firmware version,
     * channel, volume, then settings mode.
     */
    private void readMeshPortData(byte[] data) {
        int commandType;
        byte[] commandId = new byte[SMPCommand.COMMAND_LENGTH_COMMAND_ID];

        SMPData.this.stopThreadInputStreamCheck();

        // The expected type is tried first, so a reply to the pending request is recognised even
        // without decoding its command id.
        if(SMPCommand.isDataForType(data, meshPortDataReceiveType)) {
            commandType = meshPortDataReceiveType;

            // command ids below 45 are shifted by 1000
            if(commandType < SMPCommand.NOTIFY_KEEP_ALIVE) {
                commandType += 1000;
            }
        } else {
            commandType = SMPCommand.MESHPORT_DATA_RECEIVE_TYPE_NONE;
        }

        // Decoding needs the whole command id; a shorter packet is dropped.
        if(commandType == SMPCommand.MESHPORT_DATA_RECEIVE_TYPE_NONE) {
            if(data.length < SMPCommand.COMMAND_INDEX_COMMAND_ID + commandId.length) {
                return;
            }

            System.arraycopy(data, SMPCommand.COMMAND_INDEX_COMMAND_ID, commandId, 0, SMPCommand.COMMAND_LENGTH_COMMAND_ID);

            // The top bit of byte 4 is cleared before the lookup, so 0x81 0x02 is looked up as
            // 0x01 0x02. commandId[0] already holds data[4], so masking commandId[0] is enough.
            if((data[SMPCommand.COMMAND_INDEX_COMMAND_ID] & 0x80) > 0) {
                commandId[0] = (byte)(commandId[0] & 0x7F);
            }

            // The same 1000 shift as above maps low ids into the response range that the branches
            // below test.
            commandType = SMPCommand.getCommandId(commandId);

            if(commandType < SMPCommand.NOTIFY_KEEP_ALIVE) {
                commandType += 1000;
            }
        }

        // Every packet except a keep-alive must be at least 7 bytes long before any payload byte
        // is read.
        if(commandType != SMPCommand.NOTIFY_KEEP_ALIVE && data.length < 7) {
            return;
        }

        // Payload 1 means the change is still in progress: the watchdog restarts, and subtracting
        // 1000 turns the type back into its request, which then becomes the expected type for the
        // follow-up packet. Payload 0 means success. Any other value takes the timeout path and
        // tears the link down.
        if(commandType >= SMPCommand.RESPONSE_REQUEST_CONTROL_CHANGE_CHANNEL && commandType <= SMPCommand.RESPONSE_REQUEST_CONTROL_CHANGE_VOLUME){
            if(data[SMPCommand.COMMAND_INDEX_PAYLOAD] == 1) {
                SMPData.this.startThreadInputStreamCheck();

                commandType -= 1000;
                meshPortDataReceiveType = commandType;
            } else if(data[SMPCommand.COMMAND_INDEX_PAYLOAD] == 0) {
                triggerHandler(HANDLER_MESHPORT_DATA_RECEIVE_SUCCESS, null);
            } else {
                triggerHandler(HANDLER_MESHPORT_DATA_RECEIVE_TIMEOUT, null);
            }
        } else if(commandType == SMPCommand.RESPONSE_REQUEST_STATUS_GET_PRODUCT_ID) {
            // The payload must hold all SIZE_PRODUCT_ID bytes; otherwise nothing changes and no
            // request follows.
            if(data.length < SMPCommand.COMMAND_INDEX_PAYLOAD + productId.length) {
                return;
            }

            System.arraycopy(data, SMPCommand.COMMAND_INDEX_PAYLOAD, productId, 0, productId.length);

            SMPData.this.startThreadInputStreamCheck();
            // The expected type is set before the write, because the reply can arrive before
            // writeMeshPortData returns.
            meshPortDataReceiveType = SMPCommand.REQUEST_STATUS_GET_FIRMWARE_VERSION;

            writeMeshPortData(SMPCommand.REQUEST_STATUS_GET_FIRMWARE_VERSION);
        } else if(commandType == SMPCommand.RESPONSE_REQUEST_STATUS_GET_FIRMWARE_VERSION) {
            smpVersion.initialize(data, SMPCommand.COMMAND_INDEX_PAYLOAD);

            SMPData.this.startThreadInputStreamCheck();
            meshPortDataReceiveType = SMPCommand.REQUEST_STATUS_GET_CHANNEL;

            writeMeshPortData(SMPCommand.REQUEST_STATUS_GET_CHANNEL);
        } else if(commandType == SMPCommand.RESPONSE_REQUEST_STATUS_GET_CHANNEL || commandType == SMPCommand.NOTIFY_CHANNEL) {
            // Read as unsigned, so a payload byte of 0xFF gives 255, not -1.
            channel = (data[SMPCommand.COMMAND_INDEX_PAYLOAD] & 0xFF);

            // A status response moves the chain on to the volume request; a channel notification
            // only refreshes the UI.
            if(commandType == SMPCommand.RESPONSE_REQUEST_STATUS_GET_CHANNEL) {
                SMPData.this.startThreadInputStreamCheck();
                meshPortDataReceiveType = SMPCommand.REQUEST_STATUS_GET_VOLUME;

                writeMeshPortData(SMPCommand.REQUEST_STATUS_GET_VOLUME);
            } else {
                triggerHandler(HANDLER_MESHPORT_DATA_RECEIVE_SUCCESS, null);
                triggerHandler(HANDLER_UPDATE_FRAGMENT, null);
            }

        } else if(commandType == SMPCommand.RESPONSE_REQUEST_STATUS_GET_VOLUME || commandType == SMPCommand.NOTIFY_VOLUME) {
            volume = (data[SMPCommand.COMMAND_INDEX_PAYLOAD] & 0xFF);

            if(commandType == SMPCommand.RESPONSE_REQUEST_STATUS_GET_VOLUME) {
                // The volume response ends the chain: it hides the progress bar and switches to
                // settings mode, without starting another watchdog.
                triggerHandler(HANDLER_MOVE_TO_MODE_SETTINGS, null);
            } else {
                triggerHandler(HANDLER_MESHPORT_DATA_RECEIVE_SUCCESS, null);
                triggerHandler(HANDLER_UPDATE_FRAGMENT, null);
            }
        } else if(commandType == SMPCommand.NOTIFY_KEEP_ALIVE) {
            // The first keep-alive after connecting starts the chain at the firmware version step
            // and records the device index from the scanned port, so smpMeshPort must be set.
            // Later keep-alives are answered without restarting the watchdog.
            if(getSenaDeviceIndex() == INDEX_NOT_AVAILABLE) {
                SMPData.this.startThreadInputStreamCheck();
                meshPortDataReceiveType = SMPCommand.REQUEST_STATUS_GET_FIRMWARE_VERSION;

                writeMeshPortData(SMPCommand.REQUEST_STATUS_GET_FIRMWARE_VERSION);

                setSenaDeviceIndex(smpMeshPort.getIndexSenaDevices());
            } else {
                writeMeshPortData(SMPCommand.RESPONSE_NOTIFY_KEEP_ALIVE);
            }
        }
    }

    /**
     * Every frame has a 3-byte header, and frames shorter than that are ignored. With the
     * multiple-commands flag set, the body holds sub-packets, each starting with a length byte L
     * and spanning L + 3 bytes. Each sub-packet is given the outer header and parsed on its own,
     * and a sub-packet that runs past the end stops the split.
     */
    private void readMeshPortData(BluetoothGattCharacteristic characteristic) {
        byte[] result = characteristic.getValue();
        byte[] data;
        int length;

        if(result == null || result.length < 3) {
            return;
        }

        if((result[SMPCommand.COMMAND_INDEX_FLAG] & SMPCommand.COMMAND_FLAG_MULTIPLE_COMMANDS) == 0) {
            readMeshPortData(result);
        } else {
            // several packets in one notification: split them and keep the 3-byte header for each
            for(int i = 3; i < result.length - 2; i += length) {
                length = (result[i] & 0xFF);
                length+=3;

                if(length > result.length - i) {
                    break;
                }

                data = new byte[length + 3];

                System.arraycopy(result, 0, data, 0, 3);
                System.arraycopy(result, i, data, 3, length);

                readMeshPortData(data);
            }
        }
    }

    /**
     * Sends the command bytes that SMPCommand.getCommand returns for the type; a type with no
     * command bytes (null) sends nothing.
     */
    public void writeMeshPortData(int commandType) {
        writeMeshPortData(commandType, true);
    }

    public void writeMeshPortData(int commandType, boolean sendChangeCookie) {
        byte[] command = SMPCommand.getCommand(commandType);

        if(command != null) {
            writeMeshPortData(command, sendChangeCookie);
        }
    }

    /**
     * Needs a connected bluetoothGatt and the RX characteristic found during service discovery;
     * the write itself is only queued here.
     */
    private void writeMeshPortData(byte[] command, boolean sendChangeCookie) {
        bluetoothGattCharacteristicRx.setValue(command);

        bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristicRx);
    }


    /**
     * smpMeshPort and bluetoothAdapter must be set. With autoConnect false this is a direct
     * connection attempt, and its outcome arrives in bluetoothGattCallback.
     */
    public void connectBluetoothGatt() {
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(smpMeshPort.getBDAddress()).connectGatt(context, false, bluetoothGattCallback);
    }

    /**
     * Always stops the watchdog, even when there is no GATT to close.
     */
    public void disconnectBluetoothGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();

            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        stopThreadInputStreamCheck();
    }

    /**
     * Starts a web read only if none is running; the thread clears the field itself when it ends.
     */
    public void startThreadReadXMLWeb() {
        if(threadReadXMLWeb == null) {
            threadReadXMLWeb = new ThreadReadXMLWeb();
            threadReadXMLWeb.start();
        }
    }

    /**
     * Replaces the current watchdog without cancelling the old one; when the old one wakes, the
     * identity check in run keeps it silent.
     */
    public void startThreadInputStreamCheck() {
        threadInputStreamCheck = new ThreadInputStreamCheck();
        threadInputStreamCheck.start();
    }

    public void startThreadInputStreamCheck(int timeout) {
        threadInputStreamCheck = new ThreadInputStreamCheck(timeout);
        threadInputStreamCheck.start();
    }

    public void stopThreadInputStreamCheck() {
        if(threadInputStreamCheck != null) {
            threadInputStreamCheck.cancel();
            threadInputStreamCheck = null;
        }
    }

    /**
     * Builds the URL from the base-URI resource and the file name for the locale. On an update it
     * saves preferences and refreshes the fragment. For a locale other than English whose file is
     * not found, it retries the English file. A skipped or not-newer read ends without a retry.
     */
    private class ThreadReadXMLWeb extends Thread {

        public ThreadReadXMLWeb() {

        }

        public void run() {
            int result;
            String languageString = getLanguageString(context);
            String urlString;

            String fileName = context.getResources().getString(R.string.smp_xml_file_name);

            if(!"en".equals(languageString)) {
                // A locale such as "de" formats the language-specific file-name resource with
                // "de"; "en" keeps the plain file name.
                fileName = String.format(context.getResources().getString(R.string.smp_xml_file_name_language), languageString);
            }

            urlString = context.getResources().getString(R.string.smp_xml_file_uri) + fileName;

            result = readXML(INDEX_XML_FROM_WEB, urlString, languageString);

            if(result == READ_XML_UPDATED) {
                savePreferences();

                triggerHandler(HANDLER_UPDATE_FRAGMENT, null);
            }

            if(!"en".equals(languageString) && result == READ_XML_NOT_FOUND) {
                fileName = context.getResources().getString(R.string.smp_xml_file_name);

                urlString = context.getResources().getString(R.string.smp_xml_file_uri) + fileName;

                result = readXML(INDEX_XML_FROM_WEB, urlString, "en");

                if(result == READ_XML_UPDATED) {
                    savePreferences();

                    triggerHandler(HANDLER_UPDATE_FRAGMENT, null);
                }
            }

            // Clearing the field lets startThreadReadXMLWeb start a new read later.
            threadReadXMLWeb = null;
        }
    }

    // Fires the receive-timeout message unless cancelled before the timeout elapses
    private class ThreadInputStreamCheck extends Thread {
        /**
         * Set by cancel and checked after the sleep, in case the interrupt comes when the thread
         * is no longer sleeping.
         */
        private boolean cancelled;
        private int timeout;

        public ThreadInputStreamCheck(int timeout) {
            super();

            this.timeout = timeout;

            this.cancelled = false;
        }

        public ThreadInputStreamCheck() {
            this(SMPCommand.MESHPORT_DATA_RECEIVE_TIMEOUT);
        }

        /**
         * Sleeps for the timeout and reports a timeout only if it is still the current watchdog
         * and was not cancelled. A cancel during the sleep interrupts it, and the caught exception
         * skips the report. At the end it clears the shared field only if it is still current, so
         * a newer watchdog is never lost.
         */
        public void run() {
            this.cancelled = false;

            try {
                sleep(timeout);

                if(this.equals(threadInputStreamCheck)) {

                    if(!cancelled) {
                        triggerHandler(HANDLER_MESHPORT_DATA_RECEIVE_TIMEOUT, null);
                    }
                }
            } catch (Exception e) {

            }

            if(this.equals(threadInputStreamCheck)) {
                threadInputStreamCheck = null;
            }
        }

        /**
         * The interrupt wakes the sleep early, so a cancelled watchdog ends at once rather than
         * after the full timeout.
         */
        public void cancel() {
            this.cancelled = true;

            interrupt();
        }
    }

    /**
     * True only when the active network is Wi-Fi or mobile; no active network, any other type, or
     * any exception, such as a context that is not an Activity, gives false.
     */
    private boolean networkConnected() {
        try {
            boolean connected = false;
            Application app = ((Activity) context).getApplication();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork == null)
                return false;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                connected = true;

            return connected;
        } catch(Exception e) {
        }
        return false;
    }

    // little-endian 32-bit value
    private int getIntFromFirmwareData(int startIndex) {
        int value;

        value = (firmwareData[startIndex + 3] << 24);
        value |= (firmwareData[startIndex + 2] & 0xFF) << 16;
        value |= (firmwareData[startIndex + 1] & 0xFF) << 8;
        value |= firmwareData[startIndex] & 0xFF;

        return value;
    }

    /**
     * The block count is stored at offset 32, just before the block table that starts at 36.
     */
    private int getNumberOfBlocksFromFirmwareData() {
        return getIntFromFirmwareData(32);
    }

    /**
     * Table entries are 32 bytes long, starting at 36; the index is at +8 in an entry, the length
     * at +12 and the MD5 at +16. For block 2 the entry starts at 100, so its index is read at 108.
     */
    private int getIndexOfBlockFromFirmwareData(int blockIndex) {
        int startIndex;

        startIndex = 36 + 32 * blockIndex + 8;

        return getIntFromFirmwareData(startIndex);
    }

    private int getLengthOfBlockFromFirmwareData(int blockIndex) {
        int startIndex;

        startIndex = 36 + 32 * blockIndex + 12;

        return getIntFromFirmwareData(startIndex);
    }

    /**
     * Turns the 16 bytes at +16 in the block's entry into a 32-character lower-case hex string.
     */
    private String getMD5OfBlocksFromFirmwareData(int blockIndex) {
        String md5 = "";
        int startIndex;

        startIndex = 36 + 32 * blockIndex + 16;

        for(int i = startIndex; i < startIndex + 16; i++) {
            md5 += String.format("%02x", firmwareData[i]);
        }

        return md5;
    }

    /**
     * Releases and forgets the lock; it does nothing when no lock is held.
     */
    public void turnOffWakeLock() {
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may turn off. It is acquired with
     * no timeout and held until turnOffWakeLock, and further calls while held do not stack.
     */
    public void turnOnWakeLock() {
        if(wakeLock == null) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BMWGWDownloadFirmware:");
            wakeLock.acquire();
        }
    }

    /**
     * Exact match against productID that returns the first matching position, or -1; senaKey must
     * not be null.
     */
    public int getIndexSenaDevices(String senaKey) {
        int index = -1;
        SMPSenaDevice senaDevice;

        for(int i = 0; i < senaDevices.size(); i++) {
            senaDevice = senaDevices.get(i);

            if(senaKey.equals(senaDevice.productID)) {
                index = i;

                break;
            }
        }

        return index;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Loads the catalogue from bundled assets for the current locale and saves preferences when it
     * changes. When the locale file is missing for a language other than English, it loads the
     * English file.
     */
    public void readXMLs() {
        String languageString = getLanguageString(context);
        String urlString = context.getResources().getString(R.string.smp_xml_file_name);
        String fileName = urlString;
        int versionXML;

        if(!"en".equals(languageString)) {
            fileName = String.format(context.getResources().getString(R.string.smp_xml_file_name_language), languageString);
        }

        versionXML = readXML(INDEX_XML_FROM_ASSETS, fileName, languageString);

        if(versionXML == READ_XML_UPDATED) {
            savePreferences();
        }

        if(versionXML == READ_XML_STOP) {
            return;
        }

        // fall back to the English file
        if(!"en".equals(languageString) && versionXML == READ_XML_NOT_FOUND) {
            urlString = context.getResources().getString(R.string.smp_xml_file_name);
            versionXML = readXML(INDEX_XML_FROM_ASSETS, urlString, "en");

            if (versionXML == READ_XML_UPDATED) {
                savePreferences();
            }
        }
    }

    /**
     * The root tag's date attribute acts as a version number. For the same language, a file whose
     * version is not above the stored one stops with READ_XML_NOT_UPDATED and leaves the catalogue
     * as it is. Otherwise the version and language are recorded, the devices tag clears the
     * catalogue and each device tag appends an entry. Tag and attribute names come from string
     * resources.
     */
    public int readXML(int index, String urlString, String languageString) {
        int versionXML;
        InputStream inputStream = null;
        // Put back when the read fails, so a list left half read is read again the next time.
        int versionXMLBefore = this.versionXML;

        // A root tag without a date attribute leaves 0 here, so a same-language file without a
        // date counts as not newer than a stored version of 0 or more.
        versionXML = 0;

        try {
            if(index == INDEX_XML_FROM_ASSETS) {
                inputStream = context.getResources().getAssets().open(urlString);
            } else if(index == INDEX_XML_FROM_WEB) {
                if (!networkConnected()) {
                    return READ_XML_STOP;
                }

                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();

                // A 2 s connect or read timeout ends in the catch block as READ_XML_NOT_FOUND,
                // which for a language other than English leads to the English retry.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);

                inputStream = conn.getInputStream();
            }

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();

            // A null encoding lets the parser detect it from the stream.
            parser.setInput(inputStream, null);

            int eventType = parser.getEventType();

            SMPSenaDevice senaDevice = null;

            String latestDeviceVersionString = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equals(context.getResources().getString(R.string.smp_xml_tag_smp))) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals(context.getResources().getString(R.string.smp_xml_tag_smp_date))) {
                                    versionXML = Integer.parseInt(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals(context.getResources().getString(R.string.smp_xml_tag_smp_app_version))) {
                                    latestDeviceVersionString = parser.getAttributeValue(i);
                                }
                            }

                            // A different language always reloads, even when its date is older, so
                            // switching locale replaces the catalogue. With a stored 5, a
                            // same-language file dated 7 is parsed and one dated 5 is not.
                            if (languageString.equals(language)) {
                                if (this.versionXML >= versionXML) {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }

                                    return SMPData.READ_XML_NOT_UPDATED;
                                }
                            }

                            this.versionXML = versionXML;
                            language = languageString;
                        } else if (name.equals(context.getResources().getString(R.string.smp_xml_tag_devices))) {
                            // The catalogue is emptied only when this tag appears; device tags
                            // outside it append to the entries already there.
                            senaDevices.clear();
                        } else if (name.equals(context.getResources().getString(R.string.smp_xml_tag_device))) {
                            senaDevice = new SMPSenaDevice();

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals(context.getResources().getString(R.string.smp_xml_tag_device_id))) {
                                    senaDevice.deviceID = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals(context.getResources().getString(R.string.smp_xml_tag_device_name))) {
                                    senaDevice.deviceName = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals(context.getResources().getString(R.string.smp_xml_tag_device_product_id))) {
                                    senaDevice.productID = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals(context.getResources().getString(R.string.smp_xml_tag_device_quick_guide))) {
                                    senaDevice.quickGuide = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals(context.getResources().getString(R.string.smp_xml_tag_device_latest_version))) {
                                    senaDevice.latestVersion.initialize(parser.getAttributeValue(i));
                                }
                            }

                            senaDevices.add(senaDevice);
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();

                        break;
                }

                eventType = parser.next();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            this.versionXML = versionXMLBefore;
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
            return SMPData.READ_XML_NOT_FOUND;
        }

        return SMPData.READ_XML_UPDATED;
    }

    /**
     * clear() wipes the whole preference file first, so anything not written again below is lost,
     * including the selected port's keys when smpMeshPort is null. commit writes synchronously,
     * and this also runs on the web-read thread.
     */
    public void savePreferences(){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getText(R.string.smp_meshport_preference).toString(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        editor.putInt(KEY_VERSION_XML, versionXML);
        editor.putString(KEY_LANGUAGE, language);

        SMPSenaDevice senaDevice;
        SMPMeshPort meshPort;
        final int size = senaDevices.size();

        for(int i = 0; i < size; i++) {
            senaDevice = senaDevices.get(i);

            // The fourth device uses suffix "03". readPreferences stops at the first missing
            // device id, so indexes must run without gaps from "00".
            editor.putString(String.format("%s%02d", SMPSenaDevice.KEY_DEVICE_ID, i), senaDevice.deviceID);
            editor.putString(String.format("%s%02d", SMPSenaDevice.KEY_DEVICE_NAME, i), senaDevice.deviceName);
            editor.putString(String.format("%s%02d", SMPSenaDevice.KEY_PRODUCT_ID, i), senaDevice.productID);

            if(senaDevice.quickGuide != null && senaDevice.quickGuide.length() > 0) {
                editor.putString(String.format("%s%02d", SMPSenaDevice.KEY_QUICK_GUIDE, i), senaDevice.quickGuide);
            }

            editor.putString(String.format("%s%02d", SMPSenaDevice.KEY_LATEST_VERSION, i), senaDevice.latestVersion.getVersionString(false));
        }

        if(smpMeshPort != null){
            if(smpMeshPort.name != null && smpMeshPort.name.length() > 0) {
                editor.putString(KEY_MESHPORT + SMPMeshPort.KEY_NAME, smpMeshPort.name);
            }

            if(smpMeshPort.alias != null && smpMeshPort.alias.length() > 0) {
                editor.putString(KEY_MESHPORT + SMPMeshPort.KEY_ALIAS, smpMeshPort.alias);
            }

            // Address and id are always written, even when null; name and alias are written only
            // when non-empty.
            editor.putString(KEY_MESHPORT + SMPMeshPort.KEY_BDADDRESS, smpMeshPort.bdAddress);
            editor.putString(KEY_MESHPORT + SMPMeshPort.KEY_ID, smpMeshPort.id);
        }

        final int sizeMeshPort = smpMeshPortsSaved.size();

        for(int i = 0; i < sizeMeshPort; i++) {
            meshPort = smpMeshPortsSaved.get(i);

            if(meshPort.name != null && meshPort.name.length() > 0) {
                editor.putString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, i, SMPMeshPort.KEY_NAME), meshPort.name);
            }

            if(meshPort.alias != null && meshPort.alias.length() > 0) {
                editor.putString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, i, SMPMeshPort.KEY_ALIAS), meshPort.alias);
            }

            editor.putString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, i, SMPMeshPort.KEY_BDADDRESS), meshPort.bdAddress);
            editor.putString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, i, SMPMeshPort.KEY_ID), meshPort.id);
        }

        editor.commit();
    }

    /**
     * Restores the XML version (0 by default) and the language (the current locale by default). It
     * replaces the catalogue and the saved-port list, reading indexed keys until the first missing
     * id. The selected port is restored only when its id key exists.
     */
    public void readPreferences(){
        String id;
        int index;

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getText(R.string.smp_meshport_preference).toString(), Context.MODE_PRIVATE);

        versionXML = sharedPreferences.getInt(KEY_VERSION_XML, 0);
        language = sharedPreferences.getString(KEY_LANGUAGE, getLanguageString(context));

        sharedPreferences.getString(KEY_MESHPORT_VERSION_LATEST, null);

        SMPSenaDevice senaDevice;
        String latestVersionString;

        // Both lists are replaced by what was saved.
        senaDevices.clear();
        smpMeshPortsSaved.clear();

        index = 0;

        // Stops at the first index that has no device id key, matching the gap-free indexes that
        // savePreferences writes.
        while((id = sharedPreferences.getString(String.format("%s%02d", SMPSenaDevice.KEY_DEVICE_ID, index), null)) != null) {
            senaDevice = new SMPSenaDevice();

            senaDevice.deviceID = id;
            senaDevice.deviceName = sharedPreferences.getString(String.format("%s%02d", SMPSenaDevice.KEY_DEVICE_NAME, index), null);
            senaDevice.productID = sharedPreferences.getString(String.format("%s%02d", SMPSenaDevice.KEY_PRODUCT_ID, index), null);
            senaDevice.quickGuide = sharedPreferences.getString(String.format("%s%02d", SMPSenaDevice.KEY_QUICK_GUIDE, index), null);

            latestVersionString = sharedPreferences.getString(String.format("%s%02d", SMPSenaDevice.KEY_LATEST_VERSION, index), null);

            if(latestVersionString != null) {
                senaDevice.latestVersion.initialize(latestVersionString);
            }

            this.senaDevices.add(senaDevice);

            index++;
        }

        // An existing selected-port object is reused and reset through initialize before its
        // fields are filled.
        if((id = sharedPreferences.getString(KEY_MESHPORT + SMPMeshPort.KEY_ID, null)) != null) {
            if(smpMeshPort == null) {
                smpMeshPort = new SMPMeshPort();
            }

            smpMeshPort.initialize();

            smpMeshPort.name = sharedPreferences.getString(KEY_MESHPORT + SMPMeshPort.KEY_NAME, null);
            smpMeshPort.alias = sharedPreferences.getString(KEY_MESHPORT + SMPMeshPort.KEY_ALIAS, null);
            smpMeshPort.bdAddress = sharedPreferences.getString(KEY_MESHPORT + SMPMeshPort.KEY_BDADDRESS, SMPBluetoothDevice.SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE);
        }

        SMPMeshPort meshPort;
        index = 0;

        // Saved ports are read back in stored order, which keeps the newest-first order that
        // addSMPMeshPortsSaved built.
        while((id = sharedPreferences.getString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, index, SMPMeshPort.KEY_ID), null)) != null) {
            meshPort = new SMPMeshPort();

            meshPort.name = sharedPreferences.getString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, index, SMPMeshPort.KEY_NAME), null);
            meshPort.alias = sharedPreferences.getString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, index, SMPMeshPort.KEY_ALIAS), null);
            meshPort.bdAddress = sharedPreferences.getString(String.format("%s%02d%s", KEY_MESHPORTS_SAVED, index, SMPMeshPort.KEY_BDADDRESS), SMPBluetoothDevice.SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE);

            smpMeshPortsSaved.add(meshPort);

            index++;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds SMPData, and every
     * message is handled there. Each message casts context to SMPInterfaceForActivity, so
     * setContext must supply such a context.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            SMPInterfaceForActivity smpInterface = (SMPInterfaceForActivity)context;

            switch (message.what) {
                case HANDLER_SHOW_PROGRESS_BAR:
                    smpInterface.showProgressBar(PROGRESS_STATUS_ACTION_DISABLED, (String) message.obj);
                    break;
                case HANDLER_SHOW_PROGRESS_BAR_ENABLED:
                    smpInterface.showProgressBar(PROGRESS_STATUS_ACTION_ENABLED, (String) message.obj);
                    break;
                case HANDLER_HIDE_PROGRESS_BAR:
                    smpInterface.hideProgressBar();
                    break;
                case HANDLER_MOVE_TO_MODE_SETTINGS:
                    smpInterface.hideProgressBar();
                    smpInterface.switchMode(SMPData.MODE_SETTINGS);
                    break;
                case HANDLER_UPDATE_FRAGMENT:
                    smpInterface.updateFragment();
                    break;
                case HANDLER_MESHPORT_DATA_RECEIVE_SUCCESS:
                    smpInterface.hideProgressBar();

                    break;
                // Reached from a watchdog that expired or from a change-channel or change-volume
                // response with an unknown payload: it tears the link down, returns to port
                // selection and scans again.
                case HANDLER_MESHPORT_DATA_RECEIVE_TIMEOUT:
                    smpInterface.hideProgressBar();
                    disconnectBluetoothGatt();
                    initializeAsBluetoothNotConnected();
                    smpInterface.switchMode(SMPData.MODE_SELECT_MESHPORT);

                    SMPData.getData().scanMeshPorts(true);

                    break;
                // Switches to port selection and scans again without disconnecting GATT here.
                case HANDLER_SIGN_OUT:
                    smpInterface.switchMode(SMPData.MODE_SELECT_MESHPORT);

                    scanMeshPorts(true);
                    break;
            }

        }
    };
}
