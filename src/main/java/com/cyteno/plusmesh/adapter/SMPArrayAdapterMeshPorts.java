/*
 * List adapter that shows each SMPMeshPort as a row captioned with getCaption. getView stores the
 * row position in the row layout's tag and attaches one shared click listener. That listener reads
 * the position back, makes the chosen port current in the SMPData singleton and starts a GATT
 * connection while the hosting activity shows a progress bar. Taps do nothing unless SMPData has
 * actions enabled and is in port selection mode.
 */
package com.cyteno.plusmesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyteno.plusmesh.R;
import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.data.SMPMeshPort;
import com.cyteno.plusmesh.ui.SMPInterfaceForActivity;

import java.util.ArrayList;

public class SMPArrayAdapterMeshPorts extends ArrayAdapter<SMPMeshPort> {

    /**
     * Reassigned on every getView call, so it only holds the views of the row being bound at that
     * moment.
     */
    private ViewHolder viewHolder = null;
    private LayoutInflater inflater = null;
    private ArrayList<SMPMeshPort> arrayList = null;
    private Context context = null;

    class ViewHolder {
        public LinearLayout llMeshPort              = null;
        public TextView tvMeshPort                  = null;
    }

    public SMPArrayAdapterMeshPorts(Context context, int resource, ArrayList<SMPMeshPort> arrayList) {
        super(context, resource, arrayList);

        this.arrayList = arrayList;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * A null list and an empty list both give zero rows.
     */
    public int getCount() {
        if (null == arrayList || true == arrayList.isEmpty()) return 0;
        return arrayList.size();
    }

    public SMPMeshPort getItem(int position) {
        if (null == arrayList) return null;
        return arrayList.get(position);
    }

    protected void finalize() throws Throwable {
        free();
        super.finalize();
    }

    private void free() {
        viewHolder = null;
        inflater = null;
        arrayList = null;
        context = null;
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Taps are ignored unless actions are enabled and the port selection is shown.
            SMPData data = SMPData.getData();
            if( data.getActionEnabled() == false ){
                return;
            }
            // Only react while in the port selection
            if( data.getMode() != SMPData.MODE_SELECT_MESHPORT ){
                return;
            }
            // The tag is the Integer set in getView; toString and parseInt turn it back into the
            // row index.
            int position = Integer.parseInt(v.getTag().toString());

            // The index is checked against this adapter's list but used to read the list held by
            // SMPData.
            if( position > -1 && position < arrayList.size() ) {
                SMPMeshPort selectedMeshPort = new SMPMeshPort();
                selectedMeshPort.copyWith(data.getSMPMeshPorts().get(position));

                SMPMeshPort curMeshPort = data.getSMPMeshPort();

                // The current port is replaced only when there is none or equalsWith reports a
                // different port; the connection starts in both cases.
                if( curMeshPort == null || curMeshPort.equalsWith(selectedMeshPort) == false ){
                    data.setSMPMeshPort(selectedMeshPort);
                }
                ((SMPInterfaceForActivity)context).showProgressBar(SMPData.PROGRESS_STATUS_ACTION_DISABLED, R.string.smp_progress_bar_description_connecting_meshport);
                data.connectBluetoothGatt();
            }
        }
    };

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.smp_row_meshports, null);
            viewHolder.llMeshPort = view.findViewById(R.id.smp_row_ll_meshport);
            // Rows take 9.4% of the screen height stored in SMPData: for 1800 pixels, (int) 169.2
            // gives 169.
            viewHolder.llMeshPort.getLayoutParams().height = (int)(SMPData.getScreenHeight() * 0.094f);
            viewHolder.tvMeshPort = view.findViewById(R.id.smp_row_tv_meshport);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SMPMeshPort meshport = getItem(position);

        viewHolder.tvMeshPort.setText(meshport.getCaption());
        viewHolder.llMeshPort.setTag(position);
        viewHolder.llMeshPort.setOnClickListener(buttonClickListener);
        viewHolder.llMeshPort.setFocusable(false);

        return view;
    }

}
