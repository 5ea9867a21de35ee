/*
 * Previews a speech homework and launches SpeechTextActivity for it. createBridgeLoader loads the
 * CoursewareMedia by courseware token into speechText, speakableText and courseware3. The load
 * callbacks use it for the subscription warning, the detail dialog and the start button. No
 * sentence audio is played here: playSentence marks the chosen sentence unrecorded and attaches a
 * RecordingEvaluatorView, onPlayerReady marks the current sentence recorded, and getSentence
 * throws if called.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import com.ll100.leaf.account.CoursewareMedia
import com.ll100.leaf.api.request.StudentSpeechTextRequest
import io.reactivex.Observable
import io.reactivex.functions.Function
import org.jetbrains.anko.intentFor

class SpeakablePreviewSpeechActivity : HomeworkPreviewActivity() {

  /**
   * lateinit and set only in createBridgeLoader's map, so reading it before the load completes
   * throws.
   */
  lateinit var speechText: CoursewareMedia

  override fun onCoursewareLoaded() {
    if (account.subscribed(speechText.ticketCode)) {
      vipWarningView.visibility = View.GONE
    } else {
      vipWarningView.visibility = View.VISIBLE
      vipWarningView.bind(account, preferences, speechText.ticketCode, this)
    }
  }

  override fun onSubmissionLoaded() {
    headerView.detailShowTextView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        eventListener = HomeworkDetailDialog(this@SpeakablePreviewSpeechActivity, workathon, homework, homeworkPaper, null, speechText.code)
        eventListener?.show()
      }
    })
  }

  override fun onSchoolbookLoaded() {
    headerView.startButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // A finished homework needs confirmation in a non-cancelable dialog before it is redone.
        // Both branches track the same event and start SpeechTextActivity with request code 0 and
        // the extra keys that HomeworkBaseActivity.onReady reads.
        if (helper.isHomeworkFinished()) {
          showAlertDialog(AlertDialog.Builder(this@SpeakablePreviewSpeechActivity).setCancelable(false).setTitle("作业重做").setMessage("在截止时间前您可以重做该做业").setPositiveButton("重做", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
              mixpanelTracker.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)
              startActivityForResult(this@SpeakablePreviewSpeechActivity.intentFor<SpeechTextActivity>(
              "workathon3" to workathon, "homework3" to homework, "homeworkPaper3" to homeworkPaper), 0)
            }
          }).setNegativeButton("取消", DialogNoOpClickListener))
        } else {
          mixpanelTracker.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)
          startActivityForResult(this@SpeakablePreviewSpeechActivity.intentFor<SpeechTextActivity>(
              "workathon3" to workathon, "homework3" to homework, "homeworkPaper3" to homeworkPaper), 0)
        }
      }
    })
  }

  override fun getSentence(index: Int): SpeakablePlayback {
    // Sentences here go through playSentence and its recording panel rather than a
    // SpeakablePlayback, so a call ends with NotImplementedError.
    throw NotImplementedError("should never invoke!")
  }

  override fun onPlayerReady() {
    markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
  }

  override fun release() {
    // Pushes an empty page state, with the subject's subscription flag, before the base release
    // runs.
    pushPageState(HashMap(), ArrayList(), account.subscribed(schoolbook.subject.ticketCode))
    super.release()
  }

  override fun createBridgeLoader(): Observable<String> {
    val request = StudentSpeechTextRequest()

    // This request is set up with prepare(), not the setPath() used for repeat text, before the
    // token is added.
    request.prepare()
    request.setToken(homework.coursewareToken)

    return request(request)
        .map(object : Function<CoursewareMedia, String> {
          override fun apply(t: CoursewareMedia): String {
            speakableText = t
            speechText = t
            courseware3 = t
            return "OK"
          }
        })
  }

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)

    setToolbarTitle("课本朗读")
    showProgress("正在加载数据...")

    initEngines()
  }

  override fun playSentence(index: Int, seek: Boolean) {
    // currentIndex is set first so that markRecorded and the later onPlayerReady both refer to
    // this sentence.
    currentIndex = index
    markRecorded(currentIndex, false, account.subscribed(schoolbook.subject.ticketCode))
    attachPanel(RecordingEvaluatorView(this))
  }
}
