/*
 * Builds one horizontal answer row for a question blank. Each StyledText in the content list
 * becomes a label, and each CodeNode becomes a single-line edit field whose width and keyboard
 * come from the blank. bindInput must store the presenter, the blank and the read-only flag before
 * calling buildFields, because building reads `input` and `readOnly`, and applyAnswerToField reads
 * `presenter.userInputs`. Typing in a field, or calling inputText, reports the text through
 * dispatchUserInput to onUserInput. The IME done or next action, or filling the last field, fires
 * onReturn.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.CodeNode
import com.ll100.leaf.model.ContentElement
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.StyledText
import com.ll100.leaf.utils.FontUtils
import com.ll100.leaf.utils.KeyboardUtils
import com.ll100.leaf.utils.ScreenUtils

open class AnswerInputLayout(context: Context) : LinearLayout(context) {
  var onUserInput: ((String) -> Unit)? = null
  var onReturn: (() -> Unit)? = null

  lateinit var presenter: QuestionPresenter
  lateinit var input: QuestionBlank
  val editTexts = mutableListOf<EditText>()
  var readOnly = false

  init {
    orientation = HORIZONTAL
    setPadding(10, 10, 10, 10)
    setBackgroundColor(ContextCompat.getColor(context, R.color.user_divider_gray))
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1F)
  }

  fun bindInput(input: QuestionBlank, document: List<ContentElement>, presenter: QuestionPresenter, imeOptions: Int, readOnly: Boolean): Unit {
    this.presenter = presenter
    this.input = input
    this.readOnly = readOnly

    buildFields(document, imeOptions)

    // `first()` throws when the content list holds no CodeNode, so bindInput needs at least one
    // field.
    val firstEdit = editTexts.first()
    if (readOnly) {
      firstEdit.requestFocus()
    } else {
      KeyboardUtils.focusAndOpenSoftKeyboard(firstEdit)
    }
  }

  open fun inputText(text: String) {
    // `indexOfFirst` gives -1 when no field has focus, and `editTexts[-1]` throws, so a field must
    // hold focus before this is called.
    val inputPosition = editTexts.indexOfFirst { it.hasFocus() }
    val editText = editTexts[inputPosition]

    // setText also triggers the field's CharacterWatcher, so the same text reaches
    // dispatchUserInput from both the watcher and the next line.
    editText.setText(text)
    dispatchUserInput(text, inputPosition)

    // With three fields, focus on index 2 is the last, so onReturn fires; index 0 or 1 does not.
    if (inputPosition >= editTexts.size - 1) {
      onReturn?.invoke()
    }
  }

  /**
   * Matches the size code without regard to case and returns a share of the screen width. For
   * example, "M" on a 1080 px screen gives 432, and null or an unknown code falls back to 20%.
   */
  fun widthForSize(size: String?): Int {
    val maxWidth = ScreenUtils.getScreenWidth(context)
    return when (size?.lowercase()) {
      "s" -> maxWidth * 0.20
      "m" -> maxWidth * 0.40
      "l" -> maxWidth * 0.50
      "g" -> maxWidth * 0.70
      "full" -> maxWidth * 0.90
      "xxs" -> maxWidth * 0.09
      else -> maxWidth * 0.20
    }.toInt()
  }

  fun buildFields(document: List<ContentElement>, imeOptions: Int) {
    // Counts only CodeNodes, so a field's index is its position among the fields. For example,
    // [text, code, text, code] gives the fields indexes 0 and 1.
    var fieldIndex = -1
    document.forEach { element ->
      if (element is StyledText) {
        val textView = TextView(context)
        textView.text = element.content
        textView.textSize = 17F
        addView(textView)
      }
      if (element is CodeNode) {
        fieldIndex += 1
        val index = fieldIndex

        val cell = EditText(context)
        cell.includeFontPadding = false
        applyAnswerToField(cell, index)
        cell.setBackground(ContextCompat.getDrawable(context, R.drawable.edittext_question_char_input))
        cell.maxLines = 1
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(10, 0, 10, 0)
        cell.layoutParams = lp
        cell.gravity = Gravity.CENTER
        // The keyboard branch below always replaces this value, and read-only mode replaces it
        // again with TYPE_NULL.
        cell.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        cell.imeOptions = imeOptions
        if (input.keyboard == "number_pad") {
          cell.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else if (input.keyboard == "ascii") {
          cell.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
          cell.inputType = InputType.TYPE_CLASS_TEXT
        }
        cell.addTextChangedListener(CharacterWatcher(index, this, imeOptions))
        cell.setOnEditorActionListener { textView, id, _ ->
          if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
            onReturn?.invoke()
          }
          // Returning false leaves the action unconsumed, so the IME's default handling, such as
          // moving focus on NEXT, still runs after onReturn.
          return@setOnEditorActionListener false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          cell.typeface = FontUtils.getTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
        }
        editTexts.add(cell)

        // This is set after the keyboard choice, so read-only always wins; the field still shows
        // the stored answer.
        if (readOnly) {
          cell.inputType = InputType.TYPE_NULL
        }
        addView(cell)
      }
    }
  }

  open fun dispatchUserInput(text: String, fieldIndex: Int) {
    onUserInput?.invoke(text)
  }

  /**
   * Fills the field with the saved answer for this blank's id, or empty text when none is saved,
   * and sets the width from the blank's size. The base version ignores fieldIndex, so every field
   * gets the same answer and width.
   */
  open fun applyAnswerToField(editText: EditText, fieldIndex: Int) {
    val userInputs = presenter.userInputs
    val inputId = input.id
    val userInput = userInputs[inputId]
    editText.setText(userInput?.answerText)
    editText.width = widthForSize(input.size)
  }

  /**
   * Forwards the field's full text after each change, whether typed or set in code, tagged with
   * the field's index.
   */
  class CharacterWatcher(val index: Int, val layout: AnswerInputLayout, imeOptions: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {
      val text = editable.toString()
      layout.dispatchUserInput(text, index)
    }
  }
}
