/*
 * Opens ScannerActivity once StockSearchActivity's camera request is granted; on either result the
 * static PermissionManager.listener is cleared so it no longer holds this listener or its
 * activity.
 */
package ir.welbeto.android.tadarok.view.activity;

import app.permission.PermissionManager;

import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Opens the barcode scanner once the camera permission is granted.
 */
class ScannerLaunchListener implements PermissionManager.PermissionListener {

    final StockSearchActivity owner;

    ScannerLaunchListener(StockSearchActivity activity) {
        owner = activity;
    }

    @Override
    public void onGranted() {
        PermissionManager.listener = null;
        AppUtils.openActivity(ScannerActivity.class, 5);
    }

    @Override
    public void onDenied() {
        PermissionManager.listener = null;
    }
}
