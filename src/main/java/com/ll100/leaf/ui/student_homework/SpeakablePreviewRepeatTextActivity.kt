/*
 * Previews a repeat-text homework and launches RepeatTextActivity for it. createBridgeLoader
 * fetches the AttachmentRecord by the homework's courseware token and stores it in repeatText,
 * speakableText and courseware3. The load callbacks then use it for the subscription warning, the
 * detail dialog and the start button. Sentences play from the shared audioPlayer: getSentence
 * wraps a TimedContent in a playback and marks it unrecorded, onPlayerReady marks the current
 * sentence recorded, and playSentence can seek the audio to a sentence's time.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.ll100.leaf.model.TimedContent
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayback
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import com.ll100.leaf.account.AttachmentRecord
import com.ll100.leaf.api.request.StudentRepeatTextRequest
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.jetbrains.anko.intentFor

class SpeakablePreviewRepeatTextActivity : HomeworkPreviewActivity() {
  /**
   * Set only in createBridgeLoader's map; because it is lateinit, any callback that reads it
   * before that map has run throws.
   */
  lateinit var repeatText: AttachmentRecord

  override fun onCoursewareLoaded() {
    if (account.subscribed(repeatText.ticketCode)) {
      vipWarningView.visibility = View.GONE
    } else {
      vipWarningView.visibility = View.VISIBLE
      vipWarningView.bind(account, preferences, repeatText.ticketCode, this)
    }
  }

  override fun onSubmissionLoaded() {
    headerView.detailShowTextView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        eventListener = HomeworkDetailDialog(this@SpeakablePreviewRepeatTextActivity, workathon, homework, homeworkPaper, null, repeatText.code)
        eventListener?.show()
      }
    })
  }

  override fun onSchoolbookLoaded() {
    headerView.startButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // A finished homework must be confirmed in a non-cancelable dialog before it is redone.
        // Both branches then track the same event and start RepeatTextActivity with request code
        // 0, using the extra keys that HomeworkBaseActivity.onReady reads.
        if (helper.isHomeworkFinished()) {
          showAlertDialog(AlertDialog.Builder(this@SpeakablePreviewRepeatTextActivity).setCancelable(false).setTitle("作业重做").setMessage("在截止时间前您可以重做该做业").setPositiveButton("重做", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
              mixpanelTracker.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)
              startActivityForResult(this@SpeakablePreviewRepeatTextActivity.intentFor<RepeatTextActivity>(
              "workathon3" to workathon, "homework3" to homework, "homeworkPaper3" to homeworkPaper), 0)
            }
          }).setNegativeButton("取消", DialogNoOpClickListener))
        } else {
          mixpanelTracker.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)
          startActivityForResult(this@SpeakablePreviewRepeatTextActivity.intentFor<RepeatTextActivity>(
              "workathon3" to workathon, "homework3" to homework, "homeworkPaper3" to homeworkPaper), 0)
        }
      }
    })
  }

  override fun getSentence(index: Int): SpeakablePlayback {
    // The cast throws ClassCastException if the item at index is not a TimedContent.
    val sentence = speakableItems[index] as TimedContent
    val player = AudioSpeakablePlayback(sentence, audioPlayer)
    // An error while playing ends the activity, while an error in progress only shows a message.
    player.playing.subscribe(Consumer { }, object : Consumer<Throwable> {
      override fun accept(throwable: Throwable) {
        showErrorAndFinish(throwable)
      }
    })
    player.progress.subscribe(Consumer { }, object: Consumer<Throwable> {
      override fun accept(e: Throwable) {
        showError(e)
      }
    }, Action { })
    // Each call replaces pendingAction, so it pauses only the most recently built player.
    pendingAction = { player.pause() }
    markRecorded(index, false, account.subscribed(schoolbook.subject.ticketCode))
    return player
  }

  override fun onPlayerReady() {
    markRecorded(currentIndex, true, account.subscribed(schoolbook.subject.ticketCode))
  }

  override fun release() {
    // Pushes an empty state map and list, with the subject's subscription flag, before the base
    // release runs.
    pushPageState(HashMap(), ArrayList(), account.subscribed(schoolbook.subject.ticketCode))
    super.release()
  }

  override fun createBridgeLoader(): Observable<String> {
    val request = StudentRepeatTextRequest()

    request.setPath()
    request.setToken(homework.coursewareToken)

    return request(request)
        .map(object : Function<AttachmentRecord, String> {
          override fun apply(t: AttachmentRecord): String {
            repeatText = t
            // The one record fills all three fields; the constant string returned carries no data
            // and only signals that loading is done.
            speakableText = t
            courseware3 = t
            return "OK"
          }
        })
  }

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)

    setToolbarTitle("课本跟读")
    showProgress("正在加载数据...")

    initEngines()
  }

  override fun playSentence(index: Int, seek: Boolean) {
    // Without seek, only the current index changes; with it, the shared audioPlayer first jumps to
    // the item's time.
    if (seek) {
      val item = speakableItems[index] as TimedContent
      audioPlayer.seekTo(item.time)
    }
    currentIndex = index
  }
}
