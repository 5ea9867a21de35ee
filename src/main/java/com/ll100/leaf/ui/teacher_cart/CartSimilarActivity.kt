/*
 * Shows the questions similar to the one passed in, leaving out those that belong to the other
 * question boxes passed with it. onReady reads the intent extras into the lateinit fields and then
 * starts a refresh. That order matters, because onRefresh reads those fields. Each refresh builds
 * a QuestionBoxSimilarList request, delivers its result on the main thread and installs a fresh
 * SimilarAdapter. The spinner is turned off whether the request succeeds or fails.
 */
package com.ll100.leaf.ui.teacher_cart

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.QuestionBoxSimilarList
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.Textbook
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotterknife.bindView

@VersionTag(R.layout.activity_similar_cart)
class CartSimilarActivity() : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        private val requestCode = 121
        val REQUEST_CODE: Int
            get() = CartSimilarActivity.requestCode
    }

    internal lateinit var questionBox: QuestionInterpretation
    internal lateinit var schoolbook: Textbook
    internal lateinit var question: Question

    private var otherQuestionBoxes: List<QuestionInterpretation> = ArrayList()

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    @SuppressWarnings("unchecked")
    @SuppressLint("CheckResult")
    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        setToolbarTitle("相似习题")

        val bundle = intent.extras
        // The bang-bang operator throws if the activity was started without extras, and each cast
        // throws if its key is missing or holds another type.
        questionBox = bundle!!.getSerializable("questionBox") as QuestionInterpretation
        schoolbook = bundle.getSerializable("schoolbook") as Textbook
        otherQuestionBoxes = bundle.getSerializable("otherQuestionBoxes") as List<QuestionInterpretation>

        question = questionBox.question

        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)

        // Posting defers the call until the view is attached, so setting isRefreshing actually
        // shows the spinner before the first load starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = QuestionBoxSimilarList()
        request.withEndpoint()

        request.withQuestion(questionBox.question)
        request.withSchoolbook(schoolbook)
        // Leaves the other boxes' questions out of the results; for example, boxes holding
        // question ids 5 and 9 send [5, 9].
        request.addWithoutIds(otherQuestionBoxes.map { it -> it.question.id })

        // doFinally clears the spinner after both success and error, so a failed load does not
        // leave it spinning.
        this.request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
            .subscribe(Consumer<ArrayList<QuestionInterpretation>> {
                // Each refresh replaces the previous adapter rather than updating it.
                val adapter = SimilarAdapter(it, this, question.id)
                if (it.isEmpty()) {
                    // The layout is inflated against the list's parent for its layout params, but
                    // attachToRoot is false, so the adapter decides where it is shown.
                    val emptyView = layoutInflater.inflate(R.layout.similar_empty_view, recyclerView.parent as ViewGroup, false)
                    adapter.setEmptyView(emptyView)
                }
                recyclerView.adapter = adapter
                adapter.notifyDataSetChanged()
            }, Consumer { e -> showError(e) })
    }

}
