// Stand-in for the Android-PickerView library (not served): only the members this app calls.
package com.bigkoo.pickerview.listener;

/**
 * Told when the picker closes, whichever way it was closed.
 */
public interface OnDismissListener {
    void onDismiss(Object o);
}
