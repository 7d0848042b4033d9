/*
 * Drives the launcher activity under Robolectric, granting or refusing what it asks for and
 * checking, through PlusMeshStart.startedMainScreen, whether it hands over to SMPMainActivity and
 * finishes. Permission replies are fed in by hand through onRequestPermissionsResult after
 * granting on the application shadow. Each loop therefore reads the activity's latest request and
 * stops once a reply brings no new one. The Bluetooth cases cover the exits that toast and finish,
 * one with no handover at all.
 */
package com.cyteno.plusmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.cyteno.plusmesh.stubs.PlusMeshStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The launcher: permissions, the Bluetooth checks, and handing over to the main screen. */
public class SplashTest extends AppTestBase {

    /**
     * Builds a created, started and resumed splash and taps Allow through every permission
     * request, for tests that only care what happens after the permissions.
     */
    SenaMeshPortConnectedActivity splash() {
        SenaMeshPortConnectedActivity splash = Robolectric.buildActivity(SenaMeshPortConnectedActivity.class).setup().get();
        PlusMeshStart.allowPermissions(splash);
        return splash;
    }

    @Test
    public void permissionsAreAskedOneAtATimeThenTheMainScreenOpens() {
        SenaMeshPortConnectedActivity splash = Robolectric.buildActivity(SenaMeshPortConnectedActivity.class).setup().get();
        int requests = 0;
        ShadowActivity.PermissionsRequest handled = null;
        ShadowActivity.PermissionsRequest request;
        // The loop ends when the latest request is the one already answered, meaning the last
        // reply asked for nothing further; a null first request would end it at once.
        while ((request = shadowOf(splash).getLastRequestedPermission()) != handled) {
            assertEquals(1, request.requestedPermissions.length);
            // startedMainScreen drains the started-activity queue, so each round also clears the
            // intents queued since the previous one.
            assertTrue(PlusMeshStart.startedMainScreen(splash) == null);
            // The grant goes in before the reply so the granted state agrees with the reported
            // result; new int[1] is one 0, which is PERMISSION_GRANTED.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
            handled = request;
            requests++;
        }

        // Nine requests of one permission each, and the main screen starts only after the last of
        // them.
        assertEquals(9, requests);
        assertTrue(splash.isFinishing());
        assertEquals(SMPMainActivity.class.getName(), PlusMeshStart.startedMainScreen(splash).getComponent().getClassName());
    }

    @Test
    public void theResumeAfterAPermissionReplyWaitsForTheDialogsStillToCome() {
        // With these two granted up front, seven requests remain out of the nine counted in the
        // test above.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<SenaMeshPortConnectedActivity> controller = Robolectric.buildActivity(SenaMeshPortConnectedActivity.class).setup();
        SenaMeshPortConnectedActivity splash = controller.get();

        for (int requests = 0; requests < 7; requests++) {
            // Each round checks that neither a reply nor a resume so far has started the main
            // screen while requests remain.
            assertNull(PlusMeshStart.startedMainScreen(splash));
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            // The dialog covers the splash until the reply; a finished activity is not resumed.
            controller.pause();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
            if (!splash.isFinishing()) controller.resume();
        }

        assertTrue(splash.isFinishing());
        assertTrue(PlusMeshStart.startedMainScreen(splash) != null);
        // The first call took the one main-screen intent off the queue, so null here shows it was
        // started only once across all the resumes.
        assertNull(PlusMeshStart.startedMainScreen(splash));
    }

    @Test
    public void withoutBluetoothItSaysNotSupportedAndCloses() {
        // With no Bluetooth support the splash must toast and finish before any handover.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        SenaMeshPortConnectedActivity splash = splash();

        assertEquals(app.getString(R.string.smp_message_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(PlusMeshStart.startedMainScreen(splash));
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnAndClosesWhenRefused() {
        shadowOf(adapter).setEnabled(false);

        SenaMeshPortConnectedActivity refused = splash();
        ShadowActivity.IntentForResult ask = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.smp_message_bluetooth_not_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        SenaMeshPortConnectedActivity accepted = Robolectric.buildActivity(SenaMeshPortConnectedActivity.class).setup().get();
        ask = shadowOf(accepted).getNextStartedActivityForResult();
        // The adapter is switched on before the OK result arrives, so the splash finds it enabled
        // when the result comes in.
        shadowOf(adapter).setEnabled(true);
        shadowOf(accepted).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        assertTrue(PlusMeshStart.startedMainScreen(accepted) != null);
        assertTrue(accepted.isFinishing());
    }
}
