/*
 * Runs a speech homework with recording and scoring. createBridgeLoader loads the CoursewareMedia,
 * derives the courseware and score type from it and keeps the homework's standard; onReady then
 * also calls loadAndSave. For each sentence, playSentence marks it unrecorded and attaches a
 * RecordingEvaluatorView, and onPlayerReady marks it recorded and attaches a ScoreFeedbackView.
 */
package com.ll100.leaf.ui.student_homework

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreFeedbackView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import com.ll100.leaf.account.CoursewareMedia
import com.ll100.leaf.api.request.StudentSpeechTextRequest
import com.ll100.leaf.utils.SpentTimeTracker
import io.reactivex.Observable
import io.reactivex.functions.Function

class SpeechTextActivity : SpeakableHomeworkActivity() {
  lateinit var speechText3: CoursewareMedia

  override fun getSentence(index: Int): SpeakablePlayback {
    throw NotImplementedError("should never invoke!")
  }

  override fun onPlayerReady() {
    markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
    attachPanel(ScoreFeedbackView(this))
  }

  /**
   * Subscribers can always replay; other users get an AccountReminderDialog for the media's ticket
   * code and are refused.
   */
  override fun canReplay(): Boolean = if (account.subscribed(speechText3.ticketCode)) {
    true
  } else {
    AccountReminderDialog(this, preferences, account, speechText3.ticketCode).show()
    false
  }

  override fun release() {
    pushPageState(HashMap(), ArrayList(), account.subscribed(schoolbook.subject.ticketCode))
    super.release()
  }

  override fun createBridgeLoader(): Observable<String> {
    val request = StudentSpeechTextRequest()

    request.prepare()
    request.setToken(homework.coursewareToken)

    return request(request)
        .map(object : Function<CoursewareMedia, String> {
          override fun apply(t: CoursewareMedia): String {
            speechText3 = t
            speakableText = t
            // The courseware standard is set here, then replaced below by the homework's
            // standard, so the homework value is the one that stays.
            coursewareStandard = t.standard
            courseware = t.toV2Courseware()
            // scoreType comes from the converted courseware's standard and is read before
            // coursewareStandard is replaced.
            scoreType = courseware.standard
            coursewareStandard = homework.coursewareStandard
            return "OK"
          }
        })
  }

  override fun recordingPermission(): Observable<Boolean> {
    // The method returns Observable.just(true) whatever the base call yields. Before that, it
    // keeps the screen on, resets the score and starts the spent-time timer.
    super.recordingPermission()
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Throws if no recording session exists yet.
    score!!.reset()
    SpentTimeTracker.SpentTimeHelper.startSpentTimer(this)
    return Observable.just(true)
  }

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)

    setToolbarTitle("课本朗读")
    showProgress("正在加载数据...")

    initEngines()
    loadAndSave()
  }

  override fun playSentence(index: Int, seek: Boolean) {
    currentIndex = index
    markRecorded(currentIndex, false, account.subscribed(schoolbook.subject.ticketCode))
    attachPanel(RecordingEvaluatorView(this))
  }
}
