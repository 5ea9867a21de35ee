/*
 * Binds each cart item into one list row: the category of its first question, a selection icon,
 * read-only renderings of its questions with correct answers filled in, and an optional suite
 * passage with an audio panel. convert drives each bind. It merges the stored selection into
 * selectedQuestionIds, wires the toggle, then calls addQuestionRows and bindAudioSuite. Question
 * rows and the passage are built in posted tasks that check a view tag, so work left over from an
 * earlier bind of a recycled row is skipped. The holder keeps the row's player and panel so
 * onViewRecycled can rewind them through releaseHolder.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionExplanation
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ExplanationView
import com.ll100.leaf.ui.common.testable.OptionGroupView
import com.ll100.leaf.ui.common.testable.QuestionContentView
import com.ll100.leaf.ui.common.testable.QuestionPresenter
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TextAreaView
import com.ll100.leaf.ui.common.testable.TextStyle
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import org.greenrobot.eventbus.EventBus

class CartAddListAdapter(cartQuestions: MutableList<CartItem>, val userBaseActivity: AccountActivity) :
        BaseQuickAdapter<CartItem, PrimaryAudioHolder>(R.layout.cart_add_list_item, cartQuestions) {

    /**
     * One set shared by every row. convert only adds ids from the session preference to it and
     * never clears it, so an id stays here until a tap in some row removes it.
     */
    val selectedQuestionIds = HashSet<Long>()

    /**
     * Both calls are null-safe, so a row whose suite had no audio leaves nothing to rewind or
     * reset.
     */
    fun releaseHolder(holder: PrimaryAudioHolder) {
        holder.player?.rewind()
        holder.audioControlPanelView?.resetProgress()
    }

    override fun convert(holder: PrimaryAudioHolder, cartQuestion: CartItem) {
        // The category comes from the first question only; first() throws if an item has no
        // questions, and bindAudioSuite relies on the same element.
        holder.itemView.let { itemView ->
            itemView.findViewById<TextView>(R.id.category).also { categoryText ->
                cartQuestion.questions.first().let { question ->
                    categoryText.text = question.category.name
                }
            }
            val contentLayout = itemView.findViewById<LinearLayout>(R.id.content)
            // Clears views from the earlier bind of a recycled row; addQuestionRows clears the
            // same layout again before queuing new rows.
            contentLayout.removeAllViews()

            val imageView = itemView.findViewById<ImageView>(R.id.errorbag_selected_icon)
            val questionIds = cartQuestion.questions.map { it.id }
            // A union, not a replacement: ids already in the set stay even if the stored list no
            // longer has them.
            selectedQuestionIds.addAll(userBaseActivity.session.selectedCartQuestionIdsPref.get() ?: arrayListOf())
            updateCheckIcon(selectedQuestionIds, questionIds, imageView)

            // A row counts as selected only when all of its ids are in the set. With ids [1, 2]
            // and set {1}, a tap adds both, giving {1, 2}; a second tap removes both, giving {}.
            imageView.setOnClickListener {
                if (selectedQuestionIds.containsAll(questionIds)) {
                    selectedQuestionIds.removeAll(questionIds)
                } else {
                    selectedQuestionIds.addAll(questionIds)
                }

                // The preference is removed and then rewritten with the whole shared set, so after
                // each tap it holds every row's selection, not only this row's.
                userBaseActivity.session.selectedCartQuestionIdsPref.remove()
                userBaseActivity.session.selectedCartQuestionIdsPref.set(selectedQuestionIds.toList())

                updateCheckIcon(selectedQuestionIds, questionIds, imageView)
                // Both events are posted only after the preference has been rewritten.
                EventBus.getDefault().post(QuestionBoxRemovedEvent())
                EventBus.getDefault().post(AmountChangeEvent())
            }
            addQuestionRows(contentLayout, cartQuestion.questions, cartQuestion.explanations)
            bindAudioSuite(cartQuestion.suite, cartQuestion.questions.first(), holder)
        }
    }

    /**
     * Shows the check drawable only when every id is in the set. An empty id list also shows it,
     * because containsAll of an empty list is true.
     */
    fun updateCheckIcon(arrayList: MutableSet<Long>, questionId: List<Long>, imageView: ImageView) {
        if (arrayList.containsAll(questionId)) {
            imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_check))
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_select_error))
        }
    }

    /**
     * Three outcomes: no suite hides the passage and the audio panel; a suite without mediaUrl
     * shows the passage and hides the panel; a suite with mediaUrl shows both.
     */
    fun bindAudioSuite(suite: Suite?, question: Question, holder: PrimaryAudioHolder) {
        holder.itemView.let { itemView ->
            val audioControlPanelView = itemView.findViewById<AudioControlPanelView>(R.id.audio)
            val suiteLayout = itemView.findViewById<LinearLayout>(R.id.suite_layout)
            suiteLayout.removeAllViews()
            if (suite != null) {
                addSuiteContent(suiteLayout, suite, question)

                if (suite.mediaUrl != null) {
                    setupAudio(audioControlPanelView, suite, holder)
                } else {
                    audioControlPanelView.visibility = View.GONE
                }
            } else {
                suiteLayout.removeAllViews()
                // The layout is hidden here, and addSuiteContent makes it visible again on a later
                // bind that has a suite.
                suiteLayout.visibility = View.GONE
                audioControlPanelView.visibility = View.GONE
            }
        }
    }

    private fun addSuiteContent(layout: LinearLayout, suite: Suite, question: Question) {
        layout.visibility = View.VISIBLE
        // Deferred with post so the layout has been measured and measuredWidth is non-zero when
        // the passage is laid out. The tag marks this bind, so a passage posted by an earlier bind
        // of the recycled row is dropped.
        val bindTag = Any()
        layout.tag = bindTag
        layout.post {
            if (layout.tag !== bindTag) return@post
            val explanationView = ExplanationView(mContext)
            // The passage is measured against the layout's width at the time the posted task runs.
            explanationView.bind(suite.formattedContent, TextStyle(17f, layout.measuredWidth, question.id, ContextCompat.getColor(mContext, R.color.testable_text_color)))
            layout.addView(explanationView)
        }
    }

    private fun setupAudio(view: AudioControlPanelView, suite: Suite, holder: PrimaryAudioHolder) {
        // A fresh presenter and player are made on every bind, so each row has its own player.
        val presenter = QuestionPresenter(mContext)

        val player = AudioPlayer()
        presenter.player = player
        // The holder's earlier player is released before it is replaced. The holder keeps the
        // player and panel so releaseHolder can rewind and reset them when the row is recycled.
        holder.player?.stop()
        // Storing the player and panel on the holder is what lets releaseHolder reach them when
        // the row is recycled.
        holder.player = player
        holder.audioControlPanelView = view

        view.visibility = View.VISIBLE
        applyPlaybackState(view, player.state)
        // A playing or paused player shows its progress against the suite's media duration, or
        // against its own position when the suite has none. Any other state shows reset progress.
        if (listOf(PlaybackState.PLAYING, PlaybackState.PAUSED).contains(player.state)) {
            view.updateProgress(player.duration, suite.mediaDuration?.toDouble() ?: player.position)
        } else {
            view.resetProgress()
        }

        bindPlayer(view, player, suite)
        view.bind(suite, presenter)
    }

    fun applyPlaybackState(audioControlPanelView: AudioControlPanelView, event: PlaybackState) {
        if (event == PlaybackState.PLAYING) {
            audioControlPanelView.showPlayingControls()
        } else if (event == PlaybackState.PAUSED) {
            audioControlPanelView.showPausedControls()
        } else if (event == PlaybackState.ENDED) {
            audioControlPanelView.resetPlayback()
        }
    }

    fun bindPlayer(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: Suite) {
        // The progress bar limit is the suite's mediaDuration when set, for example 30 gives 30.0.
        // Otherwise it is the player's position at the moment of binding.
        val limit = suite.mediaDuration.let { it?.toDouble() ?: player.position }
        val mediaDuration = suite.mediaDuration?.toDouble()

        // Each time update moves the bar. Once progress passes mediaDuration, for example 30.2
        // against 30.0, the player pauses, seeks to 0 and the bar returns to 0.0. Without a
        // mediaDuration, playback is never cut short.
        PlayerEvents.observeTimeUpdate(player).subscribe { progress ->
            audioControlPanelView.updateProgress(progress, limit)
            // Stop and rewind once playback runs past the suite's media duration
            if (mediaDuration != null && progress > mediaDuration) {
                player.pause()
                player.seekTo(0.0)
                audioControlPanelView.updateProgress(0.0, limit)
            }
        }
        // State events switch the panel between playing, paused and reset controls. Errors are
        // shown through the context, which is cast to AccountActivity.
        PlayerEvents.observeEvents(player).subscribe(
                {
                    applyPlaybackState(audioControlPanelView, it)
                }, {
            (mContext as AccountActivity).showError(it)
        }
        )
    }

    override fun onViewRecycled(holder: PrimaryAudioHolder) {
        super.onViewRecycled(holder)

        // Runs after the base handling, so a recycled row's audio starts from the beginning when
        // it is bound again.
        releaseHolder(holder)
    }

    /**
     * One posted task per question. Tasks run in posting order, so rows are appended in question
     * order. Each question adds its content, then an optional solution, then options or a text
     * area.
     */
    fun addQuestionRows(contentLayout: LinearLayout, questions: List<Question>, questionDetails: List<QuestionExplanation>) {
        contentLayout.removeAllViews()
        // The tag marks this bind, so rows posted by an earlier bind of the recycled row are
        // dropped.
        val bindTag = Any()
        contentLayout.tag = bindTag
        questions.forEachIndexed { index, question ->
            contentLayout.post {
                if (contentLayout.tag !== bindTag) return@post

                // generate view
                val measuredWidth = contentLayout.measuredWidth
                val questionContentView = QuestionContentView(mContext, null)
                questionContentView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                val presenter = QuestionPresenter(mContext)
                presenter.pagingEnabled = true
                presenter.autoAdvance = true

                // Each correct input of this question's explanation is stored in the presenter,
                // keyed by input id and marked true, so the question renders with its answers
                // filled in. With no matching explanation, nothing is filled in.
                val questionDetail = questionDetails.find { it.questionId == question.id }
                questionDetail?.correctInputs?.forEach {
                    presenter.userInputs[it.id] = UserInput(it, true)
                }
                // Numbers appear only when an item has several questions. Three questions get "1",
                // "2" and "3"; a single question gets null.
                val questionIndex = if (questions.size > 1) {
                    (index + 1).toString()
                } else {
                    null
                }

                // generate props
                val o = QuestionProps(17f, measuredWidth - 20, question, questionIndex, presenter, question.id, ContextCompat.getColor(mContext, R.color.testable_text_color), showHint = false, allowEdit = false)

                // generate view content
                questionContentView.bindProps(o)
                contentLayout.addView(questionContentView)

                // initial status
                questionContentView.resetAll()

                // The solution preview is added only when the question has a formatted solution.
                if (question.formattedSolution != null) {
                    addPreviewItem(o, contentLayout)
                }

                // Select and boolean questions get an option group. Textarea questions get a text
                // area that cannot take touch focus, so it stays read-only. Any other type shows
                // only its content view.
                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    val optionGroupView = OptionGroupView(mContext)
                    optionGroupView.bindProps(o)
                    contentLayout.addView(optionGroupView)
                }

                if (question.type == QuestionType.textarea) {
                    val textAreaView = TextAreaView(mContext, o)
                    textAreaView.setup()
                    textAreaView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(textAreaView)
                }
            }
        }
    }

    /**
     * Wraps the solution view in its own LinearLayout and binds it with a clone of the question's
     * props, not the props object used by the question views.
     */
    private fun addPreviewItem(questionProps: QuestionProps, parentItemView: LinearLayout) {
        val itemView = LinearLayout(userBaseActivity)
        val view = QuestionContentView(userBaseActivity, null)

        view.bindSolution(questionProps.clone())
        itemView.addView(view)
        parentItemView.addView(itemView)
    }
}
