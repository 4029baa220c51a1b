/*
 * Lets a row's reorder handle ask its owner to begin dragging that row.
 */
package com.jalvenor.authenticator;

import android.support.v7.widget.RecyclerView;

public interface MyStartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
