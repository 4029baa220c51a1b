/*
 * Configures ItemTouchHelper for vertical, drag-only reordering and forwards drag events to an
 * ItemTouchHelperContract, which MyAdapter implements. Long-press dragging is off, so a drag
 * begins only when something calls startDrag explicitly. Each row crossed during a drag reaches
 * onRowMoved as one from/to step.
 */
package com.jalvenor.authenticator;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class MyItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public MyItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Only up and down drags are allowed. Swiping is also disabled above, so onSwiped never
        // has work.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);

    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Runs once per row swapped during a drag, with current adapter positions. Returning true
        // tells ItemTouchHelper the move was applied.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // no action for swipe directions
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Only the change that begins an interaction is forwarded, and only for MyAdapter
            // rows. The end of the interaction arrives through clearView instead.
            if (viewHolder instanceof MyAdapter.MyViewHolder) {
                MyAdapter.MyViewHolder myViewHolder =
                        (MyAdapter.MyViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof MyAdapter.MyViewHolder) {
            MyAdapter.MyViewHolder myViewHolder =
                    (MyAdapter.MyViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
    }

    public interface ItemTouchHelperContract {

        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(MyAdapter.MyViewHolder myViewHolder);
        void onRowClear(MyAdapter.MyViewHolder myViewHolder);
    }
}
