/*
 * Changes colour ints by scaling the HSV value channel, or by setting a new alpha, and reads the
 * theme's primary colour. All helpers are static companion functions with no shared state.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.util.TypedValue
import com.ll100.bang_english.R

class ColorUtils {
    companion object {
        fun darken(color: Int, factor: Float): Int {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(color, hsv)
            // Multiplies brightness V by (1 - factor), so V 0.8 with factor 0.25 becomes 0.6.
            // HSVToColor returns an opaque colour, so the input's alpha is lost.
            hsv[2] *= 1 - factor
            return android.graphics.Color.HSVToColor(hsv)
        }

        fun lighten(color: Int, factor: Float): Int {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(color, hsv)
            // Divides V by (1 - factor), so factor 0.2 turns V 0.5 into 0.625. HSVToColor pins
            // values above 1, and the result is opaque.
            hsv[2] /= 1 - factor
            return android.graphics.Color.HSVToColor(hsv)
        }

        /**
         * Same colour with its alpha set to the given share of opaque, e.g. 0.1f gives 10%.
         */
        fun withAlpha(color: Int, alpha: Float): Int {
            // Maps alpha from 0..1 to 0..255 with rounding, so 0.5f gives 128.
            return android.graphics.Color.argb(Math.round(alpha * 255), android.graphics.Color.red(color),
                android.graphics.Color.green(color), android.graphics.Color.blue(color))
        }

        fun themePrimaryColor(context: Context): Int {
            val typedValue = TypedValue()
            // With resolveRefs true, references are followed, so data holds the colour int itself.
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)
            return typedValue.data
        }
    }
}
