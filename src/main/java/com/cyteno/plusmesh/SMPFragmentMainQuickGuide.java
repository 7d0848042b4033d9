/*
 * Shows a device's quick guide PDF in one shared fragment instance. onCreateView reads the guide
 * URL and the device name from the device entry at the static indexSenaDevices, shows a progress
 * bar and calls loadPDF. loadPDF looks for a matching file in the app's external "PDFs" folder and
 * either renders it with loadPDFInView or starts a DownloadClass. The download callback posts
 * finishedDownload or failedDownload to the UI thread, and finishedDownload runs loadPDF again so
 * the lookup is repeated. The back button returns to the static modeToGo, so both statics must be
 * set before the view is created, and onDestroyView resets them.
 */
package com.cyteno.plusmesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.cyteno.plusmesh.data.DownloadClass;
import com.cyteno.plusmesh.data.SMPData;
import com.cyteno.plusmesh.data.SMPSenaDevice;
import com.cyteno.plusmesh.ui.SMPInterfaceForActivity;
import com.cyteno.plusmesh.ui.SMPInterfaceForFragment;

import java.io.File;

public class SMPFragmentMainQuickGuide extends Fragment implements SMPInterfaceForFragment {
    /**
     * The single instance that newInstance hands out, kept across view creations.
     */
    private static SMPFragmentMainQuickGuide fragment;

    LinearLayout linearLayout;
    ImageView ivBack;
    TextView tvTitle, tvQuickGuideDevice, tvQuickGuideMessage;
    PDFView pvQuickGuide;

    /**
     * Static, so they are set from outside before the view exists: onCreateView uses
     * indexSenaDevices as an index into SMPData's device list, and the back button switches to
     * modeToGo.
     */
    static int indexSenaDevices, modeToGo;

    /**
     * Filled in onCreateView from the selected device entry and cleared by newInstance.
     */
    String url, deviceName;
    /**
     * The PDF found in the local folder by loadPDF, or null when no name matched.
     */
    File currentFile;

    public SMPFragmentMainQuickGuide() {
    }

    /**
     * Returns the same object on every call and only creates it the first time; url and deviceName
     * are cleared so no earlier guide's values remain before onCreateView reads new ones.
     */
    public static SMPFragmentMainQuickGuide newInstance() {
        if (fragment == null) {
            fragment = new SMPFragmentMainQuickGuide();
        }
        fragment.url = null;
        fragment.deviceName = null;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        linearLayout = (LinearLayout) inflater.inflate(R.layout.smp_fragment_main_quick_guide, container, false);

        ivBack = linearLayout.findViewById(R.id.smp_iv_quick_guide_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SMPData data = SMPData.getData();
                SMPInterfaceForActivity ifc = (SMPInterfaceForActivity)getActivity();
                // Clicks do nothing while SMPData reports actions disabled.
                if (!data.getActionEnabled())
                    return;
                // Going back to mesh port selection also restarts the scan; any other mode is only
                // switched to.
                if (modeToGo == SMPData.MODE_SELECT_MESHPORT) {
                    ifc.switchMode(SMPData.MODE_SELECT_MESHPORT);
                    data.scanMeshPorts(true);
                } else {
                    ifc.switchMode(modeToGo);
                }
            }
        });
        tvTitle = linearLayout.findViewById(R.id.smp_tv_quick_guide_title);
        tvQuickGuideDevice = linearLayout.findViewById(R.id.smp_tv_quick_guide_device);
        tvQuickGuideMessage = linearLayout.findViewById(R.id.smp_tv_quick_guide_message);
        pvQuickGuide = linearLayout.findViewById(R.id.smp_pv_quick_guide);


        SMPData data = SMPData.getData();
        // indexSenaDevices must point inside the device list here, or get throws before any view
        // is filled.
        SMPSenaDevice senaDevice = data.getSenaDevices().get(indexSenaDevices);
        url = senaDevice.quickGuide;
        deviceName = senaDevice.deviceName;

        tvQuickGuideDevice.setText(deviceName);
        // The PDF view starts visible and the message hidden; every failure path swaps the two.
        pvQuickGuide.setVisibility(View.VISIBLE);
        tvQuickGuideMessage.setVisibility(View.GONE);
        ((SMPInterfaceForActivity)getActivity()).showProgressBar(SMPData.PROGRESS_STATUS_ACTION_DISABLED, String.format(getResources().getString(R.string.smp_progress_bar_description_loading_pdfview), deviceName));
        // The progress bar shown above is hidden 1500 ms after the PDF loads, or at once when
        // loading or downloading fails.
        loadPDF();
        return linearLayout;
    }

    /**
     * Posted to the UI thread after a successful download.
     */
    Runnable finishedDownload = new Runnable() {
        @Override
        public void run() {
            // The views are gone when the guide was left before this ran.
            if (pvQuickGuide == null) return;
            loadPDF();
        }
    };

    /**
     * Posted after a failed download; it shows the failure message in place of the PDF view.
     */
    Runnable failedDownload = new Runnable() {
        @Override
        public void run() {
            if (pvQuickGuide == null) return;
            ((SMPInterfaceForActivity)getActivity()).hideProgressBar();
            tvQuickGuideMessage.setText(String.format(getResources().getString(R.string.smp_message_loading_url_failed), deviceName));
            pvQuickGuide.setVisibility(View.GONE);
            tvQuickGuideMessage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * On a repeat call after a download, the same lookup runs again, so a successful download only
     * displays if the file then sits in the folder under the name taken from the URL.
     */
    public void loadPDF() {
        currentFile = null;
        // The same name is given to the download below, which is what lets the lookup match the
        // file later.
        String fileName = SMPData.getFileNameFromURL(url);

        String pdfDirectoryName = "PDFs";
        String appPath = getActivity().getExternalFilesDir(null).toString() + "/" + pdfDirectoryName;
        File directory = new File(appPath);
        // The result of mkdir is ignored; when the folder already exists it simply returns false.
        directory.mkdir();
        File[] files = directory.listFiles();
        boolean fileExists = false;
        // listFiles returns null when the folder can't be listed; that case and an empty folder
        // both fall through to the download.
        if (files != null && files.length > 0) {
            for(int i = 0; i< files.length; i++) {
                // Names are compared without case, so "Guide.PDF" on disk matches "guide.pdf" from
                // the URL.
                if (files[i].getName().equalsIgnoreCase(fileName)) {
                    fileExists = true;
                    currentFile = files[i];
                    break;
                }
            }
            if (fileExists) {
                loadPDFInView();
                return;
            }
        }

        // The callback may run off the UI thread, which is why view work is posted with
        // runOnUiThread.
        DownloadClass download = new DownloadClass(getActivity(), new DownloadClass.DownloadComplete() {
            @Override
            public void onCompletion(Boolean result) {
                // Nothing is shown when the guide was left while the file was downloading.
                if (getActivity() == null) return;
                try {
                    // A pooled download thread may already have its Looper from an earlier guide.
                    if (Looper.myLooper() == null) Looper.prepare();
                } catch (Exception e) {
                    ((SMPInterfaceForActivity)getActivity()).hideProgressBar();
                    tvQuickGuideMessage.setText(String.format(getResources().getString(R.string.smp_message_loading_url_failed), deviceName));
                    pvQuickGuide.setVisibility(View.GONE);
                    tvQuickGuideMessage.setVisibility(View.VISIBLE);
                }

                // Both catch blocks show the same failure message that failedDownload shows.
                try {
                    if (result)
                        getActivity().runOnUiThread(finishedDownload);
                    else
                        getActivity().runOnUiThread(failedDownload);
                } catch (Exception e) {
                    ((SMPInterfaceForActivity)getActivity()).hideProgressBar();
                    tvQuickGuideMessage.setText(String.format(getResources().getString(R.string.smp_message_loading_url_failed), deviceName));
                    pvQuickGuide.setVisibility(View.GONE);
                    tvQuickGuideMessage.setVisibility(View.VISIBLE);
                }
            }
        });
        download.setFileName(fileName);
        download.execute(url);
    }

    /**
     * Does nothing when currentFile is null. Otherwise it renders the file from page 0, scrolling
     * vertically, fitted to the width, with no scroll handle.
     */
    public void loadPDFInView() {
        if (currentFile != null) {
            pvQuickGuide.fromFile(currentFile)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAntialiasing(false)
                    .scrollHandle(null)
                    .pageSnap(false)
                    .pageFitPolicy(FitPolicy.WIDTH)
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            ((SMPInterfaceForActivity)getActivity()).hideProgressBar();
                            tvQuickGuideMessage.setText(String.format(getResources().getString(R.string.smp_message_loading_url_failed), deviceName));
                            pvQuickGuide.setVisibility(View.GONE);
                            tvQuickGuideMessage.setVisibility(View.VISIBLE);
                        }
                    })
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            // A Handler created without arguments posts to the looper of the
                            // thread running loadComplete.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Not when the guide was left in the meantime.
                                    if (getActivity() == null) return;
                                    ((SMPInterfaceForActivity)getActivity()).hideProgressBar();
                                }
                            }, 1500);
                        }
                    })
                    .load();
        }
    }

    @Override
    public void updateFragment() {

    }

    @Override
    public void onResume() {
        updateFragment();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references, because the shared instance outlives its views. Resetting the
        // indexes keeps a stale device or mode from being reused.
        linearLayout = null;
        ivBack = null;
        tvTitle = null;
        tvQuickGuideDevice = null;
        tvQuickGuideMessage = null;
        pvQuickGuide = null;
        indexSenaDevices = SMPData.INDEX_NOT_AVAILABLE;
        modeToGo = SMPData.MODE_NONE;
    }
}
