/*
 * Tracks the recognition result and failure count for each of a fixed number of read-aloud slots,
 * then builds one audio file for the whole session. Callers fill slots with putItem as each
 * utterance is scored and count retries with increaseFailedTime. combineM4a joins every slot's raw
 * PCM recording in index order into a temporary file and hands it to an audio converter chosen by
 * API level. cleanup deletes every temporary file the session knows of, and reset does the same
 * before emptying all slots.
 */
package com.ll100.leaf.vendor.speech

import android.os.Build
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.utils.AacAudioConverter
import com.ll100.leaf.utils.AudioConversionConfig
import com.ll100.leaf.utils.FfmpegAudioTask
import com.ll100.leaf.utils.FileUtils
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable

/**
 * size fixes the length of both items and failedTimes, so any index outside 0 until size throws
 * ArrayIndexOutOfBoundsException.
 */
class RecordingSession(private val size: Int, var recordingDir: File): Mappable, Serializable {

    var items: Array<Utterance?> = Array(size) { null }
    var cachedRecordFile: File? = null
    var mergedRecordFile: File? = null
    var failedTimes: IntArray = IntArray(size)

    fun putItem(index: Int, item: Utterance) {
        items[index] = item
    }

    fun getItem(index: Int): Utterance? {
        return items[index]
    }

    fun reset() {
        // Files are deleted before the arrays are replaced, because afterwards the old items' PCM
        // files would no longer be reachable.
        cleanup()
        items = Array(size) { null }
        failedTimes = IntArray(size)
    }

    fun cleanup() {
        cachedRecordFile?.delete()
        mergedRecordFile?.delete()
        items.forEach { it?.tmpPcmFile?.delete() }
    }

    fun combineM4a(ffmpeg: FFmpeg): Observable<String> {
        // Each call creates a new pair of temporary files in recordingDir and overwrites the
        // references held here.
        mergedRecordFile = FileUtils.createTempFile(".pcm", recordingDir)
        cachedRecordFile = FileUtils.createTempFile(".m4a", recordingDir)
        val fos = FileOutputStream(mergedRecordFile!!.absolutePath)

        // Concatenate the PCM recording of every item into one file; a missing recording aborts
        for (i in 0..size - 1) {
            val item = getItem(i)
            // Every slot must hold an utterance with a recording; the first gap returns an error
            // Observable instead of converting a partial recording.
            val tmpPcmFile = item?.tmpPcmFile ?: return Observable.error(LeafException("录音有误, 请重新跟读!"))

            val inputStream = FileInputStream(tmpPcmFile)
            // The raw bytes are appended with a 512 KB buffer, with no header or separator between
            // recordings.
            inputStream.copyTo(fos, 512 * 1024)
            inputStream.close()
        }
        fos.close()

        return convert(ffmpeg, mergedRecordFile!!.absolutePath, cachedRecordFile!!.absolutePath)
    }

    fun getItemScore(index: Int): Double? {
        return getItem(index)?.score
    }

    fun increaseFailedTime(index: Int) {
        failedTimes[index] = failedTimes[index] + 1
    }

    fun getFailedTime(index: Int): Int {
        return failedTimes[index]
    }

    fun toEntryHash(index: Int, position: String): Map<String, Any> {
        val item = items[index]
        // The slot must already be filled, because a null item fails the non-null assertion on
        // score with a NullPointerException.
        return mapOf(
            "origin_position" to position,
            "score" to item?.score!!,
            "details" to item.speakableDetails
        )
    }

    companion object {

        fun convert(ffmpeg: FFmpeg, sourceFile: String, targetFile: String): Observable<String> {
            val config = createConverter(ffmpeg)
            // These settings apply to both converter types returned by createConverter.
            config.bitrate = 16000
            config.channelCount = 1
            config.sampleRate = 22000
            config.sourceFilePath = sourceFile
            config.targetFilePath = targetFile
            // Every value the converter emits is replaced with the string "OK".
            return config.convert().map { "OK" }
        }

        // Devices below API level 18 fall back to the ffmpeg based converter
        fun createConverter(ffmpeg: FFmpeg): AudioConversionConfig {
            if (Build.VERSION.SDK_INT >= 18) {
                return AacAudioConverter()
            } else {
                return FfmpegAudioTask(ffmpeg)
            }
        }
    }
}
