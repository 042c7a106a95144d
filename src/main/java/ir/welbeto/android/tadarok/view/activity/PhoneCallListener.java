/*
 * Answers MainActivity's CALL_PHONE request: on grant it lists every entry of G.callContacts in a
 * dialog and dials the picked one directly; either result unregisters the listener.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.content.Intent;
import android.net.Uri;

import app.model.TextPair;
import app.permission.PermissionManager;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Once CALL_PHONE is granted, offers the support numbers in G.callContacts (each with its
 * number and name) and calls the one picked.
 */
class PhoneCallListener implements PermissionManager.PermissionListener {

    final MainActivity owner;

    PhoneCallListener(MainActivity activity) {
        owner = activity;
    }

    @Override
    public void onGranted() {
        // Clearing the static slot first drops its hold on this listener and MainActivity.
        PermissionManager.listener = null;

        String[] items = new String[G.callContacts.size()];
        AppUtils.ItemAction[] actions = new AppUtils.ItemAction[items.length];
        for (int i = 0; i < items.length; i++) {
            TextPair contact = G.callContacts.get(i);
            // items[i] and actions[i] share an index, so the dialog row shown for a contact runs
            // that contact's call.
            items[i] = contact.name + " : " + contact.number;
            // ACTION_CALL places the call without the dialer, which is why the permission is
            // needed; each lambda captures its own contact.
            actions[i] = () -> owner.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact.number)));
        }

        AppUtils.showListDialog(items, actions);
    }

    @Override
    public void onDenied() {
        PermissionManager.listener = null;
    }
}
