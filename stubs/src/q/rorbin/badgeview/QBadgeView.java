// Stand-in for the QBadgeView library (q.rorbin.badgeview, not served): only the members this app calls.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A badge drawn over a target view: a number in a red rounded box, or a small dot for a negative
 * number, nothing for 0. bindTarget puts the target and the badge into a FrameLayout that takes
 * the target's place in its parent.
 */
public class QBadgeView extends View {

    private int badgeNumber = 0;
    private boolean exactMode = false;
    private boolean showShadow = true;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float textSize;
    private float padding;
    private float offsetX;
    private float offsetY;
    private View targetView;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    public QBadgeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        textSize = 11f * density;
        padding = 5f * density;
        offsetX = 1f * density;
        offsetY = 1f * density;
        backgroundPaint.setColor(Color.rgb(0xE8, 0x4E, 0x40));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        updateShadow();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Shows the badge over the target view.
     */
    public QBadgeView bindTarget(View target) {
        if (targetView != null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        targetView = target;
        // When the target has no parent, this only records it and draws nothing, where QBadgeView
        // throws IllegalStateException; and a target already inside the container of an earlier
        // bind gets wrapped in one more FrameLayout, where QBadgeView adds the badge to that
        // container.
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            parent.addView(container, index, params);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    /**
     * A positive number is shown, a negative one shows a dot, 0 hides the badge.
     */
    public QBadgeView setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    /**
     * Without exact mode numbers above 99 show as "99+".
     */
    public QBadgeView setExactMode(boolean exactMode) {
        this.exactMode = exactMode;
        invalidate();
        return this;
    }

    public QBadgeView setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
        updateShadow();
        invalidate();
        return this;
    }

    private void updateShadow() {
        if (showShadow) {
            backgroundPaint.setShadowLayer(dp(1f), 0f, dp(1f), 0x66000000);
        } else {
            backgroundPaint.clearShadowLayer();
        }
    }

    /**
     * Where in the target the badge sits, from Gravity's TOP/BOTTOM/CENTER_VERTICAL and
     * START/END/LEFT/RIGHT/CENTER_HORIZONTAL.
     */
    public QBadgeView setBadgeGravity(int gravity) {
        // Any gravity is taken here; QBadgeView accepts only the combinations of start, center and
        // end with top, center and bottom, and throws IllegalStateException for any other.
        this.badgeGravity = gravity;
        invalidate();
        return this;
    }

    public QBadgeView setBadgeTextSize(float size, boolean isSpValue) {
        this.textSize = isSpValue ? size * getResources().getDisplayMetrics().scaledDensity : size;
        invalidate();
        return this;
    }

    public QBadgeView setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? dp(padding) : padding;
        invalidate();
        return this;
    }

    /**
     * Distance of the badge from the target's edges named by the gravity.
     */
    public QBadgeView setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? dp(offsetX) : offsetX;
        this.offsetY = isDpValue ? dp(offsetY) : offsetY;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeNumber == 0) {
            return;
        }
        textPaint.setTextSize(textSize);
        float height;
        float width;
        String text = null;
        if (badgeNumber < 0) {
            height = textSize / 2f + padding / 2f;
            width = height;
        } else {
            text = !exactMode && badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
            float textHeight = textPaint.descent() - textPaint.ascent();
            height = textHeight + padding;
            width = Math.max(height, textPaint.measureText(text) + padding * 2f);
        }
        int gravity = Gravity.getAbsoluteGravity(badgeGravity, getLayoutDirection());
        float left;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                left = offsetX;
                break;
            case Gravity.CENTER_HORIZONTAL:
                left = (getWidth() - width) / 2f;
                break;
            default:
                left = getWidth() - width - offsetX;
                break;
        }
        float top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                top = getHeight() - height - offsetY;
                break;
            case Gravity.CENTER_VERTICAL:
                top = (getHeight() - height) / 2f;
                break;
            default:
                top = offsetY;
                break;
        }
        box.set(left, top, left + width, top + height);
        canvas.drawRoundRect(box, height / 2f, height / 2f, backgroundPaint);
        if (text != null) {
            float baseline = box.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f;
            canvas.drawText(text, box.centerX(), baseline, textPaint);
        }
    }
}
