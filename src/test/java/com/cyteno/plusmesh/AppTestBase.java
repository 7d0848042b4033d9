/*
 * Before each test, this base clears statics the app keeps between tests and gets a prepared
 * Bluetooth adapter from PlusMeshStart. After each test, it stops SMPData's input-stream thread,
 * waits for web-read threads and stops any web server. Tests call startMain, then scan, then
 * connect, because connect looks for rows the scan filled. advance moves the simulated clock so
 * timed steps run.
 */
package com.cyteno.plusmesh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.data.SMPMeshPort;
import com.cyteno.plusmesh.stubs.MeshPortStandIn;
import com.cyteno.plusmesh.stubs.PlusMeshStart;
import com.cyteno.plusmesh.stubs.WebServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The phone's part for every test, and the app started as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    /**
     * Set in resetApp. An empty LE scan callback list on its shadow means no scan is running.
     */
    protected BluetoothAdapter adapter;
    protected WebServerStandIn web;
    protected ActivityController<SMPMainActivity> mainController;
    protected SMPMainActivity main;

    /**
     * Product ids 3B01 and 3C10 match the two devices in the bundled list. Rows show the name plus
     * the address's last four hex digits, e.g. MeshPort A15E here.
     */
    protected final MeshPortStandIn plusMesh = new MeshPortStandIn("C4:7C:8D:10:A1:5E", "MeshPort", "3B01", new byte[] {1, 1, 0, 0, 0}, 3, 10);
    protected final MeshPortStandIn headset = new MeshPortStandIn("C4:7C:8D:22:B7:42", "MeshPort", "3C10", new byte[] {2, 1, 0, 0, 0}, 1, 11);

    @Before
    public void resetApp() throws Exception {
        // The app keeps these in statics, which outlive one test in the same class loader.
        setStatic(SenaMeshPortConnectedActivity.class, "checkPermissionCalled", false);
        setStatic(SMPFragmentMainSelectMeshPort.class, "fragment", null);
        setStatic(SMPFragmentMainSettings.class, "fragment", null);
        setStatic(SMPFragmentMainQuickGuide.class, "fragment", null);
        // Nulled so the name arrays are filled again in the test's locale; DeviceListTest shows
        // that getChannelValueName fills CHANNEL_NAMES.
        SMPData.CHANNEL_NAMES = null;
        SMPData.VOLUME_NAMES = null;
        app = RuntimeEnvironment.getApplication();
        // Comes after the resets so the adapter is ready before any activity starts.
        adapter = PlusMeshStart.preparePhone();
    }

    @After
    public void stopApp() throws InterruptedException {
        // SMPData may not exist when no main screen was started.
        if (SMPData.getData() != null) SMPData.getData().stopThreadInputStreamCheck();
        // A web read still running would reach the next test's server.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by simple class name; join waits at most five seconds per thread and then
            // moves on.
            if (thread.getClass().getSimpleName().equals("ThreadReadXMLWeb")) thread.join(5000);
        }
        if (web != null) web.stop();
    }

    static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void startWebServer() throws Exception {
        web = new WebServerStandIn(app.getString(R.string.smp_xml_file_uri));
    }

    /** The launcher, its permissions allowed, handing over to the main screen. */
    protected SMPMainActivity startMain() {
        SenaMeshPortConnectedActivity splash = Robolectric.buildActivity(SenaMeshPortConnectedActivity.class).setup().get();
        PlusMeshStart.allowPermissions(splash);
        // The main screen gets the intent the launcher issued, as a real start would.
        mainController = Robolectric.buildActivity(SMPMainActivity.class, PlusMeshStart.startedMainScreen(splash)).setup();
        main = mainController.get();
        advance(100);
        return main;
    }

    /** The given ports answer the running scan, which then ends. */
    protected void scan(MeshPortStandIn... ports) {
        for (MeshPortStandIn port : ports) port.advertise(adapter);
        // Runs past the scan's end: ScanTest finds no scan callbacks left afterwards.
        advance(3100);
    }

    /** Taps the listed row of the port and lets the connect sequence run. */
    protected void connect(MeshPortStandIn port) {
        ListView list = main.findViewById(R.id.smp_lv_select_meshport_meshports);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by Bluetooth address, not by the row's shown text.
            if (((SMPMeshPort) list.getItemAtPosition(i)).getBDAddress().equals(port.address)) {
                list.getChildAt(i).findViewById(R.id.smp_row_ll_meshport).performClick();
                // One simulated second is enough to reach the settings screen, which ConnectTest
                // then checks.
                advance(1000);
                return;
            }
        }
        throw new AssertionError("no row for " + port.address);
    }

    protected static void advance(long millis) {
        PlusMeshStart.advance(millis);
    }

    protected SMPData data() {
        return SMPData.getData();
    }

    protected boolean shown(int id) {
        View view = main.findViewById(id);
        // Null when the current screen lacks the view; isShown also needs every parent to be
        // visible.
        return view != null && view.isShown();
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        // The last AlertDialog shown, which may already have been closed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
