/*
 * Shows a homework reading attachment. On ready, the submit button is disabled and a
 * pull-to-refresh is started. The refresh fetches the homework paper and the attachment together,
 * stores both, and then renders the screen. Rendering picks one of two modes: for unfinished
 * homework it offers start, timer and submit controls; for finished homework it shows playback
 * controls only when there is media. It then loads the web page and sets up video or audio.
 * Submitting records the spent time, fetches the paper again and switches the screen to finished.
 * Pausing and destroying release the web page, the audio player and the video players.
 */
package com.ll100.leaf.ui.student_homework

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import cn.jzvd.Jzvd
import com.ll100.bang_english.R
import com.ll100.leaf.account.Attachment
import com.ll100.leaf.api.request.HomeworkReferenceRecordRequest
import com.ll100.leaf.api.request.StudentReferenceRequest
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkTextableFooter
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@VersionTag(R.layout.activity_homework_reference)
class ReferenceActivity : HomeworkBaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set inside onRefresh's zip before refreshContent runs; the render, submit and media methods
     * all read it, so they may only run after a refresh has succeeded.
     */
    lateinit var reference: Attachment
    lateinit var audioPlayer: AudioPlayer
    /**
     * A new dialog replaces this one each time the detail text is tapped.
     */
    var detailDialog: HomeworkDetailDialog? = null

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    val headerView: HomeworkTestPaperHeader get() = findViewById(R.id.homework_reference_audio)
    val webView: JsBridgeView get() = findViewById(R.id.homework_reference_webview)
    val submitRelativeLayout: HomeworkTextableFooter get() = findViewById(R.id.homework_reference_submit_layout)
    val webViewAudioFrameLayout: FrameLayout get() = findViewById(R.id.webview_audio)
    val swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
    val videoView: CommonVideoView get() = findViewById(R.id.reference_video_view)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("阅读")
        showProgress("正在加载数据...")

        audioPlayer = AudioPlayer()
        webView.initWebChromeClient(this, webViewAudioFrameLayout)

        submitRelativeLayout.submitButton.isEnabled = false
        submitRelativeLayout.resetControls()
        headerView.startButton.visibility = View.GONE
        headerView.statusTextView.visibility = View.VISIBLE
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the layout is attached before the spinner is shown. onRefresh is
        // then called directly, because setRefreshing(true) does not invoke the refresh listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }

    override fun onRefresh() {
        // zip waits for one emission from each request. The combiner stores the paper and the
        // attachment as side effects and returns a placeholder string. If either request fails,
        // the error goes to showError and nothing is rendered.
        Observable.zip(requestHomeworkPapers(), loadReference(), BiFunction { homeworkPaperBox, reference ->
            homeworkPaper = homeworkPaperBox.homeworkPaper
            this.reference = reference
            "OK"
        }).observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    // doAfterTerminate runs after both success and error, so the spinner and the
                    // progress dialog are always cleared.
                    swipeRefreshLayout.setRefreshing(false)
                    dismissDialog()
                }
                .subscribe({ refreshContent(it) }, { showError(it) })
    }

    private fun refreshContent(v: String) {
        // The string argument is only the zip placeholder and is ignored.
        headerView.showFinishedAndSpent(homeworkPaper)
        renderContent()
    }

    private fun renderContent() {
        setDetailClickListener()
        headerView.showHomeworkInfo(workathon, homework)
        if (helper.isHomeworkUnfinished()) {
            submitRelativeLayout.visibility = View.VISIBLE
            submitRelativeLayout.resetControls()
            submitRelativeLayout.showStartButton()
            // The start button swaps in the play controls and starts the footer timer; the submit
            // handler later reads that timer as the spent time.
            submitRelativeLayout.startButton.setOnClickListener { l ->
                submitRelativeLayout.showPlayControls()
                submitRelativeLayout.startTimer()
            }
            setSubmitClickListener()
            headerView.statusTextView.text = "未完成"
            headerView.spentTimeTextView.text = "所用时间: 尚未完成"
        } else {
            // Finished homework gets no start or submit listeners, only the media controls set up
            // in bindReference.
            bindReference()
            headerView.statusTextView.text = "已完成"
        }
        // Runs in both modes; it re-enables the submit button that onReady disabled.
        loadMedia()
        // Checked separately from isHomeworkUnfinished; the screen stays on whenever the homework
        // is not finished.
        if (!helper.isHomeworkFinished()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun bindReference() {
        headerView.showFinishedAndSpent(homeworkPaper)
        // With media, the footer shows play controls but hides submit, because this path is used
        // after the homework is finished; without media, the whole footer is hidden.
        if (reference.mediaUrl != null) {
            submitRelativeLayout.visibility = View.VISIBLE
            submitRelativeLayout.showPlayControls()
            submitRelativeLayout.submitButton.visibility = View.GONE
        } else {
            submitRelativeLayout.visibility = View.GONE
        }
    }

    private fun loadReference(): Observable<Attachment> {
        val request = StudentReferenceRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)
        return request(request)
    }

    private fun setDetailClickListener() {
        headerView.detailShowTextView.setOnClickListener {
            detailDialog = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null, reference.code)
            detailDialog?.show()
        }
    }

    private fun setSubmitClickListener() {
        submitRelativeLayout.submitButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setMessage("是否提交作业？")
            builder.setPositiveButton("确定") { dialog, which ->
                mixpanelTracker.trackEventWithClazz("学生开始作业练习", reference, workathon, homework, workathon.clazz, homework.schoolbook)

                val request = HomeworkReferenceRecordRequest()
                request.setPath()
                request.setHomework(homework.id)
                // The footer's spent time must be non-null by now, otherwise !! throws before the
                // request is sent.
                request.setSpentTime(submitRelativeLayout.spentTime!!.toInt())
                // After the record is saved, the paper is fetched again so the header shows the
                // new finished state and spent time.
                request(request).flatMap { requestHomeworkPapers() }.observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ worksheetBox ->
                            homeworkPaper = worksheetBox.homeworkPaper
                            mixpanelTracker.trackEvent("学生完成作业练习", reference, workathon, homework)
                            bindReference()
                            helper.finishHomework()

                            headerView.showFinishedAndSpent(homeworkPaper)
                            headerView.statusTextView.text = "已完成"

                            val dialog = CoursewareFinishedDialog(this)
                            dialog.showFinished(homework)
                        }, { this.showError(it) })
            }
            builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            showAlertDialog(builder)
        }
    }

    private fun loadMedia(): String {
        submitRelativeLayout.submitButton.isEnabled = true
        // The page is loaded with a timeout, then reference_page.init is called with the
        // attachment under the key "reference". The progress dialog is dismissed on success; any
        // failure shows the error and closes the activity.
        webView.loadWithTimeout()
                .flatMap {
                    val data = HashMap<String, Any>()
                    data["reference"] = reference
                    webView.callJs("reference_page.init", data)
                }
                .subscribe({ dismissDialog() }, { showErrorAndFinish(it) })

        submitRelativeLayout.prepareControls()

        // init media
        when (reference.mediaType) {
            MediaType2.video -> playVideo()
            MediaType2.audio -> {
                submitRelativeLayout.bindAudio(reference.mediaUrl, audioPlayer, webView)
                videoView.visibility = View.GONE
            }
            else -> videoView.visibility = View.GONE
        }
        // This constant is ignored by renderContent.
        return "OK"
    }

    private fun playVideo() {
        videoView.visibility = View.VISIBLE
        // Video attachments are assumed to carry a URL; a null URL makes !! throw.
        videoView.playMedia(reference.mediaUrl!!)
    }

    override fun onPause() {
        // The page is told it is inactive before audio and video are paused.
        webView.sendEvent("page.inactive", HashMap<String, Any>())
        // release video playback
        Jzvd.releaseAllVideos()
        audioPlayer.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The web view goes back to its index page before audio is stopped and every video player
        // is released. Passing null as the URL to clearSavedProgress clears the saved progress
        // without naming a single video.
        webView.loadIndexPage()
        audioPlayer.stop()
        // release video playback
        Jzvd.releaseAllVideos()
        Jzvd.clearSavedProgress(this, null)
        super.onDestroy()
    }

}
