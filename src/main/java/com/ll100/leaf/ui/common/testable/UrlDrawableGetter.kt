/*
 * Returns a placeholder OverlayBitmapDrawable at once and fills it later. ImageLoadTask fetches
 * the image with Glide on a background thread at the fixed widthInt by heightInt size. Back on the
 * main thread, it sets the bitmap as the placeholder's overlay and invalidates the TextView so the
 * picture appears in text that already holds the drawable.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide

class UrlDrawableGetter(private val textView: TextView, private val context: Context, val widthInt: Int, val heightInt: Int) {

    fun loadDrawable(url: String, color: Int, tint: String?): Drawable {
        val urlDrawable = OverlayBitmapDrawable()

        // AsyncTask.execute returns at once; the loaded image reaches urlDrawable later, in
        // onPostExecute.
        ImageLoadTask(context, url, urlDrawable, color, tint).execute(textView)

        return urlDrawable
    }

    inner class ImageLoadTask(private val context: Context, private val source: String, private val urlDrawable: OverlayBitmapDrawable, private val tintColor: Int, private val tintSpec: String?) : AsyncTask<TextView, Void, Bitmap>() {
        private var textView: TextView? = null

        override fun doInBackground(vararg params: TextView): Bitmap? {
            // The view comes from execute's argument, which is the same textView this getter was
            // built with.
            textView = params[0]
            var bitmap: Bitmap? = null

            try {
                val builder = Glide.with(context).asBitmap()
                builder.load(source)
                // get() blocks the background thread until Glide finishes. Any exception is
                // swallowed and leaves bitmap null.
                bitmap = builder.submit(widthInt, heightInt).get()
            } catch (e: Exception) {
            }

            return bitmap
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            // With a null bitmap, the BitmapDrawable has nothing to draw, so the placeholder is
            // resized but shows no image.
            val overlay = BitmapDrawable(context.resources, bitmap)
            overlay.setBounds(0, 0, widthInt, heightInt)

            urlDrawable.setBounds(0, 0, widthInt, heightInt)
            urlDrawable.setOverlay(applyTint(overlay, tintColor))
            urlDrawable.invalidateSelf()

            textView!!.invalidate()
        }

        fun applyTint(overlay: Drawable, color: Int): Drawable {
            val wrappedDrawable = DrawableCompat.wrap(overlay)

            // A tint is applied only when tintSpec is non-null; the spec's text itself is not
            // read, and the color always comes from tintColor.
            if (tintSpec != null) {
                DrawableCompat.setTint(wrappedDrawable, color)
            }

            return wrappedDrawable
        }
    }
}
