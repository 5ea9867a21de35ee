package com.ll100.leaf.ui.common.testable

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.GsonUtils
import d.a.e_2

class FetchQuestionInputs(entry: PaperElement) : QuestionPage(entry) {

    /**
     * One request map per input of every question; a question with no inputs contributes nothing.
     */
    override fun validateAnswer(context: ValidationContext, view: TestableService): e_2<String> {
        val requests = ArrayList<HashMap<String, Any>>()
        for (question in questions) {
            for (input in question.inputs) {
                requests.add(hashMapOf("questionInputName" to input.inputName, "questionInputId" to input.id, "questionId" to question.id))
            }
        }

        // The response value is ignored.
        return view.request("question_inputs.fetch", requests).c { _ ->
            // The request maps are read back as the user's inputs
            val inputJson = GsonUtils.toJson(requests)
            val inputType = UserInputListType().type
            val inputs = GsonUtils.fromJson<List<UserInput>>(inputJson, inputType)

            for (answer in inputs) {
                // Inputs with no value are skipped so they do not overwrite stored answers.
                if (answer.value.isNullOrEmpty()) continue

                val userInput = answer.toAnswerInput()
                context.userInputs.put(userInput.questionInputId, userInput)
            }

            "OK"
        }
    }

    private class UserInputListType : TypeToken<List<UserInput>>() {

    }
}
