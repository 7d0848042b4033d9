/*
 * Checks the static helpers of SMPCommand, SMPVersion, SMPBluetoothDevice, SMPData and SMPMeshPort
 * against hand-built byte frames and strings. It runs under Robolectric so SMPData and the name
 * lookups can reach the application's resources. Frames are written as int lists and narrowed to
 * bytes by frame(), so values above 127 such as 0xFF can be typed as they read. Each test covers
 * one rule with its edge cases: short, empty, null or out-of-range input.
 */
package com.cyteno.plusmesh.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The frame, version, address and name rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * The Robolectric application, giving SMPData its context and the name lookups their string
     * resources.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cast keeps only the low eight bits, so 0xFF becomes -1 as a byte and compares equal to
     * what the code under test builds.
     */
    static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        return frame;
    }

    @Test
    public void commandFramesCarryTheirIdsAndTheLowByteOfTheValue() {
        // getCommand is static, yet the change frames below carry these values, so these setters
        // reach the state it reads.
        SMPData data = new SMPData(app);
        data.setChangeChannel(300);
        data.setChangeVolume(12);

        assertArrayEquals(frame(0xFF, 1, 0, 0, 0x05, 0x02), SMPCommand.getCommand(SMPCommand.REQUEST_STATUS_GET_FIRMWARE_VERSION));
        assertArrayEquals(frame(0xFF, 1, 0, 0, 0x07, 0x02), SMPCommand.getCommand(SMPCommand.REQUEST_STATUS_GET_CHANNEL));
        assertArrayEquals(frame(0xFF, 1, 0, 0, 0x07, 0x01), SMPCommand.getCommand(SMPCommand.REQUEST_STATUS_GET_VOLUME));
        // 300 is 0x12C and only its low byte 0x2C travels; byte 3 is the payload length, 1 here
        // and 0 for the status requests.
        assertArrayEquals(frame(0xFF, 1, 0, 1, 0x0A, 0x02, 0x2C), SMPCommand.getCommand(SMPCommand.REQUEST_CONTROL_CHANGE_CHANNEL));
        assertArrayEquals(frame(0xFF, 1, 0, 1, 0x0A, 0x01, 12), SMPCommand.getCommand(SMPCommand.REQUEST_CONTROL_CHANGE_VOLUME));
        assertArrayEquals(frame(0xFF, 1, 0, 0, 0x8F, 0xFF), SMPCommand.getCommand(SMPCommand.RESPONSE_NOTIFY_KEEP_ALIVE));
        // A notification type has no outgoing frame, so getCommand returns null.
        assertNull(SMPCommand.getCommand(SMPCommand.NOTIFY_CHANNEL));
    }

    @Test
    public void idsMapBackToTheirTypesAndRepliesMatchWithTheHighBitCleared() {
        assertEquals(SMPCommand.NOTIFY_KEEP_ALIVE, SMPCommand.getCommandId(frame(0x0F, 0xFF)));
        assertEquals(SMPCommand.NOTIFY_VOLUME, SMPCommand.getCommandId(frame(0x0D, 0x01)));
        assertEquals(SMPCommand.REQUEST_CONTROL_CHANGE_CHANNEL, SMPCommand.getCommandId(frame(0x0A, 0x02)));
        // 8F FF, the reply to a keep-alive, maps to no receive type.
        assertEquals(SMPCommand.MESHPORT_DATA_RECEIVE_TYPE_NONE, SMPCommand.getCommandId(frame(0x8F, 0xFF)));

        // A reply matches its request when its id pair equals the request's with the top bit of
        // the first id byte cleared: 0x85 gives 0x05. The 0x87 0x01 reply is the volume one, so it
        // fails the channel request, and an empty frame matches nothing.
        assertTrue(SMPCommand.isDataForType(frame(0xFF, 1, 0, 5, 0x85, 0x02), SMPCommand.REQUEST_STATUS_GET_FIRMWARE_VERSION));
        assertFalse(SMPCommand.isDataForType(frame(0xFF, 1, 0, 1, 0x87, 0x01), SMPCommand.REQUEST_STATUS_GET_CHANNEL));
        assertFalse(SMPCommand.isDataForType(new byte[0], SMPCommand.MESHPORT_DATA_RECEIVE_TYPE_NONE));
    }

    @Test
    public void versionsParseCompareAndFormat() {
        SMPVersion rc = new SMPVersion("v1.2rc3_4+build");
        SMPVersion plain = new SMPVersion("1.2");
        SMPVersion patch = new SMPVersion("1.2.1");
        // Passing true keeps the rc and build suffix after the number, while the leading v and the
        // +build tail are dropped either way.
        assertEquals("1.2rc3_4", rc.getVersionString(true));
        assertEquals("1.2.1", patch.getVersionString(false));
        // A part that isn't a number, or a lone number with no second part, yields no version
        // string.
        assertNull(new SMPVersion("1.x").getVersionString(false));
        assertNull(new SMPVersion("1").getVersionString(false));

        // With true a release candidate sorts before its release and 1.2 before 1.2.1; with false,
        // 1.2rc3_4 and 1.2.1 compare as 0 and count as equal.
        assertTrue(rc.compare(plain, true) < 0);
        assertTrue(plain.compare(patch, true) < 0);
        assertEquals(0, rc.compare(patch, false));
        assertTrue(new SMPVersion("2.0").compare(patch, true) > 0);
        assertTrue(rc.equalsWith(patch, false));
        assertFalse(rc.equalsWith(patch, true));

        SMPVersion fromBytes = new SMPVersion();
        // Reading starts at offset 2, so the leading 0 and 0xFF are skipped.
        fromBytes.initialize(frame(0, 0xFF, 2, 0, 2, 1, 9), 2);
        assertEquals("2.0.1_9", fromBytes.getVersionString(true));
    }

    @Test
    public void addressesAndHexConvertBothWays() {
        assertArrayEquals(frame(0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F), SMPBluetoothDevice.getBDAddressByteArrayFromString("0a:1B:2C:3D:4E:5F"));
        // An address string with fewer than six parts gives six zero bytes rather than a short
        // array.
        assertArrayEquals(new byte[6], SMPBluetoothDevice.getBDAddressByteArrayFromString("0A:1B:2C"));
        assertEquals("AB:01:02:03:04:05", SMPBluetoothDevice.getBDAddressFromByteArray(frame(9, 0xAB, 1, 2, 3, 4, 5), 1));
        // Too few bytes after the offset gives the NONE constant instead of a partial address.
        assertEquals(SMPBluetoothDevice.SMP_BLUETOOTH_DEVICE_BD_ADDRESS_NONE, SMPBluetoothDevice.getBDAddressFromByteArray(frame(1, 2, 3), 0));

        assertArrayEquals(frame(0x0A, 0xF3), SMPData.getByteArrayFromString("0AF3"));
        assertEquals("0AF3", SMPData.getStringFromByteArray(frame(0x0A, 0xF3)));
        // The offset applies to the second array only, and the check fails when that array runs
        // out before the first is matched.
        assertTrue(SMPData.compareByteArray(frame(0x0D, 0x02), frame(0, 0x0D, 0x02), 1));
        assertFalse(SMPData.compareByteArray(frame(0x0D, 0x02), frame(0, 0x0D), 1));
        // The cookie round trip keeps two bytes: 70000 is 0x11170, which reads back as 0x1170.
        assertEquals(0x1170, SMPData.getCookieFromByteArray(SMPData.getCookieByteArray(70000), 0));

        SMPMeshPort port = new SMPMeshPort();
        port.setBDAddress("c4:7c:8d:10:a1:5e");
        // The ID is the last two address bytes in upper-case hex, so a1:5e gives A15E.
        port.setIDFromBDAddress();
        assertEquals("A15E", port.getID());
        // A port built by the copy constructor counts as equal to its source.
        assertTrue(port.equalsWith(new SMPMeshPort(port)));
    }

    @Test
    public void theFileNameIsTheLastPartOfAUrl() {
        assertEquals("guide.pdf", SMPData.getFileNameFromURL("http://host/guides/guide.pdf"));
        // A URL ending in a slash, a bare name with no slash, and null all give null.
        assertNull(SMPData.getFileNameFromURL("http://host/guides/"));
        assertNull(SMPData.getFileNameFromURL("guide.pdf"));
        assertNull(SMPData.getFileNameFromURL(null));
    }

    @Test
    public void channelAndVolumeNamesFallBackToTheDefault() {
        assertEquals("Channel 9", SMPData.getChannelValueName(app, 9));
        // 99 lies outside the channel names and falls back to Channel 1; volumes 8 and 13 each get
        // their own name.
        assertEquals("Channel 1", SMPData.getChannelValueName(app, 99));
        assertEquals("Volume: very low", SMPData.getVolumeValueName(app, 8));
        assertEquals("Volume: medium", SMPData.getVolumeValueName(app, 13));
    }
}
