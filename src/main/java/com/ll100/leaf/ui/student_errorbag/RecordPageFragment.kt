/*
 * Shows one answer record from a paged error-question list inside a host RecordPageActivity.
 * readArguments takes the position, the shared page list and the schoolbook, and initPage then
 * fetches the record at that position and rebuilds the question views inside parentLayout. A
 * detail panel below slides open and closed and receives audio clips whose missing end times are
 * filled in by loading each url's duration one after another. The presenter's player drives an
 * audio control panel when the record's suite is audio. Removing the question goes through a
 * confirmation dialog and a deletion request, and success switches the fragment to read-only.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import kotterknife.bindView
import cn.jzvd.Jzvd
import com.ll100.bang_english.R
import com.ll100.leaf.base.PageList
import com.ll100.leaf.client.ErrorbagRecordDeletion
import com.ll100.leaf.d.placeholder.ReminderPlaceholder
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.BooleanState
import com.ll100.leaf.ui.common.testable.QuestionContentView
import com.ll100.leaf.ui.common.testable.QuestionOptionItemView
import com.ll100.leaf.ui.common.testable.QuestionPresenter
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionSuiteView
import com.ll100.leaf.ui.common.testable.SuiteVideoView
import com.ll100.leaf.ui.common.testable.Testable as TestableEvent
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.utils.update
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import java.util.HashMap

@VersionTag(R.layout.fragment_record_page)
class RecordPageFragment : BaseFragment() {
    /**
     * The list object belongs to the host activity and is taken from it in readArguments, so pages
     * of the same activity share it.
     */
    lateinit var errorbagRecordPaginations: PageList<AnswerRecord>
    /**
     * Stays -1 until readArguments replaces it with the "position" argument, which defaults to 0.
     */
    var position = -1
    lateinit var testPaperView: RecordPageActivity
    lateinit var presenter: QuestionPresenter
    internal lateinit var questionContentView: QuestionContentView
    lateinit var schoolbook: Schoolbook
    val audioControlPanelView by bindView<AudioControlPanelView>(R.id.record_source_audio)
    val recordDetailView by bindView<RecordDetailView>(R.id.record_detail_view)
    val parentLayout by bindView<LinearLayout>(R.id.record_parent_layout)
    private var answerInputs: List<UserInput> = arrayListOf()
    /**
     * Decides whether refreshRemoveButton shows the remove button or the text view instead; this
     * fragment sets it to true only after a successful removal.
     */
    private var readOnly = false

    /**
     * The tag on detailLayout records the panel state: 100 means closed and 200 means open. Each
     * click reads the tag inside post, so the heights it uses come after the layout pass that
     * making contentLayout visible triggers.
     */
    private fun toggleDetailLayout() {
        recordDetailView.detailLayout.tag = 100
        recordDetailView.detailLayout.setOnClickListener {
            // Read before post, so this is the height before that layout pass; the closing branch
            // uses it.
            val weight = recordDetailView.height
            recordDetailView.contentLayout.visibility = View.VISIBLE
            recordDetailView.post {
                if (recordDetailView.detailLayout.tag == 100) {
                    recordDetailView.translationY = 0f
                    recordDetailView.detailOpenText.text = "关闭题目详解"

                    recordDetailView.detailLayout.tag = 200
                    // Bottom padding equal to the open panel's height keeps the question content
                    // from sitting behind the panel.
                    parentLayout.setPadding(0, 0, 0, recordDetailView.height)
                    // Tells the direct QuestionContentView and QuestionOptionItemView children
                    // that the panel is now open.
                    dispatchPlayerEvent(BooleanState(true))
                    //打开
                    val openAnim = AnimationUtils.loadAnimation(activity, R.anim.pop_enter_anim)
                    recordDetailView.startAnimation(openAnim)
                } else {
                    parentLayout.setPadding(0, 0, 0, 0)
                    recordDetailView.detailOpenText.text = "打开题目详解"
                    // Pushes the panel down so only its header strip stays visible; for example, a
                    // height of 600 and a header of 80 give a translationY of 520.
                    recordDetailView.translationY = weight.toFloat() - recordDetailView.detailLayout.height.toFloat()
                    recordDetailView.detailLayout.tag = 100
                    dispatchPlayerEvent(BooleanState(false))

                    //关闭
                    val closeAnim = AnimationUtils.loadAnimation(activity, R.anim.pop_exit_anim)
                    recordDetailView.startAnimation(closeAnim)
                }
            }
        }
    }

    /**
     * Runs again after a successful removal, so the same record's panel swaps the button for the
     * text view.
     */
    private fun refreshRemoveButton(record: AnswerRecord) {
        if (readOnly) {
            recordDetailView.removeButtton.visibility = View.GONE
            recordDetailView.removeTextView.visibility = View.VISIBLE
        } else {
            recordDetailView.removeButtton.visibility = View.VISIBLE
            recordDetailView.removeTextView.visibility = View.GONE
            recordDetailView.removeButtton.setOnClickListener(RemoveClickListener(record))
        }
    }

    /**
     * Builds a dialog that can't be dismissed by tapping outside it, so only the two buttons close
     * it.
     */
    inner class RemoveClickListener(private val record: AnswerRecord) : View.OnClickListener {

        override fun onClick(v: View?) {
            val alertAreYouSure = AlertDialog.Builder(baseActivity)
            alertAreYouSure.setCancelable(false)
            alertAreYouSure.setMessage("确定要将错题移出错题袋")

            alertAreYouSure.setPositiveButton("确定", RemoveConfirmListener())
            alertAreYouSure.setNegativeButton("取消", CancelClickListener)
            baseActivity.showAlertDialog(alertAreYouSure)
        }

        /**
         * Disables the button before the request so repeated taps can't send a second deletion
         * while one is running.
         */
        inner class RemoveConfirmListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                baseActivity.showProgress("正在移除")
                recordDetailView.removeButtton.isEnabled = false
                baseActivity.request(ErrorbagRecordDeletion().also {
                    it.initEndpoint()
                    it.setSchoolbook(schoolbook)
                    // The deletion carries only this record's question id, scoped to the
                    // fragment's schoolbook.
                    it.setQuestionIds(listOf(record.question.id))
                }).observeOn(AndroidSchedulers.mainThread()).doFinally(RemoveCompleteAction()).subscribe(RemoveSuccessConsumer(), RemoveErrorConsumer())
            }

            /**
             * Attached with doFinally, so it runs after either success or error and always
             * re-enables the button and dismisses the progress dialog.
             */
            inner class RemoveCompleteAction : Action {
                override fun run() {
                    recordDetailView.removeButtton.isEnabled = true
                    baseActivity.dismissDialog()
                }
            }

            /**
             * The button is hidden here even though doFinally re-enables it afterwards. The
             * ReminderPlaceholder event lets other subscribers on the default EventBus react to
             * the removal.
             */
            inner class RemoveSuccessConsumer : Consumer<String> {

                override fun accept(t: String?) {
                    setReadOnly(true)
                    refreshRemoveButton(record)
                    EventBus.getDefault().post(ReminderPlaceholder())
                }
            }

            inner class RemoveErrorConsumer : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    baseActivity.showError(t)
                }
            }
        }
    }

    /**
     * Does nothing itself; the dialog's own button handling closes it.
     */
    object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * Returns the suite only when its media type is audio and it has a media url; a video suite or
     * a missing url gives null, which hides the audio panel.
     */
    fun findAudioSuite(record: AnswerRecord): Suite? {
        val suite = record.questionSuite

        return if (suite?.mediaType == MediaType2.audio) {
            if (suite.mediaUrl == null) null else suite
        } else {
            null
        }
    }

    fun setReadOnly(t: Boolean) {
        readOnly = t
    }

    /**
     * Pauses rather than stops, so both players keep their position when the page becomes visible
     * again.
     */
    override fun onPageInvisible() {
        super.onPageInvisible()
        recordDetailView.audioPlayer.pause()
        presenter.player.pause()

        Jzvd.releaseAllVideos()
    }

    /**
     * Stops both players and releases every Jzvd video so nothing keeps playing after the views
     * are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recordDetailView.audioPlayer.stop()
        presenter.player.stop()

        Jzvd.releaseAllVideos()
    }

    /**
     * In initPage the num argument is renderProps.maxWidth.
     */
    fun addSuiteView(suite: Suite, num: Int) {
        val suiteVideoView = SuiteVideoView(baseActivity)
        suiteVideoView.bindSuite(suite, num)

        parentLayout.addView(suiteVideoView)
    }

    override fun readArguments() {
        // The default position is 0, and the record list is shared with the host activity the
        // fragment is attached to.
        position = arguments!!.getInt("position", 0)
        // Throws ClassCastException if the fragment is attached to any other activity type.
        testPaperView = activity as RecordPageActivity
        errorbagRecordPaginations = testPaperView.errorbagRecordPaginations
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
    }

    /**
     * Depends on position, errorbagRecordPaginations and schoolbook already being set by
     * readArguments.
     */
    override fun initPage() {
        recordDetailView.contentLayout.visibility = View.GONE
        recordDetailView.detailOpenText.text = "打开题目详解"

        presenter = QuestionPresenter(baseActivity)

        // Wrapping the fetch in a subscriber means an exception thrown while the fetch call runs
        // synchronously goes to the error consumer and is shown.
        Observable.just("OK")
                .subscribe(Consumer<String> {
                    errorbagRecordPaginations.fetch(position, 0L) { record ->
                        val question = record.question
                        val questionSuite = record.questionSuite
                        val interpretation = record.interpretation
                        // The interpretation is built before it becomes the presenter's session.
                        interpretation.build()
                        answerInputs = record.answerInputs

                        presenter.pagingEnabled = false
                        presenter.autoAdvance = true
                        presenter.inputEnabled = true
                        // Only a non-null suite is registered with the evaluator.
                        questionSuite?.let { suite -> presenter.evaluator.add(suite) }

                        // The saved inputs are keyed by questionInputId so the presenter can look
                        // up the answer for each input of the question.
                        val userInputs = hashMapOf<Long, UserInput>()
                        for (userInput in answerInputs) {
                            userInputs.update(userInput.questionInputId, userInput)
                        }
                        presenter.userInputs = userInputs

                        presenter.session = interpretation

                        // Views from an earlier fetch are cleared first. Building inside post
                        // waits for layout so that measuredWidth is not zero.
                        parentLayout.removeAllViews()
                        parentLayout.post {
                            val renderProps = QuestionProps(
                                    17f,
                                    parentLayout.measuredWidth,
                                    question,
                                    question.suitePosition,
                                    presenter,
                                    record.question.id,
                                    ContextCompat.getColor(baseActivity, R.color.testable_text_color),
                                    false,
                                    true)

                            // The views are added in this order: video suite, suite view unless
                            // hidden, question content, solution copy, then the options for select
                            // and boolean questions.
                            if (questionSuite != null && questionSuite.mediaType == MediaType2.video) addSuiteView(questionSuite, renderProps.maxWidth)
                            // Besides loading durations, this wires the detail toggle and remove
                            // button, so each fetch rewires them for the current record.
                            loadQuestionDurations(renderProps, record)
                            questionSuite?.let {
                                // A hidden suite adds no suite view, but its video view may
                                // already have been added above.
                                if (questionSuite.hide) return@let
                                val questionSuiteView = QuestionSuiteView(baseActivity, renderProps)
                                questionSuiteView.bindQuestionSuite(questionSuite)
                                parentLayout.addView(questionSuiteView)
                            }


                            questionContentView = QuestionContentView(baseActivity, null)
                            questionContentView.bindProps(renderProps)
                            parentLayout.addView(questionContentView)


                            // Only direct children are matched, so the solution copy wrapped by
                            // addPanelCopy is not played.
                            for (index in 0 until parentLayout.childCount) {
                                val child = parentLayout.getChildAt(index)
                                if (child is QuestionContentView) {
                                    child.playAll()
                                }
                            }

                            if (question.formattedSolution != null) {
                                addPanelCopy(renderProps)
                            }

                            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                                for (option in question.options) {
                                    val optionView = QuestionOptionItemView(baseActivity)
                                    optionView.bind(option, renderProps)
                                    parentLayout.addView(optionView)
                                }
                            }
                        }

                        // Runs outside post, so the audio panel is set up before the question
                        // views are built.
                        setCurrentRecord(record)
                    }
                }, Consumer<Throwable> { t ->
                    baseActivity.showError(t)
                })
    }

    fun setCurrentRecord(record: AnswerRecord) {
        val audioSuite = findAudioSuite(record)
        val audio = presenter.player

        // A record with no usable audio suite hides the control panel entirely.
        if (audioSuite == null) {
            audioControlPanelView.visibility = View.GONE
        } else {
            audioControlPanelView.visibility = View.VISIBLE
            onPlayerStateChanged(audio.state)

            // Progress is restored only while the shared player is playing or paused; any other
            // state resets the bar.
            if (arrayListOf(PlaybackState.PLAYING, PlaybackState.PAUSED).contains(audio.state)) {
                audioControlPanelView.updateProgress(audio.duration, audioSuite.mediaDuration?.toDouble() ?: audio.position)
            } else {
                audioControlPanelView.resetProgress()
            }
            // Subscribes to the player's time and state events for this suite before binding the
            // panel to it.
            bindPlayerProgress(audio, audioSuite)
            audioControlPanelView.bind(audioSuite, presenter)
        }
    }

    /**
     * Reaches only direct children of parentLayout; views nested inside the solution wrapper get
     * no event.
     */
    fun dispatchPlayerEvent(event: TestableEvent) {
        for (index in 0 until parentLayout.childCount) {
            val child = parentLayout.getChildAt(index)
            if (child is QuestionContentView) {
                child.dispatchEvent(event)
            }
            if (child is QuestionOptionItemView) {
                child.onStatusEvent(event)
            }
        }
    }

    /**
     * The bar's total is read on each update. If mediaDuration is null, the total is the player's
     * duration at that moment.
     */
    fun bindPlayerProgress(audio: AudioPlayer, suite: Suite) {
        val duration = suite.mediaDuration
        // The total is read on each update. If mediaDuration is null, it is the player duration at
        // that moment.
        PlayerEvents.observeTimeUpdate(audio).subscribe(Consumer<Double> {
            val totalDuration = suite.mediaDuration?.toDouble() ?: audio.duration
            audioControlPanelView.updateProgress(it, totalDuration)
            // playback past the suite's own duration rewinds to the start
            if (duration != null && it > duration) {
                audio.pause()
                audio.seekTo(0.0)
                audioControlPanelView.updateProgress(0.0, totalDuration)
            }
        })

        PlayerEvents.observeEvents(audio)
                .subscribe(Consumer<PlaybackState> {
                    onPlayerStateChanged(it)
                }, Consumer<Throwable> { t -> baseActivity.showError(t) })
    }

    /**
     * Any state other than these three leaves the controls as they are.
     */
    fun onPlayerStateChanged(event: PlaybackState) {
        if (event == PlaybackState.PLAYING) {
            audioControlPanelView.showPlayingControls()
        } else if (event == PlaybackState.PAUSED) {
            audioControlPanelView.showPausedControls()
        } else if (event == PlaybackState.ENDED) {
            audioControlPanelView.showPendingControls()
        }
    }

    /**
     * Works on a clone with numberText cleared, so the solution shows no question number and the
     * main props stay unchanged. The LinearLayout wrapper keeps this view out of the child loops
     * that match QuestionContentView.
     */
    private fun addPanelCopy(renderProps: QuestionProps) {
        val wrapper = LinearLayout(baseActivity)
        val questionContentView = QuestionContentView(baseActivity, null)
        val panelProps = renderProps.clone().also {
            it.numberText = null
        }
        questionContentView.bindSolution(panelProps)
        wrapper.addView(questionContentView)
        parentLayout.addView(wrapper)
    }

    /**
     * The toggle and remove button are wired even when the record has no audio clips.
     */
    private fun loadQuestionDurations(renderProps: QuestionProps, record: AnswerRecord) {
        toggleDetailLayout()
        refreshRemoveButton(record)
        recordDetailView.translationY = 0f
        recordDetailView.showCorrectAnswer(renderProps)

        val items = buildAudioItems(record)
        // With no clips, bindItems is never called for this record.
        if (items.isEmpty()) return

        // distinct means each url is loaded once even if several clips share it.
        val urls = items.map { it.audioUrl }.distinct()
        // Starting with 1 lets the first url through zip at once. For three urls, url1 pairs with
        // that first value, url2 waits for the emission url1's loader sends, and url3 waits for
        // url2's, so loads never overlap.
        val completion = BehaviorSubject.createDefault(1)
        // create a observable for list of urls to load duration
        // each finished load emits on completion, which lets the next url through
        Observable.zip(Observable.fromIterable(urls), completion, UrlIndexCombiner)
                .concatMap(DurationLoader(completion))
                .reduce(HashMap<String, Double>(), DurationMapCombiner)
                .subscribe(Consumer<HashMap<String, Double>> {
                    for (clip in items) {
                        // Only clips with no end time take the loaded duration; the finish clip
                        // keeps its preset end.
                        if (clip.endTime == null) clip.endTime = it[clip.audioUrl]
                    }
                    // Keeps clips longer than three seconds: a clip from 0 to 2.5 is dropped and
                    // one from 0 to 4 is kept.
                    val bookedFilter = items.filter { it.endTime!! - it.startTime > 3 }
                    recordDetailView.bindItems(bookedFilter) { error -> baseActivity.showError(error) }
                }, Consumer<Throwable> { t -> baseActivity.showErrorAndFinish(t) })
    }


    /**
     * Each url gets its own player. The duration read once the source is prepared is used as the
     * full length, and the player is stopped before the next url is released.
     */
    class DurationLoader(private val completion: BehaviorSubject<Int>) : Function<String, ObservableSource<Pair<String, Double>>> {

        override fun apply(url: String): ObservableSource<Pair<String, Double>> {
            // Each url gets its own player. The duration read once the source is prepared is used
            // as the full length, and the player is stopped before the next url is released.
            val audio = AudioPlayer()
            return audio.prepareSource(Uri.parse(url.toString()))
                    .map {
                        val duration = audio.duration
                        audio.stop()
                        completion.onNext(1)
                        Pair(url.toString(), duration)
                    }
        }
    }

    /**
     * Adds each pair to the one seed map and returns that same map, so the reduce ends with a
     * url-to-duration map.
     */
    object DurationMapCombiner : BiFunction<HashMap<String, Double>, Pair<String, Double>, HashMap<String, Double>> {
        override fun apply(result: HashMap<String, Double>, pair: Pair<String, Double>): HashMap<String, Double> {
            result[pair.first] = pair.second
            return result
        }
    }

    /**
     * Drops the completion value; it only paces when each url moves on.
     */
    object UrlIndexCombiner : BiFunction<String, Int, String> {
        override fun apply(url: String, index: Int): String {
            return url
        }
    }

    /**
     * Numbers the clips: 1 for the opening media, 2 plus the index for each answer input with
     * audio, and 99 for the closing media. For example, inputs with audio at indices 0 and 2 get 2
     * and 4.
     */
    fun buildAudioItems(record: AnswerRecord): List<AudioClip> {
        val question = record.question
        val items = mutableListOf<AudioClip>()

        val beginMediaUrl = question.beginMediaUrl
        if (beginMediaUrl != null) {
            items.add(AudioClip(1, 0.0, null, beginMediaUrl))
        }

        val answerInputs = record.answerInputs
        // When there are no answer inputs the range is 0..-1, so the loop does not run.
        for (i in 0..(answerInputs.size - 1)) {
            val input = answerInputs[i]
            if (input.answerAudioUrl != null) {
                items.add(AudioClip(2 + i, 0.0, null, input.answerAudioUrl!!))
            }
        }

        val finishMediaUrl = question.finishMediaUrl
        val finishMediaDuration = question.finishMediaDuration
        // The closing clip is added only when both its url and duration exist, and it is the only
        // clip whose end time is set in advance.
        if (finishMediaUrl != null && finishMediaDuration != null) {
            items.add(AudioClip(99, 0.0, finishMediaDuration.toDouble(), finishMediaUrl))
        }

        return items
    }

    /**
     * Passes position and schoolbook through the arguments bundle; readArguments later sets
     * testPaperView again from the attached activity.
     */
    companion object FACTORY {
        fun newInstance(position: Int, context: Context, schoolbook: Schoolbook): RecordPageFragment {
            val fragment = RecordPageFragment()
            fragment.testPaperView = context as RecordPageActivity

            fragment.arguments = bundleOf(
                    "position" to position,
                    "schoolbook" to schoolbook
            )
            return fragment
        }
    }
}
