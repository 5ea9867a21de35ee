/*
 * Uploads one spoken recording for a homework and reads the reply as a HomeworkRecording.
 * setHomework and setPath define the URL, and setEntries and setSpentTime add the per-segment
 * scores and timings. setAudioFile attaches the m4a file as a multipart part, and all of these run
 * before buildRequest posts the body.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.HomeworkRecording
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import com.ll100.leaf.model.AudioRecord
import java.io.File
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class HomeworkSpeakableRecordRequest : ResponseRequest<HomeworkRecording>(), RequestTarget {

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun setPath() {
        setEndpoint("/v3/students/homeworks/{homework}/speakable_records")
    }

    fun setEntries(speakableEntries: List<AudioRecord>) {
        // Position and overall score are form fields, while the four timing values are query
        // parameters, each under entries_attributes[index]; the first entry uses index 0.
        for ((index, speakableEntry) in speakableEntries.withIndex()) {
            addFormField("entries_attributes[$index][origin_position]", speakableEntry.originPosition)
            addQueryParam("entries_attributes[$index][origin_time]", speakableEntry.originTime)
            addQueryParam("entries_attributes[$index][origin_duration]", speakableEntry.originDuration)
            addQueryParam("entries_attributes[$index][record_time]", speakableEntry.recordTime)
            addQueryParam("entries_attributes[$index][record_duration]", speakableEntry.recordDuration)
            addFormField("entries_attributes[$index][score]", speakableEntry.score)
            // Word details use an empty [], so each word and score pair of an entry adds to one
            // array. details must not be null here.
            for (detail in speakableEntry.details!!) {
                addFormField("entries_attributes[$index][details][][word]", detail.word)
                addQueryParam("entries_attributes[$index][details][][score]", detail.doubleScore)
            }
        }
    }

    fun setSpentTime(spentTime: Int) {
        addFormField("spent_time", spentTime)
    }

    fun setAudioFile(m4aFile: File) {
        // The part is sent under the fixed filename tmp_repeat_text_entries.m4a with the audio/m4a
        // media type, whatever the local file is called.
        val file = Pair("tmp_repeat_text_entries.m4a", RequestBody.create(MediaType.parse("audio/m4a"), m4aFile))
        addMultipartPart("raw_audio", file)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}
