/*
 * Builds one SpannableStringBuilder from a parsed content tree, as a NodeVisitor. Each visited
 * StyledText node is appended as a styled run, and each ImageElement as a two-character
 * placeholder that carries an image span. A node's own styles are merged with the renderer-wide
 * props.style, so a class in either list takes effect. Some styles change the shared textView
 * itself (top padding for ruby, typeface for strong) rather than only the appended text. Image
 * sizes come from CSS-like length strings, resolved against props.size, the screen width and a
 * measured line height; callers read output once visiting is done.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Base64
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.ImageElement
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.ui.common.widget.CenteredImageSpan
import com.ll100.leaf.ui.common.widget.DrawableSpan
import com.ll100.leaf.utils.FontUtils
import com.ll100.leaf.utils.ScreenUtils
import org.jetbrains.anko.px2dip
import java.io.ByteArrayInputStream
import java.util.regex.Pattern

open class ContentSpanRenderer(
    val props: TextStyle,
    val context: Context,
    private val textView: TestableTextView
) : NodeVisitor() {
    /**
     * Collects runs in visit order and is never cleared, so visiting more nodes with the same
     * renderer appends after earlier content.
     */
    val output = SpannableStringBuilder()

    /**
     * The unit used for "ex". It measures descent minus ascent for a plain Paint at props.size and
     * rounds up; for example, ascent -14.2 and descent 3.7 give 17.9, which becomes 18.0.
     */
    private fun measureLineHeight(): Double {
        val tp = Paint()
        tp.textSize = props.size.toFloat()
        val fontMetrics = tp.fontMetrics
        return kotlin.math.ceil((fontMetrics.descent - fontMetrics.ascent).toDouble())
    }

    override fun visit(node: StyledText) {
        val spanned = SpannableString(node.content)

        // A plain list concatenation: duplicates do no harm, because every check below only asks
        // whether a class is present.
        val styles = node.style + props.style

        if (node.ruby != null) {
            // Sets the top padding to half the font size plus 5 px (size 30 gives 20 px), leaving
            // room above the first line for the ruby text; the padding stays on the view for every
            // later run.
            textView.setPadding(0, (props.size / 2 + 5).toInt(), 0, 0)
            spanned.setSpan(RubyTextSpan(context, node.ruby!!, textView), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Size classes are checked independently, so several can apply at once, and their
        // RelativeSizeSpans multiply: "small" with "big" gives 0.75 × 1.05 = 0.7875.
        if (styles.contains("small")) {
            spanned.setSpan(RelativeSizeSpan(0.75f), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("big")) {
            spanned.setSpan(RelativeSizeSpan(1.05f), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("bigger")) {
            spanned.setSpan(RelativeSizeSpan(1.2f), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("biggest")) {
            spanned.setSpan(RelativeSizeSpan(1.5f), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("tp-text-danger")) {
            spanned.setSpan(ForegroundColorSpan(Color.RED), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("tp-text-muted")) {
            val color: Int = ContextCompat.getColor(context, R.color.text_secondary_color)
            spanned.setSpan(ForegroundColorSpan(color), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("underline")) {
            spanned.setSpan(UnderlineSpan(), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("strong")) {
            // On Lollipop and newer, the medium font is set on the whole textView rather than on
            // this run; older versions get a bold StyleSpan limited to the run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.setTypeface(FontUtils.getTypeface("fonts/Noto-Sans-SC-Medium.otf", context))
            }
            else {
                spanned.setSpan(StyleSpan(Typeface.BOLD), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        if (styles.contains("emphasis")) {
            spanned.setSpan(StyleSpan(Typeface.ITALIC), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styles.contains("tp-zh-em")) {
            spanned.setSpan(DotCharSpan(context), 0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Each span covers the whole run with SPAN_EXCLUSIVE_EXCLUSIVE, so it keeps exactly this
        // range after being appended.
        output.append(spanned)
    }


    override fun visit(image: ImageElement) {
        val global = props.style

        val style = global + image.style;

        val tokens = image.ratio.split(":")
        val r = tokens[0].toDouble() / tokens[1].toDouble()

        // a number followed by its unit, e.g. "1.5em", "-0.2ex" or "50%"
        val regex = Pattern.compile("([-\\d.]+)([\\w%]+)")

        // Vertical offset in px: "ex" scales by the measured line height and "em" by props.size
        // directly, so "-0.5em" at size 32 gives -16. Any other unit, or no match, gives 0.
        val top: Double = if (image.verticalAlign != null) {
            val matcher = regex.matcher(image.verticalAlign)

            if (matcher.find()) {
                val heightString = matcher.group(1)!!
                val height = heightString.toDouble()
                val type = matcher.group(2)
                if (type == "ex") height * measureLineHeight() else if (type == "em") height * props.size else 0.0
            } else 0.0
        } else 0.0

        var width: Double = 0.0
        var height: Double = 0.0

        // A matched width also sets the height from the ratio: "50%" on a 1080 px screen with r =
        // 2 gives 540 × 270. Units other than %, em and ex keep the raw number, and an unmatched
        // width leaves both at 0.
        width = if (image.width != null) {
            val matcher = regex.matcher(image?.width)!!
            height = 0.0
            if (matcher.find()) {
                val widthString = matcher.group(1)!!
                width = widthString.toDouble()
                val type = matcher.group(2)

                // Percent is relative to screen width; "50%" gives half the screen width.
                when (type) {
                    "%" -> width = width / 100.0 * ScreenUtils.getScreenWidth(context).toDouble()
                    "em" -> width *= ScreenUtils.spToPx(context, props.size).toDouble()
                    "ex" -> width *= measureLineHeight()
                }
                height = width / r
            }
            width
        } else 0.0

        // A matched height overrides the height derived from the width and recomputes the width
        // from the ratio, so when both are given the height wins. Only em and ex are scaled here;
        // any other unit keeps the raw number.
        if (image.height != null) {
            val matcher = regex.matcher(image?.height)!!
            if (matcher.find()) {
                val heightString = matcher.group(1)!!
                height = heightString.toDouble()
                val type = matcher.group(2)

                when (type) {
                    "em" -> height *= ScreenUtils.spToPx(context, props.size).toDouble()
                    "ex" -> height *= measureLineHeight()
                }
                width = height * r
            }
        }

        // Capped at props.maxWidth while keeping the ratio.
        if (width > props.maxWidth) {
            width = props.maxWidth.toDouble()
            height = width / r
        }

        // The span covers both placeholder characters, so the image is drawn in place of the text
        // "* ".
        val spanned = SpannableString("* ")
        val width1: Int = width.toInt()
        val height1: Int = height.toInt()
        // For data URIs, everything after the first comma is base64-decoded; without a comma,
        // indexOf returns -1 and the whole string is decoded. The bitmap is decoded synchronously,
        // and top is converted from px to dip for the span.
        if (image.src.startsWith("data")) {
            val base64Data = image.src.substring(image.src.indexOf(",") + 1)
            val binary = base64Data.toByteArray()
            val data = Base64.decode(binary, Base64.DEFAULT)
            val drawable = BitmapDrawable(context.resources, BitmapFactory.decodeStream(ByteArrayInputStream(data)))
            drawable.setBounds(0, 0, width1, height1)
            spanned.setSpan(CenteredImageSpan(drawable, context.px2dip(top.toInt())),0, spanned.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            output.append(spanned)
        } else {
            // Other sources go through UrlDrawableGetter, which receives the target size; the
            // formula flag is passed along unchanged.
            val getter = UrlDrawableGetter(textView, context, width1, height1)
            // The color comes from this image's styles first and falls back to props.textColor.
            val drawable = getter.loadDrawable(image.src, resolveColor(style) ?: props.textColor, image.formula)
            drawable.setBounds(0, 0, width1, height1)
            spanned.setSpan(DrawableSpan(drawable), 0, spanned.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            output.append(spanned)
        }
    }

    /**
     * "tp-text-danger" takes precedence over "tp-text-muted"; null means neither class is present,
     * which lets the caller fall back.
     */
    fun resolveColor(style: List<String>): Int? {
        if (style.contains("tp-text-danger")) {
            return ContextCompat.getColor(context, R.color.red)
        } else if (style.contains("tp-text-muted")) {
            return ContextCompat.getColor(context, R.color.text_secondary_color)
        }
        return null
    }
}
