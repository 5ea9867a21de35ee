/*
 * Builds a POST to one exam's submit path, with each answer's fields keyed by its question input
 * id. Text is always added; the audio match rate and file are added only for answers with a
 * recording, and images once per attachment.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exercise
import com.ll100.leaf.model.UserInput
import java.io.File
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Submits the answers of an error-bag exam; the graded exam comes back. Answers are encoded as for
 * the test paper answer sheet ("i_<questionInputId>[...]"), as multipart when files are present.
 */
class SubmitExamRequest : ResponseRequest<Exercise>(), RequestTarget {

    fun prepare(): SubmitExamRequest {
        setEndpoint("/v2/students/exams/{exam}/submit")
        return this
    }

    fun withExam(exam: Exercise): SubmitExamRequest {
        interpolations["exam"] = exam.id
        return this
    }

    fun withAnswerInputs(answerInputs: List<UserInput>): SubmitExamRequest {
        for (answerInput in answerInputs) {
            // E.g. question input id 15 gives keys such as i_15[answer_text] and
            // i_15[answer_audio].
            val key = "i_${answerInput.questionInputId}"
            addFormField("$key[answer_text]", answerInput.answerText)
            if (answerInput.answerAudioUrl != null) {
                // The match rate is sent whenever an audio path is set, even if that file no
                // longer exists.
                addFormField("$key[answer_match_rate]", answerInput.answerMatchRate?.toDouble())
                val file = File(answerInput.answerAudioUrl!!)
                // Missing files are skipped rather than failing the request.
                if (file.exists()) {
                    addMultipartPart("$key[answer_audio]", Pair("$key.m4a", RequestBody.create(MediaType.parse("audio/m4a"), file)))
                }
            }
            for (attachment in answerInput.attachments) {
                val file = File(attachment.fileUrl!!)
                if (file.exists()) {
                    // All attachments of one answer share this part name and the file name
                    // i_<id>.jpg.
                    addMultipartPart("$key[attachments_attributes][][file]", Pair("$key.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file)))
                }
            }
        }
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
