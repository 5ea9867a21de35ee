/*
 * Uploads a student's recording of a speakable text and parses the result as a HomeworkRecording.
 * setSpeakableText fills the path and setRecording attaches the m4a file. setSpentTime and
 * setSpeakableEntries add the per-entry timing and scoring data. buildRequest then posts the body
 * built by buildRequestBody.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkRecording
import java.io.File
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class SpeakableRecordUpload : ResponseRequest<HomeworkRecording>(), RequestTarget {

    fun setSpeakableText(courseware: Courseware2): SpeakableRecordUpload {
        interpolations["speakable_text"] = courseware.id
        return this
    }

    fun initEndpoint(): SpeakableRecordUpload {
        setEndpoint("/v2/students/speakable_texts/{speakable_text}/record")
        return this
    }

    fun setRecording(m4aFile: File): SpeakableRecordUpload {
        // The part is always sent under the fixed file name in the Pair, whatever the local file
        // is called.
        addMultipartPart("audio", Pair("tmp_repeat_text_entries.m4a", RequestBody.create(MediaType.parse("audio/m4a"), m4aFile)))
        return this
    }

    fun setSpentTime(spentTime: Int): SpeakableRecordUpload {
        addFormField("spent_time", spentTime)
        return this
    }

    fun setSpeakableEntries(speakableEntries: List<AudioRecord>): SpeakableRecordUpload {
        // Entries are keyed by position, so the first writes entries_attributes[0][...] and the
        // second entries_attributes[1][...].
        for (index in speakableEntries.indices) {
            val entry = speakableEntries[index]
            addFormField("entries_attributes[$index][origin_position]", entry.originPosition)
            addQueryParam("entries_attributes[$index][origin_time]", entry.originTime)
            addQueryParam("entries_attributes[$index][origin_duration]", entry.originDuration)
            addQueryParam("entries_attributes[$index][record_time]", entry.recordTime)
            addQueryParam("entries_attributes[$index][record_duration]", entry.recordDuration)
            addFormField("entries_attributes[$index][score]", entry.score)
            // details must be non-null for every entry, or the !! throws a NullPointerException.
            // Each detail adds a word and a score under an empty [], so they form one list per
            // entry.
            for (details in entry.details!!) {
                addFormField("entries_attributes[$index][details][][word]", details.word)
                addQueryParam("entries_attributes[$index][details][][score]", details.doubleScore)
            }
        }

        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .post(buildRequestBody()).build()
    }

}
