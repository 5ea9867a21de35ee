/*
 * Records speech to a temporary WAV file, converts it to raw PCM and scores it against an English
 * text with SkEgnEngine, emitting an Utterance. evaluateSentence creates the temp file and returns
 * an Observable. Subscribing creates a new LingoRecorder and starts recording, stopRecording ends
 * it, and the stop callback converts and scores the recording. The registered listener gets volume
 * updates while recording and onStart when scoring begins. Results and errors are delivered on the
 * main thread.
 */
package com.ll100.leaf.vendor.speech

import android.content.Context
import android.os.Handler
import android.os.Message
import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GsonUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

class SpeechRecorder(val context: Context, private val recordingDir: File) {
    /**
     * Because this is lateinit, calling stopRecording before any subscription has created a
     * recorder throws.
     */
    lateinit var lingoRecorder: LingoRecorder
    private var speechStatusListener: RecordListener? = null

    interface RecordListener {
        fun onVolumeChanged(db: Double)
        fun onStart()
    }

    fun setRecordListener(speechStatusListener: RecordListener) {
        this.speechStatusListener = speechStatusListener
    }

    fun stopRecording() {
        lingoRecorder.stop()
    }

    fun evaluateSentence(
        englishContent: String,
        useCommon: Boolean,
        age: Int,
        precision: BigDecimal
    ): Observable<Utterance> {
        // Only an IOException from creating the temp file becomes an error Observable here.
        // Recording itself starts only when the result is subscribed.
        return try {
            createRecordingObservable(
                englishContent,
                FileUtils.createTempFile(".wav", recordingDir),
                useCommon,
                age,
                precision
            )
        } catch (e: IOException) {
            return Observable.error(e)
        }
    }

    private fun createRecordingObservable(
        englishContent: String,
        temp: File,
        useCommon: Boolean,
        age: Int,
        ratio: BigDecimal
    ): Observable<Utterance> {
        return Observable.create<Utterance> { subscriber ->
            lingoRecorder = LingoRecorder()
            lingoRecorder.apply {
                setOnRecordStopListener(object : LingoRecorder.OnRecordStopListener {
                    // A recorder error is passed to the subscriber; otherwise the result file is
                    // converted and scored.
                    override fun onRecordStop(error: Throwable?, result: LingoRecorder.OnRecordStopListener.Result) {
                        if (error != null) {
                            subscriber.onError(error)
                            return
                        }
                        val recordFile = result.getOutputFilePath()
                        val pcmFilePath = WavConverter.convertWavToPcm(recordFile)

                        // A listener must be registered before recording stops, because it is
                        // dereferenced with !! here. The volume callback uses ?. instead.
                        speechStatusListener!!.onStart()
                        // A fresh engine wrapper scores the PCM file with core type "para.eval"
                        // and an empty qType.
                        SkEgnEngine(context).startEvaluation(
                            "para.eval", englishContent, File(pcmFilePath), "", age,
                            object : Handler() {
                                override fun handleMessage(msg: Message) {
                                    super.handleMessage(msg)
                                    if (msg.what == 1) {
                                        val json = msg.obj as String
                                        SkEgnError(json).let {
                                            // 53001: too little audio to score, an empty result is emitted
                                            if (it.errorCode() == 53001) {
                                                // The empty Utterance still gets the PCM file and
                                                // goes through generate, just like a parsed result.
                                                Utterance()
                                                    .apply {
                                                        this.tmpPcmFile = File(pcmFilePath)
                                                        generate(useCommon, ratio)
                                                    }.let { subscriber.onNext(it) }
                                            } else if (it.isError()) {
                                                subscriber.onError(it)
                                            } else {
                                                // A successful reply holds the scored utterance as a
                                                // JSON string under "result", which Gson parses.
                                                JSONObject(json).getString("result")
                                                    .let {
                                                        GsonUtils.fromJson<Utterance>(it, Utterance::class.java)
                                                    }.apply {
                                                        this.tmpPcmFile = File(pcmFilePath)
                                                        generate(useCommon, ratio)
                                                    }.let { subscriber.onNext(it) }
                                            }
                                        }
                                    }
                                }
                            })
                    }
                })
                setOnVolumeListener { volume: Double -> speechStatusListener?.onVolumeChanged(volume) }
                start(temp.absolutePath)
            }
        }.observeOn(AndroidSchedulers.mainThread())
    }

    companion object WavConverter {
        fun convertWavToPcm(recordFilePath: String): String {
            val record = File(recordFilePath)

            // The PCM file is written next to the recording with the same base name, so a.wav
            // becomes a.pcm.
            val pcmFile = File(record.parentFile, "${record.nameWithoutExtension}.pcm")
            val bytesPerSam = ByteArray(4)
            val inputStream = FileInputStream(record)
            // The fmt chunk size at offset 16 decides whether the header ends at byte 44 or 46
            inputStream.skip(16L)
            inputStream.read(bytesPerSam)
            val bytesPer =
                ByteBuffer.wrap(bytesPerSam).order(ByteOrder.LITTLE_ENDIAN).int
            // After reading the four size bytes the stream is at byte 20. Skipping 24 lands at
            // byte 44, and skipping 26 lands at byte 46.
            if (bytesPer == 16) {
                inputStream.skip(24L)
            } else {
                inputStream.skip(26L)
            }
            // Everything after the header, which is the sample data, is copied unchanged.
            FileUtils.copyStream(inputStream, FileOutputStream(pcmFile))
            return pcmFile.absolutePath
        }
    }
}
