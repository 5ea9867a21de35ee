/*
 * Drives a listening homework screen. onReady wires the buttons and an ENDED subscription, then
 * starts a pull-to-refresh that zips the homework papers with the listening text. render fills the
 * header and text and prepares the audio. togglePlayback starts the spent-time timer on the first
 * play. submit stops the timer, sends the position, time and heard-to-end flag, reloads the papers
 * and marks the homework finished.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.MediaContent
import com.ll100.leaf.api.request.HomeworkListenTextRecordRequest
import com.ll100.leaf.api.request.StudentListenTextRequest
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.utils.SpentTimeTracker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import kotterknife.bindView

/**
 * Listening homework: the text with its recording. Time is counted from the first play; submitting
 * records the played position, the spent time and whether the recording was heard to the end.
 */
@VersionTag(R.layout.activity_homework_listen_text)
class ListenTextActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener, SpentTimeTracker {

    /**
     * Set in onRefresh before render runs; reading it earlier fails as lateinit.
     */
    lateinit var listenText: MediaContent
    val audioPlayer = AudioPlayer()
    /**
     * Set by the ENDED event and never reset, so one full playthrough counts even after replaying.
     */
    private var listenedToEnd = false

    /**
     * Null until the timer first sets it; refreshSpentTime and submit read null as zero.
     */
    override var spentTime: Long? = null
    /**
     * togglePlayback starts the timer only while this is null.
     */
    override var spentTimeInterval: Disposable? = null

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_listen_text_header)
    val contentTextView: TextView by bindView(R.id.homework_listen_text_content)
    val playButton: ImageButton by bindView(R.id.homework_listen_text_play_button)
    val timeTextView: TextView by bindView(R.id.homework_listen_text_time)
    val submitButton: Button by bindView(R.id.homework_listen_text_submit_button)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("课本听力")

        // Hidden here, since playback starts from playButton.
        headerView.startButton.visibility = View.GONE
        // Stays disabled until render has prepared the audio source.
        playButton.isEnabled = false
        submitButton.setOnClickListener { confirmSubmit() }
        playButton.setOnClickListener { togglePlayback() }
        // On reaching the end, the heard-to-end flag is set and the icon goes back to start.
        PlayerEvents.observeEventsOf(audioPlayer, PlaybackState.ENDED).subscribe({
            listenedToEnd = true
            playButton.setImageResource(R.drawable.audio_start_simple)
        }, {})

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the refresh spinner appears once the layout is attached, and then the first
        // load runs.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        // Zip emits once both requests succeed, storing the paper and the text before render;
        // either failure goes to showError.
        Observable.zip(requestHomeworkPapers(), loadListenText(), BiFunction { homeworkPaperBox: com.ll100.leaf.account.HomeworkPaperHolder, listenText: MediaContent ->
            homeworkPaper = homeworkPaperBox.homeworkPaper
            this.listenText = listenText
            "OK"
        }).observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ render() }, { showError(it) })
    }

    private fun loadListenText(): Observable<MediaContent> {
        val request = StudentListenTextRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)
        return request(request)
    }

    private fun render() {
        headerView.showHomeworkInfo(workathon, homework)
        headerView.showFinishedAndSpent(homeworkPaper)
        headerView.detailShowTextView.setOnClickListener {
            HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null, listenText.code).show()
        }
        contentTextView.text = HtmlCompat.fromHtml(listenText.contentHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Submit is offered only while the homework is still unfinished.
        submitButton.visibility = if (helper.isHomeworkUnfinished()) View.VISIBLE else View.GONE

        // Play is enabled only after the source is prepared; a failure shows the error and keeps
        // play disabled.
        audioPlayer.prepareSource(listenText.mediaUrl?.let { Uri.parse(it) }).subscribe({
            playButton.isEnabled = true
        }, {
            showError(it)
        })
    }

    private fun togglePlayback() {
        // Any state other than PLAYING, such as paused or ended, starts playing and switches the
        // icon to pause.
        if (audioPlayer.state == PlaybackState.PLAYING) {
            audioPlayer.pause()
            playButton.setImageResource(R.drawable.audio_resume_simple)
        } else {
            // Time is counted from the first play on.
            if (spentTimeInterval == null) {
                SpentTimeTracker.SpentTimeHelper.startSpentTimer(this)
            }
            audioPlayer.play()
            playButton.setImageResource(R.drawable.audio_pause_simple)
        }
    }

    override fun refreshSpentTime() {
        // Before the first play, a null time shows as a zero duration.
        timeTextView.text = DateFormatter.formatDuration(spentTime ?: 0)
    }

    private fun confirmSubmit() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage("是否提交作业？")
        builder.setPositiveButton("确定") { _, _ -> submit() }
        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        showAlertDialog(builder)
    }

    private fun submit() {
        // Stopped and paused first, so the time and position sent are final.
        SpentTimeTracker.SpentTimeHelper.stopSpentTimer(this)
        audioPlayer.pause()
        val request = HomeworkListenTextRecordRequest()
        request.setPath()
        request.setHomework(homework.id)
        request.setPlayedTime(audioPlayer.position)
        request.setFinished(listenedToEnd)
        // Narrowed to Int for the request; a null time sends 0.
        request.setSpentTime((spentTime ?: 0).toInt())
        showProgress("正在提交...")
        // After the record is saved, the papers are fetched again so the header shows the new
        // finished state and time.
        request(request).flatMap { requestHomeworkPapers() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ homeworkPaperBox ->
                homeworkPaper = homeworkPaperBox.homeworkPaper
                // Marks the homework finished locally, then hides submit so this screen offers no
                // second submit.
                helper.finishHomework()
                headerView.showFinishedAndSpent(homeworkPaper)
                submitButton.visibility = View.GONE
                CoursewareFinishedDialog(this).showFinished(homework)
            }, { showError(it) })
    }

    override fun onPause() {
        // Audio pauses whenever the screen leaves the foreground.
        audioPlayer.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the timer and the player when the screen is destroyed.
        SpentTimeTracker.SpentTimeHelper.stopSpentTimer(this)
        audioPlayer.stop()
        super.onDestroy()
    }
}
