/*
 * Holds the formatted media source parts for the suite identified by suiteId.
 */
package com.ll100.leaf.model

class SuiteDetail : BaseModel() {
  var suiteId: Long = 0
  var formattedMediaSource: List<FormattedPart> = arrayListOf()
}
