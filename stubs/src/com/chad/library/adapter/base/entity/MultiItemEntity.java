// Stand-in for the BaseRecyclerViewAdapterHelper 2.x library (not served): only the members this app calls.
package com.chad.library.adapter.base.entity;

/**
 * An item that tells a multi-type adapter which row layout it needs.
 */
public interface MultiItemEntity {
    int getItemType();
}
