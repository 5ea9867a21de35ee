/*
 * Submits a student's answer sheet with a POST and returns a PaperSummary. setHomeworkId and
 * setAnswerSheetId fill the two path segments, and setSpentTime and addAnswerInputs add the fields
 * and files. buildRequest then packs them into the body.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.PaperSummary
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import com.ll100.leaf.model.UserInput
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

class SubmitAnswerSheetRequest : ResponseRequest<PaperSummary>(), RequestTarget {

    fun addAnswerInputs(answerInputs: List<UserInput>) {

        // Every key is built from the question input id. For id 7 the text goes as
        // i_7[answer_text], the audio as i_7[answer_audio] in a file named i_7.m4a, and each image
        // as i_7[attachments_attributes][][file] in a file named i_7.jpg.
        answerInputs.forEach { answerInput ->
            addFormField("i_${answerInput.questionInputId}[answer_text]", answerInput.answerText)

            if (answerInput.answerAudioUrl != null) {
                addQueryParam("i_${answerInput.questionInputId}[answer_match_rate]", answerInput.answerMatchRate?.toDouble())
                // The match rate is added whenever an audio path is set, but the audio part is
                // added only if that path exists on disk. A missing file is skipped without error.
                File(answerInput.answerAudioUrl).takeIf { it.exists() }?.let {
                    addMultipartPart("i_${answerInput.questionInputId}[answer_audio]", Pair("i_${answerInput.questionInputId}.m4a", RequestBody.create(MediaType.parse("audio/m4a"), it)))
                }
            }

            if (!answerInput.attachments.isEmpty()) {
                answerInput.attachments.forEach {
                    // Attachments whose file does not exist are skipped. The others are all added
                    // under the same key and the same file name.
                    File(it.fileUrl).takeIf { it.exists() }?.let {
                        addMultipartPart("i_${answerInput.questionInputId}[attachments_attributes][][file]", Pair("i_${answerInput.questionInputId}.jpg", RequestBody.create(MediaType.parse("image/jpeg"), it)))
                    }
                }

            }
        }
    }

    fun setSpentTime(spentTime: Long) {
        addFormField("spent_time", spentTime)
    }

    fun setAnswerSheetId(answerSheetId: Long) {
        interpolations["answer_sheet"] = answerSheetId
    }

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] = homeworkId
    }

    fun initEndpoint() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/submit"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
