/*
 * The start: the phone's and the user's part, run under Robolectric (the app's host here) by the
 * README's start command; it is no test. It gives the phone Bluetooth LE with the adapter on,
 * allows each permission the splash asks for as a user tapping Allow, runs the web-server
 * stand-in, puts two mesh-port stand-ins in range and starts the launcher activity. Once the splash
 * has handed over to the main screen and the scan has run on Robolectric's clock, it prints the
 * rows the list shows and writes a PNG of the screen to target/screens/.
 */
package com.cyteno.plusmesh.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cyteno.plusmesh.R;
import com.cyteno.plusmesh.SMPMainActivity;
import com.cyteno.plusmesh.SenaMeshPortConnectedActivity;
import com.cyteno.plusmesh.data.SMPMeshPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlusMeshStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = preparePhone();
        WebServerStandIn web = new WebServerStandIn(app.getString(R.string.smp_xml_file_uri));
        MeshPortStandIn[] ports = {
                new MeshPortStandIn("C4:7C:8D:10:A1:5E", "MeshPort", "3B01", new byte[] {1, 1, 0, 0, 0}, 3, 10),
                new MeshPortStandIn("C4:7C:8D:22:B7:42", "MeshPort", "3C10", new byte[] {2, 1, 0, 0, 0}, 1, 11),
        };
        try {
            Activity splash = Robolectric.buildActivity(SenaMeshPortConnectedActivity.class).setup().get();
            allowPermissions(splash);
            SMPMainActivity main = Robolectric.buildActivity(SMPMainActivity.class, startedMainScreen(splash)).setup().get();
            advance(100);
            for (MeshPortStandIn port : ports) {
                port.advertise(adapter);
            }
            advance(4000);

            ListView list = main.findViewById(R.id.smp_lv_select_meshport_meshports);
            System.out.println("Mesh ports listed:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + ((SMPMeshPort) list.getAdapter().getItem(i)).getCaption());
            }
            System.out.println("Screen: " + screenshot(main, "meshports"));
        } finally {
            web.stop();
        }
    }

    /** The phone: Bluetooth LE present, the adapter on. */
    public static BluetoothAdapter preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The user taps Allow on each permission the splash asks for, one request at a time. */
    public static void allowPermissions(Activity splash) {
        ShadowActivity.PermissionsRequest handled = null;
        ShadowActivity.PermissionsRequest request;
        while ((request = shadowOf(splash).getLastRequestedPermission()) != null && request != handled) {
            handled = request;
            shadowOf(splash.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The intent the splash started for the main screen, or null; the permission requests are passed over. */
    public static Intent startedMainScreen(Activity splash) {
        Intent intent;
        while ((intent = shadowOf(splash).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SMPMainActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Lets time pass on Robolectric's clock, giving the app's own threads room to answer. */
    public static void advance(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
    }

    /** Runs the main looper until the condition holds, for at most the given real time. */
    public static boolean waitFor(BooleanSupplier condition, long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
        return true;
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
