/*
 * Lets the user re-answer a homework paper. It loads the paper and homework paper from the bucket
 * and builds pages from the paper's entries and the revision items. From the last page onward, the
 * menu button becomes a submit button. Submitting sends every user input in a
 * HomeworkPaperAnswerRevise request. On success it deletes the recorded audio, posts the attempt
 * on the EventBus and opens a RevisionConfirmDialog, which can start another revision round or
 * close the screen.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.client.HomeworkPaperAnswerRevise
import com.ll100.leaf.account.HomeworkPaper
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.PaperElement
import com.ll100.leaf.utils.FileUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.Serializable

class RevisionPageActivity : HomeworkAnswerActivity() {

    lateinit var testPaper: Paper
    var result: PaperAttempt? = null
    lateinit var homeworkPaper3: HomeworkPaper

    override fun onInitViews() {
        // Both bucket values must have been put by the caller, or this throws. Missing
        // revisionItems fall back to an empty list.
        testPaper = bucket.get<Paper>("testPaper")!!
        homeworkPaper3 = bucket.get<HomeworkPaper>("homeworkPaper")!!
        revisionItems = getSerializableExtra2<List<AnswerSheetItem>>("revisionItems") ?: ArrayList()
        Timber.d("TestPaper: %s", testPaper.id)
        initPageViewList(testPaper.entries, revisionItems)
        setToolbarTitle(testPaper.name)
    }

    override fun createPresenter(entries: List<PaperElement>, revisionItems: List<AnswerSheetItem>) {
        super.createPresenter(entries, revisionItems)
        // Whatever super assigns, presenter ends up as the one built here from the same entries
        // and revision items.
        presenter = MergeResultFactory.buildNone(entries, null, null, this, requireAccount(), revisionItems)
    }

    override fun showPage(position: Int) {
        super.showPage(position)
        // The submit button appears from the last page on. For example, with 5 pages it appears at
        // position 4.
        if (position >= pageCount - 1) {
            menuButton!!.visibility = View.VISIBLE
            menuButton!!.text = "提交"
            menuButton!!.setOnClickListener {
                submitIfComplete()
            }
        }
    }

    private fun submitIfComplete() {
        // An empty input map means nothing was answered, so submission is refused with a message.
        if (presenter.userInputs.values.isEmpty()) {
            showMessage("不能交白卷")
            return
        }
        submitAnswers()
    }

    fun submitAnswers() {
        showProgress("正在提交答案")
        val request = HomeworkPaperAnswerRevise().apply {
            withEndpoint()
            withHomeworkPaperId(homeworkPaper3.id)
            addAnswerInputs(presenter.userInputs.values.toList())
        }

        // Results are handled on the main thread, and doFinally dismisses the progress dialog
        // after both success and error.
        request(request).observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action {
                dismissDialog()
            })
            .subscribe(Consumer<PaperAttempt> { data ->
                // The recorded answers are deleted only once the server has them, so a failed
                // submit can be sent again.
                presenter.userInputs.values.forEach { userInput ->
                    FileUtils.deleteFileAt(userInput.answerAudioUrl)
                }
                result = data
                EventBus.getDefault().post(result)

                // The ids of the answered questions go to the confirm dialog along with the
                // returned attempt.
                val questionIds = presenter.userInputs.values.map { it.questionId }

                // revisionItems is cast to MutableList for the dialog, which also gets the restart
                // and dismiss callbacks.
                RevisionConfirmDialog(this, result, questionIds, createRevisionCallback(), createDismissListener(), revisionItems as MutableList<AnswerSheetItem>).show()
            }, Consumer<Throwable> { error ->
                showError(error)
            })
    }

    fun createRevisionCallback(): (revisionItems: List<AnswerSheetItem>) -> Unit {
        // Starts a fresh RevisionPageActivity with the same papers, "testing" set to true and the
        // revision items the dialog hands back, then finishes this one, so each round replaces the
        // previous screen.
        return { revisionItems: List<AnswerSheetItem>
            ->
            val params = bucketManager.createBucket().apply {
                put("testPaper", testPaper)
                put("homeworkPaper", homeworkPaper3)
            }
            startActivityForResult(org.jetbrains.anko.internals.AnkoInternals.createIntent(this, RevisionPageActivity::class.java, arrayOf("testing" to true, *params.bucketPairs, "revisionItems" to (revisionItems as Serializable))), 0)
            finish()
        }
    }

    fun createDismissListener(): (dialog: RevisionConfirmDialog) -> Unit {
        // Closing the confirm dialog this way also finishes the activity.
        return { dialog: RevisionConfirmDialog ->
            dialog.dismiss()
            finish()
        }
    }
}
