package com.cyteno.plusmesh.ui;

/**
 * What the activity calls on the fragment it shows.
 */
public interface SMPInterfaceForFragment {
    void updateFragment();
}
