/*
 * Static-only helper that sets the shared G.selectClientForSetting flag; the private constructor
 * keeps it from being instantiated.
 */
package ir.welbeto.android.tadarok.view.activity;

import ir.welbeto.android.tadarok.base.G;

/**
 * The mode in which PersonsActivity picks the visitor for the client settings
 * (G.selectClientForSetting). Leaving that screen or the settings ends the mode.
 */
final class ServiceController {

    private ServiceController() {
    }

    static void setSelectingClient(boolean selecting) {
        G.selectClientForSetting = selecting;
    }
}
