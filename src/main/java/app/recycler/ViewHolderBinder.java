/*
 * Single-method interface, so a lambda or method reference can serve as the start-drag callback.
 */
package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Start-drag hook: an adapter hands the touched row's holder to its host, which starts dragging it.
 */
public interface ViewHolderBinder {
    void startDrag(RecyclerView.ViewHolder holder);
}
