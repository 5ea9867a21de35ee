/*
 * Declares two callbacks, a start hook and a restore hook that receives the saved Bundle.
 */
package widget.support;

import android.os.Bundle;

/**
 * 通用生命周期回调。
 */
public interface LifecycleCallback {

    void onStart();

    void onRestoreState(Bundle savedState);
}
