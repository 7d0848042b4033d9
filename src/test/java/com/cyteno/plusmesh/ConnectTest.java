/*
 * Connects to a port through the list and checks the settings screen, the bytes written when
 * channel or volume change, and the return to a scanning list after the link ends or a connect
 * fails. connected runs startMain, a scan answered by both ports and connect, then asserts SMPData
 * is in settings mode. change clicks a settings row, picks a dialog item and presses a button.
 */
package com.cyteno.plusmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.stubs.MeshPortStandIn;
import com.cyteno.plusmesh.stubs.PlusMeshStart;

import org.junit.Test;

/** Connecting to a port, its settings screen, changing channel and volume, link loss, back. */
public class ConnectTest extends AppTestBase {

    /**
     * Bytes the app should write after the port sends a keep-alive.
     */
    static final byte[] KEEP_ALIVE_ANSWER = {(byte) 0xFF, 0x01, 0x00, 0x00, (byte) 0x8F, (byte) 0xFF};

    void connected(MeshPortStandIn port) {
        startMain();
        scan(plusMesh, headset);
        connect(port);
        assertEquals(SMPData.MODE_SETTINGS, data().getMode());
    }

    byte[] lastWritten(MeshPortStandIn port) {
        // The port keeps every write in order; this throws if nothing was written.
        return port.written.get(port.written.size() - 1);
    }

    /** Opens the channel (0) or volume (1) dialog, picks an item and presses the given button. */
    AlertDialog change(int row, int item, int button) {
        main.findViewById(row).performClick();
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(button).performClick();
        // Lets the write and the port's notification reach the screen.
        advance(200);
        return dialog;
    }

    void assertBackOnTheListScanning() {
        assertEquals(SMPData.MODE_SELECT_MESHPORT, data().getMode());
        assertTrue(shown(R.id.smp_iv_select_meshport_scan));
        // A non-empty callback list means a new scan is running.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tappingARowConnectsAndOpensTheSettings() {
        connected(headset);

        assertFalse(shown(R.id.smp_main_rl_progress));
        // Name plus the last four hex digits of the address C4:7C:8D:22:B7:42.
        assertEquals("MeshPort B742", text(R.id.smp_tv_settings_meshport));
        assertEquals("2.1", text(R.id.smp_tv_settings_current_firwmare_version));
        // The latest version comes from the list entry for the port's product id, not from the
        // port.
        assertEquals("2.1.1", text(R.id.smp_tv_settings_latest_firwmare_version));
        assertEquals("Channel 1", text(R.id.smp_tv_settings_channel_value));
        assertEquals("Volume: high", text(R.id.smp_tv_settings_volume_value));
        assertTrue(shown(R.id.smp_ll_settings_volume));

        headset.sendKeepAlive();
        advance(100);
        assertArrayEquals(KEEP_ALIVE_ANSWER, lastWritten(headset));
    }

    @Test
    public void aPlusMeshPortHasNoVolumeRow() {
        connected(plusMesh);

        assertEquals("Channel 3", text(R.id.smp_tv_settings_channel_value));
        assertFalse(shown(R.id.smp_ll_settings_volume));
        assertFalse(shown(R.id.smp_tv_settings_volume_divider));
    }

    @Test
    public void changingTheChannelWritesItAndShowsTheValueTheDeviceNotifies() {
        connected(headset);

        AlertDialog dialog = change(R.id.smp_ll_settings_channel, 6, AlertDialog.BUTTON_POSITIVE);

        assertEquals(9, shadowOf(dialog).getItems().length);
        // Only the last byte holds the picked value. Item 6, the seventh of nine, gives 7, which
        // the port stores and notifies back for the label.
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x01, 0x00, 0x01, 0x0A, 0x02, 7}, lastWritten(headset));
        assertEquals(7, headset.channel);
        assertEquals("Channel 7", text(R.id.smp_tv_settings_channel_value));
        assertFalse(shown(R.id.smp_main_rl_progress));
    }

    @Test
    public void cancellingTheChannelDialogChangesNothing() {
        connected(headset);
        // Counted first so a cancelled dialog can be shown to write nothing.
        int writes = headset.written.size();

        change(R.id.smp_ll_settings_channel, 4, AlertDialog.BUTTON_NEGATIVE);

        assertEquals(writes, headset.written.size());
        assertEquals(1, data().getChannel());
        assertEquals("Channel 1", text(R.id.smp_tv_settings_channel_value));
    }

    @Test
    public void changingTheVolumeWritesItAndShowsTheValueTheDeviceNotifies() {
        connected(headset);

        AlertDialog dialog = change(R.id.smp_ll_settings_volume, 0, AlertDialog.BUTTON_POSITIVE);

        assertEquals(5, shadowOf(dialog).getItems().length);
        // The lowest of five items, item 0, is written as 8 and shown as very low.
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x01, 0x00, 0x01, 0x0A, 0x01, 8}, lastWritten(headset));
        assertEquals(8, headset.volume);
        assertEquals("Volume: very low", text(R.id.smp_tv_settings_volume_value));
    }

    @Test
    public void aChangeReplyWithAnotherStatusDropsTheLink() {
        connected(headset);
        // The port now answers a change with status 2, which the app treats as a reason to drop
        // the link.
        headset.changeStatus = 2;

        change(R.id.smp_ll_settings_volume, 4, AlertDialog.BUTTON_POSITIVE);

        assertBackOnTheListScanning();
    }

    @Test
    public void aMultiPacketNotificationIsSplitIntoItsPackets() {
        connected(headset);

        headset.sendNotification(new byte[] {(byte) 0xFF, 0x01, 0x01, 0x01, 0x0D, 0x02, 5, 0x01, 0x0D, 0x01, 12});
        advance(100);

        // Both labels change, so each packet in the one notification was handled, not just the
        // first.
        assertEquals("Channel 5", text(R.id.smp_tv_settings_channel_value));
        assertEquals("Volume: very high", text(R.id.smp_tv_settings_volume_value));
    }

    @Test
    public void aPortThatDropsTheLinkLeadsBackToTheListAndANewScan() {
        connected(headset);

        headset.dropLink();
        advance(500);

        assertBackOnTheListScanning();
    }

    @Test
    public void aPortWithoutTheRxServiceIsLeft() {
        startMain();
        scan(headset);
        // Set after the scan so the port is still listed but lacks the service when connected.
        headset.rxService = false;

        connect(headset);

        assertBackOnTheListScanning();
    }

    @Test
    public void aPortThatDoesNotAnswerInTimeIsLeft() {
        startMain();
        scan(headset);
        headset.silent = true;

        connect(headset);

        // No scan runs right after the failed attempt; waitFor then allows 15000 ms for the app to
        // give up and scan again.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(PlusMeshStart.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 15000));
        assertBackOnTheListScanning();
    }

    @Test
    public void systemBackLeavesTheSettingsForTheListExceptWhileInputIsBlocked() {
        connected(headset);

        // This status turns input off, so the back press is ignored.
        main.showProgressBar(SMPData.PROGRESS_STATUS_ACTION_DISABLED, "busy");
        main.onBackPressed();
        assertEquals(SMPData.MODE_SETTINGS, data().getMode());

        main.hideProgressBar();
        main.onBackPressed();
        advance(500);
        assertBackOnTheListScanning();

        // Lets the new scan end; back on the list then finishes the activity.
        advance(3000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
