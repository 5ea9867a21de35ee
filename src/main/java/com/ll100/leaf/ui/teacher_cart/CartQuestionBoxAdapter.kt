/*
 * Binds each cart question to a draggable list row: the question body, its solution and answer
 * widgets, an optional shared passage with audio, an index label, a more menu and a
 * similar-question button. convert drives each bind. It looks up the passage by suite id, then
 * hands off to showQuestionContent and bindSuite, both of which wait until the row is laid out
 * before building views. Removing a question updates the stored id preference, the backing list
 * and the activity's count label, then posts an EventBus event, in that order. Each holder keeps
 * its current AudioPlayer and panel, so a later bind can stop the player and a recycle can rewind
 * it.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionExplanation
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.SuiteInterpretation
import com.ll100.leaf.model.Textbook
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

/**
 * questionBoxes is handed to the base adapter and is also changed by removeQuestionBox. suiteBoxes
 * is only searched to find a question's passage.
 */
class CartQuestionBoxAdapter(val questionBoxes: MutableList<QuestionInterpretation>, val context: CartQuestionListActivity, val schoolbook: Textbook?,
                             private val suiteBoxes: List<SuiteInterpretation>)
    : com.chad.library.adapter.base.BaseItemDraggableAdapter<QuestionInterpretation, SecondaryAudioHolder>(R.layout.cart_question_box_item, questionBoxes) {

    /**
     * Called on recycle, so a row reused for another question does not keep the old playback
     * position or progress bar.
     */
    fun releaseHolder(holder: SecondaryAudioHolder) {
        holder.player?.rewind()
        holder.audioControlPanelView?.resetProgress()
    }

    /**
     * The position is read at bind time and captured by the menu listener, so the index label and
     * any later removal use the row's position as of this bind. For example, the first row shows
     * 第1题.
     */
    override fun convert(holder: SecondaryAudioHolder, questionBox: QuestionInterpretation) {
        val question = questionBox.question
        // Null when no suite in suiteBoxes has the question's suiteId. bindSuite then hides both
        // the passage and the audio.
        val suite = suiteBoxes.firstOrNull { it.suite.id == question.suiteId }?.suite
        val itemView = holder.itemView
        val position = getViewHolderPosition(holder)
        itemView.findViewById<TextView>(R.id.cart_question_box_index).text = "第${position + 1}题"

        itemView.findViewById<LinearLayout>(R.id.content_layout).apply {
            showQuestionContent(this, question, questionBox.interpretation.questionDetails)
        }
        itemView.findViewById<ImageView>(R.id.more_event).setOnClickListener { v ->
            showMoreMenu(v, questionBox, position)
        }

        itemView.findViewById<TextView>(R.id.testpaper_simler).setOnClickListener {
            // The current question is left out by id, so the similar-question screen gets only the
            // rest of the cart. Its result returns to the activity under
            // CartSimilarActivity.REQUEST_CODE.
            val otherQuestionBoxes = questionBoxes.filter { it.question.id != question.id }
            this.context.startActivityForResult(
                    org.jetbrains.anko.internals.AnkoInternals.createIntent(this.context, CartSimilarActivity::class.java, arrayOf("questionBox" to questionBox, "schoolbook" to schoolbook, "otherQuestionBoxes" to otherQuestionBoxes)), CartSimilarActivity.REQUEST_CODE)
        }

        bindSuite(suite, question, holder)
    }

    /**
     * Only the remove item is acted on. The listener returns true for every item, which marks each
     * click as handled.
     */
    fun showMoreMenu(it: View, questionBox: QuestionInterpretation, position: Int) {
        val popupMenu = PopupMenu(mContext, it)
        popupMenu.menuInflater.inflate(R.menu.errorbag_more_event, popupMenu.menu)
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.remove -> {
                    // 确认
                    val dialog = AlertDialog.Builder(context)
                    // The dialog cannot be cancelled, so it closes only through one of its two
                    // buttons. 取消 does nothing beyond dismissing it.
                    dialog.setCancelable(false)
                    dialog.setMessage("是否将该题移出组题袋")
                    dialog.setPositiveButton("确定") { dialog, whichButton ->
                        removeQuestionBox(questionBox, position)
                    }
                    dialog.setNegativeButton("取消", { _, _ -> })
                    dialog.show()
                }
            }
            true
        }
    }

    /**
     * Persists first, then updates the list. The stored id list is read, the id is dropped, and
     * the preference is cleared and written again. The !! and the cast require the preference to
     * hold an ArrayList of ids; otherwise this throws.
     */
    fun removeQuestionBox(questionBox: QuestionInterpretation, position: Int) {
        val question = questionBox.question

        val questionIds = context.session.selectedCartQuestionIdsPref.get()!! as ArrayList<Long>
        questionIds.remove(question.id)

        context.session.selectedCartQuestionIdsPref.remove()
        context.session.selectedCartQuestionIdsPref.set(questionIds)

        // Every entry with this question's id is removed, so duplicates go too.
        questionBoxes.removeAll { it.question.id == questionBox.question.id }
        notifyItemRemoved(position)
        // A full refresh follows, so every remaining row rebinds and its 第N题 label is renumbered
        // from its new position.
        notifyDataSetChanged()
        context.amountTextView.text = "共${questionBoxes.size}题"
        // Listeners get no payload, only the fact that the cart changed.
        EventBus.getDefault().post(QuestionBoxRemovedEvent())
    }

    /**
     * Both casts require suite_layout to be a LinearLayout and audio to be an
     * AudioControlPanelView in the row layout.
     */
    fun bindSuite(suite: Suite?, question: Question, holder: SecondaryAudioHolder) {
        val itemView = holder.itemView
        val audio = itemView.findViewById<View>(R.id.audio) as AudioControlPanelView
        val suiteLayout = itemView.findViewById<View>(R.id.suite_layout) as LinearLayout

        if (suite == null) {
            // The suite layout is cleared because a recycled holder may still hold an older
            // passage.
            suiteLayout.removeAllViews()
            suiteLayout.visibility = View.GONE
            audio.visibility = View.GONE
            return
        }
        showSuiteContent(suiteLayout, suite, question)
        // The audio panel appears only when the suite has a media URL. Without one, the passage
        // text still shows but the panel stays hidden.
        if(suite.mediaUrl != null) {
            bindAudio(audio, suite, holder)
        } else {
            audio.visibility = View.GONE
        }
    }

    private fun showSuiteContent(suiteLayout: LinearLayout, suite: Suite, question: Question) {
        suiteLayout.removeAllViews()
        suiteLayout.visibility = View.VISIBLE
        // Deferred until layout so measuredWidth is real; read earlier it could be zero. The tag
        // marks this bind, so a passage posted by an earlier bind of the recycled row is dropped.
        val bindTag = Any()
        suiteLayout.tag = bindTag
        suiteLayout.post {
            if (suiteLayout.tag !== bindTag) return@post
            val maxWidth = suiteLayout.measuredWidth
            val textStyle = TextStyle(17f, maxWidth, question.id, ContextCompat.getColor(context, R.color.testable_text_color))
            val explanationView = ExplanationView(mContext)

            explanationView.bind(suite.formattedContent, textStyle)

            suiteLayout.addView(explanationView)
        }
    }

    /**
     * A new AudioPlayer is made on every bind and shared by the presenter and the holder, so the
     * panel and the recycle handling act on the same player.
     */
    private fun bindAudio(audio: AudioControlPanelView, suite: Suite, holder: SecondaryAudioHolder) {
        val presenter = QuestionPresenter(this.mContext)
        val audioFilter = AudioPlayer()
        presenter.player = audioFilter

        // The holder's earlier player is released before it is replaced.
        holder.player?.stop()
        holder.player = audioFilter
        holder.audioControlPanelView = audio
        audio.visibility = View.VISIBLE

        updatePlayState(audio, audioFilter.state)
        // Progress is restored only for a playing or paused player. Any other state shows a zeroed
        // bar.
        if (arrayListOf(PlaybackState.PLAYING, PlaybackState.PAUSED).contains(audioFilter.state)) {
            audio.updateProgress(audioFilter.duration, suite.mediaDuration?.toDouble() ?: audioFilter.position)
        } else {
            audio.resetProgress()
        }
        this.bindPlayer(audio, audioFilter, suite)

        audio.bind(suite, presenter)
    }

    /**
     * ENDED resets the panel. States other than PLAYING, PAUSED and ENDED leave it unchanged.
     */
    fun updatePlayState(audioControlPanelView: AudioControlPanelView, event: PlaybackState) {
        when (event) {
            PlaybackState.PLAYING -> {
                audioControlPanelView.showPlayingControls()
            }
            PlaybackState.PAUSED -> {
                audioControlPanelView.showPausedControls()
            }
            PlaybackState.ENDED -> {
                audioControlPanelView.resetPlayback()
            }
            else -> {}
        }
    }

    /**
     * The total shown is mediaDuration when known, else the player's position at bind time. The
     * cutoff applies only when there is a mediaDuration. With 30 s, an update at 30.5 pauses the
     * player, seeks to 0 and redraws 0 of 30.
     */
    fun bindPlayer(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: Suite) {
        val duration = suite.mediaDuration?.toDouble()
        val textbookDuration = suite.mediaDuration?.toDouble() ?: player.position

        PlayerEvents.observeTimeUpdate(player).subscribe { time ->
            audioControlPanelView.updateProgress(time, textbookDuration)

            // stop and rewind once playback passes the suite's own media duration
            if (duration != null && time > duration) {
                player.pause()
                player.seekTo(0.0)
                audioControlPanelView.updateProgress(0.0, textbookDuration)
            }
        }

        // State changes drive the panel's controls, and errors go to the activity's showError.
        PlayerEvents.observeEvents(player).subscribe({ state ->
            updatePlayState(audioControlPanelView, state)
        }, { error ->
            context.showError(error)
        })
    }

    override fun onViewRecycled(holder: SecondaryAudioHolder) {
        super.onViewRecycled(holder)

        releaseHolder(holder)
    }

    /**
     * Views are added in a fixed order: the question body, then the solution if there is one, then
     * options for select and boolean questions or a text area for textarea ones.
     */
    fun showQuestionContent(contentLayout: LinearLayout, question: Question, questionDetails: List<QuestionExplanation>) {
        contentLayout.removeAllViews()
        // Old views are removed at once but new ones are added only after layout, so the width
        // passed to the views is measured. The tag marks this bind, so content posted by an
        // earlier bind of the recycled row is dropped.
        val bindTag = Any()
        contentLayout.tag = bindTag
        contentLayout.post {
            if (contentLayout.tag !== bindTag) return@post
            val maxWidth = contentLayout.measuredWidth
            val questionContentView = QuestionContentView(this.mContext, null)
            questionContentView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val presenter = QuestionPresenter(this.mContext)
            presenter.pagingEnabled = true
            presenter.autoAdvance = true

            // questionDetails must hold an entry for this question; otherwise the !! throws inside
            // the posted block.
            val detail = questionDetails.firstOrNull { it.questionId == question.id }!!
            // Each correct input is put into the presenter's userInputs under its id, so the bound
            // views start with those inputs already set.
            for (c in detail.correctInputs) {
                presenter.userInputs.put(c.id, UserInput(c, true))
            }
            val bindable = QuestionProps(17f, maxWidth, question, null, presenter, question.id,
                    ContextCompat.getColor(this.mContext, R.color.testable_text_color), false, false)

            questionContentView.bindProps(bindable)
            contentLayout.addView(questionContentView)

            questionContentView.resetAll()

            if (question.formattedSolution != null) {
                appendSolution(bindable, contentLayout)
            }

            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                val optionGroupView = OptionGroupView(this.mContext)
                optionGroupView.bindProps(bindable)
                contentLayout.addView(optionGroupView)
            }

            if (question.type == QuestionType.textarea) {
                val textAreaView = TextAreaView(this.mContext, bindable)
                textAreaView.setup()
                // With touch-mode focus off, a tap does not focus the text area for editing.
                textAreaView.textArea.isFocusableInTouchMode = false
                contentLayout.addView(textAreaView)
            }
        }
    }

    /**
     * The solution view binds a clone of the props, not the instance held by the content and
     * option views. It sits in its own LinearLayout, appended after the content.
     */
    private fun appendSolution(props: QuestionProps, layout: LinearLayout) {
        val linearLayout = LinearLayout(this.context)
        val solution = QuestionContentView(this.context, null)
        solution.bindSolution(props.clone())
        linearLayout.addView(solution)
        layout.addView(linearLayout)
    }
}
