/*
 * Declares callbacks for swiping a RecyclerView item: swipe start, swiped, cleared, and a draw
 * hook that gets the canvas, the dX and dY offsets and the isCurrentlyActive flag.
 */
package app.adapter.draggable;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 滑动监听
 */
public interface ItemSwipeListener {

    void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemSwiped(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemSwipeClear(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemSwipeDraw(Canvas c, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isCurrentlyActive);
}
