/*
 * Drives a read-aloud practice screen: it loads a JavaScript page in a bridge view with the text
 * and any marked entries, then keeps the list of timed sentences the page returns. It then swaps
 * recording, evaluation and playback panels over that list. Subclasses supply the panel container,
 * the bridge view and its loader. createSession scores one sentence into the shared score session,
 * markRecorded and pushPageState tell the page which positions are done, and loadEntries combines
 * the recordings for playback. initEngines must run before createPlayer, createSession,
 * loadEntries or onDestroy, because those read the lateinit fields it sets.
 */
package com.ll100.leaf.ui.common.speakable

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.crashlytics.android.Crashlytics
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.google.gson.reflect.TypeToken
import com.iflytek.cloud.SpeechError
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.GsonUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.mapMerge
import com.ll100.leaf.vendor.speech.RecordingSession
import com.ll100.leaf.vendor.speech.SkEgnEngine
import com.ll100.leaf.vendor.speech.SkEgnError
import com.ll100.leaf.vendor.speech.SpeechRecorder
import com.tt.SkEgnManager
import com.yanzhenjie.permission.AndPermission
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

abstract class SpeakableActivity : AccountActivity(), SpeakableViewModel {
    open lateinit var courseware: Courseware2
    lateinit var account: UserProfile
    lateinit var speakableItems: List<TimedContent>
    lateinit var speakableText: MediaContent
    lateinit var skEgnEvaluator: SpeechRecorder
    lateinit var ffmpeg: FFmpeg
    lateinit var schoolbook: Textbook
    override var currentRecord: HomeworkRecording? = null
    override var score: RecordingSession? = null
    /**
     * Starts at -1, before the first sentence, so hasNextSentence is true whenever speakableItems
     * is non-empty.
     */
    override var currentIndex = -1
    /**
     * Holds the pause or stop step of the player or evaluation session created last; createPlayer
     * and createSession replace it, attachPanel runs and clears it, and onPause only runs it.
     */
    var pendingAction: (() -> Unit)? = null

    lateinit var audioPlayer: AudioPlayer

    abstract val panelViewContainer: RelativeLayout
    protected abstract fun createBridgeLoader(): Observable<String>
    protected abstract val bridgeView: JsBridgeView

    override fun canReplay() = true

    override fun hasNextSentence(): Boolean {
        // With three sentences, indices 0 and 1 have a next sentence and index 2 does not.
        return currentIndex < sentenceCount - 1
    }

    /**
     * Reading this before initRepeatText or initRepeatTextWithStandard has assigned speakableItems
     * throws, since the field is lateinit.
     */
    override val sentenceCount: Int
        get() = speakableItems.size

    override fun reset() {
        this.attachPanel(RecordingEvaluatorView(this))
    }

    override fun replay() {
        this.attachPanel(RecordSpeakableView(this))
    }

    override fun onDestroy() {
        // Playback is stopped and the score session cleaned up before the engine is released and
        // the base class tears down.
        audioPlayer.stop()
        score?.cleanup()
        SkEgnEngine(this).release()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The action is run but not cleared, so a later attachPanel runs the same action again.
        if (pendingAction != null) {
            pendingAction!!.invoke()
        }
    }

    protected open fun initEngines() {
        skEgnEvaluator = SpeechRecorder(this, preferences.recordingDir)
        ffmpeg = FFmpeg.getInstance(this.applicationContext)
        audioPlayer = AudioPlayer()
    }

    protected fun initRepeatText(
        entries: List<AudioRecord>,
        isFinished: Boolean,
        isCheckable: Boolean
    ): Observable<String> {
        // By default the page gets no entries and markable false; when checkable, a map carrying
        // the recorded entries and markable true is merged in.
        var data: MutableMap<String, Any> =
            mutableMapOf("content_html" to speakableText.contentHtml, "finished" to isFinished, "markable" to false, "score_type" to courseware.standard.toString())
        if (isCheckable) {
            data = listOf(data, mapOf("entries" to entries, "markable" to true)).mapMerge().toMutableMap()
        }
        // Waits for the page to load within a timeout, calls its init function, and parses the
        // JSON reply into speakableItems. The assignment happens before observeOn, so it runs on
        // whichever thread callJs emits on; only the final "OK" is delivered on the main thread.
        return bridgeView.loadWithTimeout()
            .flatMap { bridgeView.callJs("repeat_text_page.init", data) }
            .map { json ->
                val type = object : TypeToken<List<TimedContent>>() {}.type
                speakableItems = GsonUtils.fromJson(json, type)
                "OK"
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same flow as initRepeatText, except score_type comes from the given standard instead of the
     * courseware's.
     */
    protected fun initRepeatTextWithStandard(
        entries: List<AudioRecord>,
        isFinished: Boolean,
        isCheckable: Boolean,
        scoreStandard: CoursewareStandard) : Observable<String> {
        var data: MutableMap<String, Any> =
            mutableMapOf("content_html" to speakableText.contentHtml, "finished" to isFinished, "markable" to false, "score_type" to scoreStandard.toString())
        if (isCheckable) {
            data = listOf(data, mapOf("entries" to entries, "markable" to true)).mapMerge().toMutableMap()
        }
        return bridgeView.loadWithTimeout()
            .flatMap { bridgeView.callJs("repeat_text_page.init", data) }
            .map { json ->
                val type = object : TypeToken<List<TimedContent>>() {}.type
                speakableItems = GsonUtils.fromJson(json, type)
                "OK"
            }
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun createPlayer(recordData: List<AudioRecord>, pageName: Uri): SpeakablePlayer {
        val player = AudioSpeakablePlayer(recordData, audioPlayer, pageName)
        // Status errors are only shown; the subscription stays open for the player's lifetime.
        player.statusText()
            .subscribe({}, { error ->
                showError(error)
            })
        pendingAction = {
            player.pause()
        }
        // Each emitted index points into the player's sorted entries, not into speakableItems, so
        // originPosition maps it back to the page position to highlight; completion sends null to
        // clear the highlight.
        player.progress()
            .doOnComplete { updatePlayingState(null) }
            .subscribe({ index ->
                val speakableInfo = player.getSortedEntries()[index]
                updatePlayingState(speakableInfo.originPosition)
            }, {})

        return player
    }

    override fun finishSession() {
        // The page is told the text is finished before the playback panel replaces the current
        // one.
        markTextFinished()
        this.attachPanel(PlaybackEvaluatorView(this))
    }

    override fun loadEntries(): Observable<List<AudioRecord>> {
        showProgress("正在处理录音数据...")

        // Requires score to be set, or the !! throws; combining starts only when the returned
        // Observable is subscribed.
        val combiner = AudioCombiner(speakableItems, score!!, ffmpeg, this.cacheDir)
        return Observable.create<List<AudioRecord>> { subscriber ->
            combiner.combineObservable().subscribe({
                subscriber.onNext(it)
                subscriber.onComplete()
            }, {
                // On a combine failure the error is shown and an empty list is emitted, so
                // subscribers still get one value and a completion.
                showError(it)
                subscriber.onNext(listOf<AudioRecord>())
                subscriber.onComplete()
            }, {
                // The progress dialog is dismissed in the combiner's completion callback.
                dismissDialog()
            })
        }
    }

    override fun onReady(savedInstanceState: Bundle?) {
        // The account is assigned before delegating, so it is set by the time the base onReady
        // continues.
        account = requireAccount()
        super.onReady(savedInstanceState)
    }

    fun initSpeechEngine(): Observable<Boolean> {
        // Bridges the engine's Handler callback to Rx: message 1 or 3 emits true, 2 emits an
        // error, and the Observable never completes from here.
        return Observable.create<Boolean> { subscriber ->
            SkEgnManager.getInstance(this).initEngine("cloud", object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    when (msg.what) {
                        1 -> subscriber.onNext(true)
                        2 -> subscriber.onError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
                        3 -> subscriber.onNext(true)
                    }
                }
            })
        }
    }

    protected fun requestPermissions(isGranted: Boolean?) {
        // A null argument throws; false skips the permission request entirely.
        if (isGranted!!) {
            val permissionAction = AndPermission.with(this).runtime()
                .permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
            permissionAction.onGranted {
                // The engine is started only after the runtime permissions are granted; an engine
                // error is shown and the screen closes.
                initSpeechEngine().subscribe({}, { showErrorAndFinish(it) })
            }
            permissionAction.onDenied {
                showErrorAndFinish(LeafException("获取麦克风权限失败"))
            }
            permissionAction.start()
        }
    }

    private fun markTextFinished() {
        // Only the finished flag is sent; other page state is left to the page.
        val data = mapOf("finished" to true)
        bridgeView.sendEvent("repeat_text_page.changed", mapOf("state" to data))
    }

    fun pushPageState(position: Map<String, String>, entries: List<Map<String, Any?>>, isCheckable: Boolean) {
        var state: MutableMap<String, Any> =
            mutableMapOf("positions" to position, "finished" to false, "markable" to false)
        if (isCheckable) {
            state = listOf(state, mapOf("entries" to entries, "markable" to true)).mapMerge().toMutableMap()
        }
        bridgeView.sendEvent("repeat_text_page.changed", mapOf("state" to state))
    }

    /**
     * Example: position 2 marks indices 0 and 1 recorded with their entries, and index 2
     * recording, or recorded with its entry when successRecorded is true. The entry flag is passed
     * on as isCheckable.
     */
    fun markRecorded(position: Int, successRecorded: Boolean, entry: Boolean) {
        val states = HashMap<String, String>()
        val entries = ArrayList<Map<String, Any?>>()

        for (index in 0 until position) {
            val pos = speakableItems[index].position
            states[pos] = "recorded"
            entries.add(score!!.toEntryHash(index, pos))
        }

        val pos = speakableItems[position].position
        states[pos] = "recording"
        if (successRecorded) {
            states[pos] = "recorded"
            entries.add(score!!.toEntryHash(position, pos))
        }

        pushPageState(states, entries, entry)
    }

    fun updatePlayingState(pos: String?) {
        // A null position is sent as an empty-string key; each event marks at most one position as
        // playing.
        val state = mapOf((pos ?: "") to "playing")
        bridgeView.sendEvent("repeat_text_page.changed", mapOf("state" to mapOf("positions" to state)))
    }

    fun alertSpeechError(error: Throwable?) {
        Timber.e(error, "alertSpeechError")

        // A null error gets the generic retry message instead of a code.
        if (error == null) {
            showMessage("语音数据解析失败, 请重新跟读!")
            return
        }

        if (error is SpeechError) {
            val ex = error as SpeechError?
            if (ex!!.getErrorCode() == 11404) {
                // This engine error is also reported to Crashlytics
                Crashlytics.logException(error)
            }
            // Code 20006 gets a dedicated hint about the recording permission; other SpeechError
            // codes show their description and number.
            if (ex.getErrorCode() == 20006) {
                showMessage("语言评测需要录制音频, 请在\n设置->程序 打开录制音频的权限.")
                return
            }
            showMessage("" + ex.getErrorDescription() + ", Code: " + ex.getErrorCode() + "\n" + " 请重新跟读!")
        } else if (error is SkEgnError) {
            showMessage(error.toString())
        } else {
            showMessage("语音数据解析失败, 请重新跟读!")
        }
    }

    override fun createSession(index: Int): EvaluationSession {
        val speakableInfo = speakableItems[index]
        // The grade comes from the user's primary grade, falling back to the textbook's grade code
        // when that is null.
        val recordStandard = account.primaryGrade?.code ?: schoolbook.gradeCode
        val session = SpeechEvaluationSession(
            speakableInfo,
            skEgnEvaluator,
            preferences.staging,
            ScoreFormatter.parseGradeLevel(recordStandard),
            courseware.precision
        )
        // Replaces any earlier action, so leaving the panel stops this recording.
        pendingAction = {
            session.stopRecording()
        }
        session.start().subscribe({ recording ->
            if (app.settings.staging)
                showMessage(recording!!.stagingMessage())
            // The result is stored at its sentence index in the shared score session before the
            // failure check.
            score!!.putItem(index, recording!!)
            // A score of 59 counts as a failed attempt for this index; 60 does not.
            if (recording.score < 60) {
                score!!.increaseFailedTime(index)
            }
            onPlayerReady()
        }, {
            alertSpeechError(it)
            // After an evaluation error the record panel waits for the user's tap, which also runs
            // and clears the pending stop action.
            this.attachPanel(RecordSpeakableView(this))
        })
        return session
    }

    // Stops any running playback or evaluation before swapping in the new panel
    fun attachPanel(panelView: BaseSpeakablePanel) {
        val layout = panelViewContainer
        if (pendingAction != null) {
            pendingAction!!.invoke()
            pendingAction = null
        }
        // setup runs only after the panel is added full size to the emptied container.
        layout.removeAllViews()
        layout.addView(panelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        panelView.setup(this)
    }

}
