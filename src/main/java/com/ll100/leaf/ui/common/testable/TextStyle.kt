/*
 * Mutable record of text size, width, id, colour and style names.
 */
package com.ll100.leaf.ui.common.testable

open class TextStyle(
  var size: Float,
  var maxWidth: Int,
  val id: Long,
  val textColor: Int,
  val style: MutableList<String> = mutableListOf()) {

  open fun clone(): TextStyle {
    // Copies the scalar fields but passes the same style list, so the copy and the original share
    // one list.
    return TextStyle(size = this.size, maxWidth = this.maxWidth, id = this.id, textColor = this.textColor, style = style)
  }
}
