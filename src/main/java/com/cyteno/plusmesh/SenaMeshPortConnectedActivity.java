/*
 * Splash screen that fades in an intro image, asks for missing runtime permissions one by one,
 * then sets up Bluetooth and opens SMPMainActivity. On the first resume, checkPermission fills
 * missingPermissions, and getPermission asks for them one dialog at a time.
 * onRequestPermissionsResult chains each reply to the next request, and calls startMainActivity
 * when the queue is empty. If nothing is missing, startMainActivity runs after the same delay as
 * the fade. startMainActivity opens the main screen, asks the system to turn Bluetooth on
 * (continuing in onActivityResult), or finishes with a toast when Bluetooth or the BLE scanner is
 * unavailable.
 */
package com.cyteno.plusmesh;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyteno.plusmesh.data.SMPData;

import java.util.ArrayList;
import java.util.List;

public class SenaMeshPortConnectedActivity extends Activity {

    ImageView intro;
    /**
     * Created in onCreate; startMainActivity gives it the Bluetooth adapter, and both
     * startMainActivity and onActivityResult call its setBLEScanner before opening the main
     * screen.
     */
    SMPData smpData;

    /**
     * Milliseconds used twice: as the fade-in duration and as the delay before startMainActivity
     * when no permission is missing, so the main screen opens as the fade ends.
     */
    private static final long introTimeLimit = 2000L;

    /**
     * Queue filled by checkPermission in the order checked; getPermission removes from the front,
     * so its size tells onRequestPermissionsResult whether another dialog must follow.
     */
    private List<String> missingPermissions = new ArrayList<String>();

    /**
     * Codes that pick out the permission reply and the Bluetooth-enable result; both take their
     * values from SMPData.
     */
    private static final int PERMISSION_RESULT_CODE = SMPData.ACTIVITY_REQUEST_ASK_PERMISSIONS;
    private static final int ENABLE_BLUETOOTH_REQUEST_CODE = SMPData.ACTIVITY_REQUEST_BLUETOOTH_ENABLE;
    /**
     * Static, so it stays set for the life of the process. Once it is set, every later onResume
     * but the one after a permission reply goes straight to startMainActivity.
     */
    private static boolean checkPermissionCalled = false;
    /**
     * Set while a permission dialog is open, so the resume that follows its reply leaves the next
     * step to onRequestPermissionsResult.
     */
    private boolean permissionRequested = false;

    /**
     * Returns false when any listed permission is not granted; below Android M nothing is checked
     * and the result is true. BLUETOOTH_SCAN and BLUETOOTH_CONNECT are only queued on Android S
     * and later, so on older versions they never make the result false.
     */
    protected boolean checkPermission(){
        boolean result = true;
        // Set first, so even when everything is granted, later resumes of any instance skip the
        // check.
        checkPermissionCalled = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.INTERNET);
                result = false;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                result = false;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                result = false;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                result = false;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH);
                result = false;
            }

            if (ContextCompat.checkSelfPermission( this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.WAKE_LOCK);
                result = false;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                result = false;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
                    result = false;
                }
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                    result = false;
                }
            }
        }

        return  result;
    }

    /**
     * Asks for only the first queued permission; the list must not be empty, because get(0) throws
     * on an empty list, which is why both callers check its size first.
     */
    public void getPermission(){
        String[] permissions = {missingPermissions.get(0)}; // 퍼미션을 요청할 문자열 배열(반드시 요청할 필요가 있는 퍼미션만 기록)
        missingPermissions.remove(0);
        // Marks the dialog as open, so the onResume after it neither repeats the check nor calls
        // startMainActivity.
        permissionRequested = true;

        // 결과 콜백 메소드가 호출되도록 요청
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_RESULT_CODE);
    }

    /**
     * On Android S and later, returns without a message unless both Bluetooth runtime permissions
     * are granted, leaving the splash on screen. A missing BluetoothManager, adapter or BLE
     * scanner finishes the activity after a toast.
     */
    public void startMainActivity(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ( (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
        }

        BluetoothAdapter bluetoothAdapter;
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        if( bluetoothManager == null ) {
            // 단말기에서 블루투스를 사용할 수 없음
            Toast.makeText(this, getResources().getString(R.string.smp_message_not_supported), Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if( bluetoothAdapter == null ) {
            // Device does not support Bluetooth
            Toast.makeText(this, getResources().getString(R.string.smp_message_not_supported), Toast.LENGTH_SHORT).show();

            finish();
            return;
        }

        smpData.setBluetoothAdapter(bluetoothAdapter);

        // A disabled adapter leads to the system enable dialog; its result arrives in
        // onActivityResult, which repeats the scanner setup and launch below.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST_CODE);
        } else {

            if( smpData.setBLEScanner() == false ){
                Toast.makeText(this, getResources().getString(R.string.smp_message_not_supported), Toast.LENGTH_SHORT).show();

                finish();
                return;
            }

            Intent intent = new Intent(this, SMPMainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        smpData = new SMPData(this);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sena_meshport_connected);

        // Resize image view
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // Height excludes the area above the content view, as given by its top offset; SMPData
        // keeps the pair statically for layouts such as the mesh port rows.
        int screenHeight = size.y - (getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop());
        SMPData.setScreenSize(screenWidth, screenHeight);

        // Calculate image height with screen width
        // The intro image is 480 wide and 800 high.
        intro = findViewById(R.id.intro);
        // Keeps the 480 by 800 ratio at full screen width: a 1080 pixel wide screen gives 1080 *
        // 800 / 480 = 1800. Multiplying first matters, since 800 / 480 alone is 1 in integer math.
        int screenHeightForIntroImage =  screenWidth * 800 / 480;
        intro.getLayoutParams().height = screenHeightForIntroImage;
        intro.setAlpha(0.0f);
        intro.animate().alpha(1.0f).setDuration(introTimeLimit).setListener(null);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume runs the permission check. The resume after a permission reply waits
        // for onRequestPermissionsResult; any other later resume calls startMainActivity directly.
        if( checkPermissionCalled == false ){
            // With permissions missing, the splash waits for onRequestPermissionsResult instead of
            // the timer.
            if( checkPermission() == false ){
                if( missingPermissions.size() > 0 ) {
                    getPermission();
                }
            }
            else {
                Handler handler = new Handler();
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        // Not after the splash was left with back or recreated.
                        if (!isFinishing() && !isDestroyed()) startMainActivity();
                    }
                };
                // The Handler is made in onResume on the main thread, so the runnable runs there
                // after introTimeLimit.
                handler.postDelayed(r, introTimeLimit);
            }
        }
        else if( permissionRequested ){
            // Cleared so that a later resume, for example after the Bluetooth enable dialog, goes
            // to startMainActivity.
            permissionRequested = false;
        }
        else {
            startMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 요청한 퍼미션 요청에 대한 사용자 응답인 경우
        if (requestCode == PERMISSION_RESULT_CODE) {
            // Each getPermission asks for one permission, so this normally runs once; grantResults
            // is not read, so a denial moves on just as a grant does. An empty array runs no step.
            for (int i = permissions.length - 1; i >= 0; --i) {
                if( missingPermissions.size() > 0 ){
                    getPermission();
                }
                else {
                    startMainActivity();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == ENABLE_BLUETOOTH_REQUEST_CODE ){
            // Cancelling the enable dialog finishes this activity with a toast; any other result
            // is treated as Bluetooth turned on.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, getResources().getString(R.string.smp_message_bluetooth_not_enabled), Toast.LENGTH_SHORT).show();
                finish();
            }
            else {
                if( smpData.setBLEScanner() == false ){
                    Toast.makeText(this, getResources().getString(R.string.smp_message_not_supported), Toast.LENGTH_SHORT).show();

                    finish();
                    return;
                }
                Intent intent = new Intent(this, SMPMainActivity.class);
                startActivity(intent);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
