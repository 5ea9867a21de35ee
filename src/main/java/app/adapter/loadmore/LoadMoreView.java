package app.adapter.loadmore;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Base class of the load more view: shows the loading, fail or end view depending on the status
 */
public abstract class LoadMoreView {

    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    private int loadMoreStatus = STATUS_DEFAULT;
    private boolean loadEndGone = false;

    /**
     * Layout Id of the load more view
     *
     * @return Layout resource id
     */
    public abstract int getLayoutId();

    /**
     * View Id of the view shown while loading
     *
     * @return Loading view id
     */
    protected abstract int getLoadingViewId();

    /**
     * View Id of the view shown when loading failed
     *
     * @return Load fail view id
     */
    protected abstract int getLoadFailViewId();

    /**
     * View Id of the view shown when there is nothing more to load
     *
     * @return Load end view id, or 0 if none
     */
    protected abstract int getLoadEndViewId();

    /**
     * Set the load more status
     *
     * @param loadMoreStatus State
     */
    public void setLoadMoreStatus(int loadMoreStatus) {
        // No range check: any int is stored, and convert then leaves every view as it was for
        // values outside 1 to 4.
        this.loadMoreStatus = loadMoreStatus;
    }

    /**
     * Gets the load more status
     *
     * @return Load more status
     */
    public int getLoadMoreStatus() {
        return loadMoreStatus;
    }

    /**
     * Returns true whenever there is no end view (id 0), whatever setLoadEndGone was given;
     * otherwise the last value set, false by default.
     */
    public final boolean shouldHideLoadEnd() {
        if (getLoadEndViewId() == 0) {
            return true;
        }
        return loadEndGone;
    }

    /**
     * convert LoadMoreView
     *
     * @param holder LoadMoreViewHolder
     */
    public void convert(BaseViewHolder holder) {
        // For each known status, true goes only to that status's view and false to the other two;
        // STATUS_DEFAULT passes false to all three.
        switch (loadMoreStatus) {
            case STATUS_DEFAULT:
                updateLoadingView(holder, false);
                updateLoadFailView(holder, false);
                updateLoadEndView(holder, false);
                break;
            case STATUS_LOADING:
                updateLoadingView(holder, true);
                updateLoadFailView(holder, false);
                updateLoadEndView(holder, false);
                break;
            case STATUS_FAIL:
                updateLoadingView(holder, false);
                updateLoadFailView(holder, true);
                updateLoadEndView(holder, false);
                break;
            case STATUS_END:
                updateLoadingView(holder, false);
                updateLoadFailView(holder, false);
                updateLoadEndView(holder, true);
                break;
            default:
                break;
        }
    }

    private void updateLoadingView(BaseViewHolder holder, boolean visible) {
        holder.setGone(getLoadingViewId(), visible);
    }

    private void updateLoadFailView(BaseViewHolder holder, boolean visible) {
        holder.setGone(getLoadFailViewId(), visible);
    }

    private void updateLoadEndView(BaseViewHolder holder, boolean visible) {
        int loadEndId = getLoadEndViewId();
        // Id 0 means the subclass has no end view, so no lookup is made.
        if (loadEndId != 0) {
            holder.setGone(loadEndId, visible);
        }
    }

    public final void setLoadEndGone(boolean loadEndGone) {
        this.loadEndGone = loadEndGone;
    }

}
