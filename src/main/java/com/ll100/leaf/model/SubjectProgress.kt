/*
 * Tracks progress for one subject: its textbook, the total and latest-day question counts, and the
 * latest collection date.
 */
package com.ll100.leaf.model

import java.util.Date

class SubjectProgress : BaseModel() {
  var subjectId: Long = 0
  lateinit var schoolbook: Textbook
  var totalQuestionsCount: Long = 0
  var latestDayQuestionsCount: Long = 0
  lateinit var latestCollectedOn: Date
}
