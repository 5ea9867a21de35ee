/*
 * Wraps a Knowledge as a node of an expandable multi-type list, carrying its selection flag and
 * its depth.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ll100.leaf.model.Knowledge
import com.ll100.leaf.model.Mappable

class KnowledgeItem(val knowledge: Knowledge,
                    override var isSelected: Boolean,
                    val knowledgeLevel: Int) : AbstractExpandableItem<MultiItemEntity>(), CoursewareItem, Mappable {
    companion object {
        private var KNOWLEDGE_PRIMARY = 101
        private var KNOWLEDGE_SECONDARY = 102

        val primaryType get() = KNOWLEDGE_PRIMARY
        val secondaryType get() = KNOWLEDGE_SECONDARY
    }

    /**
     * Level 1 maps to primaryType. Any other level, for example 2, maps to secondaryType.
     */
    override fun getItemType(): Int {
        return if (knowledgeLevel == 1) KNOWLEDGE_PRIMARY else KNOWLEDGE_SECONDARY
    }

    override fun getLevel(): Int = knowledgeLevel

    /**
     * Only the title is set; the check image is left unchanged.
     */
    override fun render(title: TextView, check: ImageView) {
        title.text = knowledge.name
    }
}
