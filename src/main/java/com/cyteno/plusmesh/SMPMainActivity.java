package com.cyteno.plusmesh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyteno.plusmesh.data.SMPCommand;
import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.data.SMPSenaDevice;
import com.cyteno.plusmesh.ui.SMPInterfaceForActivity;

import java.util.ArrayList;

/**
 * <p>This is the main activity of the PlusMesh library.</p>
 * <p>It hosts SMPFragmentMainSelectMeshPort, SMPFragmentMainSettings and SMPFragmentMainQuickGuide.</p>
 * <p>It can be started by using startActivity like below code.</p>
 * <code>Intent intent = new Intent(this, SMPMainActivity.class);
 *       startActivity(intent);</code>
 * <p>In order to block the user input while a certain action is processing, it has an internal RelativeLayout with a progress bar and a message.</p>
 */
public class SMPMainActivity extends FragmentActivity implements SMPInterfaceForActivity {
    SMPData smpData;
    /**
     * The one dialog currently open through this activity, or null; set only by the dialog methods
     * and cleared by closeDialog.
     */
    AlertDialog alertDialog;

    RelativeLayout rlProgress;
    ProgressBar progressBar;
    TextView tvProgressDescription;
    LinearLayout llProgressBarHorizontal;
    ProgressBar progressBarHorizontal;

    // START:: onCreate, MeshPort Supported Check, GPS Status Check
    /**
     * Initialize the shared data object and give it this activity as context.
     */
    public void initialize() {
        // Every other method uses smpData, so this has to run before them; onCreate calls it
        // first.
        smpData = SMPData.getData();
        smpData.setContext(this);
    }
    /**
     * <p>Check the GPS status to search the nearby mesh ports.</p>
     * @return boolean status of GPS
     */
    private boolean gpsStatusCheck () {
        final LocationManager manager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location alone does not count as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * <p>Display the message asking the user to turn on the location service.</p>
     * @see #gpsStatusCheck()
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String sMessage = getResources().getString(R.string.smp_message_no_location_service);
        final String yesButton = getResources().getString(R.string.smp_dialog_yes);
        final String noButton = getResources().getString(R.string.smp_dialog_no);
        builder.setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Uses the same request code that onActivityResult checks.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), SMPData.ACTIVITY_REQUEST_LOCATION_ENABLE);
                    }
                })
                .setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        Toast.makeText(SMPMainActivity.this, getResources().getString(R.string.smp_message_location_not_enabled), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    // END:: onCreate, MeshPort Supported Check, GPS Status Check

    // START:: User Actions Blocking Layer Controller
    /**
     * <p>Hide the above progress bar. It is called when the action is ended.</p>
     *@return progress status value
     */
    public int hideProgressBar() {
        rlProgress.setVisibility(View.GONE);
        // Hiding always resets the stored progress status to 0.
        smpData.setProgressStatus(SMPData.PROGRESS_STATUS_NONE);
        return smpData.getProgressStatus();
    }
    /**
     * <p>Display the above progress bar to block the user input. It is called when the action is started.</p>
     * @param iStatus The progress status value to store.
     * @param sDescription The custom message can be displayed in the progress bar.
     * @return progress status value
     */
    public int showProgressBar(final int iStatus, final String sDescription) {
        return showProgressBar(iStatus, sDescription, -1);
    }
    /**
     * <p>Display the above progress bar to block the user input. It is called when the action is started.</p>
     * @param iStatus The progress status value to store.
     * @param sDescription The custom message can be displayed in the progress bar.
     * @param progressBarHorizontalPercent If the value is larger than -1, it displays the horizontal progress bar.
     * @return progress status value
     */
    public int showProgressBar(final int iStatus, final String sDescription, final int progressBarHorizontalPercent) {
        smpData.setProgressStatus(iStatus);
        // The background colour differs depending on whether an action is enabled at the moment
        // the layer is shown.
        if (smpData.getActionEnabled()) {
            rlProgress.setBackgroundColor(ContextCompat.getColor(this, R.color.smp_background_progress_bar_action_enabled));
        } else {
            rlProgress.setBackgroundColor(ContextCompat.getColor(this, R.color.smp_background_progress_bar));
        }
        // A percent of 0 or more shows the horizontal bar and hides the spinner; -1 shows the
        // spinner. INVISIBLE keeps the unused one's space in the layout.
        if (progressBarHorizontalPercent >= 0) {
            progressBarHorizontal.setProgress(progressBarHorizontalPercent);
            llProgressBarHorizontal.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            llProgressBarHorizontal.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // A null or empty description hides the text instead of showing a blank line.
        if (sDescription == null || sDescription.length() < 1) {
            tvProgressDescription.setVisibility(View.INVISIBLE);
        } else {
            tvProgressDescription.setText(sDescription);
            tvProgressDescription.setVisibility(View.VISIBLE);
        }
        rlProgress.setVisibility(View.VISIBLE);
        return smpData.getProgressStatus();
    }
    /**
     * <p>Display the above progress bar to block the user input. It is called when the action is started.</p>
     * @param iStatus The progress status value to store.
     * @param resId Can get the message of the ID of these specified ones from predefined strings.xml.
     * @return progress status value
     */
    public int showProgressBar(final int iStatus, final int resId) {
        return showProgressBar(iStatus, resId, -1);
    }
    /**
     * <p>Display the above progress bar to block the user input. It is called when the action is started.</p>
     * @param iStatus The progress status value to store.
     * @param resId Can get the message of the ID of these specified ones from predefined strings.xml.
     * @param progressBarHorizontalPercent If the value is larger than -1, it displays the horizontal progress bar.
     * @return progress status value
     */
    public int showProgressBar(final int iStatus, final int resId, final int progressBarHorizontalPercent) {
        smpData.setProgressStatus(iStatus);
        if (smpData.getActionEnabled()) {
            rlProgress.setBackgroundColor(ContextCompat.getColor(this, R.color.smp_background_progress_bar_action_enabled));
        } else {
            rlProgress.setBackgroundColor(ContextCompat.getColor(this, R.color.smp_background_progress_bar));
        }
        if (progressBarHorizontalPercent >= 0) {
            progressBarHorizontal.setProgress(progressBarHorizontalPercent);
            llProgressBarHorizontal.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            llProgressBarHorizontal.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        String sDescription = null;
        // A resId of -1 or below means no message, leaving sDescription null so the text is
        // hidden.
        if (resId > -1) sDescription = getString(resId);
        if (sDescription == null || sDescription.length() < 1) {
            tvProgressDescription.setVisibility(View.INVISIBLE);
        } else {
            tvProgressDescription.setText(sDescription);
            tvProgressDescription.setVisibility(View.VISIBLE);
        }
        rlProgress.setVisibility(View.VISIBLE);
        return smpData.getProgressStatus();
    }
    // END:: User Actions Blocking Layer Controller

    // START:: Common Functions
    /**
     * <p>The functionality triggered when user press the device's back button.</p>
     * <p>From the settings or the quick guide it goes back to the previous screen, otherwise it closes the activity.</p>
     */
    @Override
    public void onBackPressed() {
        // While an action is running and input is blocked, back is ignored entirely.
        if (!smpData.getActionEnabled()) return;
        int mode = smpData.getMode();
        if (mode == SMPData.MODE_SETTINGS) {
            switchMode(SMPData.MODE_SELECT_MESHPORT);
            smpData.scanMeshPorts(true);
        } else if (mode == SMPData.MODE_QUICK_GUIDE) {
            // modeToGo holds the screen the quick guide was opened from; 0 also restarts the mesh
            // port scan.
            if (SMPFragmentMainQuickGuide.modeToGo == SMPData.MODE_SELECT_MESHPORT) {
                switchMode(SMPData.MODE_SELECT_MESHPORT);
                smpData.scanMeshPorts(true);
            } else {
                switchMode(SMPFragmentMainQuickGuide.modeToGo);
            }
        } else {
            // Only mode 0 or -1 reach here, so back closes the activity from the selection screen.
            finish();
            super.onBackPressed();
        }
    }
    /**
     * <p>Replaces the shown fragment according to the given mode.</p>
     * @param toMode 0 for the mesh port selection, 1 for the settings, 2 for the quick guide.
     */
    public void switchMode(final int toMode){
        int mode = smpData.getMode();
        if (mode == toMode) return;
        // The new mode is stored before the transaction. The transaction is committed even after
        // the activity's state was saved, so a late switch still shows its screen.
        smpData.setMode(toMode);
        // Animation choice: ANIM_NONE replaces with no animation, ANIM_RIGHT_LEFT slides in from
        // the right and ANIM_LEFT_RIGHT slides in from the left. Going from the selection (0) to
        // the settings (1) gives ANIM_RIGHT_LEFT because 0 <= 1; going from the quick guide (2) to
        // the settings gives ANIM_LEFT_RIGHT.
        int animation = SMPData.ANIM_NONE;
        Fragment fragment = null;
        switch (toMode) {
            case SMPData.MODE_SELECT_MESHPORT:
                fragment = SMPFragmentMainSelectMeshPort.newInstance();
                // The first screen shown while the mode is still MODE_NONE appears without
                // animation; any later return to the selection screen slides in from the left.
                if (mode != SMPData.MODE_NONE) animation = SMPData.ANIM_LEFT_RIGHT;
                break;
            case SMPData.MODE_SETTINGS:
                fragment = SMPFragmentMainSettings.newInstance();
                if (mode <= toMode) animation = SMPData.ANIM_RIGHT_LEFT;
                else animation = SMPData.ANIM_LEFT_RIGHT;
                break;
            case SMPData.MODE_QUICK_GUIDE:
                fragment = SMPFragmentMainQuickGuide.newInstance();
                if (mode <= toMode) animation = SMPData.ANIM_RIGHT_LEFT;
                else animation = SMPData.ANIM_LEFT_RIGHT;
                break;
            default:
                return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            if (animation == SMPData.ANIM_FLOAT) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.smp_bottom_enter, R.anim.smp_top_exit, R.anim.smp_top_enter, R.anim.smp_bottom_exit)
                        .replace(R.id.smp_main_fl_container, fragment)
                        .commitAllowingStateLoss();
            } else if (animation == SMPData.ANIM_DROP) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.smp_top_enter, R.anim.smp_bottom_exit, R.anim.smp_bottom_enter, R.anim.smp_top_exit)
                        .replace(R.id.smp_main_fl_container, fragment)
                        .commitAllowingStateLoss();
            } else if (animation == SMPData.ANIM_RIGHT_LEFT) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.smp_right_enter, R.anim.smp_left_exit, R.anim.smp_left_enter, R.anim.smp_right_exit)
                        .replace(R.id.smp_main_fl_container, fragment)
                        .commitAllowingStateLoss();
            } else if (animation == SMPData.ANIM_LEFT_RIGHT) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.smp_left_enter, R.anim.smp_right_exit, R.anim.smp_right_enter, R.anim.smp_left_exit)
                        .replace(R.id.smp_main_fl_container, fragment)
                        .commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction()
                        .replace(R.id.smp_main_fl_container, fragment)
                        .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            /* Do nothing */
        }

    }
    // END:: Common Functions
    
    // START:: For MeshPort Information Dialog Popup
    @Override
    public void openSettingItemDialog(final int settingsType) {
        SMPData.settingsType = settingsType;
        final SMPData sData = SMPData.getData();
        closeDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (settingsType == SMPData.SETTINGS_TYPE_CHANNEL) {
            // The working value starts as the current channel, so Cancel leaves the device
            // unchanged and the list opens on the current entry.
            sData.setChangeChannel(sData.getChannel());
            builder.setTitle(getResources().getString(R.string.smp_settings_channel));
            builder.setPositiveButton(getResources().getString(R.string.smp_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final SMPData sData = SMPData.getData();
                    showProgressBar(SMPData.PROGRESS_STATUS_ACTION_DISABLED, R.string.smp_progress_bar_description_writing_data);
                    // Order matters: the input-stream check thread starts and the expected reply
                    // type is set before the write, so a reply to request 26 is read as a channel
                    // change.
                    sData.startThreadInputStreamCheck();
                    sData.setMeshPortDataReceiveType(SMPCommand.REQUEST_CONTROL_CHANGE_CHANNEL);
                    sData.writeMeshPortData(SMPCommand.REQUEST_CONTROL_CHANGE_CHANNEL);
                }
            });
            CharSequence [] channelNames = new CharSequence[SMPData.CHANNEL_VALUES.length];
            for (int i=0; i<SMPData.CHANNEL_VALUES.length; i++) {
                channelNames[i] = SMPData.getChannelValueName(this, SMPData.CHANNEL_VALUES[i]);
            }
            int index = SMPData.getChannelIndex(sData.getChangeChannel());
            // A current value not found in CHANNEL_VALUES falls back to channel 1, and its index
            // is looked up again.
            if (index == -1) {
                sData.setChangeChannel(SMPData.CHANNEL_DEFAULT);
                index = SMPData.getChannelIndex(sData.getChangeChannel());
            }
            builder.setSingleChoiceItems(channelNames, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final SMPData sData = SMPData.getData();
                    sData.setChangeChannel(SMPData.CHANNEL_VALUES[which]);
                }
            });
        } else if (settingsType == SMPData.SETTINGS_TYPE_VOLUME) {
            sData.setChangeVolume(sData.getVolume());
            builder.setTitle(getResources().getString(R.string.smp_settings_volume));
            builder.setPositiveButton(getResources().getString(R.string.smp_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final SMPData sData = SMPData.getData();
                    showProgressBar(SMPData.PROGRESS_STATUS_ACTION_DISABLED, R.string.smp_progress_bar_description_writing_data);
                    sData.startThreadInputStreamCheck();
                    // Same order as the channel write, with request type 27 for volume.
                    sData.setMeshPortDataReceiveType(SMPCommand.REQUEST_CONTROL_CHANGE_VOLUME);
                    sData.writeMeshPortData(SMPCommand.REQUEST_CONTROL_CHANGE_VOLUME);
                }
            });
            CharSequence [] volumeNames = new CharSequence[SMPData.VOLUME_VALUES.length];
            for (int i=0; i<SMPData.VOLUME_VALUES.length; i++) {
                volumeNames[i] = SMPData.getVolumeValueName(this, SMPData.VOLUME_VALUES[i]);
            }
            int index = SMPData.getVolumeIndex(sData.getChangeVolume());
            // A volume not found in VOLUME_VALUES falls back to 10 before the index is looked up
            // again.
            if (index == -1) {
                sData.setChangeVolume(SMPData.VOLUME_DEFAULT);
                index = SMPData.getVolumeIndex(sData.getChangeVolume());
            }
            builder.setSingleChoiceItems(volumeNames, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final SMPData sData = SMPData.getData();
                    sData.setChangeVolume(SMPData.VOLUME_VALUES[which]);
                }
            });
        } else return;
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.smp_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        alertDialog = alert;
    }
    @Override
    public void openQuickGuideDialog(final int modeToGo) {
        final int indexSenaDevices = smpData.getSenaDeviceIndex();
        final ArrayList<SMPSenaDevice> senaDevices = smpData.getSenaDevices();
        // A device already selected and in range opens the guide directly, skipping the picker.
        if (indexSenaDevices > -1 && indexSenaDevices < senaDevices.size()) {
            SMPFragmentMainQuickGuide.modeToGo = modeToGo;
            SMPFragmentMainQuickGuide.indexSenaDevices = indexSenaDevices;
            switchMode(SMPData.MODE_QUICK_GUIDE);
            return;
        }
        // With exactly one device there is nothing to choose, so index 0 is used.
        if (senaDevices.size() == 1) {
            SMPFragmentMainQuickGuide.modeToGo = modeToGo;
            SMPFragmentMainQuickGuide.indexSenaDevices = 0;
            switchMode(SMPData.MODE_QUICK_GUIDE);
            return;
        }

        closeDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        SMPFragmentMainQuickGuide.modeToGo = modeToGo;
        builder.setTitle(getResources().getString(R.string.smp_title_quick_guide));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.smp_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switchMode(SMPData.MODE_QUICK_GUIDE);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.smp_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Cancel resets both static fields so no stale target remains.
                SMPFragmentMainQuickGuide.modeToGo = SMPData.MODE_NONE;
                SMPFragmentMainQuickGuide.indexSenaDevices = SMPData.INDEX_NOT_AVAILABLE;
                dialog.cancel();
            }
        });
        CharSequence [] quickGuideNames = new CharSequence[senaDevices.size()];
        // Preset to 0 so it matches the item checked by default below; OK without touching the
        // list opens the first device.
        SMPFragmentMainQuickGuide.indexSenaDevices = 0;
        for (int i=0; i<quickGuideNames.length; i++) {
            quickGuideNames[i] = senaDevices.get(i).deviceName;
        }
        builder.setSingleChoiceItems(quickGuideNames, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int indexSenaDevices) {
                SMPFragmentMainQuickGuide.indexSenaDevices = indexSenaDevices;
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
        alertDialog = alert;
    }
    @Override
    public void openYesNoDialog(final String sMessage, final int handler) {
        closeDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String yesButton = getResources().getString(R.string.smp_dialog_yes);
        final String noButton = getResources().getString(R.string.smp_dialog_no);
        builder.setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Yes passes the handler id to SMPData with a null payload; No only closes
                        // the dialog.
                        smpData.triggerHandler(handler, null);
                    }
                })
                .setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
        alertDialog = alert;
    }
    @Override
    public void openDialog(final String sMessage) {
        closeDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String okButton = getResources().getString(R.string.smp_dialog_ok);
        builder.setMessage(sMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            // The button needs no action because pressing it dismisses the dialog.
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        AlertDialog alert = builder.create();
        // The title feature must be requested before show.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
        alertDialog = alert;
    }
    @Override
    public void updateFragment() {
        // Modes outside 0 to 2 refresh nothing.
        int mode = smpData.getMode();
        if (mode == SMPData.MODE_SELECT_MESHPORT) {
            SMPFragmentMainSelectMeshPort.newInstance().updateFragment();
        } else if (mode == SMPData.MODE_SETTINGS) {
            SMPFragmentMainSettings.newInstance().updateFragment();
        } else if (mode == SMPData.MODE_QUICK_GUIDE) {
            SMPFragmentMainQuickGuide.newInstance().updateFragment();
        }
    }
    @Override
    public AlertDialog closeDialog() {
        // Only one tracked dialog exists at a time; every open method calls this first to cancel
        // the previous one.
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        // Always returns null, since alertDialog is null on both paths.
        return alertDialog;
    }
    // END:: For MeshPort Information Dialog Popup

    // START:: Essential Programming Interface Calls For Main Activity :: onCreate(), onResume(), onActivityResult(), onPause(), onDestroy()
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // smpData must be set and given this context before the preference and XML reads below.
        initialize();
        setContentView(R.layout.smp_activity_main);
        rlProgress = findViewById(R.id.smp_main_rl_progress);
        progressBar = findViewById(R.id.smp_main_progress_bar);
        tvProgressDescription = findViewById(R.id.smp_main_tv_progress_description);
        llProgressBarHorizontal = findViewById(R.id.smp_main_ll_progress_bar_horizontal);
        progressBarHorizontal = findViewById(R.id.smp_main_progress_bar_horizontal);
        smpData.readPreferences();
        smpData.readXMLs();
        // XML data is read locally first; the web read runs afterwards on its own thread.
        smpData.startThreadReadXMLWeb();
    }
    @Override
    protected void onResume() {
        int mode = smpData.getMode();

        // Mode -1 means no fragment has been shown yet, so this branch runs only on the first
        // resume; switchMode(0) then leaves the mode at 0.
        if (mode == SMPData.MODE_NONE) {
            // The activity cannot work without BLE support.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, getResources().getString(R.string.smp_message_not_supported), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The blocking layer is shown before the first fragment appears and stays up until
                // something else calls hideProgressBar.
                showProgressBar(SMPData.PROGRESS_STATUS_ACTION_DISABLED, R.string.smp_progress_bar_description_initializing);
                switchMode(SMPData.MODE_SELECT_MESHPORT);
                // From API 23 a BLE scan needs location enabled, so scanning waits for the
                // settings screen when GPS is off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!gpsStatusCheck()) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), SMPData.ACTIVITY_REQUEST_LOCATION_ENABLE);
                    } else {
                        // BLE is supported, start scanning for mesh ports.
                        smpData.scanMeshPorts(true);
                    }
                } else {
                    // BLE is supported, start scanning for mesh ports.
                    smpData.scanMeshPorts(true);
                }
            }
        } else {
            Log.i("zo", "onResume 2]" + smpData.getMode());
            // The settings, or a quick guide opened from them, mean a mesh port is in use, so the
            // link is re-checked with request 14 and the visible fragment is refreshed.
            if (smpData.getMode() == SMPData.MODE_SETTINGS || (smpData.getMode() == SMPData.MODE_QUICK_GUIDE && SMPFragmentMainQuickGuide.modeToGo == SMPData.MODE_SETTINGS)) {
                showProgressBar(SMPData.PROGRESS_STATUS_ACTION_DISABLED, R.string.smp_progress_bar_description_connecting_meshport);
                smpData.startThreadInputStreamCheck();
                smpData.setMeshPortDataReceiveType(SMPCommand.REQUEST_STATUS_GET_CHANNEL);
                smpData.writeMeshPortData(SMPCommand.REQUEST_STATUS_GET_CHANNEL);
                updateFragment();
            } else if (smpData.getMode() == SMPData.MODE_SELECT_MESHPORT) {
                // Setting mode to MODE_NONE first defeats the early return in switchMode, so the
                // selection fragment is rebuilt on resume, and with no animation because the
                // previous mode counts as MODE_NONE.
                smpData.setMode(SMPData.MODE_NONE);
                switchMode(SMPData.MODE_SELECT_MESHPORT);
                Log.i("zo", "onResume] scanMeshPorts");
                smpData.scanMeshPorts(true);
            }
        }
        super.onResume();
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This request code comes from the location settings screen. Its resultCode is ignored and
        // the GPS provider is read again.
        if (requestCode == SMPData.ACTIVITY_REQUEST_LOCATION_ENABLE) {
            if ( gpsStatusCheck() == false ) {
                Toast.makeText(SMPMainActivity.this, getResources().getString(R.string.smp_message_location_not_enabled), Toast.LENGTH_SHORT).show();
                finish();
                // Returns before super because the activity is already finishing.
                return;
            } else {
                smpData.scanMeshPorts(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onPause() {
        Log.i("zo", "onPause");
        // Preferences are saved on every pause, not only when the activity is destroyed.
        smpData.savePreferences();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The GATT link is dropped before the shared state is reset to disconnected.
        smpData.disconnectBluetoothGatt();
        smpData.initializeAsBluetoothNotConnected();
    }
    // END:: Essential Programming Interface Calls For Main Activity :: onCreate(), onResume(), onActivityResult(), onPause(), onDestroy()
}
