/*
 * Loads the schoolbook's categories, turns them into header and category rows in entities, and
 * lets the adapter show them with the current category marked. Every path ends in selectCategory,
 * which returns a RESULT_OK intent and closes the screen.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SchoolbookQuestionCategories
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.util.LinkedList

/**
 * Picks the question-category filter of the teacher error bag from the schoolbook's categories,
 * listed under one header per group. Tapping a category returns it to FilterMainActivity at once;
 * the menu action returns no category, which means all categories.
 */
@VersionTag(R.layout.activity_teacher_filter_category)
class FilterCategoryActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_container)
    val recyclerView by bindView<RecyclerView>(R.id.recycler)

    lateinit var schoolbook: Textbook
    var category: QuestionCategory? = null

    /**
     * This list is shared with the adapter and is refilled in place on each load.
     */
    private val entities = LinkedList<CategoryItem>()
    lateinit var adapter: FilterCategoryAdapter

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("选择题型")

        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        // If the extra is absent or is not a category, no row is marked.
        category = intent.getSerializableExtra("category") as? QuestionCategory

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The current category goes to the adapter so it can be marked, and the callback runs
        // selectCategory when a row is tapped.
        adapter = FilterCategoryAdapter(entities, category) { selectCategory(it) }
        recyclerView.adapter = adapter

        setMenuAction("全部题型", View.OnClickListener { selectCategory(null) })

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner shows during the first load, which runs without a pull from the
        // user.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val req = SchoolbookQuestionCategories()
        req.initEndpoint()
        req.setSchoolbook(schoolbook)
        request(req)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ categories ->
                    entities.clear()
                    // Groups keep the order in which they first appear in the response.
                    categories.groupBy { it.group }.forEach { (group, list) ->
                        entities.add(CategoryItem(true, group))
                        list.forEach { entities.add(CategoryItem(it)) }
                    }
                    adapter.notifyDataSetChanged()
                }, { error ->
                    showError(error)
                })
    }

    /**
     * A null category is put as a null extra, so the caller reads no category.
     */
    private fun selectCategory(category: QuestionCategory?) {
        val intent = Intent()
        intent.putExtra("category", category)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
