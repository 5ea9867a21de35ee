/*
 * Shows a speakable homework to a teacher. onReady reads the homework, the selection, the
 * workathon and an optional paper from the intent, and takes the schoolbook, courseware and score
 * type from the selection. checkSubmission then waits for the bridge page. If
 * HomeworkFinishChecker reports the homework unfinished, it prepares an empty repeat-text run and
 * attaches a TaskSpeakableView. Otherwise it loads the saved recording into currentRecord and
 * shows it under a PlaybackSpeakableView. Every subscription here sends its error to
 * showErrorAndFinish.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout

import kotterknife.bindView
import com.ll100.bang_english.R
import com.ll100.leaf.client.SpeakableRecordRequest
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.PlaybackSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.TaskSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.vendor.speech.RecordingSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import app.annotation.VersionTag
import timber.log.Timber

@VersionTag(R.layout.activity_teacher_homework_speakable_header)
abstract class HomeworkSpeakableActivity : SpeakableActivity(), HomeworkProvider {

    /**
     * Optional: onReady reads it with a safe cast, so it stays null when the extra is missing;
     * fetchRepeatTextRecord needs it set.
     */
    override var homeworkPaper: HomeworkPaper? = null
    open lateinit var workathon: Workathon
    override lateinit var scoreType: ScoreDisplayType
    lateinit var panelView: TaskSpeakableView
    /**
     * Created in onReady; its isNotFinished flag picks the branch in checkSubmission.
     */
    lateinit var helper: HomeworkFinishChecker
    lateinit var homework2: com.ll100.leaf.model.CoursewareSelection
    open lateinit var homework: Homework

    val vipWarningView: VipWarningView by bindView(R.id.homework_speakable_vip_warning)
    val headerView: HomeworkSpeakableHeader by bindView(R.id.homework_speakable_text_header)
    override val panelViewContainer: RelativeLayout by bindView(R.id.homework_repeat_text_monitor_container)
    override val bridgeView: JsBridgeView by bindView(R.id.homework_repeat_text_webview)

    /**
     * Switches to the recording panel by building a fresh TaskSpeakableView, attaching it and
     * hiding the VIP warning; submitEmpty calls it after setup succeeds.
     */
    override fun release() {
        panelView = TaskSpeakableView(this)
        attachPanel(panelView)
        hideVipWarning()
    }

    /**
     * The header bind reads workathon and homework, which are lateinit and throw if onReady has
     * not assigned them yet.
     */
    override fun initEngines() {
        super.initEngines()
        headerView.bind(workathon, homework)
    }

    override fun recordingPermission(): Observable<Boolean> {
        return Observable.just(false)
    }

    override fun upload(entries: List<AudioRecord>): Observable<String> {
        return Observable.just("OK")
    }

    private fun hideVipWarning() {
        vipWarningView.visibility = View.GONE
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        showProgress("正在载入内容...")
        account = requireAccount()

        val intent: Intent = intent
        // The homework, homework2 and workathon extras are required, since a missing one makes the
        // non-null cast throw.
        homework = intent.getSerializableExtra("homework") as Homework
        homework2 = intent.getSerializableExtra("homework2") as com.ll100.leaf.model.CoursewareSelection
        workathon = intent.getSerializableExtra("workathon") as Workathon
        homeworkPaper = intent.getSerializableExtra("homeworkPaper") as? HomeworkPaper

        // homework2 must already be read here, as schoolbook, scoreType and courseware all come
        // from it.
        schoolbook = homework2.schoolbook
        helper = HomeworkFinishChecker(this)

        scoreType = homework2.courseware.standard
        Timber.d("Homework: %s", homework.id)
        courseware = homework2.courseware
    }

    /**
     * Unfinished: only the bridge loader is awaited before submitEmpty. Finished: zip waits for
     * both the loader and the saved recording, stores the recording in currentRecord, and only
     * then calls submitHomework, which reads it.
     */
    protected open fun checkSubmission() {
        requestPermissions(helper.isNotFinished)
        if (helper.isNotFinished) {
            createBridgeLoader().observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<String> { submitEmpty() }, Consumer<Throwable>
            { error ->
                this@HomeworkSpeakableActivity.showErrorAndFinish(error)
            })
        } else {
            Observable.zip(createBridgeLoader(), fetchRepeatTextRecord(), BiFunction<String, HomeworkRecording, Any> { _, repeatTextRecord ->
                currentRecord = repeatTextRecord
                "OK"
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> { submitHomework() }, Consumer<Throwable> { error ->
                this@HomeworkSpeakableActivity.showErrorAndFinish(error)
            })
        }
    }

    fun observeOk(): Observable<String> {
        return Observable.just("OK").observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Builds a speakable record request for the current paper and returns the activity's request
     * call for it; the !! throws if homeworkPaper is null.
     */
    protected open fun fetchRepeatTextRecord(): Observable<HomeworkRecording> {
        val request: SpeakableRecordRequest = SpeakableRecordRequest()
        request.initEndpoint()
        request.withHomeworkPaper(homeworkPaper!!.id)
        return request(request)
    }

    /**
     * Renders the header with no paper or record, sets up repeat text with no entries, and on
     * success starts a RecordingSession sized by sentenceCount before release attaches the
     * recording panel.
     */
    protected fun submitEmpty() {
        headerView.render(null, null, courseware)
        initRepeatText(ArrayList<AudioRecord>(), false, true).subscribe(Consumer<String> {
            score = RecordingSession(sentenceCount, preferences.recordingDir)
            dismissDialog()
            release()
        }, Consumer<Throwable> { error ->
            this@HomeworkSpeakableActivity.showErrorAndFinish(error)
        })
    }

    /**
     * Needs currentRecord set, as checkSubmission does first; its saved entries are loaded and the
     * screen ends on a playback panel.
     */
    fun submitHomework() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        headerView.render(homeworkPaper, currentRecord, courseware)
        initRepeatText(currentRecord!!.entries, true, true)
            .subscribe(Consumer<String> {
                attachPanel(PlaybackSpeakableView(this@HomeworkSpeakableActivity))
                dismissDialog()
            }, Consumer<Throwable> { error ->
                this@HomeworkSpeakableActivity.showErrorAndFinish(error)
            })
    }
}
