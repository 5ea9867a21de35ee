// Stand-in for the VectorCompatTextView library (com.xw.repo, not served): only the members this app calls.
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView; its compound drawables are set from code with setCompoundDrawablesWithIntrinsicBounds.
 */
public class VectorCompatTextView extends AppCompatTextView {

    public VectorCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
