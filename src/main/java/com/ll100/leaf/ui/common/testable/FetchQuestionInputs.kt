/*
 * Builds one request map for each input of every question on the page, sends the whole list as a
 * question_inputs.fetch call, and on reply writes answers into the validation context's userInputs
 * keyed by input id. Each success emits the string OK, so callers learn only that the call
 * finished; errors pass through the Observable unchanged.
 */
package com.ll100.leaf.ui.common.testable

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.AnswerValue
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.utils.GsonUtils
import io.reactivex.Observable

class FetchQuestionInputs(entry: PaperElement) : QuestionPage(entry) {

    override fun validateAnswer(context: ValidationContext, view: TestableService): Observable<String> {
        val requests = ArrayList<HashMap<String, Any>>()
        for (question in questions) {
            for (input in question.inputs) {
                // Each map carries the input name, input id and owning question id, in question
                // order and then input order.
                requests.add(hashMapOf("questionInputName" to input.inputName, "questionInputId" to input.id, "questionId" to question.id))
            }
        }

        return view.request("question_inputs.fetch", requests).map { _ ->
            // The request maps are read back as the user's inputs
            val inputJson = GsonUtils.toJson(requests)
            val inputType = UserInputListType().type
            val inputs = GsonUtils.fromJson<List<AnswerValue>>(inputJson, inputType)

            for (answer in inputs) {
                // Answers whose value is null or empty are skipped, so they never reach
                // context.userInputs.
                if (answer.value.isNullOrEmpty()) continue

                val userInput = answer.toAnswerInput()
                context.userInputs.put(userInput.questionInputId, userInput)
            }

            "OK"
        }
    }

    private class UserInputListType : TypeToken<List<AnswerValue>>() {

    }
}
