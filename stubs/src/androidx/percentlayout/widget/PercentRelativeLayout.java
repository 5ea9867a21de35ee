// Stand-in for androidx.percentlayout (not served): only the members this app calls.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout. Children sized in percent of the layout (layout_widthPercent and the like in
 * XML) are not supported by this stand-in; they get their ordinary layout_width/layout_height.
 */
public class PercentRelativeLayout extends RelativeLayout {

    /**
     * Children get plain RelativeLayout.LayoutParams here, unlike androidx, whose LayoutParams
     * carry the percent values.
     */
    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
