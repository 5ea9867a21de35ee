package com.ll100.leaf.ui.common.testable

open class TextStyle(
  var size: Float,
  var level: Int,
  val id: Long,
  val index: Int,
  val style: MutableList<String> = mutableListOf()) {

  /**
   * The style list is shared with the copy, not duplicated, so changing one changes the other.
   */
  open fun clone(): TextStyle {
    return TextStyle(size = this.size, level = this.level, id = this.id, index = this.index, style = style)
  }
}
