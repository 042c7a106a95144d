/*
 * Turns ItemTouchHelper events into SwipeListener calls so AcceptStockAdapter rows can be
 * reordered vertically. getMovementFlags allows up and down drags but no swipes, and long-press
 * dragging is off, so a drag starts only when code calls startDrag on the ItemTouchHelper. A drag
 * calls onItemSelected when it starts, onItemMove for each step over another row, and onItemClear
 * when it ends.
 */
package app.ui.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move, but gets selection and clear events only for AcceptStockHolder rows.
     */
    private final SwipeListener listener;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Notify when an item becomes active (e.g. starts being dragged)
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof AcceptStockAdapter.AcceptStockHolder) {
            AcceptStockAdapter.AcceptStockHolder holder = (AcceptStockAdapter.AcceptStockHolder) viewHolder;
            listener.onItemSelected(holder);
        }
        // The listener is told about the new state before the base class handles it.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The listener runs after the base clearView, the reverse of the order in
        // onSelectedChanged.
        if (viewHolder instanceof AcceptStockAdapter.AcceptStockHolder) {
            AcceptStockAdapter.AcceptStockHolder holder = (AcceptStockAdapter.AcceptStockHolder) viewHolder;
            listener.onItemClear(holder);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move took place, so the listener is expected to
        // move the item in its data and notify the adapter.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    public interface SwipeListener {
        void onItemMove(int startIndex, int endIndex);

        void onItemClear(AcceptStockAdapter.AcceptStockHolder holder);

        void onItemSelected(AcceptStockAdapter.AcceptStockHolder holder);
    }
}
