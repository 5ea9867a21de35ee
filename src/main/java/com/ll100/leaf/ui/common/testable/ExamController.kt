/*
 * Drives one page of a spoken homework paper as a fragment. It renders the page's elements into a
 * content layout and steps a speaking panel through a queue of presenter modes. prepareStages
 * clears old recordings and answers, asks for recording and storage permissions, and then fills
 * the queue. beginModes starts the queue, and playNext advances it until the evaluator takes over
 * with the collected media files. switchMode is where modes change, and isPristine decides whether
 * leaving the page needs confirmation, which also wipes its answers and recordings.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.Message
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.vendor.speech.SkEgnEngine
import com.tt.SkEgnManager
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.util.HashMap
import java.util.LinkedList

@VersionTag(R.layout.fragment_testpaper_dialog_page)
open class ExamController : BaseFragment(), Toggleable {
    val questionSpeakablePanel: QuestionSpeakablePanel by bindView(R.id.test_paper_page_speakable_view)

    val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content_layout)

    var isPreview: Boolean = false
    var isFinished: Boolean = false
    var pageIndex: Int = 0
    /**
     * Index into presenter.pages. It stays -1 until readArguments reads it from the arguments
     * bundle.
     */
    open var position: Int = -1
    private var currentMode: SpeakablePresenter? = null
    /**
     * The head is the mode now playing, and playNext removes it before moving on.
     */
    private val pendingModes: MutableList<SpeakablePresenter> = LinkedList()
    /**
     * Maps a Long key to a recording's file path. clearMediaFiles deletes the files before
     * emptying the map, and the evaluator receives this same map.
     */
    val mediaFiles: MutableMap<Long, String> = HashMap()
    /**
     * Becomes false once beginModes starts the queue. While it is true, observeEnabled lets the
     * user leave without asking.
     */
    var isPristine = true

    private val disposables = CompositeDisposable()
    val mediaPlayer = AudioPlayer()

    /**
     * Throws if the page at position is not a PendingEntry, so position must already point at one.
     */
    val currentPage: PendingEntry
        get() {
            return (presenter.pages[position] as? PendingEntry)!!
        }

    lateinit var containerActivity : HomeworkAnswerActivity
    lateinit var presenter: QuestionPresenter

    companion object {
        /**
         * The context must be a HomeworkAnswerActivity or the cast throws. Only position goes into
         * the arguments bundle; the other flags are set directly on the instance.
         */
        fun newInstance(position: Int, context: Context, preview: Boolean, finished: Boolean, pageIndex: Int): ExamController {
            val item = ExamController()
            item.containerActivity = context as HomeworkAnswerActivity
            item.arguments = bundleOf("position" to position)
            item.isPreview = preview
            item.isFinished = finished
            item.pageIndex = pageIndex
            return item
        }
    }

    private fun restartWithMode(mode: SpeakablePresenter) {
        // Stops audio left playing by the previous stage before the next mode takes the panel.
        mediaPlayer.pause()
        switchMode(mode)
    }

    fun showCompletion() {
        switchMode(PlaybackPresenter())
    }

    /**
     * Called when a stage ends. It drops the head of the queue and starts the next mode, and once
     * the queue is empty it hands the page to SpeakableQuestionEvaluator with the recordings so
     * far. Example: with four queued modes, beginModes plays the first, the first three calls
     * start modes two to four, and the fourth call reaches the evaluator.
     */
    open fun playNext() {
        pendingModes.remove(pendingModes.first())
        val mode = pendingModes.firstOrNull()
        if (mode != null) {
            restartWithMode(mode)
        } else {
            val storageDir = hostActivity().preferences.recordingDir
            switchMode(SpeakableQuestionEvaluator(mediaFiles, currentPage, presenter, storageDir, this, pageIndex))
        }
    }

    /**
     * Stale recordings and answers are cleared first, then permissions are requested, and the
     * queue is built only after the permission step emits.
     */
    fun prepareStages(): Observable<Any> {
        return Observable.just(0)
                .doOnNext { clearMediaFiles(); clearAnswers() }
                .flatMap { requestPermissions() }
                .flatMap { buildStages() }
    }

    /**
     * The Handler is created inside the subscribe block, so messages are handled on the
     * subscribing thread's looper. The stream never completes on its own.
     */
    fun initSpeechEngine(): Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> {
            emitter ->
            val handler = object : Handler() {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)

                    // 1 and 3 report a ready engine, 2 a failed initialisation
                    when (msg.what) {
                        1 -> emitter.onNext(true)
                        2 -> emitter.onError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
                        3 -> emitter.onNext(true)
                    }
                }
            }

            SkEgnManager.getInstance(hostActivity()).initEngine("cloud", handler)
        })
    }

    /**
     * onDestroy ends the mode for good, unlike the onPause that switchMode sends. Clearing the
     * field keeps a later switchMode from pausing the destroyed mode.
     */
    fun releaseCurrentMode() {
        currentMode?.onDestroy(this)
        currentMode = null
    }

    /**
     * Does nothing with an empty queue. Otherwise it marks the page as touched, so leaving needs
     * confirmation, and starts the first mode.
     */
    fun beginModes() {
        if (!pendingModes.isEmpty()) {
            isPristine = false
            containerActivity.initPagerState()
            switchMode(pendingModes.first())
        }
    }

    override fun observeEnabled(): Observable<Boolean> {
        if (isPristine) {
            return Observable.just(true)
        } else {
            // Only a result of 0 maps to true through ZeroCheck; the reset below runs only when
            // the user confirms.
            return containerActivity.confirm("是否放弃该题？", " 放弃后将不保存", "确定", "取消")
                    .map(ZeroCheck)
                    .doOnNext {
                        // A confirmed leave undoes beginModes: paging returns, the page counts as
                        // untouched, and its answers, recordings and mode are discarded.
                        if (it) {
                            containerActivity.enablePaging()
                            isPristine = true
                            clearAnswers()
                            clearMediaFiles()
                            releaseCurrentMode()
                        }
                    }
        }
    }

    override fun checkCompletion() {
        super.checkCompletion()

        // Input count is compared with question count. Example: three questions with two inputs
        // lead to the playback presenter instead of the status updater.
        val inputs = presenter.getInputsForQuestions(currentPage.questions)
        if (inputs.size == currentPage.questions.size) {
            switchMode(SpeakableStatusUpdater())
        } else {
            showCompletion()
        }
    }

    override fun onSuspend() {
        super.onSuspend()
        releaseCurrentMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the current mode, releases the speech engine and disposes any subscriptions
        // held in disposables.
        releaseCurrentMode()
        SkEgnEngine(hostActivity()).release()
        disposables.dispose()
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer.pause()
    }

    override fun readArguments() {
        super.readArguments()
        // The bundle default is 0 here, not the field's -1. presenter comes from the activity set
        // in newInstance, so newInstance must run first.
        val arguments = arguments!!
        position = arguments.getInt("position", 0)
        presenter = containerActivity.presenter
    }

    override fun renderContent() {
        contentLayout.removeAllViews()
        // Views are added in a posted block so that contentLayout has been measured and
        // measuredWidth is usable for text layout.
        contentLayout.post {
            for (pentry in currentPage.entries) {
                val tappableContent = TextStyle(17f, contentLayout.measuredWidth, pentry.id, ContextCompat.getColor(hostActivity(), R.color.testable_text_color))
                if (pentry.isQuestion) {
                    val questionContentView = QuestionContentView(hostActivity(), null)
                    // Question views are sized from the screen width, while explanation text uses
                    // the layout's measured width.
                    val props = QuestionProps(17f, ScreenUtils.getScreenWidth(hostActivity()), pentry.question!!, pentry.questionNo, presenter, pentry.id, ContextCompat.getColor(hostActivity(), R.color.testable_text_color), isFinished, isPreview)
                    val answerView = QuestionAnswerView(hostActivity())

                    questionContentView.bindProps(props)
                    contentLayout.addView(questionContentView)

                    // If bindProps returns null, no answer view is added for that question.
                    answerView.bindProps(props, pentry.questionScore!!)?.let {
                        contentLayout.addView(it)
                    }

                } else if (pentry.type === ElementType2.suite) {
                    addFormattedContent(pentry.suite!!.formattedContent, tappableContent)
                } else {
                    addFormattedContent(pentry.formattedContent, tappableContent)
                }
            }
        }
    }

    /**
     * Replaces any earlier queue, in element order. A suite may add its audio. A question adds
     * optional opening audio, its answer stage, then optional closing audio. Media stages are
     * queued only when both URL and duration are present. Example: a suite with media followed by
     * one question with both audios yields four modes.
     */
    fun buildStages(): Observable<Any> {
        pendingModes.clear()
        for (g in currentPage.entries) {
            if (g.isSuite && g.suite!!.mediaUrl != null && g.suite!!.mediaDuration != null) {
                pendingModes.add(SuiteMediaStage(g))
            }
            if (g.isQuestion) {
                val question = g.question!!
                if (question.beginMediaUrl != null && question.beginMediaDuration != null) {
                    pendingModes.add(AudioPage(g))
                }
                pendingModes.add(AnswerPreparationState(g))
                if (question.finishMediaUrl != null && question.finishMediaDuration != null) {
                    pendingModes.add(MediaPage(question.finishMediaUrl!!, question.finishMediaDuration!!.toDouble()))
                }
            }
        }
        return Observable.just(0)
    }

    /**
     * Emits 1 after a grant or 2 after a denial and completes either way, so prepareStages reaches
     * buildStages in both cases. On a grant the speech engine is started separately, and its
     * failure is shown through alert rather than through this stream.
     */
    fun requestPermissions(): Observable<Any> {
        return Observable.create(ObservableOnSubscribe<Any> {
            subscriber ->
            AndPermission.with(this)
                    .runtime()
                    .permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                    .onGranted { initSpeechEngine().subscribe({}, { e -> alert(e) }); subscriber.onNext(1); subscriber.onComplete() }
                    .onDenied(PermissionDeniedAction(subscriber))
                    .start()
        })
    }

    fun clearMediaFiles() {
        for (entry in mediaFiles) {
            FileUtils.deleteFileAt(entry.value)
        }
        mediaFiles.clear()
    }

    fun clearAnswers() {
        // Removes only the current page's entries from the presenter's userInputs, keyed by
        // questionInputId.
        val inputs = presenter.getInputsForQuestions(currentPage.questions)
        for (b in inputs) {
            presenter.userInputs.remove(b.questionInputId)
        }
    }

    fun resetToStart() {
        // Returns the panel to the status updater and unlocks paging without clearing answers or
        // recordings.
        switchMode(SpeakableStatusUpdater())
        containerActivity.enablePaging()
        isPristine = true
    }

    fun addFormattedContent(formattedContent: List<FormattedPart>, props: TextStyle) {
        val bilingalBlockView = ExplanationView(hostActivity())
        bilingalBlockView.bind(formattedContent, props)
        contentLayout.addView(bilingalBlockView)
    }

    fun dispatchEntrySelected(element: PaperElement?) {
        // A null element is sent as id -1.
        dispatchEvent(ElapsedTime(element?.id ?: -1L))
    }

    fun showQuestion(question: Question) {
        switchMode(QuestionRecorder(question, hostActivity().preferences.recordingDir))
    }

    /**
     * Sends the event to each question and explanation view and skips other children, such as
     * answer views.
     */
    fun dispatchEvent(event: ElapsedTime) {
        for (i in 0 until contentLayout.childCount) {
            val childView = contentLayout.getChildAt(i)
            if (childView is QuestionContentView) {
                childView.dispatchEvent(event)
            }
            if (childView is ExplanationView) {
                childView.dispatchEvent(event)
            }
        }
    }

    /**
     * The outgoing mode gets onPause, not onDestroy. The incoming one is bound to the panel before
     * applyTheme runs.
     */
    fun switchMode(mode: SpeakablePresenter) {
        currentMode?.onPause(this)
        currentMode = mode
        currentMode!!.panel = questionSpeakablePanel
        currentMode!!.applyTheme(this)
    }

    inner class PermissionDeniedAction(val subscriber: ObservableEmitter<Any>) : Action<List<String>> {
        /**
         * Reports the denial as 2 and completes the stream, then shows an alert.
         */
        override fun onAction(permissions: List<String>) {
            subscriber.onNext(2)
            subscriber.onComplete()
            alert(Exception("请重启应用开启权限"))
        }
    }
}
