// Stand-in for the CounterFab library (com.andremion.counterfab, not served): only the members this app calls.
package com.andremion.counterfab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button with a count in a small red circle at its top end corner; a count of
 * 0 shows no circle, counts above 99 show "99+".
 */
public class CounterFab extends FloatingActionButton {

    private int count = 0;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CounterFab(Context context) {
        super(context);
        init();
    }

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes go only to the button; the badge attributes that CounterFab reads from
        // XML are ignored here.
        init();
    }

    public CounterFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        // This stub redraws at once, while the library animates the badge when the count changes.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        String text = count > 99 ? "99+" : String.valueOf(count);
        float radius = Math.max(textPaint.measureText(text), textPaint.descent() - textPaint.ascent()) / 2f
                + 3f * getResources().getDisplayMetrics().density;
        float cx = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? radius : getWidth() - radius;
        float cy = radius;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
    }
}
