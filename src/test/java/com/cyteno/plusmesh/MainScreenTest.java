/*
 * Checks the main screen's start-up checks for Bluetooth LE and location, the device list parsed
 * from the bundled XML, and the SMPInterfaceForActivity calls that open dialogs and show the
 * progress layer. Location is switched through the LocationManager shadow, and the settings
 * screen's result is handed back with receiveResult.
 */
package com.cyteno.plusmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.data.SMPSenaDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The main screen's start checks, its device list, and its dialog and progress-layer calls. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void withoutTheBluetoothLeFeatureItSaysNotSupportedAndCloses() {
        // Turned off before start so the main screen's feature check fails.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

        startMain();

        assertEquals(app.getString(R.string.smp_message_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withLocationOffItOpensTheLocationSettingsAndScansOnceItIsOn() {
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        startMain();
        // The activity asked for the location settings and has not scanned yet.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.intent.getAction());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code does not decide the outcome. RESULT_CANCELED with location on scans,
        // while RESULT_OK with it off, in the next test, closes.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);

        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withLocationStillOffItSaysSoAndCloses() {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        startMain();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);

        assertEquals(app.getString(R.string.smp_message_location_not_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDeviceListComesFromTheBundledXml() {
        startMain();

        // Two entries: +Mesh at index 0 and Mesh Headset at index 1.
        assertEquals(20260801, data().getVersionXML());
        assertEquals(2, data().getSenaDevices().size());
        SMPSenaDevice plus = data().getSenaDevices().get(0);
        assertEquals(SMPSenaDevice.DEVICE_ID_PLUS_MESH, plus.deviceID);
        assertEquals("3B01", plus.productID);
        assertEquals("1.2", plus.latestVersion.getVersionString(false));
        // The +Mesh entry has no volume setting, which ConnectTest shows as a hidden row.
        assertFalse(plus.isSettingsVolumeSupported());
        SMPSenaDevice headset = data().getSenaDevices().get(1);
        assertEquals("Mesh Headset", headset.deviceName);
        // Matches the path QuickGuideTest fetches from the test web server.
        assertTrue(headset.quickGuide.endsWith("/guides/MeshHeadset_Quick_Guide.pdf"));
        assertTrue(headset.isSettingsVolumeSupported());
    }

    @Test
    public void openDialogShowsTheMessageUntilClosed() {
        startMain();

        main.openDialog("Hello");
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());

        // closeDialog returns null after it has dismissed the open dialog.
        assertNull(main.closeDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aYesNoDialogRunsItsHandlerOnYesOnly() {
        startMain();
        scan(headset);
        connect(headset);

        main.openYesNoDialog("Sign out?", SMPData.HANDLER_SIGN_OUT);
        // No leaves the port connected and the settings shown.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        advance(500);
        assertEquals(SMPData.MODE_SETTINGS, data().getMode());

        main.openYesNoDialog("Sign out?", SMPData.HANDLER_SIGN_OUT);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(500);
        // Yes runs HANDLER_SIGN_OUT, which ends on the list with a new scan.
        assertEquals(SMPData.MODE_SELECT_MESHPORT, data().getMode());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void theProgressLayerShowsTextOrPercentAndBlocksInputOnlyWithStatusTwo() {
        startMain();
        // An empty scan, so the layer left from start-up is gone first.
        scan();
        View layer = main.findViewById(R.id.smp_main_rl_progress);

        // showProgressBar returns the status given. Status 2 shows the text with the spinning bar,
        // turns actions off and makes back do nothing.
        assertEquals(2, main.showProgressBar(2, R.string.smp_progress_bar_description_writing_data));
        assertTrue(layer.isShown());
        assertEquals(app.getString(R.string.smp_progress_bar_description_writing_data), text(R.id.smp_main_tv_progress_description));
        assertTrue(shown(R.id.smp_main_progress_bar));
        assertFalse(data().getActionEnabled());
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Kept to compare with the background that status 1 sets.
        int blockedColor = ((ColorDrawable) layer.getBackground()).getColor();
        // A three-argument form, beyond SMPInterfaceForActivity, shows a percentage bar, hides the
        // text and keeps actions on.
        assertEquals(1, main.showProgressBar(1, "", 40));
        assertTrue(data().getActionEnabled());
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.smp_main_progress_bar_horizontal)).getProgress());
        assertTrue(shown(R.id.smp_main_ll_progress_bar_horizontal));
        assertFalse(shown(R.id.smp_main_progress_bar));
        assertFalse(shown(R.id.smp_main_tv_progress_description));
        assertFalse(blockedColor == ((ColorDrawable) layer.getBackground()).getColor());

        // A resource id of -1 leaves the description hidden.
        main.showProgressBar(2, -1);
        assertFalse(shown(R.id.smp_main_tv_progress_description));

        // hideProgressBar returns 0, hides the layer and turns actions back on.
        assertEquals(0, main.hideProgressBar());
        assertFalse(layer.isShown());
        assertTrue(data().getActionEnabled());
    }
}
