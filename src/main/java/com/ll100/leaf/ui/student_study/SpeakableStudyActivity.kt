package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import app.annotation.VersionTag
import com.google.gson.reflect.TypeToken
import com.ll100.bang_english.R
import com.ll100.leaf.client.SpeakableRecordUpload
import com.ll100.leaf.dialog.subscribe.SubscribeDialog
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.ui.common.speakable.BaseSpeakablePanel
import com.ll100.leaf.ui.common.speakable.PlaybackSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.TaskSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.ErrorUtils
import com.ll100.leaf.utils.GsonUtils
import com.ll100.leaf.utils.SpentTimeTracker
import com.ll100.leaf.utils.mergeMaps
import com.ll100.leaf.vendor.speech.RecordingSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus

@VersionTag(R.layout.activity_study_speakable_text)
abstract class SpeakableStudyActivity : SpeakableActivity(), SpentTimeTracker {

    override val bridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)
    lateinit var panelView: TaskSpeakableView
    override val panelViewContainer: RelativeLayout by bindView(R.id.study_repeat_text_monitor_container)
    override lateinit var courseware: Courseware
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null
    override lateinit var scoreType: ScoreDisplayType

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        showProgressDialog("\u6b63\u5728\u8f7d\u5165\u5185\u5bb9...")
        courseware = intent.getSerializableExtra("courseware") as Courseware
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        // Safe cast: this extra is optional, and its presence decides in loadData whether the
        // result view or a new run is shown.
        speakableRecord = intent.getSerializableExtra("speakableRecord") as? SpeakableRecord
        loadData()
        bindEvents()
    }

    override fun checkSubscription(): Boolean {
        val ticketCode = schoolbook.subject.ticketCode
        val subscribed = account.subscribed(ticketCode)
        if (!subscribed) {
            SubscribeDialog(this, app, account, ticketCode).show()
        }
        return subscribed
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a record coming back from the history list replaces the current one; other results
        // fall through to the base class.
        if (resultCode == SpeakableRecordListHistoryActivity.resultCode && data != null) {
            speakableRecord = data.getSerializableExtra("speakableRecord") as SpeakableRecord
            showResult()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // With no record yet, no result is set, so the caller sees the default result code.
        if (speakableRecord != null) {
            val intent = Intent()
            intent.putExtra("speakableRecord", speakableRecord)
            setResult(SpeakableRecordListHistoryActivity.resultCode, intent)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering after super keeps the subscription alive until the base class has torn
        // down.
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        audioPlayer.stop()
        super.onPause()
    }

    override fun setupPanelView() {
        panelView = TaskSpeakableView(this)
        showPanel(panelView)
    }

    fun showResult() {
        // The result view needs no recording, so the screen may sleep again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        var props: Map<String, Any?> = mutableMapOf(
                "content_html" to speakableContent.contentHtml,
                "finished" to true,
                "score_type" to courseware.standard.toString())
        // Requires speakableRecord to be set first; every caller assigns it before calling.
        props = mergeMaps(listOf(props, mapOf("entries" to speakableRecord!!.entries, "markable" to true)))
        bridgeView.ready().flatMap {
            bridgeView.call("repeat_text_page.init", props)
        }.subscribe { json ->
            val type = object : TypeToken<List<SpeakableItem>>() {}.type
            // The page returns the rendered items as JSON; the TypeToken keeps the list element
            // type for Gson.
            renderItems(GsonUtils.fromJson(json, type) as List<SpeakableItem>)
            val panel: BaseSpeakablePanel = PlaybackSpeakableView(this)
            val button = panel.evaluatorRightButton
            panel.updateButton(button, "\u91cd\u65b0\u7b54\u9898")
            button.setOnClickListener {
                restart()
            }
            showPanel(panel)
        }
    }

    override fun onStartRecord(): Observable<Boolean> {
        eventTracker.track("\u5b66\u751f\u5f00\u59cb\u81ea\u5b66\u7ec3\u4e60", schoolbook, courseware)
        // Emits false right after tracking the start event.
        return Observable.just(false)
    }

    protected fun restart() {
        // The flag is set before the reset so that code reacting to the reset can tell it apart
        // from a first run.
        restarting = true
        resetRecording(ArrayList(), false, account.subscribed(schoolbook.subject.ticketCode)).subscribe({
            // A new session replaces the old one, so the cached record file of an earlier attempt
            // is no longer used.
            recordingSession = RecordingSession(recorderCallback, app.evaluatorOptions())
            dismissProgressDialog()
            setupPanelView()
        }, {
            handleError(it)
        })
    }

    protected open fun loadData() {
        // The progress dialog from initView is dismissed on both success and failure.
        loadContent().observeOn(AndroidSchedulers.mainThread()).doFinally {
            dismissProgressDialog()
        }.subscribe({
            if (speakableRecord != null) {
                showResult()
            } else {
                restart()
            }
        }, {
            handleError(it)
        })
    }

    override fun submitRecord(entries: List<AudioRecord>): Observable<String> {
        // Emits only on success; a cancelled dialog or failed upload emits nothing and never
        // completes.
        return Observable.create<String> { subscriber ->
            showConfirm("\u63d0\u4ea4\u81ea\u5b66\u8bb0\u5f55", "\u4e0a\u4f20\u540e\u53ef\u7ee7\u7eed\u7ec3\u4e60!",
                    "\u63d0\u4ea4", "\u53d6\u6d88").flatMap {
                // The timer is stopped before reading spentTime, so the uploaded value covers the
                // whole attempt.
                stopSpentTimer()
                val request = SpeakableRecordUpload()
                request.prepare()
                request.courseware(courseware)
                request.entries(entries)
                // Assumes a finished recording has left a cached file; a missing file or spent
                // time throws here.
                request.recordFile(recordingSession!!.cachedRecordFile!!)
                request.spentTime(spentTime!!.toInt())
                apiRequest(request)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ record ->
                speakableRecord = record
                showResult()
                eventTracker.track("\u5b66\u751f\u5b8c\u6210\u81ea\u5b66\u7ec3\u4e60", schoolbook, courseware, record)
                dismissProgressDialog()
                // Leaving right after the upload returns the new record to the caller through
                // onBackPressed.
                onBackPressed()
                subscriber.onNext("OK")
            }, {
                // errors from a cancelled confirmation are not shown
                if (!ErrorUtils.isIgnorable(it)) {
                    reportError(it)
                }
            })
        }
    }

    override fun onRecordFinished() {}
}
