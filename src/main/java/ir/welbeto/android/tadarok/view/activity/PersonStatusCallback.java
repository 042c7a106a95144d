/*
 * Resets MainActivity's personIcon when DataSyncManager reports the end of a person list sync,
 * with failure handled exactly like success.
 */
package ir.welbeto.android.tadarok.view.activity;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.core.DataSyncManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Ends the person refresh on the main screen: stops the tile icon's rotation and restores it.
 * DataSyncManager shows the progress percent itself.
 */
class PersonStatusCallback implements DataSyncManager.ListSyncCallback {

    final MainActivity owner;

    PersonStatusCallback(MainActivity activity) {
        owner = activity;
    }

    @Override
    public void onSuccess() {
        // Rotation is stopped first, then any tint is cleared and the normal drawable set back, so
        // the tile looks idle again.
        AppUtils.stopRotation(owner.personIcon);
        owner.personIcon.clearColorFilter();
        owner.personIcon.setImageResource(R.drawable.person_update);
    }

    @Override
    public void onFailure() {
        // A failed refresh ends the same way: the icon is restored.
        onSuccess();
    }
}
