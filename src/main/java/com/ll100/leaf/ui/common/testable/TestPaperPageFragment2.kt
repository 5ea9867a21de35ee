/*
 * Renders one entry of the activity's presenter.pages as a vertical stack of views and drives a
 * shared audio panel for it. newInstance sets the flags and puts the position into the arguments;
 * readArguments then takes the position, presenter and ticket code from the hosting activity.
 * renderPage clears the content layout and posts PageRenderer, which adds the text, question,
 * option, text area, solution and answer views in page order. Taps on options and text area edits
 * go through saveAnswer into presenter.userInputs, and dispatchEvent sends focus, paging and
 * attachment events to the direct child views. Audio progress comes from one time-update
 * subscription, which is disposed when the page is hidden or its view is destroyed.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.annotation.VersionTag
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.Attachment
import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import com.zhihu.matisse.Matisse
import cn.jzvd.Jzvd
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@VersionTag(R.layout.fragment_testpaper_page)
open class TestPaperPageFragment2 : BaseFragment(), TestableService, Toggleable, SubmitCallback {
  /**
   * Taken from the hosting activity in readArguments, so it is shared with every other page of
   * that activity.
   */
  lateinit var presenter: QuestionPresenter
  /**
   * Set only by newInstance; goToNextPage depends on it.
   */
  lateinit var viewPager: ScrollControlViewPager
  /**
   * Assigned only when the current item is a QuestionPage; advanceToInput and findNextInput read
   * it, so they need a question page.
   */
  lateinit var page: QuestionPage
  var testPaperName: String? = null
    private set
  internal var panelHolder: SpeakableResultView? = null
  /**
   * Audio suite of the current page, refreshed by updateAudioPanel and updateAudioControls and
   * read on every time update.
   */
  var suite: Suite? = null
    private set
  /**
   * Hidden solution container built by addQuestionView; if a page has several solutions, it holds
   * the last one added.
   */
  var attachmentLayout: LinearLayout? = null
    private set
  var attachmentsEnabled = false
  var showAnswers = false
  var readOnly = false
  /**
   * Stays -1 until readArguments runs, which falls back to 0 when the argument is absent.
   */
  open var position = -1
  val attachments = ArrayList<Attachment>()
  /**
   * The single live time-update subscription; each rebind disposes the old one first.
   */
  private var audioDisposable: Disposable? = null
  override fun setLoading(loading: Boolean) { }

  val audioControlPanelView: AudioControlPanelView by bindView(R.id.homework_answer_audio)
  val containerLayout: RelativeLayout by bindView(R.id.web_view_container_layout)
  val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content)
  val linearLayout: LinearLayout by bindView(R.id.linearLayout)

  override fun onItemsSubmitted(input: QuestionBlank, content: List<ContentElement>) {
  }
  override fun setTouchable(enable: Boolean) { }

  /**
   * updateAudioPanel must run first because it sets suite and binds the player before
   * updateAudioControls reads the state.
   */
  override fun onPageVisible() {
    updateAudioPanel()
    updateAudioControls()
    focusFirstInput()
  }

  /**
   * When the page has no audio, the shared player is paused so audio started on another page does
   * not keep playing here.
   */
  fun updateAudioPanel() {
    suite = getAudioSuite()
    val player = presenter.player
    if (suite == null) {
      presenter.player.pause()
      return
    }
    bindAudioPlayer(player)

    audioControlPanelView.bind(suite!!, presenter)
  }

  open fun clearInputs() {
  }

  open fun goToNextPage() {
    viewPager.setCurrentItem(viewPager.currentItem + 1);
  }

  /**
   * The last playback state is read from the button's tag, and progress is restored only for
   * PLAYING or PAUSED. The duration prefers suite.mediaDuration as a Double and falls back to
   * player.duration.
   */
  fun updateAudioControls() {
    suite = getAudioSuite()
    val player = presenter.player
    if (suite == null) {
      audioControlPanelView.visibility = View.GONE
    } else {
      audioControlPanelView.visibility = View.VISIBLE
      val playbackState = audioControlPanelView.audioControlImageButton.tag as? PlaybackState
      updateAudioState(playbackState)
      if (arrayListOf(PlaybackState.PLAYING, PlaybackState.PAUSED).contains(playbackState)) {
        audioControlPanelView.updateProgress(player.position, suite!!.mediaDuration?.toDouble() ?: player.duration)
      } else {
        audioControlPanelView.resetProgress()
      }
    }
  }

  /**
   * When the next blank belongs to a question whose type is neither char nor input, nothing
   * happens: focus does not move and the page does not turn. Only running out of blanks turns the
   * page.
   */
  fun advanceToInput(current: QuestionBlank) {
    val nextInput = findNextInput(current)
    if (nextInput != null) {
      val nextQuestion = page.questions.find { it.id == nextInput.questionId }!!
      if (nextQuestion.type !in listOf(QuestionType.char, QuestionType.input)) {
        return
      }

      dispatchEvent(UserInputEvent(nextInput))
    } else {
      goToNextPage()
    }
  }

  override fun request(key: String, json: List<Map<String, Any>>): Observable<String> {
    val response = "OK"
    return Observable.just(response)
  }

  /**
   * Disposing here stops a hidden page from pushing its progress into the shared audio panel.
   */
  override fun onPageHidden() {
    super<BaseFragment>.onPageHidden()
    audioDisposable?.dispose()
    presenter.loader.stop()
    Jzvd.releaseAllVideos()
  }

  override fun onDestroyView() {
    audioDisposable?.dispose()
    super.onDestroyView()
  }

  /**
   * An empty selection keeps the earlier attachments. Otherwise the list is replaced, and each
   * picked uri is copied into the recording directory. The solution layout is shown only when
   * showAnswers is set.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == QuestionAttachmentsView.requestCode && resultCode == Activity.RESULT_OK) {
      val uris = Matisse.obtainResult(data);

      if (uris.isEmpty()) return
      attachments.clear()

      for (uri in uris) {
        val attachment = Attachment()
        attachment.fileUrl = FileUtils.copyUriToPath(baseActivity, uri, baseActivity.preferences.recordingDir)
        attachments.add(attachment)
      }

      if (attachmentLayout != null && showAnswers) {
        attachmentLayout!!.visibility = View.VISIBLE
      }

      dispatchEvent(AttachmentsContent(attachments))
    }
  }

  /**
   * The loader and engine belong to the activity's presenter. They are stopped before the engine
   * is destroyed.
   */
  override fun onDestroy() {
    super.onDestroy()
    presenter.loader.stop()
    presenter.loader.engine.destroy()
  }

  override fun onPause() {
    super.onPause()
    presenter.loader.stop()
    Jzvd.releaseAllVideos()
  }

  open fun onRenderFinished() {
  }

  /**
   * Throws if the arguments are missing or the host is not a HomeworkAnswerActivity.
   */
  override fun readArguments() {
    val arguments = this.arguments!!
    position = arguments.getInt("position", 0)
    val activity = this.activity as HomeworkAnswerActivity
    presenter = activity.presenter
    testPaperName = activity.ticketCode
  }

  /**
   * HTML entries are centered on gray. Other entries are top-aligned, on gray when autoAdvance is
   * set and on white otherwise. Rendering is posted so that it runs later on the UI thread, after
   * the clear, when the container can report a measured width.
   */
  override fun renderPage() {
    val item = presenter.pages[position]

    // HTML 页面居中显示内容
    if (item is HtmlEntryItem) {
      contentLayout.gravity = Gravity.CENTER_VERTICAL
      containerLayout.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.header_bg_gray))
    } else {
      contentLayout.gravity = Gravity.TOP
      if (presenter.autoAdvance) {
        linearLayout.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.header_bg_gray))
        containerLayout.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.header_bg_gray))
      } else {
        linearLayout.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.white))
        containerLayout.setBackgroundColor(ContextCompat.getColor(baseActivity, R.color.white))
      }
    }

    if (item is QuestionPage) {
      page = presenter.pages[position] as QuestionPage
    }

    contentLayout.removeAllViews() // 否则已有的视图会重复叠加
    contentLayout.post(PageRenderer(item))

    val pagingEnabled = presenter.pagingEnabled
    dispatchEvent(BooleanState(pagingEnabled))
    updateAudioControls()
  }

  /**
   * Only audio suites count. A SuitePage gives its own suite, a QuestionPage looks up its
   * question's suiteId, and anything else, including video suites, gives null.
   */
  fun getAudioSuite(): Suite? {
    val item = presenter.pages[position]
    if (item is SuitePage && item.suite.mediaType == MediaType2.audio) {
      return item.suite
    }
    if (item is QuestionPage) {
      item.question.suiteId?.let { suiteId ->
        val suite = presenter.evaluator.id.find(suiteId)
        if (suite?.mediaType == MediaType2.audio) {
          return suite
        }
      }
    }
    return null;
  }

  // 逐个渲染页面元素
  private inner class PageRenderer constructor(private val item: Page) : Runnable {

    /**
     * For each question the order of views is: content, then optional attachments, hidden
     * solution, options, text area, suite content and answer view.
     */
    override fun run() {
      // All text and question views share this width, which is the measured container width minus
      // a margin of 20 converted through dip.
      val maxWidth = contentLayout.measuredWidth - baseActivity.dip(20)
      for (element in item.entries) {
        // This style is used only for non-question elements; questions build their own
        // QuestionProps with the same size, width and color.
        val style = TextStyle(17f, maxWidth, element.id, ContextCompat.getColor(baseActivity, R.color.testable_text_color))
        if (element.isQuestion) {
          val questionView = QuestionContentView(baseActivity, this@TestPaperPageFragment2)
          val questionNo = element.questionNo
          val question = element.question!!

          val props = QuestionProps(17f, maxWidth, question, questionNo, presenter, element.id, ContextCompat.getColor(baseActivity, R.color.testable_text_color), readOnly, showAnswers)
          questionView.bindProps(props)
          contentLayout.addView(questionView)

          val maxAttachmentsCount = question.maxAttachmentsCount
          // Needs both the question's own limit above zero and attachments mode on this fragment.
          if (maxAttachmentsCount > 0 && attachmentsEnabled) {
            val attachmentsView = QuestionAttachmentsView(this@TestPaperPageFragment2);
            attachmentsView.bindProps(props, maxAttachmentsCount);
            contentLayout.addView(attachmentsView);
          }
          // The solution stays hidden unless answers are shown outside attachments mode, or
          // attachments were already picked before this render.
          if (question.formattedSolution != null) {
            addQuestionView(props)
            if (showAnswers && !attachmentsEnabled) {
              attachmentLayout!!.visibility = View.VISIBLE
            }
            if (attachments.isNotEmpty()) {
              attachmentLayout!!.visibility = View.VISIBLE
            }
          }

          val type = question.type
          // Each option tap saves the answer, marks the option selected and then moves focus, or
          // the page, forward.
          if (type == QuestionType.select || type == QuestionType.boolean) {
            val optionGroupView = OptionGroupView(baseActivity)
            optionGroupView.bindProps(props)
            contentLayout.addView(optionGroupView)
            optionGroupView.itemViews.forEach { (_, optionView) ->
              optionView.onUserInput = { input, answerText ->
                saveAnswer(input, answerText)
                optionView.setSelectedState()
                advanceToInput(input)
              }
            }
          }

          // In autoAdvance mode the text area cannot take touch focus and no input handler is set,
          // so nothing is saved from it.
          if (question.type === QuestionType.textarea) {
            val textAreaView = TextAreaView(baseActivity, props)
            textAreaView.setup()
            val textArea = textAreaView.textArea

            if (presenter.autoAdvance) {
              textArea.isFocusableInTouchMode = false
            } else {
              textArea.isFocusableInTouchMode = true
              textAreaView.onUserInput = { input, answerText ->
                saveAnswer(input, answerText)
              }
            }

            contentLayout.addView(textAreaView)
          }

          element.suite?.let { suite ->
            addFormattedContent(suite.formattedContent, props);
          }

          // After submission the answer view is bound with the activity and ticket code;
          // questionScore must be non-null in both branches. In attachments mode the answer view
          // is never added.
          val questionAnswerView: QuestionAnswerView? = if (presenter.submitted) {
            QuestionAnswerView(baseActivity, this@TestPaperPageFragment2).bindWithActivity(props, baseActivity, element.questionScore!!, testPaperName)
          } else {
            QuestionAnswerView(baseActivity, this@TestPaperPageFragment2).bindProps(props, element.questionScore!!)
          }
          if (questionAnswerView != null) {
            if (!attachmentsEnabled) {
              contentLayout.addView(questionAnswerView)
            }
          }
        } else if (element.type === ElementType2.suite) {
          // Suite elements must carry a suite; their formatted content is shown with the plain
          // text style.
          addFormattedContent(element.suite!!.formattedContent, style)
        } else {
          addFormattedContent(element.formattedContent, style)
        }
      }
      // A hook that runs once all entries are added; subclasses can override it.
      onRenderFinished()
    }
  }

  /**
   * Focus goes to the first blank only on a question page, only in attachments mode and only
   * without autoAdvance.
   */
  fun focusFirstInput() {
    val questionPage = presenter.pages[position] as? QuestionPage ?: return;

    if (!attachmentsEnabled) return;
    if (presenter.autoAdvance) return;

    val input = questionPage.questions.firstOrNull()?.inputs?.firstOrNull() ?: return;
    dispatchEvent(UserInputEvent(input));
  }

  /**
   * Flattens the blanks of all questions in page order. Example: questions with blanks [a, b] and
   * [c]; b gives c and c gives null. A blank that is not found gives index -1, so the first blank
   * is returned. Each question's inputs must be non-null.
   */
  fun findNextInput(current: QuestionBlank): QuestionBlank? {
    val inputs = mutableListOf<QuestionBlank>()
    for (question in page.questions) {
      inputs.addAll(question.inputs!!)
    }

    val index = inputs.indexOf(current)
    val nextInput = if (index != inputs.lastIndex) inputs[index + 1] else null
    return nextInput
  }

  /**
   * Only direct children are visited, so views inside attachmentLayout get no events. Attachment
   * events go to QuestionAttachmentsView, and every event goes to QuestionContentView and
   * OptionGroupView.
   */
  fun dispatchEvent(event: Testable) {
    for (index in 0 until contentLayout.childCount) {
      val child = contentLayout.getChildAt(index)
      if (event is AttachmentsContent && child is QuestionAttachmentsView) {
        child.onAttachmentsAdded(event)
      }
      if (child is QuestionContentView) {
        child.dispatchEvent(event)
      }
      if (child is OptionGroupView) {
        child.dispatchEvent(event)
      }
    }
  }

  /**
   * Reuses the stored UserInput for this blank or creates one, then overwrites its text under
   * questionInputId, so repeated answers replace rather than add.
   */
  private fun saveAnswer(input: QuestionBlank, answerText: String) {
    var userInput = presenter.getUserInput(input.id)
    if (userInput == null) {
      userInput = UserInput(input)
    }

    userInput.answerText = answerText
    presenter.userInputs[userInput.questionInputId] = userInput
  }

  /**
   * Appends to the end of the content layout. QuestionProps values are also accepted here as the
   * style.
   */
  fun addFormattedContent(formattedContent: List<FormattedPart>, props: TextStyle) {
    val explanationView = ExplanationView(baseActivity)
    explanationView.bind(formattedContent, props)
    contentLayout.addView(explanationView)
  }

  /**
   * updateAudioPanel calls this only after a non-null suite is found; the callback then
   * dereferences suite on every tick.
   */
  fun bindAudioPlayer(player: AudioPlayer) {
    audioDisposable?.dispose()
    audioDisposable = PlayerEvents.observeTimeUpdate(player).subscribe(object: Consumer<Double> {
      override fun accept(seconds: Double) {
        updateAudioState(player.state)
        audioControlPanelView.updateProgress(seconds, suite!!.mediaDuration?.toDouble() ?: player.duration)
      }
    })
  }

  /**
   * Null or any other state leaves the panel unchanged.
   */
  fun updateAudioState(playbackState: PlaybackState?) {
    when(playbackState) {
      PlaybackState.PLAYING -> {
        audioControlPanelView.showPlayingControls()
      }
      PlaybackState.ENDED -> {
        audioControlPanelView.resetPlayback()
      }
      PlaybackState.PAUSED -> {
        audioControlPanelView.showPausedControls()
      }
      else -> {
      }
    }
  }

  /**
   * The props are cloned before the number is cleared, so the question view above keeps its
   * number. The solution view gets null instead of this fragment.
   */
  private fun addQuestionView(o: QuestionProps) {
    attachmentLayout = LinearLayout(baseActivity);
    attachmentLayout!!.visibility = View.GONE
    val questionView = QuestionContentView(baseActivity, null)
    val props = o.clone()
    props.numberText = null
    questionView.bindSolution(props)
    attachmentLayout!!.addView(questionView)
    contentLayout.addView(attachmentLayout)
  }

  companion object {
    /**
     * Only position goes into the arguments bundle; the flags and viewPager are set directly on
     * the new instance.
     */
    fun newInstance(position: Int, viewPager: ScrollControlViewPager, attachmentsEnabled: Boolean, showAnswers: Boolean, readOnly: Boolean): TestPaperPageFragment2 {
      val fragment = TestPaperPageFragment2()
      fragment.showAnswers = showAnswers
      fragment.viewPager = viewPager
      fragment.arguments = bundleOf("position" to position)
      fragment.attachmentsEnabled = attachmentsEnabled
      fragment.readOnly = readOnly
      return fragment
    }
  }
}
