/*
 * Describes a test paper with its partitions and ordered entries, and gathers the questions among
 * those entries into a CourseIdCollector.
 */
package com.ll100.leaf.model

import java.util.Date

class Paper : Courseware2() {
  lateinit var totalScore: String
  lateinit var createdAt: Date
  var creatorName: String? = null
  var suggestedGradeName: String? = null
  var suggestedSchoolbookId: Long? = 0L
  var questionsCount: Int = 0
    private set
  var shared: Boolean = false
  var partitions = mutableListOf<TestPaperPartition>()
  var entries: MutableList<PaperElement> = mutableListOf()
  var creatorId: Long = 0

  fun buildQuestionRepo(): CourseIdCollector {
    val repo = CourseIdCollector()
    for (pe in entries) {
      // Only entries flagged as questions are added, and each must carry a non-null question or
      // the !! throws.
      if (pe.isQuestion) {
        repo.add(pe.question!!)
      }
    }
    return repo
  }
}
