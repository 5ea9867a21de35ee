/*
 * Reads the schoolbook, an optional class and the cart questions from the intent, then on confirm
 * sends one create request with the typed name and the shared flag. The progress dialog is shown
 * before the request and dismissed on both success and failure. On failure the cart is left as it
 * was.
 */
package com.ll100.leaf.ui.teacher_cart

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.TestPaperCreateRequest
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Textbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus

/**
 * Dialog-styled screen that composes a test paper from the cart questions, in their list order.
 * On success the cart is emptied and the cart screen is told to close.
 */
@VersionTag(R.layout.activity_cart_create_dialog)
class CartCreateDialog : AccountActivity() {
    val nameEditText: EditText by bindView(R.id.cart_create_name)
    val sharedCheckBox: CheckBox by bindView(R.id.cart_create_shared)
    val cancelButton: Button by bindView(R.id.cart_create_cancel)
    val confirmButton: Button by bindView(R.id.cart_create_confirm)

    lateinit var schoolbook: Textbook
    /**
     * Optional: with no class, the request gets a null school.
     */
    var clazz: SchoolClass? = null
    var questionBoxes: List<QuestionInterpretation> = ArrayList()

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        clazz = intent.getSerializableExtra("clazz") as? SchoolClass
        // The list is an unchecked cast, and its elements are read only when their question ids
        // are mapped.
        questionBoxes = intent.getSerializableExtra("questionBoxes") as List<QuestionInterpretation>

        cancelButton.setOnClickListener { finish() }
        confirmButton.setOnClickListener { createTestPaper() }
    }

    private fun createTestPaper() {
        // Leading and trailing spaces are cut off, so a name made only of spaces counts as empty
        // and nothing is sent.
        val name = nameEditText.text.toString().trim()
        if (name.isEmpty()) {
            showMessage("请输入组卷名称")
            return
        }

        showProgress("正在组卷, 请稍后...")
        request(TestPaperCreateRequest().apply {
            setEndpoint()
            setName(name)
            setQuestionIds(questionBoxes.map { it.question.id })
            setShared(sharedCheckBox.isChecked)
            setSchool(clazz?.school)
            setSchoolbook(schoolbook)
        }).observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { dismissDialog() }
                .subscribe({
                    // Removing the stored id list empties the cart, and the two events then let
                    // other screens reload and react to the new paper.
                    session.selectedCartQuestionIdsPref.remove()
                    EventBus.getDefault().post(QuestionBoxRemovedEvent())
                    EventBus.getDefault().post(TestPaperCreatedEvent())
                    setResult(CartQuestionListActivity.finishRequestCode)
                    finish()
                }, { showError(it) })
    }
}
