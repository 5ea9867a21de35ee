/*
 * Shows one paper element and a student's recorded answer so a teacher can check homework, with
 * optional playback of the student's answer audio. newInstance packs the element, answer sheet,
 * student name and suite into the fragment's arguments. readArguments unpacks them, fills the
 * header, calls renderQuestions, and sets up audio only when the question's answer is audio.
 * renderQuestions seeds a presenter with the sheet's inputs and adds views once layout gives a
 * width. Audio clicks go through the swappable onAudioClick: the first click runs audioLoader, and
 * later player state events rebind the click to pause, resume or reload.
 */
package com.ll100.leaf.ui.teacher_homework

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.annotation.VersionTag
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperAttempt as AnswerSheet
import com.ll100.leaf.model.ElementType2 as ElementType
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.PaperElement as TestPaperEntry
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExplanationView
import com.ll100.leaf.ui.common.testable.OptionGroupView
import com.ll100.leaf.ui.common.testable.QuestionAnswerView
import com.ll100.leaf.ui.common.testable.QuestionContentView
import com.ll100.leaf.ui.common.testable.QuestionPresenter
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionSuiteView
import com.ll100.leaf.ui.common.testable.TextAreaView
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.ui.common.testable.addTo
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.utils.update
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@VersionTag(R.layout.fragment_teacher_homework_check)
class HomeworkCheckFragment : BaseFragment() {
	/**
	 * Both are assigned in readArguments; reading them before that throws, because they are
	 * lateinit.
	 */
	lateinit var entry: TestPaperEntry
	lateinit var answerSheet: AnswerSheet
	/**
	 * Comes from the arguments and may be null; a non-null suite whose hide flag is false adds a
	 * suite view under a question.
	 */
	var suite: Suite? = null
		private set

	val nameTextView: TextView by bindView(R.id.check_name_text)
	val scoreTextView: TextView by bindView(R.id.check_score_text)
	val audioPlayerLayout: RelativeLayout by bindView(R.id.homework_check_player_layout)
	val progressBar: CircularProgressBar by bindView(R.id.homework_check_progress_bar)
	val audioButton: ImageButton by bindView(R.id.homework_check_image_button)
	val withoutAudioText: TextView by bindView(R.id.homework_without_audio_text)
	val checkAudioLayout: LinearLayout by bindView(R.id.homework_check_audio_layout)
	val contentLayout: LinearLayout by bindView(R.id.homework_content_layout)

	/**
	 * Holds the player's prepare and event subscriptions; it is cleared in each preparePlayer call
	 * and disposed in onDestroy.
	 */
	private val disposables = CompositeDisposable()
	// Action of the audio button; replaced whenever the playback state changes
	private var onAudioClick: () -> Unit = {}
	/**
	 * Stays a no-op unless setupAudio gets a non-null URL; after that, each call prepares a
	 * brand-new player for that URL.
	 */
	private var audioLoader: () -> Unit = {}
	/**
	 * Assigned only in preparePlayer, so onDestroy must check isInitialized before pausing.
	 */
	lateinit var audioPlayer: AudioPlayer

	companion object {
		fun newInstance(questionEntry: TestPaperEntry, answerSheet: AnswerSheet, workathonerName: String?, suite: Suite?): HomeworkCheckFragment {
			val fragment = HomeworkCheckFragment()
			val bundle = bundleOf(
				"questionEntry" to questionEntry,
				"answerSheet" to answerSheet,
				"workathonerName" to workathonerName
			)
			// The suite is stored under its own key, and a null suite reads back as null in
			// readArguments.
			bundle.putSerializable("suite", suite)
			fragment.arguments = bundle
			return fragment
		}
	}

	fun renderQuestions() {
		val presenter = QuestionPresenter(activity()).apply {
			pagingEnabled = false
			autoAdvance = true
			inputEnabled = true
			// Inputs are keyed by questionInputId so the presenter can look up the student's
			// answer for each input.
			val inputsById = HashMap<Long, UserInput>()
			for (input in answerSheet.userInputs) {
				inputsById.update(input.questionInputId, input)
			}
			userInputs = inputsById
		}

		// The interpretation is asserted non-null and is built before it becomes the presenter's
		// session.
		val interpretation = answerSheet.interpretation!!
		interpretation.build()
		presenter.session = interpretation

		// Posting defers the work until contentLayout has been measured, so the width is known;
		// for example, a measuredWidth of 1080 px with dip(20) = 60 px at density 3 gives
		// contentWidth 1020.
		contentLayout.post {
			val contentWidth = contentLayout.measuredWidth - activity().dip(20)
			val style = TextStyle(
				17f,
				contentWidth,
				-1L,
				ContextCompat.getColor(activity(), R.color.testable_text_color)
			)
			// The branches are: a question gets full question views, a suite element shows the
			// suite's formatted content, and any other element shows its own formatted content.
			if (entry.isQuestion) {
				val contentView = QuestionContentView(activity(), null)
				val questionNo = entry.questionNo
				val question = entry.question!!
				val props = QuestionProps(
					17f,
					contentWidth,
					question,
					questionNo,
					presenter,
					entry.id,
					ContextCompat.getColor(activity(), R.color.testable_text_color),
					true,
					true
				)

				contentView.bindProps(props)
				contentLayout.addView(contentView)

				// The option views are added only for select and boolean questions.
				if (question.type === QuestionType.select || question.type === QuestionType.boolean) {
					val questionOptionView = OptionGroupView(activity())
					questionOptionView.bindProps(props)
					contentLayout.addView(questionOptionView)
				}

				if (question.type === QuestionType.textarea) {
					val textAreaView = TextAreaView(
						context = activity(),
						props = props
					)
					textAreaView.setup()
					// Turning off focus on touch keeps the student's text from being edited in
					// this view.
					textAreaView.textArea.isFocusableInTouchMode = false
					contentLayout.addView(textAreaView)
				}

				val answerView = QuestionAnswerView(activity())
				// bindProps can return null, and in that case no answer view is added;
				// questionScore is asserted non-null.
				answerView.bindProps(props, entry.questionScore!!)?.let {
					contentLayout.addView(it)
				}

				// The suite title is aligned right and its divider is hidden.
				if (suite != null && !suite!!.hide) {
					val suiteView = QuestionSuiteView(activity(), props)
					suiteView.bindQuestionSuite(suite!!)
					val suiteViewParams = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
					suiteViewParams.gravity = Gravity.RIGHT
					suiteView.titleLayout.layoutParams = suiteViewParams
					suiteView.dividerView.visibility = View.GONE
					contentLayout.addView(suiteView)
				}
			} else if (entry.type == ElementType.suite) {
				val suite = entry.suite!!
				addContentView(suite.formattedContent, style)
			} else {
				addContentView(entry.formattedContent, style)
			}

			// resetAll runs after every view has been added, and only on the QuestionContentView
			// children.
			for (i in 0 until contentLayout.childCount) {
				val view = contentLayout.getChildAt(i)
				if (view is QuestionContentView) {
					view.resetAll()
				}
			}
		}
	}

	fun resetPlayer() {
		progressBar.progress = 0f
		audioButton.setImageResource(R.drawable.audio_start_simple)
	}

	fun showResumeButton() {
		audioButton.setImageResource(R.drawable.audio_resume_simple)
	}

	fun showPauseButton() {
		audioButton.setImageResource(R.drawable.audio_pause_simple)
	}

	override fun onDestroy() {
		contentLayout.removeAllViews()
		disposables.dispose()
		if (::audioPlayer.isInitialized) {
			audioPlayer.pause()
		}
		super.onDestroy()
	}

	override fun readArguments() {
		entry = arguments!!.getSerializable("questionEntry") as TestPaperEntry
		answerSheet = arguments!!.getSerializable("answerSheet") as AnswerSheet
		suite = arguments!!.getSerializable("suite") as Suite?
		val workathonerName = arguments!!.getSerializable("workathonerName") as String? ?: ""
		nameTextView.text = "答卷人: $workathonerName"
		scoreTextView.text = "总分值 ${DateFormatter.formatScore(entry.questionScore!!)}"
		val question = entry.question!!
		renderQuestions()

		// The audio URL is taken from the first input whose questionId matches; no match or no URL
		// gives null, and setupAudio then shows the "without audio" text.
		val answerAudioUrl = answerSheet.userInputs.firstOrNull { it.questionId == question.id }?.answerAudioUrl
		if (!question.answerIsAudio()) {
			checkAudioLayout.visibility = View.GONE
		} else {
			setupAudio(answerAudioUrl)
		}
	}

	fun updateProgress(progress: Double?) {
		// This converts a 0 to 1 fraction into a whole percent; for example, 0.375 becomes 37.5,
		// then 37, then 37f.
		progressBar.progress = (progress!! * 100).toInt().toFloat()
	}

	fun addContentView(formattedContent: List<FormattedPart>, props: TextStyle) {
		val view = ExplanationView(activity())
		view.bind(formattedContent, props)
		contentLayout.addView(view)
	}

	/**
	 * Shows the audio area; without a URL it shows only the notice and leaves the click unbound.
	 */
	private fun setupAudio(audioUrl: String?) {
		checkAudioLayout.visibility = View.VISIBLE
		if (audioUrl == null) {
			withoutAudioText.visibility = View.VISIBLE
			return
		}

		audioPlayerLayout.visibility = View.VISIBLE
		audioButton.setOnClickListener { onAudioClick() }
		audioLoader = {
			Observable
				.just(audioUrl)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { preparePlayer(it) }
		}
		// The first click loads and starts the audio; after that, the player's state events
		// replace this action.
		onAudioClick = { audioLoader() }
	}

	/**
	 * A fresh AudioPlayer is made on every call, and clearing disposables stops the previous
	 * player's event subscriptions.
	 */
	private fun preparePlayer(uri: String) {
		audioPlayer = AudioPlayer()
		disposables.clear()
		// The published streams let subscribers attach in bindPlayerEvents before connect, so no
		// state or time event is missed.
		val playerEvents = PlayerEvents.observeEventsOf(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED).publish()
		val timeEvents = PlayerEvents.observeTimeUpdateUntilEnded(audioPlayer).publish()
		bindPlayerEvents(playerEvents, timeEvents)

		// The pause icon appears right away; if preparation fails, the button is reset and the
		// error is shown.
		showPauseButton()
		val disposable = audioPlayer.prepareSource(uri.toUri()).subscribe({
			// The streams connect only after the source is prepared, just before play starts.
			disposables.add(playerEvents.connect())
			disposables.add(timeEvents.connect())
			audioPlayer.play()
		}, { error ->
			resetPlayer()
			activity().showError(error)
		})
		disposable.addTo(disposables)
	}

	private fun bindPlayerEvents(playerEvents: Observable<PlaybackState>, timeEvents: Observable<Double>) {
		// Elapsed time divided by the duration gives the progress fraction; errors on this stream
		// are ignored.
		disposables.add(timeEvents.subscribe({ updateProgress(it / audioPlayer.duration) }, {}))

		// PLAYING makes the next click pause, and PAUSED makes it resume. ENDED resets the button
		// and makes the next click load a new player.
		disposables.add(playerEvents.subscribe({
			when (it) {
				PlaybackState.PLAYING -> {
					showPauseButton()
					onAudioClick = { audioPlayer.pause() }
				}
				PlaybackState.PAUSED -> {
					showResumeButton()
					onAudioClick = { audioPlayer.play() }
				}
				PlaybackState.ENDED -> {
					resetPlayer()
					onAudioClick = { audioLoader() }
				}
				else -> {}
			}
		}, {
			// An error on the state stream is handled like ENDED: the button is reset and the next
			// click reloads.
			resetPlayer()
			onAudioClick = { audioLoader() }
		}))
	}
}
