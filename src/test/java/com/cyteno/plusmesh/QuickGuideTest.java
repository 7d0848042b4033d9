/*
 * Checks the quick guide screen, opened from the not-found panel (with a chooser when two devices
 * are listed) or from the settings. Covers downloading the PDF from WebServerStandIn into the
 * app's external files, reading it back later, and the message shown when a download breaks or the
 * file is missing. requests counts fetches of one path, which tells a download from a read of the
 * kept file. CutOffGuide is a one-client server whose connection the test breaks when it chooses.
 */
package com.cyteno.plusmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.stubs.PlusMeshStart;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The quick guide: downloaded into the app's files, read from there, shown in the PDF view. */
public class QuickGuideTest extends AppTestBase {

    static final String HEADSET_GUIDE = "/guides/MeshHeadset_Quick_Guide.pdf";
    static final String PLUS_MESH_GUIDE = "/guides/PlusMesh_Quick_Guide.pdf";

    void startWithNoPortNearby() throws Exception {
        startWebServer();
        startMain();
        // An empty scan leaves the not-found panel and its quick guide link.
        scan();
    }

    /** Taps the not-found panel's link and, with a chooser, picks the device. */
    void openFromTheList(int device) {
        main.findViewById(R.id.smp_tv_select_meshport_quick_guide).performClick();
        // -1 means no chooser is expected, as when one device is listed.
        if (device >= 0) {
            AlertDialog chooser = dialog();
            assertTrue(chooser.isShowing());
            assertEquals(2, shadowOf(chooser).getItems().length);
            shadowOf(chooser).clickOnItem(device);
            chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        advance(500);
        assertEquals(SMPData.MODE_QUICK_GUIDE, data().getMode());
    }

    boolean guideShown(int pages) {
        return PlusMeshStart.waitFor(() -> {
            PDFView view = main.findViewById(R.id.smp_pv_quick_guide);
            // Page counts tell the guides apart: 3 for the headset guide, 1 for +Mesh. The
            // progress layer must be gone as well.
            return view != null && view.getPageCount() == pages && !shown(R.id.smp_main_rl_progress);
        }, 10000);
    }

    /** The back button, then the rescan on the list runs out. */
    void back() {
        main.findViewById(R.id.smp_iv_quick_guide_back).performClick();
        // Long enough for a scan started on the list to end.
        advance(3500);
    }

    /** A guide server on this machine that sends the headers and the first bytes, then, once released, breaks the link. */
    static class CutOffGuide {
        /**
         * Port 0 takes any free port, on the loopback address only, with a backlog of one.
         */
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch release = new CountDownLatch(1);
        final String url = "http://127.0.0.1:" + server.getLocalPort() + "/guides/CutOff_Quick_Guide.pdf";

        CutOffGuide() throws IOException {
            new Thread(() -> {
                try (ServerSocket listening = server; Socket socket = listening.accept()) {
                    // Promises 9000 bytes but sends only a short start, so the client waits for
                    // the rest.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9000\r\n\r\n%PDF-1.4\n".getBytes());
                    socket.getOutputStream().flush();
                    release.await();
                    // Linger with timeout 0 makes close reset the connection rather than end it
                    // normally, so the client's read fails.
                    socket.setSoLinger(true, 0);
                } catch (Exception ignored) {
                }
            }).start();
        }
    }

    /** Opens the connected port's guide from the settings. */
    void openFromTheSettings() {
        main.findViewById(R.id.smp_tv_settings_quick_guide).performClick();
        advance(500);
        assertEquals(SMPData.MODE_QUICK_GUIDE, data().getMode());
    }

    int requests(String path) {
        return Collections.frequency(web.requests, path);
    }

    @Test
    public void theNotFoundPanelOffersAChooserAndShowsTheChosenGuide() throws Exception {
        startWithNoPortNearby();

        openFromTheList(1);

        assertEquals("Mesh Headset", text(R.id.smp_tv_quick_guide_device));
        assertTrue(guideShown(3));
        // The downloaded file is kept under PDFs in the external files directory.
        assertTrue(new File(main.getExternalFilesDir(null), "PDFs/MeshHeadset_Quick_Guide.pdf").isFile());

        main.onBackPressed();
        // Back from a guide opened on the list returns to the list and scans.
        advance(500);
        assertEquals(SMPData.MODE_SELECT_MESHPORT, data().getMode());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aGuideOpenedFromTheListStillShowsAfterAPauseAndResume() throws Exception {
        startWithNoPortNearby();
        openFromTheList(1);
        assertTrue(guideShown(3));

        mainController.pause().resume();
        advance(500);

        assertEquals(SMPData.MODE_QUICK_GUIDE, data().getMode());
        assertTrue(guideShown(3));
    }

    @Test
    public void withOneDeviceTheGuideOpensWithoutAChooser() throws Exception {
        startWithNoPortNearby();
        // With one device left, the link opens its guide without a chooser.
        data().getSenaDevices().remove(1);

        openFromTheList(-1);

        assertEquals("+Mesh", text(R.id.smp_tv_quick_guide_device));
        assertTrue(guideShown(1));
    }

    @Test
    public void theSettingsOpenTheConnectedDevicesGuideAndBackReturnsThere() throws Exception {
        startWebServer();
        startMain();
        scan(plusMesh, headset);
        connect(plusMesh);

        openFromTheSettings();

        assertEquals("+Mesh", text(R.id.smp_tv_quick_guide_device));
        assertTrue(guideShown(1));
        back();
        // Back returns to the screen the guide was opened from, here the settings.
        assertEquals(SMPData.MODE_SETTINGS, data().getMode());
        assertTrue(shown(R.id.smp_ll_settings_channel));
    }

    @Test
    public void aGuideInTheAppsFilesIsReadFromThereAndAnotherIsDownloaded() throws Exception {
        startWithNoPortNearby();
        openFromTheList(1);
        assertTrue(guideShown(3));
        back();

        openFromTheList(1);
        assertTrue(guideShown(3));
        // Still one request: the second open read the kept file.
        assertEquals(1, requests(HEADSET_GUIDE));
        back();

        openFromTheList(0);
        assertTrue(guideShown(1));
        // Another device's guide is not in the files yet, so it is downloaded.
        assertEquals(1, requests(PLUS_MESH_GUIDE));
    }

    @Test
    public void aDownloadCutOffShowsTheFailureAndKeepsNoPartOfTheFile() throws Exception {
        startWithNoPortNearby();
        CutOffGuide guide = new CutOffGuide();
        // The +Mesh entry now points at the server that breaks off.
        data().getSenaDevices().get(0).quickGuide = guide.url;

        openFromTheList(0);
        // Broken only after the guide screen opened, so the download is under way.
        guide.release.countDown();

        assertTrue(PlusMeshStart.waitFor(() -> shown(R.id.smp_tv_quick_guide_message), 10000));
        // No partial file is left under that name.
        assertFalse(new File(main.getExternalFilesDir(null), "PDFs/CutOff_Quick_Guide.pdf").exists());
    }

    @Test
    public void aGuideLeftForTheListWhileLoadingIsDroppedQuietly() throws Exception {
        startWebServer();
        startMain();
        scan(plusMesh);
        connect(plusMesh);
        CutOffGuide guide = new CutOffGuide();
        data().getSenaDevices().get(0).quickGuide = guide.url;
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions left uncaught on any thread, so a crash in the background fails the
        // test; finally restores the old handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Left while downloading.
            openFromTheSettings();
            plusMesh.dropLink();
            advance(500);
            assertEquals(SMPData.MODE_SELECT_MESHPORT, data().getMode());
            guide.release.countDown();
            // Gives a late crash up to two seconds to show; the result is ignored and the assert
            // below decides.
            PlusMeshStart.waitFor(() -> !crashes.isEmpty(), 2000);
            assertEquals(Collections.emptyList(), crashes);

            // Left within the moment the progress layer stays after the guide has loaded.
            main.findViewById(R.id.smp_iv_select_meshport_scan).performClick();
            scan(headset);
            connect(headset);
            openFromTheSettings();
            assertTrue(PlusMeshStart.waitFor(() -> ((PDFView) main.findViewById(R.id.smp_pv_quick_guide)).getPageCount() == 3, 10000));
            // The guide has loaded while the progress layer still shows; the link drops in that
            // moment.
            assertTrue(shown(R.id.smp_main_rl_progress));
            headset.dropLink();
            advance(2000);
            assertEquals(SMPData.MODE_SELECT_MESHPORT, data().getMode());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aGuideThatCannotBeHadShowsTheFailureMessageOnce() throws Exception {
        startWithNoPortNearby();
        // A path the test web server does not have.
        String missing = data().getSenaDevices().get(0).quickGuide.replace("PlusMesh", "Missing");
        data().getSenaDevices().get(0).quickGuide = missing;

        openFromTheList(0);

        assertTrue(PlusMeshStart.waitFor(() -> shown(R.id.smp_tv_quick_guide_message), 10000));
        // An extra second in which the message must not change or reappear.
        advance(1000);
        assertEquals(app.getString(R.string.smp_message_loading_url_failed, "+Mesh"), text(R.id.smp_tv_quick_guide_message));
        assertFalse(shown(R.id.smp_pv_quick_guide));
        assertFalse(shown(R.id.smp_main_rl_progress));
        // One request: the failure is not retried.
        assertEquals(1, requests("/guides/Missing_Quick_Guide.pdf"));
    }
}
