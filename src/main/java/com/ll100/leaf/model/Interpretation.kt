/*
 * Indexes per-question and per-suite details by id, and answers lookups for one question or for
 * many. The questionDetails and suiteDetails lists are filled first. build then fills the four
 * maps, and every find method reads only those maps, so the find methods return empty results
 * until build runs. Lookups over several questions keep the given question order, and an unknown
 * id contributes an empty part.
 */
package com.ll100.leaf.model

class Interpretation: BaseModel() {
  var correctInputs: MutableMap<Long, List<QuestionBlank>> = hashMapOf()
  var questionExplains: MutableMap<Long, QuestionContent> = hashMapOf()
  var questionDetailMapping: MutableMap<Long, QuestionExplanation> = hashMapOf()
  var suiteDetailMapping: MutableMap<Long, SuiteDetail> = hashMapOf()

  var questionDetails: List<QuestionExplanation> = arrayListOf()

  var suiteDetails: List<SuiteDetail> = arrayListOf()

  /**
   * A repeated id overwrites the earlier entry, so the last detail wins. Entries left by earlier
   * calls are never cleared.
   */
  fun build() {
    for (questionDetail in questionDetails) {
      correctInputs[questionDetail.questionId] = questionDetail.correctInputs
      val questionExplain = QuestionContent()
      questionExplain.contentHtml = questionDetail.explainContentHtml
      questionExplain.questionId = questionDetail.questionId
      questionExplains[questionDetail.questionId] = questionExplain

      questionDetailMapping[questionDetail.questionId] = questionDetail
    }

    for (suiteDetail in suiteDetails) {
      suiteDetailMapping[suiteDetail.suiteId] = suiteDetail
    }
  }

  /**
   * Reads the list directly, so it works without build. The result follows questionDetails order,
   * not the order of the questions passed in.
   */
  fun detailsById(questions: List<Question>): List<QuestionExplanation> {
    val ids = questions.map { q -> q.id }
    return questionDetails.filter { ids.contains(it.questionId) }
  }

  fun findCorrectInputs(question: Question): List<QuestionBlank> {
    return findCorrectInputs(listOf(question)) ?: listOf()
  }

  fun findQuestionExplain(question: Question): String? {
    return findQuestionExplain(listOf(question))
  }

  fun findQuestionExplainNode(questions: List<Question>): List<FormattedPart> {
    return questions.map { questionDetailMapping[it.id]?.formattedExplan ?: listOf() }.flatten()
  }

  fun findSuiteDetail(suite: Suite): SuiteDetail? {
    return suiteDetailMapping[suite.id]
  }

  fun findCorrectInputs(questions: List<Question>): List<QuestionBlank> {
    return questions.map { questionDetailMapping[it.id]?.correctInputs ?: listOf() }.flatten()
  }

  /**
   * For example, ids 1 and 2 with HTML "a" and "b" give "ab", and an unknown id adds nothing.
   */
  fun findQuestionExplain(questions: List<Question>): String {
    return questions.map { questionDetailMapping[it.id]?.explainContentHtml ?: "" }.joinToString("")
  }

}
