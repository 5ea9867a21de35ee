/*
 * Drives a speaking homework screen. onReady reads the homework, an optional paper and the
 * workathon from the launching intent. loadAndSave then loads the bridge page and the textbook
 * together, prepares the repeat text for recording, stores a recording session in score and
 * attaches a task panel through release. upload asks for confirmation, submits the entries with
 * the spent time and the cached audio file, fetches the updated paper, then switches to playback
 * and shows the finished dialog. Fields such as schoolbook, score and speakableRecord pass between
 * these steps, so they must run in this order.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.ScoreDisplayType
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.speakable.PlaybackSpeakableView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.TaskSpeakableView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.SpentTimeTracker
import com.ll100.leaf.api.request.HomeworkSpeakableRecordRequest
import com.ll100.leaf.api.request.StudentHomeworkPaperRequest
import com.ll100.leaf.account.CoursewareStandard
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.account.HomeworkPaperHolder
import com.ll100.leaf.account.HomeworkRecording
import com.ll100.leaf.account.Workathon
import com.ll100.leaf.vendor.speech.RecordingSession
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import timber.log.Timber

@VersionTag(R.layout.activity_homework_speakable_text)
abstract class SpeakableHomeworkActivity: SpeakableActivity(), HomeworkHost, SpentTimeTracker {

  open lateinit var homework: Courseware2
  override var homeworkPaper: HomeworkPaper? = null
  open lateinit var workathon: Workathon
  /**
   * Set from the upload response. showResults and the finished dialog read it, so they run only
   * after a successful submit.
   */
  lateinit var speakableRecord: HomeworkRecording

  lateinit var panelView: TaskSpeakableView

  lateinit var helper: HomeworkStatusHelper

  /**
   * Must be non-null when upload runs, which reads it with !!.
   */
  override var spentTime: Long? = null
  override var spentTimeInterval: Disposable? = null

  override val panelViewContainer: RelativeLayout by bindView(R.id.homework_repeat_text_monitor_container)

  override val bridgeView: JsBridgeView by bindView(R.id.homework_repeat_text_webview)

  override lateinit var scoreType: ScoreDisplayType
  lateinit var coursewareStandard: CoursewareStandard


  /**
   * Replaces the current panel with a fresh task panel. loadAndSave calls it once setup succeeds.
   */
  override fun release(): Unit
  {
    panelView = TaskSpeakableView(this)
    attachPanel(panelView)
  }

  fun showResults()
  {
    // Recording is over, so the screen may sleep again. The recorded entries are then loaded in
    // playback mode and a playback panel replaces the task panel. Any failure finishes the
    // activity.
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    initRepeatTextWithStandard(speakableRecord.v2Enrties(), true, account.subscribed(schoolbook.subject.ticketCode), coursewareStandard).subscribe({
      var playbackSpeakableView = PlaybackSpeakableView(this)
      attachPanel(playbackSpeakableView)
      dismissDialog()
    }, {error -> showErrorAndFinish(error)})
  }

  override fun recordingPermission(): Observable<Boolean>
  {
    return Observable.just(false)
  }

  override fun onReady(savedInstanceState: Bundle?)
  {
    super.onReady(savedInstanceState)
    showProgress("正在载入内容...")
    account = requireAccount()

    // homework and workathon use plain casts that throw if the extra is missing, while the paper
    // uses as? and stays null when absent.
    homework = intent.getSerializableExtra("homework3") as Courseware2
    homeworkPaper = intent.getSerializableExtra("homeworkPaper3") as? HomeworkPaper
    workathon = intent.getSerializableExtra("workathon3") as Workathon
    helper = HomeworkStatusHelper(this)
    Timber.d("Homework: %s", homework.id)
  }

  fun fetchHomeworkResult(): Observable<HomeworkPaperHolder>
  {
    val request = StudentHomeworkPaperRequest()
    request.initEndpoint()
    request.setHomeworkId(homework.id)
    return this.request(request)
  }

  protected open fun loadAndSave(): Unit
  {
    requestPermissions(true)

    // zip waits for both the bridge loader and the textbook. The combining function stores the
    // textbook in schoolbook as a side effect, so it is set before the subscriber reads
    // schoolbook.subject, and its string result is ignored.
    Observable.zip(createBridgeLoader(), fetchSchoolbook(), BiFunction { t1: String, schoolbook2: Textbook -> run{
      this.schoolbook = schoolbook2
      "OK"
    } }).observeOn(AndroidSchedulers.mainThread()).subscribe({
      // An empty list starts the repeat text in recording mode. On success the session is stored
      // in score, which upload reads later.
      var list = ArrayList<AudioRecord>()
      initRepeatTextWithStandard(list, false, account.subscribed(schoolbook.subject.ticketCode), coursewareStandard).subscribe({
        score = RecordingSession(sentenceCount, preferences.recordingDir)
        dismissDialog()
        release()
      }, { error -> showErrorAndFinish(error) })
    }, {error -> showErrorAndFinish(error)})
  }

  fun fetchSchoolbook(): Observable<Textbook>
  {
    val request = SchoolbookRequest()
    request.prepare()
    request.withSchoolbook(homework.schoolbook.id)
    return this.request(request)
  }

  override fun upload(entries: List<AudioRecord>): Observable<String> =
    Observable.create { subscriber: ObservableEmitter<String> ->
      confirm("提交作业", "上传后无法再次修改!", "提交", "取消").flatMap {
        // The timer stops before spentTime is read. spentTime and the cached file are unwrapped
        // with !!, so a missing value throws inside the chain and reaches the error handler.
        SpentTimeTracker.SpentTimeHelper.stopSpentTimer(this)
        val request = HomeworkSpeakableRecordRequest()
        request.setPath()
        request.setHomework(homework.id)
        request.setEntries(entries)
        request.setSpentTime(spentTime!!.toInt())
        request.setAudioFile(score!!.cachedRecordFile!!)
        this.request(request)
      }.flatMap {
        speakableRecord = it
        fetchHomeworkResult()
      }.observeOn(AndroidSchedulers.mainThread()).subscribe({
        homeworkPaper = it.homeworkPaper
        // The cached audio file is deleted only after the submit and the paper fetch both succeed.
        FileUtils.deleteFileAt(score!!.cachedRecordFile!!.absolutePath)
        mixpanelTracker.track("学生完成作业练习", homework, speakableRecord, workathon, homework)
        dismissDialog()
        helper.finishHomework()
        showResults()
        showFinishedDialog(speakableRecord, entries)
        subscriber.onNext("OK")
      }, { e ->
        if (!CountdownTimer.isCancellation(e)) {
          showError(e)
        }
      })
    }

  override fun onBackPressed() {
    // The result is set only when a recording exists, with HomeworkPreviewActivity.requestCode as
    // the result code.
    if (currentRecord != null) {
      setResult(HomeworkPreviewActivity.requestCode, Intent())
    }
    super.onBackPressed()
  }

  override fun refreshSpentTime() {
  }

  private fun showFinishedDialog(speakableRecord: HomeworkRecording, entries: List<AudioRecord>) {
    val ticketCode = schoolbook.subject.ticketCode
    // Subscribed accounts get a null callback, which hides the dialog's next button. Others get a
    // callback that finishes this activity and opens an account reminder. The trailing Unit types
    // the lambda as () -> Unit.
    val callback = if (account.subscribed(ticketCode)) {
      null
    } else {
      {
        finish()
        val popup = AccountReminderDialog(this, preferences, account, ticketCode)
        popup.show()
        Unit
      }
    }
    SpeakableFinishedDialog(this).bindResult(speakableRecord, this.courseware, callback, entries, account.subscribed(schoolbook.subject.ticketCode), coursewareStandard)
  }

}
