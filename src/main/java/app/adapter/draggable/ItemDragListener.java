/*
 * Declares callbacks for dragging a RecyclerView item: one at drag start, one for each move from
 * one position to another, and one at drag end.
 */
package app.adapter.draggable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 拖拽监听
 */
public interface ItemDragListener {

    void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemDragMove(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos);
}
