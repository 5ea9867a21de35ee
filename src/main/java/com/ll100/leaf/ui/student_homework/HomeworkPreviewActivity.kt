/*
 * Shows a preview of a student's speakable homework: a web bridge view with the text, an audio
 * player and a header with progress and a restart button. onReady reads the courseware and
 * workathon from intent extras, builds a provisional schoolbook with its subject, then starts
 * loading through onRefresh. loadHomeworkData zips the paper, bridge loader and schoolbook
 * requests, fetches the speakable record only when a paper exists, and on the main thread runs the
 * subclass hooks before binding either the completed or the unsubmitted view, chosen by
 * HomeworkStatusHelper. Subclasses can override the hooks, fetchSpeakableRecord and
 * loadHomeworkData.
 */
package com.ll100.leaf.ui.student_homework

import app.annotation.VersionTag
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_english.R
import com.ll100.leaf.client.HomeworkPaperSpeakableRecordRequest
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.SpeakableRecordItem
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.SpeakableAudioLayout
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.api.request.StudentHomeworkPaperRequest
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.HomeworkPaperHolder
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.vendor.speech.RecordingSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import kotterknife.bindView
import org.joda.time.DateTime
import timber.log.Timber

@VersionTag(R.layout.activity_homework_spakable_preview)
abstract class HomeworkPreviewActivity : SpeakableActivity(), HomeworkHost,
    SwipeRefreshLayout.OnRefreshListener {

    open lateinit var homework: Courseware2
    lateinit var courseware3: Courseware
    open lateinit var workathon: Workathon

    override lateinit var scoreType: ScoreDisplayType

    /**
     * Always emits false.
     */
    override fun recordingPermission(): Observable<Boolean> = Observable.just(false)

    lateinit var helper: HomeworkStatusHelper
    override var homeworkPaper: HomeworkPaper? = null
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val vipWarningView: VipWarningView by bindView(R.id.homework_speakable_vip_warning)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_speakable_text_header)
    val audioLayout: SpeakableAudioLayout by bindView(R.id.audio_layout)
    override val bridgeView: JsBridgeView by bindView(R.id.homework_repeat_text_webview)
    override lateinit var panelViewContainer: RelativeLayout
    override fun release() {}

    var eventListener: HomeworkDetailDialog? = null
    /**
     * Needs currentRecord set, which loadHomeworkData does only when a homework paper exists;
     * otherwise the !! throws.
     */
    fun bindCompletedHomework() {
        audioLayout.setup(currentRecord!!.audioUrl())
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        headerView.showProgress(homeworkPaper, currentRecord, homework.coursewareStandard)

        // Without a subscription to the subject's ticket code, the result area is replaced by a
        // plain completed status text.
        if (!account.subscribed(schoolbook.subject.ticketCode)) {
            headerView.statusTextView.visibility = View.VISIBLE
            headerView.statusTextView.text = "已完成"
            headerView.resultLinearLayout.visibility = View.GONE
        }

        initRepeatTextWithStandard(
            currentRecord!!.entries,
            true,
            account.subscribed(schoolbook.subject?.ticketCode),
            courseware3.standard
        )
            .subscribe({
                dismissDialog()
            }, {
                showErrorAndFinish(it)
            })
        audioLayout.visibility = View.VISIBLE

        // The restart button shows only while the deadline is still ahead and at least one
        // submission exists; a passed deadline or zero submissions hides it.
        val terminateAt = DateTime(workathon.deadlineAt)
        if (terminateAt.isAfterNow && homeworkPaper!!.submissionCount >= 1) {
            headerView.startButton.text = "重新答题"
            headerView.startButton.visibility = View.VISIBLE
        } else {
            headerView.startButton.visibility = View.GONE
        }
    }

    /**
     * Loads the text with no recorded entries and hides the player, since nothing has been
     * submitted.
     */
    protected fun bindUnsubmittedHomework() {
        headerView.showProgress(null, null, homework.coursewareStandard)
        initRepeatTextWithStandard(
            arrayListOf(),
            false,
            account.subscribed(schoolbook.subject.ticketCode),
            courseware3.standard
        )
            .subscribe({
                // A fresh recording session is sized to the loaded sentence count and stores files
                // in the preferences' recording directory.
                score = RecordingSession(sentenceCount, preferences.recordingDir)
                dismissDialog()
                release()
            }, {
                showErrorAndFinish(it)
            })
        audioLayout.visibility = View.GONE
    }

    fun fetchHomeworkPaperBox(): Observable<HomeworkPaperHolder> {
        val request = StudentHomeworkPaperRequest()
        request.initEndpoint()
        request.setHomeworkId(homework.id)

        return request(request)
    }

    protected open fun loadHomeworkData() {
        // Permissions are requested according to whether the homework is still unfinished.
        requestPermissions(helper.isHomeworkUnfinished())

        // zip emits once all three requests succeed; an error in any of them skips to showError.
        Observable.zip(
            fetchHomeworkPaperBox(),
            createBridgeLoader(),
            fetchSchoolbook(),
            Function3<HomeworkPaperHolder, String, Textbook, Any> { homeworkPaperBox, _, schoolbook ->
                homeworkPaper = homeworkPaperBox.homeworkPaper
                // Replaces the provisional schoolbook built in onReady with the fetched one.
                this.schoolbook = schoolbook
                "OK"
            }
        ).flatMap {
            // Without a paper there is no record to fetch, so currentRecord keeps its earlier
            // value.
            if (homeworkPaper != null) {
                return@flatMap fetchSpeakableRecord().map {
                    currentRecord = it.speakableRecord
                }
            } else {
                return@flatMap Observable.just("OK")
            }
        }.observeOn(AndroidSchedulers.mainThread()).doOnTerminate {
            swipeRefreshLayout.isRefreshing = false
            dismissDialog()
        }.subscribe({
            // Hooks run in this order before the view is bound, so subclasses can prepare state
            // first.
            onSubmissionLoaded()
            onSchoolbookLoaded()
            onCoursewareLoaded()
            headerView.showHomeworkInfo(workathon, homework)
            if (helper.isHomeworkFinished()) {
                bindCompletedHomework()
            } else {
                bindUnsubmittedHomework()
            }
        }, {
            showError(it)
        })
    }

    fun fetchSchoolbook(): Observable<Textbook> {
        val request = SchoolbookRequest()
        request.prepare()
        request.withSchoolbook(homework.schoolbook.id)
        return request(request)
    }

    open fun onSubmissionLoaded() {}
    open fun onSchoolbookLoaded() {}
    open fun onCoursewareLoaded() {}

    /**
     * Relies on homeworkPaper being non-null; callers must check it first.
     */
    protected open fun fetchSpeakableRecord(): Observable<SpeakableRecordItem> {
        val request = HomeworkPaperSpeakableRecordRequest()
        request.setEndpoint()
        // Only called when homeworkPaper is non-null, guarded in loadHomeworkData.
        request.setHomeworkPaper(homeworkPaper!!.id)
        return request(request)
    }

    override fun onRefresh() {
        loadHomeworkData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reloads only when the returned result code equals the companion value and data is
        // present.
        if (resultCode == HomeworkPreviewActivity.requestCode && data != null) {
            this.onRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        showProgress("正在载入内容...")
        // homework must be read before the schoolbook is built below; a missing or wrong-typed
        // extra makes the cast throw.
        account = requireAccount()
        homework = intent.getSerializableExtra("homework3") as Courseware2
        workathon = intent.getSerializableExtra("workathon3") as Workathon

        val homeworkSchoolbook = homework.schoolbook
        schoolbook = homeworkSchoolbook.toV2Schoolbook()
        // The provisional subject carries only id and name.
        schoolbook.subject = Subject().apply {
            id = homeworkSchoolbook.subjectId
            name = homeworkSchoolbook.subjectName
        }
        helper = HomeworkStatusHelper(this)
        Timber.d("Homework: %s", homework.id)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is set after layout; onRefresh then starts the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Emits OK without sending the entries.
     */
    override fun upload(entries: List<AudioRecord>): Observable<String> {
        return Observable.just("OK")
    }

    companion object {
        /**
         * Shared, mutable value used as the result code that triggers a reload.
         */
        var requestCode = 106
    }
}
