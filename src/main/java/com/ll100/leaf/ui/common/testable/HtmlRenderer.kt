/*
 * Turns a node tree into a flat list of Android views as a NodeVisitor, with each visited node
 * appending one view to views in visit order. Plain entities and difficulty headings become
 * TestableTextViews, and their text is built by running a ContentSpanRenderer over the node's
 * children. A LeafNode becomes a horizontal divider line one dip high. The caller reads views
 * after the traversal.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.BaseEntity
import com.ll100.leaf.model.DifficultyLevel
import com.ll100.leaf.model.LeafNode
import com.ll100.leaf.model.NodeVisitor
import org.jetbrains.anko.dip

open class HtmlRenderer(private val props: TextStyle, private val env: Context): NodeVisitor() {
	val views: MutableList<View> = mutableListOf()

	override fun visit(node: BaseEntity) {
		val textView = TestableTextView(env, props)
		textView.movementMethod = LinkMovementMethod.getInstance()

		// The span renderer gets a clone, so style changes it makes do not leak into the props
		// used for later nodes.
		val renderer = ContentSpanRenderer(props.clone(), env, textView)

		node.children.forEach {
			it.accept(renderer)
		}

		textView.text = renderer.output
		textView.setTextColor(props.textColor)

		views.add(textView)
	}

	override fun visit(node: DifficultyLevel) {
		val textView = TestableTextView(env, props)

		// Cloning before adding "strong" keeps the bold style on this heading only.
		val newProps = props.clone()
		newProps.style.add("strong")
		val renderer = ContentSpanRenderer(newProps, env, textView)


		node.children.forEach {
			it.accept(renderer)
		}

		textView.setText(renderer.output)
		textView.setTextColor(props.textColor)

		// Levels 1 and 2 scale the size by 1.5, level 3 by 1.2 and level 4 by 1.05, and any other
		// level keeps the base size. For example, a size of 17 becomes 25.5 at level 1.
		if (node.level == 1) {
			newProps.size = newProps.size * 1.5f
		} else if (node.level == 2) {
			newProps.size = newProps.size * 1.5f
		} else if (node.level == 3) {
			newProps.size = newProps.size * 1.2f
		} else if (node.level == 4) {
			newProps.size = newProps.size * 1.05f
		}

		textView.setTextSize(newProps.size)

		views.add(textView)
	}

	override fun visit(node: LeafNode) {
		val line = RelativeLayout(env)
		val params = RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				env.dip(1))
		// These margins are raw pixels, while the height above goes through dip.
		params.setMargins(0, 30, 0, 30)
		line.layoutParams = params

		line.setBackgroundColor(ContextCompat.getColor(env, R.color.border_primary_color))
		views.add(line)
	}
}
