package com.cyteno.plusmesh.ui;

import android.app.AlertDialog;

/**
 * What the fragments, the adapter and SMPData call on the activity that hosts them.
 */
public interface SMPInterfaceForActivity {
    int showProgressBar(int iStatus, String sDescription);
    int showProgressBar(int iStatus, int resId);
    int hideProgressBar();
    void switchMode(int toMode);
    void updateFragment();
    void openSettingItemDialog(int settingsType);
    void openQuickGuideDialog(int modeToGo);
    void openYesNoDialog(String sMessage, int handler);
    void openDialog(String sMessage);
    AlertDialog closeDialog();
}
