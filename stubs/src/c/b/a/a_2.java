// Stand-in for an unidentified library that the app names c.b.a.a_2 (not served): only the members this app calls.
// It watches the soft keyboard of an activity and reports its height.
package c.b.a;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the height in pixels of the part of the activity's window covered by the soft
 * keyboard (0 when it is hidden) each time it changes, from a(listener) until a().
 */
public class a_2 {

    /**
     * Told the keyboard height each time it changes.
     */
    public interface c_2 {
        void a(int height);
    }

    private final Activity activity;
    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private int lastHeight = 0;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts watching.
     */
    public void a(final c_2 listener) {
        rootView = activity.getWindow().getDecorView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int height = Math.max(0, rootView.getRootView().getHeight() - visible.bottom);
                if (height != lastHeight) {
                    lastHeight = height;
                    listener.a(height);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Stops watching.
     */
    public void a() {
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        rootView = null;
        layoutListener = null;
    }
}
