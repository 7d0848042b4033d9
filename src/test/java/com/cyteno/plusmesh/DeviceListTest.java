/*
 * Checks where SMPData's device list comes from: the bundled XML, a newer list served by
 * WebServerStandIn, and SharedPreferences written on pause. webListRead waits until the list's
 * version equals WEB_VERSION and SMPData's web-read thread field is null, so later assertions see
 * a finished read. Whether the server starts before or after startMain decides if the read at
 * start-up reaches it.
 */
package com.cyteno.plusmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.data.SMPSenaDevice;
import com.cyteno.plusmesh.stubs.PlusMeshStart;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The device list from the web, and the preferences that keep it. */
public class DeviceListTest extends AppTestBase {

    /**
     * Larger than the bundled list's 20260801, so a served list counts as newer.
     */
    static final int WEB_VERSION = 20261201;

    SharedPreferences preferences() {
        return app.getSharedPreferences(app.getString(R.string.smp_meshport_preference), Context.MODE_PRIVATE);
    }

    /** Waits for the web list to be read and the app's reading thread to end. */
    boolean webListRead() {
        return PlusMeshStart.waitFor(() -> data().getVersionXML() == WEB_VERSION && webReadEnded(), 5000);
    }

    boolean webReadEnded() {
        try {
            Field thread = SMPData.class.getDeclaredField("threadReadXMLWeb");
            thread.setAccessible(true);
            // Read by reflection; the tests take a null field as the end of the read.
            return thread.get(data()) == null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNewerWebListReplacesTheListIsSavedAndRefreshesTheScreen() throws Exception {
        startMain();
        scan(plusMesh);
        connect(plusMesh);
        assertEquals("1.2", text(R.id.smp_tv_settings_latest_firwmare_version));

        startWebServer();
        // Started by hand, because the server came up after startMain.
        data().startThreadReadXMLWeb();

        assertTrue(PlusMeshStart.waitFor(() -> text(R.id.smp_tv_settings_latest_firwmare_version).equals("1.3"), 5000));
        assertEquals(WEB_VERSION, data().getVersionXML());
        assertEquals(WEB_VERSION, preferences().getInt(SMPData.KEY_VERSION_XML, 0));
        // Per-device keys end in a two-digit index, 00 for the first device.
        assertEquals("1.3", preferences().getString("KEY_LATEST_VERSION00", null));
    }

    @Test
    public void aWebListOfTheSameDateChangesNothing() throws Exception {
        startWebServer();
        startMain();
        assertTrue(webListRead());
        SMPSenaDevice first = data().getSenaDevices().get(0);

        data().startThreadReadXMLWeb();
        // Two requests: the one at start-up and this one.
        assertTrue(PlusMeshStart.waitFor(() -> web.requests.size() == 2 && webReadEnded(), 5000));

        // Same object: a list of equal version does not replace the current one.
        assertSame(first, data().getSenaDevices().get(0));
    }

    @Test
    @Config(qualifiers = "de")
    public void anotherLocaleTriesItsOwnFileThenTheEnglishOne() throws Exception {
        startWebServer();
        startMain();

        assertTrue(webListRead());
        // The localised file is asked for first; the English file follows and sets the language to
        // en.
        assertEquals(Arrays.asList("/xml/smp_devices_de.xml", "/xml/smp_devices.xml"), web.requests);
        assertEquals("en", data().getLanguage());
    }

    @Test
    public void theListVersionAndLanguageAreSavedOnPauseAndReadAtStart() {
        startMain();
        // Pausing writes the list's version, language and per-device fields.
        mainController.pause();
        assertEquals(20260801, preferences().getInt(SMPData.KEY_VERSION_XML, 0));
        assertEquals("en", preferences().getString(SMPData.KEY_LANGUAGE, null));
        assertEquals("+Mesh", preferences().getString("KEY_DEVICE_ID00", null));
        assertEquals("3C10", preferences().getString("KEY_PRODUCT_ID01", null));

        preferences().edit().putString("KEY_DEVICE_NAME00", "Saved name").commit();
        // The second start shows the edited name, so the list was read back from the preferences.
        startMain();

        assertEquals("Saved name", data().getSenaDevices().get(0).deviceName);
        assertEquals(2, data().getSenaDevices().size());
    }

    @Test
    public void theSelectedAndTheSavedPortsAreReadAtTheNextStart() {
        startMain();
        scan(plusMesh, headset);
        connect(headset);
        // Adds the selected port to the saved ports before the activity is torn down.
        data().addSMPMeshPortsSaved(data().getSMPMeshPort());
        mainController.pause().stop().destroy();

        startMain();
        assertEquals(headset.address, data().getSMPMeshPort().getBDAddress());
        assertEquals(1, data().getSMPMeshPortsSaved().size());
        assertEquals(headset.address, data().getSMPMeshPortsSaved().get(0).getBDAddress());

        scan(plusMesh, headset);
        connect(headset);
        assertEquals("MeshPort B742", text(R.id.smp_tv_settings_meshport));
        assertEquals("2.1.1", text(R.id.smp_tv_settings_latest_firwmare_version));
    }

    @Test
    public void theBundledListIsReloadedForAnotherLanguageButNotWhenOlder() {
        // A saved list with a version above the bundled one and a single device.
        preferences().edit().putInt(SMPData.KEY_VERSION_XML, 20991231).putString(SMPData.KEY_LANGUAGE, "en")
                .putString("KEY_DEVICE_ID00", "Old").putString("KEY_PRODUCT_ID00", "0001").commit();
        startMain();
        // Kept, because the bundled list is older.
        assertEquals("Old", data().getSenaDevices().get(0).deviceID);
        assertEquals(1, data().getSenaDevices().size());

        // Only the saved language changes, yet the bundled list replaces the saved one.
        preferences().edit().putString(SMPData.KEY_LANGUAGE, "fr").commit();
        startMain();
        assertEquals(2, data().getSenaDevices().size());
        assertEquals(20260801, data().getVersionXML());
        assertEquals("en", data().getLanguage());
    }

    @Test
    public void changeLanguageRebuildsTheNamesAndRereadsTheLists() throws Exception {
        startWebServer();
        startMain();
        assertTrue(webListRead());
        // Fills CHANNEL_NAMES so one entry can be spoiled.
        SMPData.getChannelValueName(main, 1);
        SMPData.CHANNEL_NAMES[0] = "stale";
        data().getSenaDevices().get(0).deviceName = "stale";
        // changeLanguage ends at en, so names, devices and language must all be replaced.
        data().setLanguage("fr");

        data().changeLanguage();

        assertEquals("Channel 1", SMPData.getChannelValueName(main, 1));
        assertEquals("+Mesh", data().getSenaDevices().get(0).deviceName);
        assertEquals("en", data().getLanguage());
        assertTrue(webListRead());
        // changeLanguage started a second web read.
        assertEquals(2, web.requests.size());
    }
}
