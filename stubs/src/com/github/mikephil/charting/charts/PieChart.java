// Stand-in for the MPAndroidChart library (not served): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

/**
 * A donut chart: the entries of the data set are drawn as slices clockwise from the top, a hole of
 * holeRadius percent of the radius is cut out in the hole colour, and the centre text is written
 * in the hole. Taps and other gestures are reported to the OnChartGestureListener.
 */
public class PieChart extends View {

    private PieData mData;
    private CharSequence mCenterText = "";
    private boolean mDrawCenterText = true;
    private boolean mDrawEntryLabels = true;
    private float mHoleRadiusPercent = 50f;
    private int mHoleColor = Color.WHITE;
    private boolean mTouchEnabled = true;
    private boolean mRotationEnabled = true;
    /**
     * The legend and description are only held here so the app can set them up; this stub never
     * draws them. The library draws both when they are enabled, which they are by default.
     */
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private OnChartGestureListener mGestureListener;
    private ChartTouchListener.ChartGesture mLastGesture = ChartTouchListener.ChartGesture.NONE;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mCenterTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();
    private final GestureDetector mGestureDetector;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSlicePaint.setStyle(Paint.Style.FILL);
        mHolePaint.setStyle(Paint.Style.FILL);
        mGapPaint.setStyle(Paint.Style.STROKE);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextSize(dp(12f));
        mValuePaint.setColor(Color.WHITE);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap is only reported as a gesture here. In the library, a tap also highlights
                // the slice under it by default and tells the value-selected listener.
                mLastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                if (mGestureListener != null) {
                    mGestureListener.onChartSingleTapped(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.DOUBLE_TAP;
                if (mGestureListener != null) {
                    mGestureListener.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLastGesture = ChartTouchListener.ChartGesture.LONG_PRESS;
                if (mGestureListener != null) {
                    mGestureListener.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastGesture = ChartTouchListener.ChartGesture.FLING;
                if (mGestureListener != null) {
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // ---- data ----

    public PieData getData() {
        return mData;
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    /**
     * Removes the data, leaving an empty chart.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    // ---- appearance ----

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        mCenterTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Centre text size in dp.
     */
    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(dp(size));
        invalidate();
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
        invalidate();
    }

    /**
     * Entry labels are the slices' names; the entries here carry none, so nothing more is drawn.
     */
    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
        invalidate();
    }

    public float getHoleRadius() {
        return mHoleRadiusPercent;
    }

    /**
     * Hole radius in percent of the chart's radius.
     */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
        invalidate();
    }

    public int getHoleColor() {
        return mHoleColor;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    // ---- touch ----

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    /**
     * Rotating the pie by dragging is not offered by this stand-in; the app turns it off.
     */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastGesture = ChartTouchListener.ChartGesture.NONE;
            if (mGestureListener != null) {
                mGestureListener.onChartGestureStart(event, mLastGesture);
            }
        }
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mGestureListener != null) {
                mGestureListener.onChartGestureEnd(event, mLastGesture);
            }
        }
        return true;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0f) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // With no data, this stub still draws the hole and the centre text. The library instead
        // writes its no-data message and draws nothing else.
        if (mData != null && mData.getDataSet() != null) {
            drawSlices(canvas, mData.getDataSet(), cx, cy, radius);
        }

        // No translucent ring is drawn around the hole here. By default the library draws one out
        // to 55 percent of the radius.
        float holeRadius = radius * mHoleRadiusPercent / 100f;
        if (holeRadius > 0f) {
            mHolePaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, holeRadius, mHolePaint);
        }

        if (mDrawCenterText && mCenterText.length() > 0) {
            drawCenterText(canvas, cx, cy, holeRadius > 0f ? holeRadius : radius);
        }
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, float cx, float cy, float radius) {
        List<PieEntry> entries = dataSet.getEntries();
        float total = 0f;
        for (PieEntry entry : entries) {
            total += Math.abs(entry.getValue());
        }
        if (total <= 0f) {
            return;
        }
        float angle = 270f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getValue()) / total * 360f;
            if (sweep > 0f) {
                mSlicePaint.setColor(dataSet.getColor(i));
                canvas.drawArc(mCircleBox, angle, sweep, true, mSlicePaint);
            }
            angle += sweep;
        }
        // The library leaves each gap empty by drawing the slices narrower, so the background
        // shows through. Here the gap is painted in the hole colour instead, so it shows that
        // colour whatever lies behind the chart.
        float gap = dp(dataSet.getSliceSpace());
        if (gap > 0f && entries.size() > 1) {
            // A line in the hole colour along each slice border leaves the gap between slices.
            mGapPaint.setColor(mHoleColor);
            mGapPaint.setStrokeWidth(gap);
            angle = 270f;
            for (PieEntry entry : entries) {
                double rad = Math.toRadians(angle);
                canvas.drawLine(cx, cy, cx + (float) Math.cos(rad) * radius, cy + (float) Math.sin(rad) * radius, mGapPaint);
                angle += Math.abs(entry.getValue()) / total * 360f;
            }
        }
        float valueTextSize = mData.getValueTextSize();
        if (valueTextSize > 0f) {
            mValuePaint.setTextSize(dp(valueTextSize));
            float labelRadius = (radius + radius * mHoleRadiusPercent / 100f) / 2f;
            angle = 270f;
            for (PieEntry entry : entries) {
                float sweep = Math.abs(entry.getValue()) / total * 360f;
                double rad = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) Math.cos(rad) * labelRadius;
                float y = cy + (float) Math.sin(rad) * labelRadius - (mValuePaint.ascent() + mValuePaint.descent()) / 2f;
                canvas.drawText(formatValue(entry.getValue()), x, y, mValuePaint);
                angle += sweep;
            }
        }
    }

    private static String formatValue(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    private void drawCenterText(Canvas canvas, float cx, float cy, float holeRadius) {
        int boxWidth = Math.max(1, (int) (holeRadius * 2f * 0.8f));
        StaticLayout layout = StaticLayout.Builder
                .obtain(mCenterText, 0, mCenterText.length(), mCenterTextPaint, boxWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        canvas.save();
        canvas.translate(cx - boxWidth / 2f, cy - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
