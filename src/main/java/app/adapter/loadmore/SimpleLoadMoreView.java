/*
 * Gives LoadMoreView one fixed layout and the ids of the three child views that it shows or hides
 * by status.
 */
package app.adapter.loadmore;

import com.ll100.bang_english.R;

/**
 * The default load more view
 *
 */
public final class SimpleLoadMoreView extends LoadMoreView {

    @Override
    public int getLayoutId() {
        return R.layout.brvah_quick_view_load_more;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.load_more_loading_view;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_load_fail_view;
    }

    /**
     * The base class skips the end view when this id is 0 and then reports load-end as hidden.
     */
    @Override
    protected int getLoadEndViewId() {
        return R.id.load_more_load_end_view;
    }
}
