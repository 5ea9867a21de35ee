/*
 * Plain mutable holder with no behaviour of its own. Both lists start empty and both suite fields
 * start null, which is the shape of a lone question.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionExplanation
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.SuiteDetail

/**
 * One row of the add-to-cart list: a lone question, or all questions of a suite together with the
 * suite's passage and detail.
 */
class CartItem {
    var questions: List<Question> = arrayListOf()
    var suite: Suite? = null
    var explanations: List<QuestionExplanation> = arrayListOf()
    var suiteDetail: SuiteDetail? = null
}
