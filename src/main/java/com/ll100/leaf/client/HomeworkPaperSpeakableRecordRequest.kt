/*
 * Fetches a student's speakable record for one homework paper by its id and wraps the result in a
 * SpeakableRecordItem.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.SpeakableRecordItem
import com.ll100.leaf.utils.GsonUtils
import okhttp3.Request
import okhttp3.Response

class HomeworkPaperSpeakableRecordRequest: ResponseRequest<SpeakableRecordItem>(), RequestTarget {
	fun setEndpoint(): HomeworkPaperSpeakableRecordRequest {
		this.setEndpoint("/v2/students/homework_papers/{homework_paper}/speakable_record")
		return this
	}
	
	fun setHomeworkPaper(homeworkPaperId: Long): HomeworkPaperSpeakableRecordRequest {
		interpolations["homework_paper"] = homeworkPaperId
		return this
	}

	/**
	 * No method is set here, so OkHttp's default of GET applies unless buildRequestBuilder sets
	 * one.
	 */
	override fun buildRequest(baseUrl: String): Request {
		return buildRequestBuilder(baseUrl)
			.build()
	}

	override fun handleResponse(response: Response): SpeakableRecordItem {
		// A 404 means there is no recording and yields an item holding null instead of an error;
		// other failures fall to the inherited handling.
		return when {
			response.code() == 404 -> {
				SpeakableRecordItem(null)
			}
			response.isSuccessful -> {
				val recording = GsonUtils.fromJson<HomeworkRecording>(readBody(response), HomeworkRecording::class.java)
				SpeakableRecordItem(recording)
			}
			else -> {
				super.handleResponse(response)
			}
		}
	}
}
