/*
 * Runs a self-study speaking exercise. onReady reads the courseware and schoolbook from the bucket
 * and any earlier record from the intent, then starts a refresh. The refresh joins
 * createBridgeLoader with a schoolbook request. When both succeed, the header is bound, the start
 * button is gated on subscription, and either the stored record is shown as finished or a new
 * attempt is prepared. The history menu opens the record list, and its result replaces
 * currentRecord and redraws. EventBus registration lasts from onCreate to onDestroy, so
 * UserProfile events re-check the subscription.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.google.gson.reflect.TypeToken
import com.ll100.bang_english.R
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.SpeakableAudioLayout
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.GsonUtils
import com.ll100.leaf.utils.mapMerge
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.vendor.speech.RecordingSession
import kotterknife.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable

@VersionTag(R.layout.activity_speakable_base)
abstract class StudySpeakableBaseActivity : SpeakableActivity(), SwipeRefreshLayout.OnRefreshListener {

    override lateinit var panelViewContainer: RelativeLayout
    override lateinit var scoreType: ScoreDisplayType
    override lateinit var courseware: Courseware2
    /**
     * courseware3 and schoolbook3 come from the bucket in onReady. courseware is derived from
     * courseware3, and schoolbook is set from the Textbook the request returns.
     */
    lateinit var courseware3: Courseware
    lateinit var schoolbook3: Schoolbook

    val vipWarningView: VipWarningView by bindView(R.id.study_speakable_text_vip_warning)
    val headerView: StudySpeakableHeader by bindView(R.id.study_speakable_text_header)
    override val bridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)
    val audioLayout: SpeakableAudioLayout by bindView(R.id.audio_layout)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    /**
     * Uses courseware3's ticket code. When the account lacks it, the VIP warning is shown and the
     * start button is disabled, so no new attempt can begin. This runs after each load and on each
     * UserProfile event.
     */
    private fun updateSubscriptionView() {
        val ticketCode = courseware3.ticketCode
        if (account.subscribed(ticketCode)) {
            vipWarningView.visibility = View.GONE
            headerView.startButton.isEnabled = true
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.bind(account, preferences, ticketCode, this)
            headerView.startButton.isEnabled = false
        }
    }

    override fun release() {
    }

    /**
     * Needs a non-null currentRecord, because the !! uses throw otherwise.
     */
    fun showFinishedResult() {
        headerView.startButton.text = "重新答题"
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        headerView.bind(currentRecord, courseware)
        // mapMerge joins the page content, finished flag and score type with the record's entries
        // and markable flag into one argument map for the page's init call.
        val params = listOf(
            mutableMapOf("content_html" to speakableText.contentHtml, "finished" to true, "score_type" to courseware.standard.toString()),
            mapOf("entries" to currentRecord!!.entries, "markable" to true)
        ).mapMerge()

        // flatMap makes the init call wait until the page has loaded. The JSON it returns is
        // parsed into speakableItems, and any failure closes the activity through
        // showErrorAndFinish.
        bridgeView.loadWithTimeout().flatMap {
            bridgeView.callJs("repeat_text_page.init", params)
        }.subscribe({ json ->
            speakableItems = GsonUtils.fromJson(json, object : TypeToken<List<TimedContent>>() {}.type)
        }, { error ->
            showErrorAndFinish(error)
        })

        // Playback is set to the record's audio. submitRecord hides this layout again for a new
        // attempt.
        audioLayout.setup(currentRecord!!.audioUrl())
        audioLayout.visibility = View.VISIBLE
    }

    /**
     * Sends a tracking event naming the schoolbook and courseware, then always emits false.
     */
    override fun recordingPermission(): Observable<Boolean> {
        mixpanelTracker.track("学生开始自学练习", schoolbook, courseware)
        return Observable.just(false)
    }

    /**
     * Prepares a fresh attempt by calling initRepeatText with no entries. The subscription flag
     * for that call is checked against the schoolbook subject's ticket code. On success, a new
     * RecordingSession is created for sentenceCount sentences in the recording directory, and the
     * dialog is closed.
     */
    protected fun submitRecord() {
        requestPermissions(true)
        initRepeatText(ArrayList(), false, account.subscribed(schoolbook.subject.ticketCode)).subscribe(object: Consumer<String> {
            override fun accept(item: String) {
                score = RecordingSession(sentenceCount, preferences.recordingDir)
                dismissDialog()
            }
        }, object: Consumer<Throwable> {
            override fun accept(error: Throwable) {
                showErrorAndFinish(error)
            }
        })
        audioLayout.visibility = View.GONE
    }

    protected open fun loadData() {
        // zip waits for both sources. If either fails, the error consumer runs. The zipper's only
        // effect is to store the fetched Textbook as schoolbook, and its "OK" result is ignored.
        Observable.zip(createBridgeLoader(), createSchoolbookRequest(), BiFunction<String, Textbook, Any> { step1Result, schoolbook2 ->
            this.schoolbook = schoolbook2
            "OK"
        }).observeOn(AndroidSchedulers.mainThread()).doOnTerminate(Action {
            // The refresh spinner and the dialog are cleared when the stream ends, on success or
            // failure, before an error is shown, so its alert stays.
            swipeRefreshLayout.isRefreshing = false
            dismissDialog()
        }).subscribe(object: Consumer<Any> {
            override fun accept(item: Any) {
                headerView.bind(courseware, schoolbook)
                updateSubscriptionView()

                // A record already present means a finished attempt to display; otherwise a new
                // attempt is set up.
                if (currentRecord != null) {
                    showFinishedResult()
                } else {
                    submitRecord()
                }
            }
        }, object: Consumer<Throwable> {
            override fun accept(error: Throwable) {
                showErrorAndFinish(error)
            }
        })
    }

    /**
     * The request targets schoolbook3's id, so onReady must have set schoolbook3 first. prepare
     * runs before withSchoolbook.
     */
    fun createSchoolbookRequest(): Observable<Textbook> {
        val request = SchoolbookRequest()
        request.prepare()
        request.withSchoolbook(schoolbook3.id)

        return this.request(request)
    }

    override fun onRefresh() {
        loadData()
    }

    /**
     * The history screen's reply is recognized by a resultCode equal to the list activity's
     * requestCode plus non-null data. The chosen record then replaces currentRecord and is shown
     * as finished.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == SpeakableRecordListHistoryActivity.requestCode && data != null) {
            currentRecord = data.getSerializableExtra("speakableRecord") as HomeworkRecording
            showFinishedResult()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The history menu is inflated only if a record exists when the menu is built.
        if (currentRecord != null) {
            menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayer.stop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(account: UserProfile) {
        updateSubscriptionView()
    }

    /**
     * Every menu selection opens the history list, passing courseware and schoolbook as
     * Serializable extras. The chosen record returns through onActivityResult.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivityForResult<SpeakableRecordListHistoryActivity>(SpeakableRecordListHistoryActivity.requestCode, "courseware" to (courseware as Serializable), "schoolbook" to (schoolbook as Serializable))
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        // The progress dialog stays up until loadData's stream terminates and dismisses it.
        showProgress("正在载入内容...")

        val intent = intent
        courseware3 = bucket.get<Any>("courseware") as Courseware
        courseware = courseware3.toV2Courseware()
        schoolbook3 = bucket.get<Any>("schoolbook") as Schoolbook
        // The safe cast leaves currentRecord null when no record was passed, which leads loadData
        // to prepare a new attempt.
        currentRecord = intent.getSerializableExtra("speakableRecord") as? HomeworkRecording

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first refresh until the layout can show the spinner. The refresh is
        // started by hand because setting isRefreshing does not call the listener.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })

        initEngines()
    }

    /**
     * No upload takes place: the entries are ignored and "OK" is emitted at once.
     */
    override fun upload(entries: List<AudioRecord>): Observable<String> {
        return Observable.just("OK")
    }

}
