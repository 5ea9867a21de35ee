package com.ll100.leaf.utils

import android.content.Context
import android.util.TypedValue
import com.ll100.bang_english.R

class ColorUtils {
    companion object {
        /**
         * Scales HSV value (brightness) down by factor, e.g. 0.2 keeps 80%. Hue and saturation
         * stay unchanged.
         */
        fun darken(color: Int, factor: Float): Int {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(color, hsv)
            hsv[2] *= 1 - factor
            return android.graphics.Color.HSVToColor(hsv)
        }

        fun lighten(color: Int, factor: Float): Int {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(color, hsv)
            // Divides brightness by (1 - factor). A factor of 1 divides by zero, and results above
            // 1 are left to HSVToColor.
            hsv[2] /= 1 - factor
            return android.graphics.Color.HSVToColor(hsv)
        }

        fun themePrimaryColor(context: Context): Int {
            val typedValue = TypedValue()
            // Resolves through theme references. data holds the color only when the attribute is a
            // color value.
            context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)
            return typedValue.data
        }
    }
}
