/*
 * Holds a question's explanation as formatted parts, optional HTML and correct blank inputs.
 */
package com.ll100.leaf.model

class QuestionExplanation: BaseModel() {
    var questionId = 0.toLong()
    var formattedExplan: List<FormattedPart> = arrayListOf()
    var explainContentHtml: String? = null
    var correctInputs: MutableList<QuestionBlank> = arrayListOf()
}
