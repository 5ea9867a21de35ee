/*
 * Declares panel hooks that each receive a LifecycleCallback; the dismiss and menu hooks return a
 * boolean.
 */
package widget.support;

/**
 * 面板回调。
 */
public interface PanelCallback {

    void onPanelAttached(LifecycleCallback view);

    boolean onPanelDismissRequested(LifecycleCallback view);

    boolean onPanelMenuSelected(LifecycleCallback view);
}
