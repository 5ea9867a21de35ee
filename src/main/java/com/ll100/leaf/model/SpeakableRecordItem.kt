/*
 * Wraps a possibly null homework recording as a model item.
 */
package com.ll100.leaf.model

class SpeakableRecordItem(val speakableRecord: HomeworkRecording?) : BaseModel()
