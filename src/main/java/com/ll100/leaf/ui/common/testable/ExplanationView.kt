package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.ll100.leaf.model.FormattedPart
import org.jetbrains.anko.dip

class ExplanationView(val env: Context) : LinearLayout(env) {
    init {
        orientation = VERTICAL

        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.setMargins(context.dip(10), 0, context.dip(10), 0)

        this.layoutParams = params
    }

    var onItemClick: (() -> Unit)? = null

    /**
     * The renderer collects views as the parts are visited. A child keeps any layout params the
     * renderer gave it and only gets full-width defaults otherwise.
     */
    fun bind(formattedContent: List<FormattedPart>, props: TextStyle) {
        val renderer = HtmlRenderer(props, env)

        formattedContent.forEach {
            it.accept(renderer)
        }

        renderer.views.forEach { child ->
            val childParam = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            childParam.setMargins(0, 10, 0, 10)

            if (child.layoutParams == null) {
                child.layoutParams = childParam
            }
            // Any existing click listener on a rendered child is replaced by this one.
            child.setOnClickListener {
                onItemClick?.invoke()
            }
            addView(child)
        }
    }

    /**
     * Only direct InputTextView children get events; nested ones do not.
     */
    fun dispatchEvent(event: Testable) {
        (0 until childCount).forEach { index ->
            val child = this.getChildAt(index)

            if (child is TestableTextView) {
                child.dispatchEvent(event)
            }
        }
    }
}
