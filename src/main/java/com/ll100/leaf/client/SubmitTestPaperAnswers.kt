/*
 * Submits a student's answer sheet for a test paper as a POST and parses the reply as a
 * PaperAttempt. Each answer becomes fields keyed by its question input id. Any local audio and
 * image files that exist are attached as multipart parts. setTestPaper must run before
 * buildRequest so the path placeholder is filled.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UserInput
import java.io.File
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class SubmitTestPaperAnswers : ResponseRequest<PaperAttempt>(), RequestTarget {

    fun setTestPaper(courseware: Courseware2): SubmitTestPaperAnswers {
        interpolations["test_paper"] = courseware.id
        return this
    }

    fun initEndpoint(): SubmitTestPaperAnswers {
        setEndpoint("/v2/students/test_papers/{test_paper}/answer_sheet")
        return this
    }

    fun setSchoolbook(schoolbook: Textbook?): SubmitTestPaperAnswers {
        // A null schoolbook adds no field at all.
        schoolbook?.let {
            addFormField("schoolbook_id", it.id)
        }

        return this
    }

    fun setSpentTime(spentTime: Long): SubmitTestPaperAnswers {
        addFormField("spent_time", spentTime)
        return this
    }

    /**
     * This returns Unit, so unlike the other setters it cannot be chained.
     */
    fun setAnswerInputs(answerInputs: List<UserInput>) {
        for (userInput in answerInputs) {
            // For questionInputId 12 this key is "i_12[answer_text]".
            val answerTextKey = "i_${userInput.questionInputId}[answer_text]"
            addFormField(answerTextKey, userInput.answerText)

            // The match rate is sent only for answers that carry an audio path, and a null rate is
            // passed on as null.
            if (userInput.answerAudioUrl != null) {
                val matchRateKey = "i_${userInput.questionInputId}[answer_match_rate]"
                addQueryParam(matchRateKey, userInput.answerMatchRate?.toDouble())

                val file = File(userInput.answerAudioUrl)
                // A path with no file on disk is skipped, so the answer is still sent, just
                // without audio.
                if (file.exists()) {
                    addMultipartPart("i_${userInput.questionInputId}[answer_audio]", Pair("i_${userInput.questionInputId}.m4a", RequestBody.create(MediaType.parse("audio/m4a"), file)))
                }
            }

            if (userInput.attachments.isNotEmpty()) {
                for (attachment in userInput.attachments) {
                    val file = File(attachment.fileUrl)
                    if (file.exists()) {
                        // Every attachment of one input shares the same part name and the file
                        // name i_<id>.jpg.
                        addMultipartPart("i_${userInput.questionInputId}[attachments_attributes][][file]", Pair("i_${userInput.questionInputId}.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file)))
                    }
                }
            }

        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody()).build()
    }
}
