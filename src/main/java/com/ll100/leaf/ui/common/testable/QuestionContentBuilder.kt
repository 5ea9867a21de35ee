/*
 * Turns a question's content tree into a flat list of views, one per visited node, in visit order.
 * Leaf nodes become 1dp separator lines and composite nodes become QuestionDetailsView instances.
 * Each BaseEntity becomes a QuestionContentLayout whose text a QuestionContentRenderer builds.
 * Queued prefix elements are rendered ahead of each entity's own children: the question number, a
 * manual-check label when editing is allowed, and an accessibility adapter. The contentAdded and
 * accessibilityAdded flags make the number text and the adapter appear only in the first entity
 * this builder visits.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.BaseEntity
import com.ll100.leaf.model.CompositeNode
import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.LeafNode
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.StyledText
import org.jetbrains.anko.dip

/** 题目部分拆分成多个 view 节点并添加编号等信息后放到数组里。  */
class QuestionContentBuilder(private val props: QuestionProps, private val env: Context, private val state: IntPair, private val bridge: SubmitCallback?) : NodeVisitor() {

    /**
     * Output in visit order, which QuestionContentView adds to itself as children.
     */
    val layouts = mutableListOf<RelativeLayout>()
    /**
     * Prefix elements queued for the next BaseEntity; the list is emptied after each entity is
     * rendered.
     */
    private var pending = mutableListOf<ContentElement>()

    /**
     * Becomes true once the number text has been placed, so later entities get no visible number.
     */
    private var contentAdded = false
    private var accessibilityAdded = false

    override fun visit(node: LeafNode) {
        val layout = RelativeLayout(env)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, env.dip(1))
        // These margins are raw pixels, unlike the 1 height, which is scaled with dip.
        params.setMargins(0, 30, 0, 30)
        layout.layoutParams = params
        layout.setBackgroundColor(ContextCompat.getColor(env, R.color.border_primary_color))
        layouts.add(layout)
    }

    override fun visit(node: CompositeNode) {
        val node1 = node.summary
        val view = QuestionDetailsView(env, node1, node.children).apply {
            populateViews()
        }
        layouts.add(view)
    }

    override fun visit(node: BaseEntity) {
        val view = QuestionContentLayout(env, props, state, bridge)
        val builder2 = QuestionContentRenderer(env, props.clone(), state, view.textView)
        val children = node.children
        // Every entity after the first still gets a StyledText here, but its content is never set,
        // because contentAdded is already true.
        props.getPrefixedNumber()?.let {
            val element = StyledText()
            if (!contentAdded) {
                element.content = it
                contentAdded = true
            }
            pending.add(element)
        }

        if (props.isAllowEdit && (props.question.manualCheck)) {
            val element = StyledText()
            element.content = "[批改] "
            element.style.add("tp-text-muted")
            pending.add(element)
        }

        if ((props.question.contentAccessibility != null) && !accessibilityAdded) {
            val element = SubjectAdapter(view.textView, props)
            accessibilityAdded = true
            pending.add(element)
        }

        // Prefixes come before the entity's children, so with number "3" the text starts with "3."
        // and two spaces, then the body. Clearing the list keeps the prefixes from repeating in
        // the next entity.
        val elements = pending + children
        pending.clear()
        for (child in elements) {
            child.accept(builder2)
        }

        // Line height is read from the renderer only after every element has been accepted.
        view.setContent(builder2.output, builder2.measureLineHeight())
        layouts.add(view)
    }
}
