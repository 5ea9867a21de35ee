/*
 * Shows an input widget for one question blank below the page content and stores what the user
 * types. onItemsSubmitted builds either a single-character input or a free-text input. It wires
 * the callbacks so each entry is saved into presenter.userInputs and announced with
 * InputAnsweredEvent, and it adds an OptionSelectView when the question has options. inputLayout
 * holds the input widget and flowLayout holds the options, and both are emptied when the page
 * pauses or moves to another blank. renderPage creates the a_2 controller and registers this
 * fragment with it, and onDestroy depends on that having already happened.
 */
package com.ll100.leaf.ui.common.testable

import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.ll100.bang_english.R
import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

open class QuestionInputFragment : TestPaperPageFragment2(), c.b.a.a_2.c_2 {
    /**
     * This is set in renderPage, and onDestroy dereferences it with !!, so renderPage must run
     * first.
     */
    private var controller: c.b.a.a_2? = null

    val inputLayout: LinearLayout by bindView(R.id.test_paper_input_layout)
    val flowLayout: LinearLayout by bindView(R.id.input_content_layout)

    /**
     * Resets every QuestionContentView that is a direct child of contentLayout and skips all other
     * children.
     */
    override fun onRenderFinished() {
        for (i in 0..(contentLayout.childCount - 1)) {
            val child = contentLayout.getChildAt(i)
            if (child is QuestionContentView) {
                child.resetAll()
            }
        }
    }

    override fun onItemsSubmitted(input: QuestionBlank, content: List<ContentElement>) {
        dispatchEvent(InputPresentedEvent(input))

        // This throws if the blank's question is not on this page.
        val question = page.questions.find { it.id == input.questionId }!!

        // Questions of type char get a single-character input, and all other types get the general
        // answer layout.
        val layout =
            if (question.type == QuestionType.char) SingleCharacterInput(requireContext())
            else AnswerInputLayout(requireContext())

        // The previous blank's widgets are cleared so only one input shows at a time.
        inputLayout.removeAllViews()
        flowLayout.removeAllViews()

        // Each change replaces the stored answer for this blank, keyed by questionInputId, so the
        // map keeps one entry per blank.
        layout.onUserInput = { text ->
            val user = UserInput(input)
            user.answerText = text
            presenter.userInputs[user.questionInputId] = user
            dispatchEvent(InputAnsweredEvent(input))
        }

        val allInputs = mutableListOf<QuestionBlank>()
        for (q in page.questions) {
            allInputs.addAll(q.inputs)
        }

        // The IME action is Next when another blank follows and Done on the last one. In both
        // cases, pressing it clears the widgets and calls advanceToInput with the current blank.
        val actionCode = if (findNextInput(input) != null) {
            layout.onReturn = {
                inputLayout.removeAllViews()
                flowLayout.removeAllViews()
                advanceToInput(input)
            }
            EditorInfo.IME_ACTION_NEXT
        } else {
            layout.onReturn = {
                inputLayout.removeAllViews()
                flowLayout.removeAllViews()
                advanceToInput(input)
            }
            EditorInfo.IME_ACTION_DONE

        }

        val options = question.options
        val hasOptions = options.isNotEmpty()

        layout.bindInput(input, content, presenter, actionCode, hasOptions)

        inputLayout.addView(layout)

        if (hasOptions) {
            val optionSelectView = OptionSelectView(requireContext())
            optionSelectView.setup(options)
            // Picking an option types its text into the input as if the user had entered it.
            optionSelectView.onSelect = { text ->
                layout.inputText(text)
            }
            flowLayout.addView(optionSelectView)
        }
    }

    override fun clearInputs() {
        inputLayout.removeAllViews()
    }

    override fun onPageHidden() {
        super.onPageHidden()
        inputLayout.removeAllViews()
    }

    override fun onDestroy() {
        controller!!.a()
        flowLayout.removeAllViews()

        super.onDestroy()
    }

    override fun onPause() {
        inputLayout.removeAllViews()
        flowLayout.removeAllViews()

        super.onPause()
    }

    override fun renderPage() {
        super.renderPage()

        // A new controller is created on each render, and this fragment is registered with it.
        controller = c.b.a.a_2(activity)
        controller!!.a(this)
    }

    override fun a(progress: Int) {
    }


    companion object Factory {
        /**
         * Only position goes into the arguments bundle, while the view pager and the three flags
         * are set as plain fields.
         */
        fun newInstance(position: Int, webViewPager: ScrollControlViewPager, attachmentsEnabled: Boolean, showAnswers: Boolean, readOnly: Boolean): QuestionInputFragment {
            val fragment = QuestionInputFragment()
            fragment.viewPager = webViewPager
            fragment.arguments = bundleOf("position" to position)
            fragment.attachmentsEnabled = attachmentsEnabled
            fragment.showAnswers = showAnswers
            fragment.readOnly = readOnly
            return fragment
        }
    }
}
