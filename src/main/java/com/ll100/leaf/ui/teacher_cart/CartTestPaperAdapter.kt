/*
 * Binds each Paper to a list row and sends the row's actions as server requests through the
 * hosting AccountActivity. Share and delete are shown only to the paper's creator, and each one
 * asks for confirmation first. It then shows a progress dialog, sends an update or delete request,
 * and dismisses the dialog when the request ends. A share result rewrites the labels, and a delete
 * posts TestPaperCreatedEvent. Publish opens ClazzListActivity with the paper as a courseware key.
 * Tapping the row fetches the paper detail and its interpretation together, builds a PaperAttempt,
 * and opens TestPaperPageActivity.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.TestPaperDeleteRequest
import com.ll100.leaf.client.TestPaperDetail
import com.ll100.leaf.client.TestPaperInterpretation
import com.ll100.leaf.client.TestPaperUpdateRequest
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_homework.ClazzListActivity
import com.ll100.leaf.utils.DateFormatter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import java.io.Serializable

class CartTestPaperAdapter(testPapers: List<Paper>, val userBaseActivity: AccountActivity, private val account: UserProfile, val subject: Subject) : BaseQuickAdapter<Paper, BaseViewHolder>(R.layout.cart_testpaper_list_item, testPapers) {

    /**
     * Returns the request's observable without subscribing, so nothing is sent until a caller
     * subscribes; the row click zips it with loadInterpretation.
     */
    fun refreshTestPaper(testPaper: Paper): Observable<Paper> {
        return userBaseActivity.request(TestPaperDetail().apply {
            initEndpoint()
            setCourseware(testPaper)
        })
    }

    private fun loadInterpretation(testPaper: Paper): Observable<Interpretation> {
        return userBaseActivity.request(TestPaperInterpretation().apply {
            withEndpoint()
            withTestPaper(testPaper)
        })
    }

    override fun convert(holder: BaseViewHolder, testPaper: Paper) {
        holder.itemView.findViewById<TextView>(com.ll100.bang_english.R.id.title).text = testPaper.name

        // partitionName is preferred, and categoryName is used only when partitionName is null.
        holder.itemView.findViewById<TextView>(R.id.category).text = testPaper.partitionName ?: testPaper.categoryName

        holder.itemView.findViewById<TextView>(R.id.publisher_name).text = testPaper.creatorName

        // A paper with no suggested grade name shows a fixed fallback label instead of an empty
        // field.
        holder.itemView.findViewById<TextView>(R.id.testpaper_grade_name).text = (if (testPaper.suggestedGradeName != null) testPaper.suggestedGradeName else "未知")

        // For example, 20 questions worth 100 points render as "20题 (100分)".
        holder.itemView.findViewById<TextView>(R.id.publisher_count).text = "${testPaper.questionsCount}题 (${testPaper.totalScore}分)"

        holder.itemView.findViewById<TextView>(R.id.publisher_time).text = DateFormatter.formatDate(testPaper.createdAt, DateFormatter.getDatePattern())

        val testPaperShareTextView = holder.itemView.findViewById<TextView>(R.id.testpaper_show)
        val sharedTextView = holder.itemView.findViewById<TextView>(R.id.testpaper_shared_tv)
        // Labels are set from the current flag on every bind, because reused holders would
        // otherwise keep another paper's state.
        updateShareLabels(testPaperShareTextView, testPaper.shared, sharedTextView)
        testPaperShareTextView.setOnClickListener {
            showConfirmDialog("是否公开组题") {
                userBaseActivity.showProgress("正在处理, 请稍后...")
                userBaseActivity.request(TestPaperUpdateRequest().apply {
                    setEndpoint()
                    setTestPaper(testPaper)
                    // This asks for the opposite of the current flag. The local flag changes only
                    // from the server reply, so an error leaves the flag and the labels as they
                    // were.
                    setShared(!testPaper.shared)
                })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { userBaseActivity.dismissDialog() }
                    .subscribe({
                        // The reply's value is stored rather than the requested one, so the row
                        // shows what the server accepted.
                        testPaper.shared = it.shared
                        updateShareLabels(testPaperShareTextView, testPaper.shared, sharedTextView)
                    }, {
                        userBaseActivity.showError(it)
                    })
            }
        }

        val testPaperDeleteTextView = holder.itemView.findViewById<TextView>(R.id.testpaper_delete)
        testPaperDeleteTextView.setOnClickListener {
            showConfirmDialog("是否删除组题") {
                userBaseActivity.showProgress("正在删除, 请稍后...")
                userBaseActivity.request(TestPaperDeleteRequest().apply {
                    setEndpoint()
                    setTestPaper(testPaper)
                })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally { userBaseActivity.dismissDialog() }
                    .subscribe({
                        // The row is not removed here; the list changes only through whatever
                        // handles the posted event.
                        EventBus.getDefault().post(TestPaperCreatedEvent())
                    }, {
                        userBaseActivity.showError(it)
                    })
            }
        }

        // Both branches set visibility because holders are reused; setting it in only one branch
        // would leave a stale state from another paper.
        if (account.userId == testPaper.creatorId) {
            testPaperDeleteTextView.visibility = View.VISIBLE
            testPaperShareTextView.visibility = View.VISIBLE
        } else {
            testPaperDeleteTextView.visibility = View.GONE
            testPaperShareTextView.visibility = View.GONE
        }

        holder.itemView.findViewById<TextView>(R.id.testpaper_publish).setOnClickListener {
            // The target receives a one-item list holding this paper's courseware key, with two of
            // its fields null, plus the subject id.
            userBaseActivity.startActivity(userBaseActivity.intentFor<ClazzListActivity>("choseCoursewares" to listOf(
                CoursewareKey(testPaper.toV3Courseware(), null, testPaper.suggestedSchoolbookId, null)
            ) as Serializable, "subjectId" to subject.id))
        }

        holder.itemView.setOnClickListener {
            userBaseActivity.showProgress("正在加载数据")
            // zip emits only after both requests have returned. If either fails, the error handler
            // runs, no page opens, and doFinally still dismisses the progress dialog.
            Observable.zip(
                refreshTestPaper(testPaper),
                loadInterpretation(testPaper),
                BiFunction<Paper, Interpretation, Unit> { paper, interpretation ->
                    val bucket = userBaseActivity.bucketManager.createBucket()
                    // The paper travels through the bucket, and its pairs are spread into the
                    // intent extras below next to the answer sheet.
                    bucket.put("testPaper", paper)

                    val answerSheet = PaperAttempt()
                    answerSheet.interpretation = interpretation
                    interpretation.build()

                    // 生成 userInputs
                    paper.entries.filter { it.isQuestion }.forEach {
                        val question = it.question!!
                        answerSheet.userInputs.addAll(question.inputs.map { UserInput(it) })
                    }
                    userBaseActivity.startActivity(userBaseActivity.intentFor<TestPaperPageActivity>(
                        "answerSheet" to answerSheet,
                        "interpretation" to interpretation,
                        *bucket.bucketPairs
                    ))
                })
                .doFinally { userBaseActivity.dismissDialog() }
                .subscribe({}, {
                    userBaseActivity.showError(it)
                })
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so it closes only through a button.
     * The action runs only from the positive button, and the negative button does nothing.
     */
    fun showConfirmDialog(title: String, action: () -> Unit) {
        val alertDialog = AlertDialog.Builder(userBaseActivity)
        alertDialog.setCancelable(false)
        alertDialog.setMessage(title)
        alertDialog.setPositiveButton("确定") { _, _ -> action() }
        alertDialog.setNegativeButton("取消") { _, _ -> }
        alertDialog.show()
    }

    /**
     * Both labels come from the one flag, so the button text and the status text cannot disagree.
     */
    fun updateShareLabels(testPaperShareTextView: TextView, shared: Boolean, sharedTextView: TextView) {
        testPaperShareTextView.text = if (shared) "取消公开" else "公开作业"
        sharedTextView.text = if (shared) "已公开" else "未公开"
    }
}
