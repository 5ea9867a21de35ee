/*
 * Shows a schoolbook's question categories that have errorbag counts, grouped by group name, in a
 * pull-to-refresh list, and opens a category's record page. setup reads the schoolbook that
 * newInstance put in the arguments, then triggers the first load through reloadIfReady.
 * updateAccount must supply the account before any tap reaches openCategory, because account is
 * lateinit. onRefresh zips two requests, rebuilds the shared groups list inside the zip function,
 * and hands it to displayGroups on the main thread.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import kotterknife.bindView
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.client.ErrorbagCategoryStat
import com.ll100.leaf.client.SchoolbookQuestionCategories
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.bang_english.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_errorbag_textbook)
class ErrorbagCategoryFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  lateinit var schoolbook: Schoolbook
  lateinit var account: UserProfile

  val recyclerView by bindView<RecyclerView>(R.id.list)
  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.errorbag_swipe_refresh_layout)
  /**
   * Rebuilt in place by every onRefresh and passed straight to the adapter, so the adapter holds
   * this same list.
   */
  val groups = ArrayList<CategoryGroup>()

  override fun setup() {
    // Requires the "schoolbook" argument written by newInstance; without it the !! throws.
    schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.layoutManager = LinearLayoutManager(activity)
    // Posting shows the spinner and starts the load after setup returns, on the UI thread.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      reloadIfReady()
    }
  }

  fun reloadIfReady() {
    // Both setup and updateAccount call this, so the load runs from whichever call finds isReady()
    // true.
    if (isReady().not()) return
    onRefresh()
  }

  private fun fetchCategories(): Observable<ArrayList<QuestionCategory>> {
    val r = SchoolbookQuestionCategories().apply {
      initEndpoint()
      setSchoolbook(schoolbook)
    }
    return baseActivity.request(r)
  }

  private fun fetchStatCategories(): Observable<ArrayList<QuestionCategory>> {
    val r = ErrorbagCategoryStat().apply {
      initEndpoint()
      setSchoolbook(schoolbook)
    }
    return baseActivity.request(r)
  }

  override fun onRefresh() {
    val singleCategories = fetchCategories()
    val singleStatCategories = fetchStatCategories()
    // zip emits once both requests have emitted and fails if either fails; the String result is
    // thrown away and only marks completion.
    Observable.zip(singleCategories, singleStatCategories, BiFunction<List<QuestionCategory>, List<QuestionCategory>, String> { categories, statCategories ->
      groups.clear()
      val g = HashMap<String, ArrayList<QuestionCategory>>()
      // Only categories that have error statistics are shown, grouped by their group name
      val statIds = categories.filter { category ->
        statCategories.any { it.id == category.id }
      }
      statIds.forEach { category ->
        val group = category.group
        // Creates the group's list the first time that group name appears.
        g.getOrPut(group) { arrayListOf() }
        val stat = statCategories.first { it.id == category.id }
        // Copies the count from the matching stat entry onto the category object itself, which
        // later goes into the record page intent.
        category.errorbagQuestionsCount = stat.errorbagQuestionsCount
        g[group]!!.add(category)

      }
      // HashMap iteration order decides the group order, not the order the server sent.
      g.forEach {
        groups.add(CategoryGroup(it.key, it.value))
      }
      return@BiFunction ""
    })
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.setRefreshing(false) }
        .subscribe({ displayGroups(groups) }, { baseActivity.showError(it) })
  }

  private fun displayGroups(groups: ArrayList<CategoryGroup>) {
    baseActivity.runOnUiThread {
      // A new adapter is built on every load, and tapping an item calls openCategory.
      val adapter = QuestionCategoryGroupAdapter(groups, { openCategory(it) }, baseActivity)
      recyclerView.adapter = adapter
      // With no groups, an empty view is attached instead of leaving the list blank.
      if (groups.isEmpty()) {
        val emptyView = baseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
        adapter.setEmptyView(emptyView)
      }
      swipeRefreshLayout.isRefreshing = false
    }
  }

  private fun openCategory(category: QuestionCategory) {
    val ticketCode = schoolbook.subject.ticketCode
    // Without a subscription for the subject's ticketCode, a reminder dialog is shown and no page
    // opens.
    if (!account.subscribed(ticketCode)) {
      val builder = AccountReminderDialog(baseActivity, baseActivity.preferences, account, ticketCode)
      builder.show()
      return
    }

    baseActivity.startActivity(baseActivity.intentFor<RecordPageActivity>(
        "schoolbook" to schoolbook,
        "heading" to category,
        "categoryId" to category.id,
        "errorCount" to category.errorbagQuestionsCount,
        "pageCachedKey" to category.pageCachedKey()
    ))
  }



  companion object Factory {
    fun newInstance(schoolbook: Schoolbook) : ErrorbagCategoryFragment {
      return ErrorbagCategoryFragment().apply {
        arguments = bundleOf("schoolbook" to schoolbook)
      }
    }
  }

  /**
   * Stores the account that openCategory checks, then reloads if the fragment is ready.
   */
  fun updateAccount(account: UserProfile): Unit {
    this.account = account
    reloadIfReady()
  }
}
