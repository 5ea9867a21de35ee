/*
 * A header view that inflates its own layout into itself and fills the cover, name and description
 * from a Textbook each time one is assigned.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_english.R
import com.ll100.leaf.account.Textbook

/**
 * Header of the teacher textbook screens: the cover, name and description of the textbook,
 * redrawn whenever textbook is set.
 */
class StudyTextBookHeader(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    init {
        // Attached to this LinearLayout, so the finders below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_study_textbook_header, this, true)
    }

    val coverImageView: ImageView get() = findViewById(R.id.textbook_cover)
    val nameTextView: TextView get() = findViewById(R.id.textbook_name)
    val descriptionTextView: TextView get() = findViewById(R.id.textbook_description)

    var textbook: Textbook? = null
        set(value) {
            field = value
            // Assigning null stores null but leaves the last shown values on screen.
            value?.let { render(it) }
        }

    private fun render(textbook: Textbook) {
        nameTextView.text = textbook.name
        descriptionTextView.text = textbook.description
        // Glide loads the cover asynchronously into the image view.
        Glide.with(context).load(textbook.coverUrl).into(coverImageView)
    }
}
