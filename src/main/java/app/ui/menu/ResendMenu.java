/*
 * Shows a popup with a single centred resend item for one stored chat row, identified by dbId.
 * Choosing it writes trySend = 0 to the userChat row whose DBID equals dbId, then calls the
 * optional listener. The popup is its own click handler, so construction alone wires everything
 * up.
 */
package app.ui.menu;

import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.view.ContextThemeWrapper;

import app.database.DatabaseManager;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class ResendMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {
    /**
     * Optional callback, set by the caller after construction and before a click; when it is null
     * the database update still runs.
     */
    public ResendListener listener;
    int dbId;

    public ResendMenu(View anchor, int dbId) {
        super(new ContextThemeWrapper(G.currentActivity,
                R.style.AppTheme_Popup), anchor);
        this.dbId = dbId;
        init();
    }

    private void addResendItem() {
        SpannableString spannableString = new SpannableString(G.appContext.getString(R.string.resend));
        // The centre alignment span covers the whole title, from 0 to its length.
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length(), 0);
        // Item id 1 is the value onMenuItemClick checks for.
        getMenu().add(0, 1, 0, spannableString);
    }

    private void init() {
        addResendItem();
        setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        try {
            // If the update throws, the user is told and the listener is not called.
            if (item.getItemId() == 1) {
                // resetting trySend queues the chat message for sending again
                DatabaseManager.getInstance().update("userChat", new String[]{"trySend"}, new Object[]{0},
                        "DBID=" + dbId);
                if (listener != null) {
                    listener.onResend();
                }
            }
        } catch (Exception e) {
            AppUtils.showToast("ارسال مجدد پیام انجام نشد.", true);
        }
        return true;
    }

    public interface ResendListener {
        void onResend();
    }
}
