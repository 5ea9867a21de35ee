/*
 * Runs a textbook repeat-after exercise on top of SpeakableHomeworkActivity. On ready it
 * initialises the engines and loads the text through createBridgeLoader, which stores the
 * attachment and derives the courseware and its standards. For each sentence it builds an audio
 * playback over a timed item; when that playback completes, a recording panel is attached, and
 * once the player is ready a score panel follows. Granting recording permission first prepares the
 * attachment's audio and starts the spent-time timer. Replay depends on the account's
 * subscription.
 */
package com.ll100.leaf.ui.student_homework

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.account.AttachmentRecord
import com.ll100.leaf.api.request.StudentRepeatTextRequest
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayback
import com.ll100.leaf.ui.common.speakable.RecordSpeakableView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SkippableSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import com.ll100.leaf.utils.SpentTimeTracker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RepeatTextActivity : SpeakableHomeworkActivity() {
    lateinit var repeatText: AttachmentRecord

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        setToolbarTitle("课本跟读")
        showProgress("正在加载数据...")

        this.initEngines()
        this.loadAndSave()
    }

    override fun createBridgeLoader(): Observable<String> {
        val request = StudentRepeatTextRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)
        return request(request).map { box ->
            repeatText = box
            speakableText = box
            coursewareStandard = box.standard
            courseware = box.toV2Courseware()
            scoreType = courseware.standard
            // This overwrites the coursewareStandard assigned from box.standard a few lines above;
            // the value taken from the converted courseware is the one that remains.
            coursewareStandard = courseware.standard.toV3()
            "OK"
        }
    }

    override fun getSentence(nextIndex: Int) : SpeakablePlayback {
        // Items are cast to TimedContent; an item of any other type throws ClassCastException.
        val sv3 = speakableItems[nextIndex] as TimedContent
        val sp = AudioSpeakablePlayback(sv3, audioPlayer)
        // A playing error closes the activity, but a progress error only shows a message; only
        // normal completion of progress attaches the recording panel.
        sp.playing.subscribe({}, {showErrorAndFinish(it)})
        sp.progress.subscribe({}, { showError(it) }, { attachPanel(RecordSpeakableView(this))})
        pendingAction = { sp.finish() }
        // The sentence is marked as not yet recorded, using the subscription for the schoolbook
        // subject's ticket code.
        markRecorded(nextIndex, false, account.subscribed(schoolbook.subject.ticketCode))
        return sp
    }

    override fun playSentence(index: Int, onPlayButton: Boolean) {
        // Only a tap on the play button seeks the player to the sentence's start time; other
        // callers keep the current position.
        if (onPlayButton) {
            val timed = speakableItems[index] as TimedContent
            audioPlayer.seekTo(timed.time)
        }
        currentIndex = index
        attachPanel(SkippableSpeakableView(this))
    }

    override fun onPlayerReady() {
        markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
        attachPanel(ScoreEvaluatorView(this))
    }

    override fun recordingPermission(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        score!!.reset()
        // Emits exactly one value and then completes: true after the source is prepared, or false
        // after the error is shown. The caller therefore always gets an answer.
        return Observable.create<Boolean> { emitter ->
            val sourceUri = repeatText.mediaUrl?.let { Uri.parse(it) }
            audioPlayer.prepareSource(sourceUri).observeOn(AndroidSchedulers.mainThread()).subscribe({
                SpentTimeTracker.SpentTimeHelper.startSpentTimer(this)
                emitter.onNext(true)
                emitter.onComplete()
            }, {
                showError(it)
                emitter.onNext(false)
                emitter.onComplete()
            })
        }
    }

    /**
     * Uses the attachment's own ticket code, not the schoolbook subject's code that markRecorded
     * uses.
     */
    override fun canReplay(): Boolean {
        val ticketCode = repeatText.ticketCode
        val subscribed = account.subscribed(ticketCode)
        if (!subscribed) {
            AccountReminderDialog(this, preferences, account, ticketCode).show()
        }
        return subscribed
    }

    override fun release() {
        // Pushes an empty page state, keyed by the subject subscription, before the base class
        // releases its resources.
        pushPageState(HashMap(), ArrayList(), account.subscribed(schoolbook.subject.ticketCode))
        super.release()
    }
}
