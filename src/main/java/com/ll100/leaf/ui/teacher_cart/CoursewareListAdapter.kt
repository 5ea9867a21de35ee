/*
 * Binds a flat list of courseware rows to two row layouts, drawing each row's title and check
 * icon, plus an expand arrow and depth indent for expandable rows. Selection is single-choice:
 * tapping an unchecked row clears the flag on every row in the backing list before checking it,
 * and then the whole list is redrawn. A tap on the arrow hands the holder's current position to
 * the base adapter's expand or collapse.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_english.R
import com.ll100.leaf.utils.ScreenUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import java.util.LinkedList

class CoursewareListAdapter(entities: LinkedList<CoursewareItem>) : BaseMultiItemQuickAdapter<CoursewareItem, BaseViewHolder>(entities) {
  /**
   * Same list object handed to the base adapter, kept so clearSelection can reach every row
   * without going through the adapter.
   */
  private val innerEntities = entities

  init {
    // Each row's itemType picks one of these two layouts, keyed by constants on KnowledgeItem.
    addItemType(KnowledgeItem.primaryType, R.layout.fragment_teacher_filter_primary_courseware_item)
    addItemType(KnowledgeItem.secondaryType, R.layout.fragment_teacher_filter_secondary_courseware_item)
  }

  override fun convert(holder: BaseViewHolder, item: CoursewareItem) {
    val checkView = holder.itemView.findViewById<ImageView>(R.id.check)
    val textView = holder.itemView.findViewById<TextView>(com.ll100.bang_english.R.id.title)
    val indicationView = holder.itemView.findViewById<ImageView>(R.id.indicator)
    val coursewareItem = item
    coursewareItem.render(textView, checkView)
    bindSelectButton(coursewareItem, checkView)

    // Only expandable rows get the arrow state and the indent.
    if (coursewareItem is AbstractExpandableItem<*>) {
      bindExpandButton(coursewareItem, indicationView, holder)
      // Indent grows 12dp per level, so level 2 gives 24dp of left padding, converted to pixels
      // for the device; top, right and bottom padding are set to 0.
      val contentPadding = ScreenUtils.dpToPx(mContext, coursewareItem.level * 12f)
      val containerLayout = holder.itemView.findViewById<RelativeLayout>(R.id.container)
      containerLayout.setPadding(contentPadding, 0, 0, 0)
    }
  }

  private fun bindExpandButton(item: AbstractExpandableItem<*>, expandView: ImageView, helper: BaseViewHolder) {
    // Rows without children hide the arrow with GONE, so it takes no layout space.
    if (item.hasSubItem()) {
      expandView.visibility = View.VISIBLE
    } else {
      expandView.visibility = View.GONE
    }

    if (item.isExpanded) {
      expandView.setImageResource(R.drawable.arrow_up)
    } else {
      expandView.setImageResource(R.drawable.arrow_down)
    }

    expandView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        if (item.isExpanded) {
          // adapterPosition is read at click time, not bind time, so the row's current index is
          // used even after rows above it were inserted or removed.
          this@CoursewareListAdapter.collapse(helper.adapterPosition)
        } else {
          this@CoursewareListAdapter.expand(helper.adapterPosition)
        }
      }
    })
  }

  private fun bindSelectButton(item: CoursewareItem, selectView: ImageView) {
    if (item.isSelected) {
      selectView.setImageResource(R.drawable.select_check)
    } else {
      selectView.setImageResource(R.drawable.select_uncheck)
    }

    selectView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // Tapping a checked row only unchecks it, leaving no row selected.
        if (item.isSelected) {
          item.isSelected = false
        } else {
          // Clearing first means at most one row is selected after the tap.
          this@CoursewareListAdapter.clearSelection()
          item.isSelected = true
        }

        // A full redraw is needed because clearSelection may have changed rows other than the
        // tapped one.
        this@CoursewareListAdapter.notifyDataSetChanged()
      }
    })
  }

  /**
   * Resets flags only; callers must refresh the views themselves, as the click handler does.
   */
  fun clearSelection() {
    for (entity in innerEntities) {
      entity.isSelected = false
    }
  }
}
