/*
 * Pairs a courseware with an optional partition and optional book ids.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class CoursewareKey (val courseware: Courseware, val partition: TestPaperSummary?, val schoolbookId: Long?, val textbookId: Long?): BaseModel() {
  /**
   * The partition's id wins when one is present, otherwise the courseware's id.
   */
  fun uniqId(): Long {
    return if (partition != null) partition.id else courseware.id
  }
}
