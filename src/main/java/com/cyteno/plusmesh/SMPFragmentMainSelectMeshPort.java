/*
 * Lets the user pick a mesh port from the list held by SMPData, through one shared fragment
 * instance. onCreateView resets the data to the not-connected state, binds the ListView to
 * SMPData's mesh port list through an adapter, and sets up back, scan and quick guide clicks.
 * updateFragment shows either the port list or the "not found" panel, depending on the list size;
 * it runs on resume and after each scan click. Every click handler first checks getActionEnabled
 * and does nothing when actions are disabled.
 */
package com.cyteno.plusmesh;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.plusmesh.adapter.SMPArrayAdapterMeshPorts;
import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.ui.SMPInterfaceForActivity;
import com.cyteno.plusmesh.ui.SMPInterfaceForFragment;

public class SMPFragmentMainSelectMeshPort extends Fragment implements SMPInterfaceForFragment {

    /**
     * The single instance returned by newInstance.
     */
    private static SMPFragmentMainSelectMeshPort fragment;

    LinearLayout linearLayout;
    ImageView ivBack, ivScan;
    TextView tvTitle;
    LinearLayout llMeshPorts, llNoMeshPort;
    ListView lvMeshPorts;
    TextView tvQuickGuide;

    public SMPFragmentMainSelectMeshPort() {
    }

    /**
     * Returns the same object each time; unlike the quick guide screen, nothing is reset here.
     */
    public static SMPFragmentMainSelectMeshPort newInstance() {
        if(fragment == null) {
            fragment = new SMPFragmentMainSelectMeshPort();
        }
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SMPData data = SMPData.getData();
        // Runs on every view creation, before the adapter is built from the port list.
        data.initializeAsBluetoothNotConnected();
        linearLayout = (LinearLayout) inflater.inflate(R.layout.smp_fragment_main_select_meshport, container, false);

        ivBack = linearLayout.findViewById(R.id.smp_iv_select_meshport_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the whole activity rather than switching mode.
                if (SMPData.getData().getActionEnabled())
                    getActivity().finish();
            }
        });
        tvTitle = linearLayout.findViewById(R.id.smp_tv_select_meshport_title);
        ivScan = linearLayout.findViewById(R.id.smp_iv_select_meshport_scan);
        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SMPData data = SMPData.getData();
                if (!data.getActionEnabled())
                    return;
                // Reset and redraw come before the scan starts, so the panels show the reset state
                // while scanning.
                data.initializeAsBluetoothNotConnected();
                updateFragment();
                data.scanMeshPorts(true);
            }
        });

        llMeshPorts = linearLayout.findViewById(R.id.smp_ll_select_meshport_meshports);
        lvMeshPorts = linearLayout.findViewById(R.id.smp_lv_select_meshport_meshports);
        // The adapter is given the list returned by getSMPMeshPorts; changes to it appear only
        // when updateFragment calls notifyDataSetChanged.
        SMPArrayAdapterMeshPorts adapter = new SMPArrayAdapterMeshPorts(getActivity(), R.layout.smp_row_meshports, SMPData.getData().getSMPMeshPorts());
        lvMeshPorts.setAdapter(adapter);

        llNoMeshPort = linearLayout.findViewById(R.id.smp_ll_select_meshport_not_found);
        tvQuickGuide = linearLayout.findViewById(R.id.smp_tv_select_meshport_quick_guide);
        tvQuickGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MODE_SELECT_MESHPORT is passed as the mode of this screen.
                if (!SMPData.getData().getActionEnabled())
                    return;
                ((SMPInterfaceForActivity) getActivity()).openQuickGuideDialog(SMPData.MODE_SELECT_MESHPORT);
            }
        });

        return linearLayout;
    }

    @Override
    public void updateFragment() {
        // Any exception, for example when views are missing after onDestroyView, is swallowed, and
        // the screen keeps whatever it showed.
        try {
            // An empty list hides the list panel and shows the "not found" panel; one or more
            // ports do the opposite and refresh the rows.
            if (SMPData.getData().getSMPMeshPorts().size() > 0) {
                llMeshPorts.setVisibility(View.VISIBLE);
                ((SMPArrayAdapterMeshPorts)lvMeshPorts.getAdapter()).notifyDataSetChanged();
                llNoMeshPort.setVisibility(View.GONE);
            } else {
                llMeshPorts.setVisibility(View.GONE);
                llNoMeshPort.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        // The panels are refreshed before super.onResume.
        updateFragment();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Drops view references, because the shared instance outlives its views.
        super.onDestroyView();
        linearLayout = null;
        ivBack = null;
        tvTitle = null;
        ivScan = null;
        lvMeshPorts = null;
        tvQuickGuide = null;
    }
}
