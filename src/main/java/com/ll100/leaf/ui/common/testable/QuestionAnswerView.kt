/*
 * Fills a question card with what a student sees after answering: the score result, recorded audio
 * for spoken questions, answer attachments, correct answers and the explanation, or a notice when
 * answers cannot be shown. Each bind method first stores `props` and its formatter as `presenter`,
 * because every builder and `buildAudioItems` read these `lateinit` fields. The builders each
 * return a group of views or null, and `showViews` flattens the groups into `contentLayout` with
 * dividers between them. A builder for a spoken question also leaves `audioView` set, and
 * `showViews` then attaches it to the page fragment's playback panel.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.widget.ContentSectionView
import com.ll100.leaf.ui.common.widget.DividerView
import com.ll100.leaf.ui.common.widget.QuestionResultView
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import com.ll100.leaf.ui.student_errorbag.AudioClip
import com.ll100.leaf.utils.ScreenUtils
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.dip
import kotterknife.bindView

/**
 * The optional fragment is only handed to the audio view's playback panel, so a null fragment is
 * passed on as-is.
 */
class QuestionAnswerView(context: Context, val testPaperPageFragment: TestPaperPageFragment2? = null) : LinearLayout(context), TestableMarker {

	init {
		LayoutInflater.from(context).inflate(R.layout.content_common_layout, this)
	}

	val contentLayout: LinearLayout by bindView(R.id.question_content_layout)

	val topDivider: View by bindView(R.id.top_divider)
	val bottomDivider: View by bindView(R.id.bottom_divider)

	lateinit var props: QuestionProps
	lateinit var presenter: QuestionPresenter

	/**
	 * Holds the most recently built audio view between a builder and `showViews`. It stays null
	 * when the question is not a spoken type.
	 */
	internal var audioView: SpeakableResultView? = null

	/**
	 * Width given to content is 20 dp less than the screen width that ScreenUtils reports. Returns
	 * null when no builder produced a view, so callers can leave the card out.
	 */
	fun bindProps(originProps: QuestionProps, questionScore: BigFraction): QuestionAnswerView? {
		originProps.maxWidth = ScreenUtils.getScreenWidth(context) - context.dip(20)
		props = originProps
		presenter = props.formatter!!
		showViews(arrayListOf(
				buildInputViews(props, questionScore),
				buildExplanationViews(props)
		))

		return if(hasContent()) this else null
	}

	fun hasContent() = contentLayout.childCount != 0

	/**
	 * Shows only the recorded answers and the explanation, with no score result, and hides both
	 * dividers. It always returns this, even when nothing was added.
	 */
	fun bindHidingDividers(originProps: QuestionProps): QuestionAnswerView {
		originProps.maxWidth = ScreenUtils.getScreenWidth(context) - context.dip(20)
		props = originProps
		presenter = props.formatter!!
		showViews(arrayListOf(
				buildAudioAnswers(props),
				buildExplanationViews(props)
		))
		topDivider.visibility = View.GONE
		bottomDivider.visibility = View.GONE

		return this
	}

	/**
	 * Attachments are shown whenever they exist. Correct answers and the explanation also need a
	 * session and input to be enabled. The two early returns hand back only the attachments,
	 * without the margin params set below.
	 */
	fun buildExplanationViews(props: QuestionProps): List<LinearLayout>? {
		val views = ArrayList<LinearLayout>()
		val formatter = props.formatter!!

		val question = props.question
		// Only the first input whose `questionId` matches supplies the attachments.
		val userInput = presenter.getInputsForQuestion(question).firstOrNull { it.questionId == question.id }

		addAttachments(userInput, views)

		val session = formatter.session
		if (session == null) {
			return if (views.isEmpty()) null else views
		}

		if (!formatter.inputEnabled) {
			return if (views.isEmpty()) null else views
		}

		addCorrectAnswers(session, question, views)
		addExplanation(session, question, props, views)

		if (views.isEmpty()) {
			return null
		}

		// Each section gets 10 dp margins on the left and the right.
		for (view in views) {
			val marginLayoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			val marginMarginLeft = context.dip(10)
			marginLayoutParam.setMargins(marginMarginLeft, 0, context.dip(10), 0)
			view.layoutParams = marginLayoutParam
		}

		return views
	}

	/**
	 * Like `bindProps`, but the second group puts answers inside a toggle and can show a notice
	 * for unchecked or unpaid work.
	 */
	fun bindWithActivity(originProps: QuestionProps, userBaseActivity: AccountActivity, questionScore: BigFraction, billingUrl: String?): QuestionAnswerView? {
		originProps.maxWidth = ScreenUtils.getScreenWidth(context) - context.dip(20)
		props = originProps
		presenter = props.formatter!!
		showViews(arrayListOf(
				buildInputViews(props, questionScore),
				buildAnswerViews(props, userBaseActivity, billingUrl)
		))

		return if(hasContent()) this else null
	}

	private fun addAttachments(userInput: UserInput?, views: MutableList<LinearLayout>) {
		// A null input counts as having no attachments, so no section is added.
		val attachments = userInput?.attachments ?: ArrayList()
		if (!attachments.isEmpty()) {
			val correctSection = ContentSectionView(context)
			val attachmentsView = AttachmentsView(context)
			attachmentsView.bindAttachments(attachments)

			correctSection.setSection("答案附件", attachmentsView)
			correctSection.setPadding(0, context.dip(5), 0, context.dip(5))
			views.add(correctSection)
		}
	}

	/**
	 * Gives nothing unless paging is enabled on the formatter.
	 */
	fun buildInputViews(props: QuestionProps, questionScore: BigFraction): List<LinearLayout>? {
		val formatter = props.formatter!!
		if (!formatter.pagingEnabled) {
			return null
		}

		val question = props.question
		val resultView = QuestionResultView(context)
		resultView.showQuestionResult(presenter, question, questionScore)

		val views = ArrayList<LinearLayout>()
		// The result view is kept only if `showQuestionResult` actually added children to it.
		if (resultView.childCount != 0) {
			views.add(resultView)
		}

		// Spoken question types also show the recorded answers for playback
		if (question.type == QuestionType.dialog || question.type == QuestionType.speech || question.type == QuestionType.repeat) {
			audioView = SpeakableResultView(context)
			// The context must be a BaseActivity, or this cast throws. Errors from audio playback
			// are shown through that activity.
			val activity = context as BaseActivity
			audioView!!.items = buildAudioItems()
			audioView!!.onError = { activity.showError(it) }
			audioView!!.audioPlayer = formatter.player
			views.add(audioView!!)
		}

		return if (views.isEmpty()) null else views
	}

	/**
	 * Null groups are dropped before indexing, so a divider goes only between groups that are
	 * present. For example, [null, [a, b]] gives a, b, and [[r], [x]] gives r, divider, x.
	 */
	fun showViews(viewList: ArrayList<List<LinearLayout>?>) {
		val views = ArrayList<LinearLayout>()
		viewList.filterNotNull().forEachIndexed { index, items ->
			if (index != 0) {
				views.add(DividerView(context))
			}
			views.addAll(items)
		}

		views.forEach {
			contentLayout.addView(it)
		}

		// This runs after the views are added, and only if the last builder created an audio view.
		audioView?.bindPlaybackPanel(testPaperPageFragment)
	}

	private fun buildAnswerViews(props: QuestionProps, userBaseActivity: AccountActivity, billingUrl: String?): List<LinearLayout>? {
		val views = ArrayList<LinearLayout>()
		val formatter = props.formatter!!

		val question = props.question
		val userInput = presenter.getInputsForQuestion(question).firstOrNull { it.questionId == question.id }

		addAttachments(userInput, views)

		val session = formatter.session
		val items = ArrayList<LinearLayout>()

		// When input is disabled, the presenter's filter picks the notice. Only UNCHECKED and
		// UNPAID add anything, and any other filter adds nothing.
		if (formatter.inputEnabled) {
			if (session != null) {
				addCorrectAnswers(session, question, items)
				addExplanation(session, question, props, items)
			}
		} else {
			if (presenter.filter == QuestionPresenter.InputStatusFilter.UNCHECKED) {
				val unchecked = QuestionFooterView(context)
				unchecked.setPlainMessage("该作业老师尚未批改，无法查看正确答案")
				items.add(unchecked)
			} else if (presenter.filter == QuestionPresenter.InputStatusFilter.UNPAID) {
				val section = MemberUnsubscribeView(userBaseActivity)
				section.setup(billingUrl)
				items.add(section)
			}
		}

		// Answers, explanation or notice are wrapped in one toggle. Attachments stay outside it.
		if (!items.isEmpty()) {
			val answerSection = InterpretationToggle(context)
			answerSection.setup(items)
			views.add(answerSection)
		}

		if (views.isEmpty()) {
			return null
		}

		for (view in views) {
			val marginLayoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			// Unlike the explanation-only layout, these sections get only a 10 dp left margin.
			marginLayoutParam.setMargins(context.dip(10), 0, 0, 0)
			view.layoutParams = marginLayoutParam
		}

		return views
	}

	private fun addCorrectAnswers(
		session: Interpretation,
		question: Question,
		views: MutableList<LinearLayout>,
	) {
		val correctInputs = ArrayList<QuestionBlank>()
		// Blanks with null `displayAnswers` are skipped, so they do not leave empty entries in the
		// message.
		for (item in session.findCorrectInputs(question)) {
			if (item.displayAnswers != null) {
				correctInputs.add(item)
			}
		}

		if (!correctInputs.isEmpty()) {
			val correctSection = ContentSectionView(context)
			// Alternatives within one blank are joined with " 或 " and blanks are joined with
			// commas. Blanks [a, an] and [the] give "a 或 an, the".
			val message = correctInputs
					.map {
						it.displayAnswers!!.joinToString(" 或 ")
					}
					.joinToString(", ")
			val answerView = QuestionFooterView(context)
			answerView.setMessage(message)
			correctSection.setSection("正确答案", answerView)
			views.add(correctSection)
		}
	}

	private fun addExplanation(
		session: Interpretation,
		question: Question,
		props: QuestionProps,
		views: MutableList<LinearLayout>,
	) {
		// The question is passed as a one-element list. The section is added only when the
		// returned node is not empty.
		val node = session.findQuestionExplainNode(listOf(question))
		if (!node.isEmpty()) {
			val contentView = ExplanationView(context)
			contentView.bind(node, props)

			val explanationSection = ContentSectionView(context)
			val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			// The explanation content gets a 10 dp right margin inside its section.
			layoutParams.setMargins(0, 0, context.dip(10), 0)
			contentView.layoutParams = layoutParams
			explanationSection.setSection("答案详解", contentView)
			views.add(explanationSection)
		}
	}

	fun buildAudioAnswers(props: QuestionProps): List<LinearLayout>? {
		val formatter = props.formatter!!
		val question = props.question
		// Only spoken question types have recorded answers
		if (question.type != QuestionType.dialog && question.type != QuestionType.speech && question.type != QuestionType.repeat) {
			return null
		}

		// Unlike `buildInputViews`, the audio view is wrapped in a titled section.
		audioView = SpeakableResultView(context)
		val activity = context as BaseActivity
		audioView!!.items = buildAudioItems()
		audioView!!.onError = { activity.showError(it) }
		audioView!!.audioPlayer = formatter.player

		val section = ContentSectionView(context)
		section.setSection("你的答案", audioView!!)

		return mutableListOf(section)
	}

	// Clips are numbered 1 for the opening media, index + 2 for each answer and 99 for the closing media
	fun buildAudioItems(): List<AudioClip> {
		val question = props.question
		val userInputs = presenter.getInputsForQuestion(question)

		val clips = ArrayList<AudioClip>()

		val beginMediaUrl = question.beginMediaUrl
		if (beginMediaUrl != null) {
			clips.add(AudioClip(1, 0.0, null, beginMediaUrl))
		}

		if (userInputs.size > 0) {
			// The clip number comes from the input's position, so inputs without audio leave gaps.
			// With opening media and three inputs where only the second has no audio, the numbers
			// are 1, 2, 4 and 99.
			for (index in 0..(userInputs.size - 1)) {
				val userInput = userInputs[index]
				if (null != userInput.answerAudioUrl) {
					// Answer clips pass false as an extra argument that the opening and closing
					// clips leave out.
					val audio = AudioClip(index + 2, 0.0, null, userInput.answerAudioUrl!!, false)
					clips.add(audio)
				}
			}
		}

		val finishMediaUrl = question.finishMediaUrl
		val finishMediaDuration = question.finishMediaDuration
		// The closing clip is added only when both the URL and the duration exist. It is the only
		// clip given a duration, converted to Double.
		if (finishMediaUrl != null && finishMediaDuration != null) {
			clips.add(AudioClip(99, 0.0, finishMediaDuration.toDouble(), finishMediaUrl))
		}

		return clips
	}

}
