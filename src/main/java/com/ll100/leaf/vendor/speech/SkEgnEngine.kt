/*
 * Runs the native SkEgn scoring engine held by the SkEgnManager singleton on an audio file and
 * passes back its JSON result. startEvaluation reaches the manager's private engine handle, params
 * and status by reflection. It cancels any running job, starts a new one with an age group added,
 * feeds the file in 1024-byte chunks, then stops recording. The native callback posts each JSON
 * message to a Handler. evaluate wraps this in an Observable that emits the JSON and completes, or
 * fails with NotEnoughDataException or the SkEgnError itself. release recycles the manager and
 * clears its stored engine handle.
 */
package com.ll100.leaf.vendor.speech

import android.content.Context
import android.os.Handler
import android.os.Message
import com.tt.SkEgn
import com.tt.SkEgnManager
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Field
import org.json.JSONObject

class SkEgnEngine(private val context: Context) {
    private val manager = SkEgnManager.getInstance(context)

    private val managerClass = SkEgnManager::class.java

    fun evaluate(coreType: String, refText: String, qType: String, path: String, age: Int):
            Observable<String> {

        // Each subscription starts a new evaluation. The Handler is built on the subscribing
        // thread, so that thread must have a Looper.
        return Observable.create<String> { subscriber ->


            startEvaluation(coreType, refText, File(path), qType, age, object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)

                    val json = msg.obj as String

                    SkEgnError(json).let {
                        if (it.isError()) {
                            // The no-data code is turned into NotEnoughDataException so callers
                            // can tell too little audio apart from other engine errors.
                            if (it.errorCode() == noDataErrorCode) {
                                subscriber.onError(NotEnoughDataException())
                            } else {
                                subscriber.onError(it)
                            }
                        } else {
                            subscriber.onNext(json)
                            subscriber.onComplete()
                        }
                    }
                }
            })

        }
    }

    fun release() {
        manager.recycle()

        // After recycling, the manager's engine field is set to 0, so any later read of it by
        // startEvaluation gets 0.
        getEngineField().setLong(manager, 0L)
    }

    fun startEvaluation(coreType: String, refText: String, testFile: File, qType1: String,
                        age: Int, handler: Handler) {
        // The manager keeps its engine handle, params and status private, so they are reached through reflection
        val paramsField = managerClass.getDeclaredField("params")
        paramsField.isAccessible = true
        val status = managerClass.getDeclaredField("status1")
        status.isAccessible = true

        val mEngine = getEngineField().getLong(manager)
        // Any job still running on this engine handle is cancelled before initParams replaces the
        // parameters.
        SkEgn.skegn_cancel(mEngine)
        manager.initParams(coreType, refText, qType1)
        val mEgnTextSize = 64
        val temp1 = ByteArray(mEgnTextSize)

        val params = paramsField[manager] as JSONObject
        // The age group goes into the same params object that initParams filled, just before it is
        // serialized for skegn_start.
        params.put("agegroup", mapAgeGroup(age))

        // A non-zero return means the start failed. The failure is recorded on the manager and the
        // method returns without feeding audio or setting the RECORDING status.
        if (SkEgn.skegn_start(mEngine, params.toString(), temp1, object : SkEgn.skegn_callback {

                override fun run(callback_handle: ByteArray?, message_type: Int, message: ByteArray?, len: Int): Int {
                    if (message_type == SkEgn.SKEGN_MESSAGE_TYPE_JSON) {
                        val jsonStr: String = String(message!!, 0, len)
                        val msg = Message()
                        msg.what = 1
                        // Only JSON messages are forwarded, trimmed of surrounding whitespace and
                        // control characters, with what = 1. SpeechRecorder's handler checks for
                        // that value.
                        msg.obj = jsonStr.trim { it <= ' ' }
                        handler.sendMessage(msg)
                    }
                    return 0
                }
            }, context) != 0) {
            manager.setResult("skegn_start failed", coreType)
            return
        } else
            status.set(manager, SkEgnManager.engine_status.RECORDING)

        val buffer = ByteArray(1024)
        try {
            val inputStream = FileInputStream(testFile)
            var l = inputStream.read(buffer, 0, 1024)
            // The loop stops at end of file, when read returns -1, or at the first rejected chunk.
            while (l > 0) {
                if (0 != SkEgn.skegn_feed(mEngine, buffer, l)) {
                    manager.setResult("skegn_feed failed", coreType)
                    break
                }
                l = inputStream.read(buffer, 0, 1024)
            }
            inputStream.close()
        } catch (e: Exception) {
            manager.setResult("skegn_feed failed", coreType)
        }

        // This runs whether feeding finished, broke off on a rejected chunk, or threw.
        manager.stopRecord()
    }

    fun getEngineField(): Field {
        val enginField = managerClass.getDeclaredField("engine")
        enginField.isAccessible = true
        return enginField
    }

    fun mapAgeGroup(age: Int): Int {
        return when {
            // Ages 4–6 map to 1 and 7–12 map to 2. Everything else, including ages under 4, maps
            // to 3, so age 9 gives 2.
            4 <= age && 6 >= age -> 1
            7 <= age && 12 >= age -> 2
            else -> 3
        }
    }

    companion object {
        val noDataErrorCode = 53001
    }
}
