/*
 * A knowledge point with a code, a name, a parent id, and a mutable list of child knowledges.
 */
package com.ll100.leaf.model

class Knowledge : BaseModel() {
  lateinit var code: String
  lateinit var name: String
  var parentId: Long = 0
  var knowledges: MutableList<Knowledge> = arrayListOf()
}
