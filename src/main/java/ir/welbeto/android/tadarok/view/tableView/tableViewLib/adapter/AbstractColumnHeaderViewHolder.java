/*
 * Column-header variant of AbstractViewHolder; it adds nothing and only hands the header's view to
 * its constructor.
 */
package ir.welbeto.android.tadarok.view.tableView.tableViewLib.adapter;

import android.view.View;

/** Holder of a column header. */
public abstract class AbstractColumnHeaderViewHolder extends AbstractViewHolder {
    public AbstractColumnHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
