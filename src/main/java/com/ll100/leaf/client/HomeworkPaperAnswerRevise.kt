/*
 * Builds a POST that resubmits a student's answers for one homework paper, encoding each answer
 * input as form fields and each local audio or image file as a file part. withHomeworkPaperId and
 * withEndpoint fill the URL, and addAnswerInputs fills the body lists. buildRequest then sends a
 * form or multipart body depending on whether any file was found.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.UserInput
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

class HomeworkPaperAnswerRevise : ResponseRequest<PaperAttempt>(), RequestTarget {
    fun withHomeworkPaperId(id: Long): HomeworkPaperAnswerRevise {
        this.interpolations["homework_paper"] = id
        return this
    }

    fun withEndpoint(): HomeworkPaperAnswerRevise {
        this.endpoint = "/v2/students/homework_papers/{homework_paper}/answer_sheet/revise"
        return this
    }

    fun addAnswerInputs(answerInputs: List<UserInput>) {
        for (answerInput in answerInputs) {
            // Field names nest under the input id; e.g. questionInputId 7 gives
            // "i_7[answer_text]".
            addFormField("i_" + answerInput.questionInputId + "[answer_text]", answerInput.answerText)
            if (answerInput.answerAudioUrl != null) {
                addFormField("i_" + answerInput.questionInputId + "[answer_match_rate]", answerInput.answerMatchRate?.toDouble())
                val file = File(answerInput.answerAudioUrl!!)
                // answerAudioUrl is read as a local path; a missing file adds no part, though the
                // match-rate field above is still sent.
                if (file.exists()) {
                    addMultipartPart("i_" + answerInput.questionInputId + "[answer_audio]", Pair<String, RequestBody>(
                        "i_" + answerInput.questionInputId + ".m4a",
                        RequestBody.create(MediaType.parse("audio/m4a"), file),
                    ))
                }
            }

            if (answerInput.attachments.isNotEmpty()) {
                for (attachment in answerInput.attachments) {
                    // fileUrl must not be null, since !! throws; every attachment shares the "[]"
                    // field name, and each part is named i_<id>.jpg.
                    val attachmentFile = File(attachment.fileUrl!!)
                    if (attachmentFile.exists()) {
                        addMultipartPart("i_" + answerInput.questionInputId + "[attachments_attributes][][file]", Pair<String, RequestBody>(
                            "i_" + answerInput.questionInputId + ".jpg",
                            RequestBody.create(MediaType.parse("image/jpeg"), attachmentFile),
                        ))
                    }
                }
            }
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        val builder = buildRequestBuilder(baseUrl)
        return builder.post(buildRequestBody()).build()
    }

}
