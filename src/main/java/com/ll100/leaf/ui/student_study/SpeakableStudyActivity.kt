/*
 * Drives self-study speaking practice on one courseware, switching between a recording panel and a
 * playback view of a finished record in a JS bridge page. onReady reads the courseware, the
 * textbook and an optional earlier record from the intent, then loadData prepares the bridge. With
 * a record it calls showResult, otherwise restart, which builds a RecordingSession and attaches a
 * TaskSpeakableView. upload asks for confirmation, sends the recording with the time spent, stores
 * the returned record, shows it and leaves through onBackPressed, which returns the record to the
 * caller. While the activity lives, an EventBus subscription keeps account current.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import app.annotation.VersionTag
import com.google.gson.reflect.TypeToken
import com.ll100.bang_english.R
import com.ll100.leaf.client.SpeakableRecordUpload
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.ui.common.speakable.BaseSpeakablePanel
import com.ll100.leaf.ui.common.speakable.PlaybackSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.TaskSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.GsonUtils
import com.ll100.leaf.utils.SpentTimeTracker
import com.ll100.leaf.utils.mapMerge
import com.ll100.leaf.vendor.speech.RecordingSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@VersionTag(R.layout.activity_study_speakable_text)
abstract class SpeakableStudyActivity : SpeakableActivity(), SpentTimeTracker {

    override val bridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)
    lateinit var panelView: TaskSpeakableView
    override val panelViewContainer: RelativeLayout by bindView(R.id.study_repeat_text_monitor_container)
    override lateinit var courseware: Courseware2
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null
    override lateinit var scoreType: ScoreDisplayType
    var restarting = false

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        showProgress("\u6b63\u5728\u8f7d\u5165\u5185\u5bb9...")
        // The hard casts throw if the courseware or schoolbook extra is missing. The record uses
        // as?, so a missing extra leaves currentRecord null and practice starts fresh.
        courseware = intent.getSerializableExtra("courseware") as Courseware2
        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        currentRecord = intent.getSerializableExtra("speakableRecord") as? HomeworkRecording
        loadData()
        EventBus.getDefault().register(this)
    }

    /**
     * A replay is allowed only if the account is subscribed for the textbook subject's ticketCode.
     * Otherwise the reminder dialog opens and false is returned.
     */
    override fun canReplay(): Boolean {
        val ticketCode = schoolbook.subject.ticketCode
        val subscribed = account.subscribed(ticketCode)
        if (!subscribed) {
            AccountReminderDialog(this, preferences, account, ticketCode).show()
        }
        return subscribed
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying the history screen's resultCode and data are handled, whatever the
        // requestCode. The chosen record replaces currentRecord and is shown at once.
        if (resultCode == SpeakableRecordListHistoryActivity.resultCode && data != null) {
            currentRecord = data.getSerializableExtra("speakableRecord") as HomeworkRecording
            showResult()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Whenever a record exists, it is returned under the same resultCode, so the screen that
        // opened this one receives the latest record.
        if (currentRecord != null) {
            val intent = Intent()
            intent.putExtra("speakableRecord", currentRecord)
            setResult(SpeakableRecordListHistoryActivity.resultCode, intent)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        audioPlayer.stop()
        super.onPause()
    }

    override fun release() {
        // A new recording panel is made on each call, so a restart never reuses a panel left from
        // an earlier attempt.
        panelView = TaskSpeakableView(this)
        attachPanel(panelView)
    }

    fun showResult() {
        // The keep-screen-on flag is cleared because once the result is shown, no recording is in
        // progress.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        var props: Map<String, Any> = mutableMapOf(
                "content_html" to speakableText.contentHtml,
                "finished" to true,
                "score_type" to courseware.standard.toString())
        // Requires currentRecord to be set first; every caller assigns it before calling.
        props = listOf(props, mapOf("entries" to currentRecord!!.entries, "markable" to true)).mapMerge()
        // Page init runs only after the bridge has loaded. Its JSON reply becomes speakableItems
        // before the playback panel is attached, and that panel's right button is relabelled to
        // start a new attempt.
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJs("repeat_text_page.init", props)
        }.subscribe({ json ->
            val type = object : TypeToken<List<TimedContent>>() {}.type
            speakableItems = GsonUtils.fromJson(json, type) as List<TimedContent>
            val panel: BaseSpeakablePanel = PlaybackSpeakableView(this)
            val button = panel.evaluatorRightButton
            panel.setButtonText(button, "\u91cd\u65b0\u7b54\u9898")
            button.setOnClickListener {
                restart()
            }
            attachPanel(panel)
        }, {
            showError(it)
        })
    }

    override fun recordingPermission(): Observable<Boolean> {
        mixpanelTracker.track("\u5b66\u751f\u5f00\u59cb\u81ea\u5b66\u7ec3\u4e60", schoolbook, courseware)
        return Observable.just(false)
    }

    protected fun restart() {
        restarting = true
        // Starts from an empty list, passing the current subscription state. On success a new
        // RecordingSession sized by sentenceCount replaces score, and the recording panel is
        // attached. A failure is shown and leaves the panel unchanged.
        initRepeatText(ArrayList(), false, account.subscribed(schoolbook.subject.ticketCode)).subscribe({
            score = RecordingSession(sentenceCount, preferences.recordingDir)
            dismissDialog()
            release()
        }, {
            showError(it)
        })
    }

    protected open fun loadData() {
        // The progress dialog from initView is dismissed on both success and failure, before an
        // error is shown.
        createBridgeLoader().observeOn(AndroidSchedulers.mainThread()).doOnTerminate {
            dismissDialog()
        }.subscribe({
            // The existing record decides the first screen: a result view for a saved attempt, a
            // fresh recording panel otherwise.
            if (currentRecord != null) {
                showResult()
            } else {
                restart()
            }
        }, {
            showError(it)
        })
    }

    override fun upload(entries: List<AudioRecord>): Observable<String> {
        // The returned Observable emits "OK" once, after a successful upload. Upload failures are
        // shown here rather than passed to its subscriber, and if the confirmation ends with a
        // cancellation nothing is shown.
        return Observable.create<String> { subscriber ->
            confirm("\u63d0\u4ea4\u81ea\u5b66\u8bb0\u5f55", "\u4e0a\u4f20\u540e\u53ef\u7ee7\u7eed\u7ec3\u4e60!",
                    "\u63d0\u4ea4", "\u53d6\u6d88").flatMap {
                // The timer stops before spentTime is read into the request. The !! on spentTime
                // and on score's cached recording file require both to exist at that point, or the
                // flatMap fails with a null-pointer error.
                SpentTimeTracker.SpentTimeHelper.stopSpentTimer(this)
                val request = SpeakableRecordUpload()
                request.initEndpoint()
                request.setSpeakableText(courseware)
                request.setSpeakableEntries(entries)
                request.setRecording(score!!.cachedRecordFile!!)
                request.setSpentTime(spentTime!!.toInt())
                request(request)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ record ->
                currentRecord = record
                showResult()
                mixpanelTracker.track("\u5b66\u751f\u5b8c\u6210\u81ea\u5b66\u7ec3\u4e60", schoolbook, courseware, record)
                dismissDialog()
                onBackPressed()
                subscriber.onNext("OK")
            }, {
                // errors from a cancelled confirmation are not shown
                if (!CountdownTimer.isCancellation(it)) {
                    showError(it)
                }
            })
        }
    }

    override fun onPlayerReady() {}

    /**
     * Keeps the account current, so the subscription check of canReplay follows account changes.
     */
    @Subscribe
    fun onEventMainThread(account: UserProfile) {
        this.account = account
    }
}
