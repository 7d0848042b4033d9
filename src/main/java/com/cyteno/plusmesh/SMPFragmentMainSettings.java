/*
 * Shows and edits the settings of the connected mesh port, through one shared fragment instance.
 * onCreateView binds the views and their clicks: back returns to mesh port selection and rescans,
 * the channel and volume rows open the setting dialog for their type, and the quick guide link
 * opens the guide with MODE_SETTINGS. updateFragment fills in the mesh port caption, the current
 * and latest firmware versions and the channel and volume names. It reads them from SMPData and
 * from the device entry at getSenaDeviceIndex, and hides the volume row when that device doesn't
 * support it. onResume calls updateFragment each time the screen returns.
 */
package com.cyteno.plusmesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.data.SMPSenaDevice;
import com.cyteno.plusmesh.data.SMPVersion;
import com.cyteno.plusmesh.ui.SMPInterfaceForActivity;
import com.cyteno.plusmesh.ui.SMPInterfaceForFragment;

public class SMPFragmentMainSettings extends Fragment implements SMPInterfaceForFragment {

    private static final int COMMUNICATION_MODE_COUNT = 2;
    /**
     * The single instance returned by newInstance.
     */
    private static SMPFragmentMainSettings fragment;

    LinearLayout linearLayout;
    ImageView ivBack;
    TextView tvTitle, tvMeshPort, tvCurrentFirmwareVersion, tvLatestFirmwareVersion;
    LinearLayout llChannel;
    TextView tvChannelValue, tvChannelDivider;
    LinearLayout llVolume;
    TextView tvVolumeValue, tvVolumeDivider;
    TextView tvQuickGuide;

    public SMPFragmentMainSettings() {
    }

    /**
     * Returns the same object on every call, creating it only the first time.
     */
    public static SMPFragmentMainSettings newInstance() {
        if(fragment ==  null) {
            fragment = new SMPFragmentMainSettings();
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        linearLayout = (LinearLayout)inflater.inflate(R.layout.smp_fragment_main_settings, container, false);

        ivBack = linearLayout.findViewById(R.id.smp_iv_settings_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SMPData data = SMPData.getData();
                // Clicks are ignored while SMPData reports actions disabled.
                if (!data.getActionEnabled())
                    return;
                ((SMPInterfaceForActivity)getActivity()).switchMode(SMPData.MODE_SELECT_MESHPORT);
                // Returning to the selection also restarts the mesh port scan.
                data.scanMeshPorts(true);
            }
        });
        tvTitle = linearLayout.findViewById(R.id.smp_tv_settings_title);
        tvMeshPort = linearLayout.findViewById(R.id.smp_tv_settings_meshport);
        tvCurrentFirmwareVersion = linearLayout.findViewById(R.id.smp_tv_settings_current_firwmare_version);
        tvLatestFirmwareVersion = linearLayout.findViewById(R.id.smp_tv_settings_latest_firwmare_version);

        llChannel = linearLayout.findViewById(R.id.smp_ll_settings_channel);
        llChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The channel row opens the channel dialog, and the volume row the volume dialog.
                if (!SMPData.getData().getActionEnabled())
                    return;
                ((SMPInterfaceForActivity)getActivity()).openSettingItemDialog(SMPData.SETTINGS_TYPE_CHANNEL);
            }
        });
        tvChannelValue = linearLayout.findViewById(R.id.smp_tv_settings_channel_value);
        tvChannelDivider = linearLayout.findViewById(R.id.smp_tv_settings_channel_divider);
        llVolume = linearLayout.findViewById(R.id.smp_ll_settings_volume);
        llVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SMPData.getData().getActionEnabled())
                    return;
                ((SMPInterfaceForActivity)getActivity()).openSettingItemDialog(SMPData.SETTINGS_TYPE_VOLUME);
            }
        });
        tvVolumeValue = linearLayout.findViewById(R.id.smp_tv_settings_volume_value);
        tvVolumeDivider = linearLayout.findViewById(R.id.smp_tv_settings_volume_divider);

        tvQuickGuide = linearLayout.findViewById(R.id.smp_tv_settings_quick_guide);
        tvQuickGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!SMPData.getData().getActionEnabled())
                    return;
                ((SMPInterfaceForActivity)getActivity()).openQuickGuideDialog(SMPData.MODE_SETTINGS);
            }
        });

        return linearLayout;
    }

    @Override
    public void updateFragment() {
        // Any exception stops the update where it happens: views set before it show new values and
        // later ones keep old ones. A null view after onDestroyView is one such case.
        try {
            SMPData data = SMPData.getData();
            SMPVersion smpVersion = data.getSMPVersion();
            // An index outside the device list throws here, before any text is set, so nothing on
            // the screen changes. For example, with index -1 all fields keep their previous
            // values.
            SMPSenaDevice senaDevice = data.getSenaDevices().get(data.getSenaDeviceIndex());
            SMPVersion latestVersion = senaDevice.latestVersion;

            tvMeshPort.setText(data.getSMPMeshPort().getCaption());
            // The installed version comes from SMPData, and the latest from the selected device
            // entry.
            tvCurrentFirmwareVersion.setText(smpVersion.getVersionString(false));
            tvLatestFirmwareVersion.setText(latestVersion.getVersionString(false));
            // Raw channel and volume values are turned into display names by SMPData helpers,
            // using this fragment's context.
            tvChannelValue.setText(SMPData.getChannelValueName(getContext(), data.getChannel()));
            tvVolumeValue.setText(SMPData.getVolumeValueName(getContext(), data.getVolume()));
            // The row is first made visible and then hidden only if needed, so it comes back after
            // switching to a device that supports volume. INVISIBLE keeps its space in the layout.
            llVolume.setVisibility(View.VISIBLE);
            tvVolumeDivider.setVisibility(View.VISIBLE);
            if (data.getSenaDeviceIndex() > -1 && data.getSenaDeviceIndex() < data.getSenaDevices().size() && !(data.getSenaDevices().get(data.getSenaDeviceIndex()).isSettingsVolumeSupported())) {
                llVolume.setVisibility(View.INVISIBLE);
                tvVolumeDivider.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {}

    }

    @Override
    public void onResume() {
        // Logs each resume under the tag "zo" and then refreshes all values.
        Log.i("zo", "SMPFragmentMainSettings onResume");
        updateFragment();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Releases every view reference, because the shared instance outlives its views and
        // updateFragment must not touch old ones.
        super.onDestroyView();
        linearLayout = null;
        ivBack = null;
        tvTitle = null;
        tvMeshPort = null;
        tvCurrentFirmwareVersion = null;
        tvLatestFirmwareVersion = null;
        llChannel = null;
        tvChannelValue = null;
        tvChannelDivider = null;
        llVolume = null;
        tvVolumeValue = null;
        tvVolumeDivider = null;
        tvQuickGuide = null;
    }
}
