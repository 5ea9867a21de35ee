/*
 * Binds each error-bag question statistic to a list row showing its category, class and school
 * wrong rates, a selection icon, the rendered question and, when present, a suite passage with
 * audio. convert drives each row: it fills the text fields and wires the selection and more-menu
 * clicks, then calls addQuestionView and bindSuite. Selected question ids live only in a session
 * preference, and each change posts QuestionBoxRemovedEvent. The holder keeps the row's current
 * AudioPlayer and panel, so releaseAudio can rewind them when a suite is toggled or the row is
 * recycled. Removal runs from the more menu, through a confirmation dialog, to removeFromErrorbag.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.RemoveStatisticRequest
import com.ll100.leaf.model.QuestionStatistic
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
import com.ll100.leaf.ui.teacher_cart.QuestionBoxRemovedEvent
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.math.BigDecimal
import org.greenrobot.eventbus.EventBus

/**
 * statistics is passed to the base adapter as its data and is also searched directly for suite
 * siblings and indices. onClickSuite is called when the suite button is tapped while no suite is
 * loaded. userBaseActivity supplies the session, dialogs and requests.
 */
class QuestionStatisticAdapter(val statistics: MutableList<QuestionStatistic>, val onClickSuite: (statistic: QuestionStatistic) -> Unit, val userBaseActivity: AccountActivity): BaseQuickAdapter<QuestionStatistic, AudioControlViewHolder>(R.layout.teacher_statistic, statistics) {
  fun addQuestionView(questionContentLayout: LinearLayout, statistic: QuestionStatistic) {
    // Building is posted so that it runs after layout, because measuredWidth becomes the render
    // width in QuestionProps and can still be 0 before the row is measured.
    questionContentLayout.post() {
      val width = questionContentLayout.measuredWidth

      val questionView = QuestionContentView(mContext, null)
      questionView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT)

      val question = statistic.question
      val errorQuestion = statistic
      val questionPresenter = QuestionPresenter(mContext)
      questionPresenter.pagingEnabled = true
      questionPresenter.autoAdvance = true
      (errorQuestion.questionDetails.correctInputs).forEach {
        questionPresenter.userInputs[it.id] = UserInput(it, true)
      }

      val questionId = errorQuestion.question.id
      val textColor = ContextCompat.getColor(mContext, R.color.testable_text_color)
      // The same 17f size, measured width and text colour are used again for the suite passage in
      // showSuiteContent.
      val questionProps = QuestionProps(
        17f,
        width,
        question,
        null,
        questionPresenter,
        questionId,
        textColor,
        false,
        false
      )

      questionView.bindProps(questionProps)
      questionContentLayout.addView(questionView)
      questionView.resetAll()

      // Only select and boolean questions get an option group and only textarea questions get a
      // text area; every other type shows the content view alone.
      if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
        val optionGroupView = OptionGroupView(mContext)
        optionGroupView.bindProps(questionProps)
        questionContentLayout.addView(optionGroupView)
      }

      if (question.type == QuestionType.textarea) {
        val textareaTextView = TextAreaView(mContext, questionProps)
        textareaTextView.setup()
        // The text area cannot take focus from touch, so it shows the content without letting the
        // teacher edit it.
        textareaTextView.textArea.isFocusableInTouchMode = false
        questionContentLayout.addView(textareaTextView)
      }
    }
  }

  /**
   * Each popup gets its own listener holding the adapter and that row's statistic. Only the remove
   * item does anything, yet every click returns true and so counts as handled.
   */
  class MoreMenuListener(val adapter: QuestionStatisticAdapter, val statistic: QuestionStatistic) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
      when (item.itemId) {
        R.id.remove ->
          AlertDialog.Builder(adapter.userBaseActivity).run {
            // The dialog cannot be cancelled by back or an outside tap, so it closes only through
            // its two buttons.
            setCancelable(false)
            setMessage("是否将该题移出错题袋")
            setPositiveButton("确定", ConfirmRemoveListener(this@MoreMenuListener))
            setNegativeButton("取消", CancelRemoveListener)
            show()
          }
      }
      return true
    }
    /**
     * Removes the statistic captured when the menu was opened, not whatever the row shows now.
     */
    class ConfirmRemoveListener(val menu: MoreMenuListener) : DialogInterface.OnClickListener {
      override fun onClick(di: DialogInterface, i: Int) {
        menu.adapter.removeFromErrorbag(menu.statistic)
      }
    }
    object CancelRemoveListener : DialogInterface.OnClickListener {
      override fun onClick(di: DialogInterface, i: Int) {}
    }
  }

  /**
   * Handles three cases. With no suiteId, the button, passage and audio are all hidden. With a
   * suiteId and a loaded suite, the passage is shown, plus audio when there is a mediaUrl. With a
   * suiteId but no suite, the button shows and a tap asks onClickSuite to load it.
   */
  open fun bindSuite(holder: AudioControlViewHolder, statistic: QuestionStatistic) {
    val suiteButton = holder.itemView.findViewById<TextView>(R.id.suite_button)
    val audioPanelView = holder.itemView.findViewById<AudioControlPanelView>(R.id.audio)
    val suiteContentLayout = holder.itemView.findViewById<LinearLayout>(R.id.suite_content)

    if (statistic.question.suiteId != null) {
      suiteButton.visibility = View.VISIBLE
      if (statistic.suite != null) {
        showSuiteContent(suiteContentLayout, statistic)
      } else {
        // Rows are recycled, so views left by a previous statistic must be cleared here.
        suiteContentLayout.removeAllViews()
        suiteContentLayout.visibility = View.GONE
      }

      if (statistic.suite?.mediaUrl != null) {
        bindAudio(holder, audioPanelView, statistic)
      } else {
        audioPanelView.visibility = View.GONE
      }
    } else {
      suiteButton.visibility = View.GONE
      suiteContentLayout.removeAllViews()
      suiteContentLayout.visibility = View.GONE
      audioPanelView.visibility = View.GONE
    }

    // A tap while a suite is loaded first rewinds the audio. It then shows the passage if the
    // layout is empty; otherwise it hides the passage and sets statistic.suite to null, so the
    // next tap goes to onClickSuite.
    suiteButton.setOnClickListener {
      if (statistic.suite != null) {
        releaseAudio(holder)
        var count = suiteContentLayout.childCount
        if (count == 0) {
          showSuiteContent(suiteContentLayout, statistic)
        } else {
          suiteContentLayout.removeAllViews()
          suiteContentLayout.visibility = View.GONE
          statistic.suite = null
        }
        // After hiding, suite is null and this block is skipped. After showing, it toggles the
        // panel: a visible panel is hidden and a hidden one is rebound with a fresh player.
        if (statistic.suite?.mediaUrl != null) {
          if (audioPanelView.visibility == View.VISIBLE) {
            audioPanelView.visibility = View.GONE
          } else {
            bindAudio(holder, audioPanelView, statistic)
          }
        }
      } else {
        onClickSuite(statistic)
      }
    }
  }

  override fun convert(holder: AudioControlViewHolder, statistic: QuestionStatistic) {
    val question = statistic.question
    val questionId = statistic.question.id

    with(holder.itemView) {
      val categoryTextView = findViewById<TextView>(R.id.category)
      categoryTextView.text = statistic.question.category.name

      val wrongPercentTextView = findViewById<TextView>(R.id.wrong_percent)
      // Both rates are rounded half-up to one decimal, so 12.35 shows as 12.4 and 12.34 as 12.3.
      wrongPercentTextView.text = "错率: ${statistic.clazzWrongPercent.setScale(1,  BigDecimal.ROUND_HALF_UP)}% / 学校错率: ${statistic.schoolQuestionStatistic.schoolWrongPercent.setScale(1, BigDecimal.ROUND_HALF_UP)}%"

      val questionContentLayout = findViewById<LinearLayout>(R.id.content)
      // Cleared before addQuestionView appends again, because a recycled row still holds the
      // previous question's views.
      questionContentLayout.removeAllViews()

      val errorbagSelectedIcon = findViewById<ImageView>(R.id.errorbag_selected_icon)
      // The preference holds an ArrayList<Long> through an unchecked cast, and null is treated as
      // an empty selection.
      val selectedQuestionIds = userBaseActivity.session.selectedCartQuestionIdsPref.get() as ArrayList<Long>? ?: ArrayList()
      updateSelectIcon(selectedQuestionIds, questionId, errorbagSelectedIcon)

      errorbagSelectedIcon.setOnClickListener {
        val selectQuestions = HashSet<Long>()
        // Read again at click time rather than captured at bind time, so selections made in other
        // rows since then are kept.
        val selectedQuestionIds = userBaseActivity.session.selectedCartQuestionIdsPref.get() as ArrayList<Long>? ?: ArrayList()
        selectQuestions.addAll(selectedQuestionIds)
        if (selectQuestions.contains(questionId)) {
          selectQuestions.remove(questionId)
        } else {
          // Selecting a question that belongs to a suite selects every question of that suite
          val questionSuiteIds = statistics.filter {
            (it.question.suiteId == question.suiteId && question.suiteId != null)
          }.map { it.question.id }

          // The filter is empty only when this question has no suiteId; otherwise it includes this
          // question itself. For example, with suite 5 holding questions 11 and 12, tapping 11
          // selects both, while tapping 11 again removes only 11.
          if (questionSuiteIds.isEmpty()) {
            selectQuestions.add(questionId)
          } else {
            selectQuestions.addAll(questionSuiteIds)
          }
        }
        // The set is copied back into an ArrayList, so stored ids are unique but do not keep their
        // order.
        userBaseActivity.session.selectedCartQuestionIdsPref.remove()
        val selects = ArrayList(selectQuestions)
        userBaseActivity.session.selectedCartQuestionIdsPref.set(selects)
        // Only this row's icon is refreshed; other rows of the same suite keep their icon until
        // they are rebound.
        updateSelectIcon(selects, questionId, errorbagSelectedIcon)
        // This event is posted on every toggle, both select and deselect.
        EventBus.getDefault().post(QuestionBoxRemovedEvent())
      }

      findViewById<ImageView>(R.id.errorbag_more_event).setOnClickListener {
        showMoreMenu(it, statistic)
      }

      // The question content is built before the suite section, and both are laid out inside the
      // same recycled row.
      addQuestionView(questionContentLayout, statistic)

      bindSuite(holder, statistic)

    }
  }

  /**
   * Shows ic_cart_check when the id is in the list and ic_select_error otherwise.
   */
  open fun updateSelectIcon(selectList: ArrayList<Long>, questionId: Long, errorbagSelectedIcon: ImageView) {
    if (selectList.contains(questionId)) {
      errorbagSelectedIcon.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_check))
    } else {
      errorbagSelectedIcon.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_select_error))
    }
  }

  open fun showMoreMenu(v: View, statistic: QuestionStatistic) {
    val popup = PopupMenu(mContext, v)
    val inflater: MenuInflater = popup.menuInflater
    inflater.inflate(R.menu.errorbag_more_event, popup.menu)
    popup.show()
    popup.setOnMenuItemClickListener(MoreMenuListener(this, statistic))
  }

  /**
   * Both holder references may be null before any audio is bound; the references are kept, and
   * only the playback position and progress are reset.
   */
  open fun releaseAudio(holder: AudioControlViewHolder) {
    holder.player?.rewind()
    holder.audioControlPanelView?.resetProgress()
  }

  /**
   * Every call creates a new AudioPlayer and presenter and replaces the ones stored on the holder,
   * so releaseAudio then acts on the newest player.
   */
  open fun bindAudio(holder: AudioControlViewHolder, audioPanelView: AudioControlPanelView, statistic: QuestionStatistic) {
    val questionPresenter = QuestionPresenter(mContext)
    val player = AudioPlayer()

    questionPresenter.player = player

    holder.player = player
    holder.audioControlPanelView = audioPanelView

    audioPanelView.visibility = View.VISIBLE

    updatePlaybackState(audioPanelView, player.state)
    // A playing or paused player has its position drawn against the suite's media duration when
    // known, or else the player's own duration; any other state resets the progress.
    if (arrayListOf(PlaybackState.PLAYING, PlaybackState.PAUSED).contains(player.state)) {
      val position = player.position
      val duration = statistic.suite?.mediaDuration?.toDouble() ?: player.duration
      audioPanelView.updateProgress(position, duration)
    } else {
      audioPanelView.resetProgress()
    }

    // The callers reach here only when suite?.mediaUrl is non-null, so the suite is present.
    setupAudioPlayer(audioPanelView, player, statistic.suite!!)

    audioPanelView.bind(statistic.suite!!, questionPresenter)
  }

  /**
   * duration is the length the progress is drawn against, while mediaDuration, when set, is the
   * cutoff that ends playback.
   */
  class AudioProgressListener(private val audioPanel: AudioControlPanelView, private val duration: Double, private val mediaDuration: Float?, private val player: AudioPlayer) : Consumer<Double> {
    override fun accept(position: Double) {
      audioPanel.updateProgress(position, duration)
      // Playback past the suite's media duration is stopped and rewound
      if (mediaDuration != null && position > mediaDuration) {
        player.pause()
        player.seekTo(0.0)
        // For example, with mediaDuration 30 a position of 30.2 pauses the player, seeks it to 0.0
        // and redraws the progress at 0.
        audioPanel.updateProgress(0.0, duration)
      }
    }
  }

  open fun showSuiteContent(suiteContentLayout: LinearLayout, statistic: QuestionStatistic) {
    suiteContentLayout.visibility = View.VISIBLE
    // As in addQuestionView, the posted block reads the measured width. It clears the layout
    // before adding, so two queued calls still leave a single passage.
    suiteContentLayout.post() {
      val width = suiteContentLayout.measuredWidth

      val style = TextStyle(17f, width, statistic.question.id, ContextCompat.getColor(mContext, R.color.testable_text_color))
      val explanationView = ExplanationView(mContext)
      explanationView.bind(statistic.suite!!.formattedContent, style)
      suiteContentLayout.removeAllViews()
      suiteContentLayout.addView(explanationView)
    }
  }

  /**
   * Time updates feed AudioProgressListener, and playback events switch the controls. Errors on
   * the event stream are shown through the context, which is cast to AccountActivity.
   */
  open fun setupAudioPlayer(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: Suite) {
    val duration = suite.mediaDuration?.toDouble() ?: player.duration
    PlayerEvents.observeTimeUpdate(player).subscribe(AudioProgressListener(audioControlPanelView, duration, suite.mediaDuration, player))
    PlayerEvents.observeEvents(player).subscribe(Consumer {
      updatePlaybackState(audioControlPanelView, it)
    }, Consumer {
      (mContext as AccountActivity).showError(it)
    })
  }

  /**
   * Only PLAYING, PAUSED and ENDED change the controls; any other state leaves them as they are.
   */
  open fun updatePlaybackState(audioControlPanelView: AudioControlPanelView, event: PlaybackState) {
    when (event) {
      PlaybackState.PLAYING -> audioControlPanelView.showPlayingControls()
      PlaybackState.PAUSED -> audioControlPanelView.showPausedControls()
      PlaybackState.ENDED -> audioControlPanelView.resetPlayback()
      else -> {}
    }
  }

  /**
   * Shows a progress dialog and builds the request by calling prepare and then build. It handles
   * the result on the main thread, and doFinally closes the dialog after either success or error.
   * On success, the item's index is reported before the item is removed from data, and errors are
   * shown by the activity.
   */
  open fun removeFromErrorbag(statistic: QuestionStatistic) {
    userBaseActivity.showProgress("正在移除")
    userBaseActivity.request(RemoveStatisticRequest().also { it.prepare(); it.build(statistic) })
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally(Action { userBaseActivity.dismissDialog() })
      .subscribe(Consumer {
        notifyItemRemoved(statistics.indexOf(statistic))
        this.data
          .remove(statistic)
        notifyDataSetChanged()
        notifyItemRangeChanged(0, statistics.size - 1)
      }, Consumer {
        userBaseActivity.showError(it)
      })

  }

  /**
   * Rewinds any player and resets the panel when a row leaves the screen, before the holder is
   * reused for another statistic.
   */
  override fun onViewRecycled(holder: AudioControlViewHolder) {
    super.onViewRecycled(holder)

    releaseAudio(holder)
  }
}
