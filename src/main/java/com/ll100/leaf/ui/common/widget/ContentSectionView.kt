/*
 * Inflates its section layout into itself; setSection sets the title and swaps in one content
 * layout. Both child views are looked up again on each access.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.ll100.bang_english.R

class ContentSectionView(context: Context) : LinearLayout(context) {
  
  val titleTextView: TextView
    get() = findViewById(R.id.title_text)

  val contentLayout: LinearLayout
    get() = findViewById(R.id.content_layout)

  init {
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.view_content_section, this)

  }

  fun setSection(title: String, content: LinearLayout) {
    titleTextView.text = title
    // Clearing first keeps only the newest content, so repeated calls never stack layouts.
    contentLayout.removeAllViews()
    contentLayout.addView(content)
  }
}
