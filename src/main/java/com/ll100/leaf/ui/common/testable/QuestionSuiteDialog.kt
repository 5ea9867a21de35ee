/*
 * Renders the elements of one suite, passed in the intent extras, into the content layout, with
 * real question views. onReady reads the extras and calls showSuite, which clears the layout and,
 * once it has been measured, adds a QuestionContentView for each question. Select and boolean
 * questions also get option rows, textarea questions get a text area, and suite or other elements
 * get formatted text. All question views share one QuestionPresenter with autoAdvance on. The
 * close button returns the suite result code before finishing.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.widget.LinearLayout
import app.annotation.VersionTag
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.ElementType2
import com.ll100.leaf.model.FormattedPart
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView

@VersionTag(R.layout.dialog_preview_view)
class QuestionSuiteDialog : BaseActivity() {

    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    val closeButton: FloatingDraggableActionButton by bindView(R.id.close_button)

    private var currentSuiteId: Long? = null

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        // Starting without extras throws here. A missing suiteId reads as 0.
        val bundle = intent.extras!!
        val suiteId = bundle.getLong("suiteId", 0)
        // The caller must have put a serializable List<PaperElement> under "entries", or the cast
        // fails.
        val entries = bundle.getSerializable("entries") as List<PaperElement>
        val showExtra = bundle.getBoolean("showExtra")
        val showAdvanced = bundle.getBoolean("showAdvanced")
        showSuite(suiteId, entries, showExtra, showAdvanced)
        closeButton.setOnClickListener {
            setResult(HomeworkAnswerActivity.suiteResultCode)
            finish()
        }
    }

    fun showSuite(suiteId: Long?, entries: List<PaperElement>, showExtra: Boolean, showAdvanced: Boolean) {
        // Repeat calls for the suite already shown do nothing, so views are not rebuilt. The call
        // from onReady always gets past this check, since currentSuiteId starts null and onReady
        // passes a non-null id.
        if (currentSuiteId == suiteId) {
            return
        }
        currentSuiteId = suiteId
        val presenter = QuestionPresenter(this)
        presenter.autoAdvance = true

        contentLayout.removeAllViews()
        // Building is posted so it runs after layout, because TextStyle reads
        // contentLayout.measuredWidth, which is 0 before the view is measured.
        contentLayout.post {
            entries.forEach { element ->
                val tagSize = 17f
                val textColorRes = R.color.testable_text_color
                // This style is used only for suite and plain elements. Question views use size
                // 15f and the full screen width instead.
                val style = TextStyle(tagSize, this.contentLayout.measuredWidth, -1L, ContextCompat.getColor(this, textColorRes))
                if (element.isQuestion) {
                    val contentView = QuestionContentView(this, null)

                    val number = element.questionNo
                    // A question element must carry a question, or this throws.
                    val question = element.question!!

                    val props = QuestionProps(
                        15f,
                        ScreenUtils.getScreenWidth(this),
                        question,
                        number,
                        presenter,
                        element.id,
                        ContextCompat.getColor(this, R.color.testable_text_color),
                        showExtra,
                        showAdvanced
                    )
                    contentView.bindProps(props)
                    this.contentLayout.addView(contentView)

                    // Select and boolean questions get one option row per option, cleared of any
                    // selection state and indented 20 px on the left.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        question.options.forEach { option ->
                            val itemView = QuestionOptionItemView(this)
                            itemView.bind(option, props)
                            itemView.clearState()
                            itemView.setPadding(20, 0, 0, 0)
                            contentLayout.addView(itemView)
                        }
                    }

                    if (question.type == QuestionType.textarea) {
                        // The text area reuses the question's props and is made focusable in touch
                        // mode so it can take input.
                        val textareaPorps = props

                        val row = TextAreaView(this, textareaPorps)
                        row.setup()

                        row.textArea.isFocusableInTouchMode = true
                        contentLayout.addView(row)
                    }
                } else if (element.type == ElementType2.suite) {
                    val suite = element.suite!!
                    addFormattedContent(suite.formattedContent, style)
                } else {
                    addFormattedContent(element.formattedContent, style)
                }
            }

            // This runs inside the posted block after every element is added, so each
            // QuestionContentView just created is reset.
            for (index in 0 until contentLayout.childCount) {
                val item = contentLayout.getChildAt(index)
                if (item is QuestionContentView) {
                    item.resetAll()
                }
            }
        }
    }

    fun addFormattedContent(formattedContent: List<FormattedPart>, props: TextStyle) {
        val descriptionView = ExplanationView(this)
        descriptionView.bind(formattedContent, props)
        contentLayout.addView(descriptionView)
    }
}
