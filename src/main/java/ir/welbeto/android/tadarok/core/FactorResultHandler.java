/*
 * Acts on the outcome of a waiting factor's stock and price check by writing the result back to
 * factorWait through the manager's db. A clean check marks the factor conflict-free and submits it
 * with PurchaseSender, whose callbacks move the row into factorSaved with a send mode. A check
 * with conflicts stores a conflict code instead. Every path that writes ends with
 * toggleRefreshThread and reloadFactors, so the waiting count and the on-screen list follow the
 * change.
 */
package ir.welbeto.android.tadarok.core;

import android.database.Cursor;

import app.model.StyleConfig;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;

class FactorResultHandler implements FactorSyncManager.FactorListener {

    /**
     * Supplies the database helper and the refresh and reload calls used by every callback here.
     */
    final FactorSyncManager manager;

    FactorResultHandler(FactorSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStockRefreshFailed(int factorId) {
        // Conflict code -1 marks a factor whose stock refresh failed, kept apart from codes 0 to 3
        // set in onConflictResult.
        manager.db.update("factorWait", new String[]{"factorConflict"}, new Object[]{(byte) -1}, "factorId='" + factorId + "'");
        manager.toggleRefreshThread();
        manager.reloadFactors();
    }

    @Override
    public void onConflictResult(boolean hasItemChanges, boolean hasBalanceExceeded, boolean isCoWorker, byte sellFeeMode, int tdkPersonId, int factorId, ArrayList<StyleConfig> items, Cursor cursor) {
        if (!hasItemChanges && !hasBalanceExceeded) {
            // Code 0 means no conflict; it is written before the submit, so the row already shows
            // as clear.
            manager.db.update("factorWait", new String[]{"factorConflict"}, new Object[]{0}, "factorId='" + factorId + "'");
            long now = AppUtils.now();
            String orderDate = AppUtils.formatDateTime(now, null);
            String orderTime = AppUtils.formatDateTime(now, null);
            // Send details come from the cursor's current row, so the caller must pass the cursor
            // positioned on this factor.
            String factorDesc = cursor.getString(cursor.getColumnIndex("factorDesc"));
            String personName = cursor.getString(cursor.getColumnIndex("personName"));
            String factorAddress = cursor.getString(cursor.getColumnIndex("factorAddress"));
            String factorTel = cursor.getString(cursor.getColumnIndex("tel"));
            // no conflicts, so the factor is sent
            PurchaseSender purchaseSender = new PurchaseSender();
            try {
                // The order date and order time are both the current date and time.
                purchaseSender.submit(tdkPersonId, factorId, items, orderDate, orderTime, factorDesc, personName, factorAddress, factorTel, isCoWorker, sellFeeMode);
                purchaseSender.setListener(new PurchaseSender.PurchaseListener() {
                    @Override
                    public void onSaved(int fId, int draftNumber, long time) {
                        // On success the row records the send time, factorMode 0 and the server's
                        // draft number as factorTdkId, which reloadFactors later shows as the
                        // server id.
                        manager.db.update("factorWait", new String[]{"factorSendTime", "factorMode", "factorTdkId"}, new Object[]{time, (byte) 0, draftNumber}, "factorId='" + fId + "'");
                        // The copy into factorSaved must run before the delete, since it selects
                        // the row from factorWait; together they move the factor out of the
                        // waiting list.
                        G.database.execSQL("INSERT INTO factorSaved SELECT * FROM factorWait WHERE factorId='" + fId + "'");
                        manager.db.delete("factorWait", "factorId='" + fId + "'");
                        manager.toggleRefreshThread();
                        manager.reloadFactors();
                    }

                    @Override
                    public void onRejected(int fId, long time) {

                    }

                    @Override
                    public void onFailed(int fId, long time) {
                        // A failed send is stored with factorMode 2, the mode getFactorTable lists
                        // for status -1, and is then moved to factorSaved like a saved one.
                        manager.db.update("factorWait", new String[]{"factorSendTime", "factorMode"}, new Object[]{time, (byte) 2}, "factorId='" + fId + "'");
                        G.database.execSQL("INSERT INTO factorSaved SELECT * FROM factorWait WHERE factorId='" + fId + "'");
                        manager.db.delete("factorWait", "factorId='" + fId + "'");
                        // The shared media player gives an audible cue for the failed send.
                        G.mediaPlayer.start();
                        manager.toggleRefreshThread();
                        manager.reloadFactors();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Conflict codes: 3 for both changed prices and exceeded balance, 2 for exceeded
            // balance alone, 1 for changed prices alone.
            if (hasItemChanges && hasBalanceExceeded) {
                manager.db.update("factorWait", new String[]{"factorConflict"}, new Object[]{(byte) 3}, "factorId='" + factorId + "'");
            } else if (hasBalanceExceeded) {
                manager.db.update("factorWait", new String[]{"factorConflict"}, new Object[]{(byte) 2}, "factorId='" + factorId + "'");
            } else if (hasItemChanges) {
                manager.db.update("factorWait", new String[]{"factorConflict"}, new Object[]{(byte) 1}, "factorId='" + factorId + "'");
            } else {
                return;
            }
            manager.toggleRefreshThread();
            manager.reloadFactors();
        }
    }

}
