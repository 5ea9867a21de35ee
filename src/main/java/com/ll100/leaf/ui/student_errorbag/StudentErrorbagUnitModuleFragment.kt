/*
 * Loads a schoolbook's question categories and its errorbag statistics in parallel, keeps the
 * categories that have stats, and shows them grouped by their group name in a list. The adapter
 * reports the selected ids back through updateQuestionIds, which enables or disables the floating
 * button. Tapping the button builds a strengthen or redo exam request, depending on the type
 * argument, and opens the new exam in ExamPageActivity. readArguments must run before setupViews,
 * because refreshing and creating exams read type and schoolbook. unitModules holds the loaded
 * groups and questionIds holds the current selection.
 */
package com.ll100.leaf.ui.student_errorbag

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.annotation.VersionTag

import com.ll100.bang_english.R
import com.ll100.leaf.client.CreateRedoExamRequest
import com.ll100.leaf.client.CreateStrengthenExamRequest
import com.ll100.leaf.client.ErrorbagCategoryStat
import com.ll100.leaf.client.SchoolbookQuestionCategories
import com.ll100.leaf.model.CategoryGroup
import com.ll100.leaf.model.Exercise
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.TestableExamFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * The fragment is its own refresh listener, so pull-to-refresh and the first load both go through
 * onRefresh.
 */
@VersionTag(R.layout.fragment_errorbag_unit_module)
class StudentErrorbagUnitModuleFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  companion object {
    /**
     * The bundle keys must match readArguments. Only the type values "strengthen" and "redo" give
     * the button an action.
     */
    fun newInstance(schoolbook: Schoolbook, type: String): StudentErrorbagUnitModuleFragment  {
      val fragment = StudentErrorbagUnitModuleFragment()
      fragment.arguments = bundleOf("schoolbook" to schoolbook, "type" to type)
      return fragment
    }
  }

  private var schoolbook: Schoolbook? = null
  lateinit var type: String
  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.error_unit_module_refresh_layout)
  val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.fab_submit)
  val unitModules = ArrayList<CategoryGroup>()
  private val questionIds = arrayListOf<Long>()

  override fun readArguments() {
    // Both arguments are required. A missing type fails the !!, and a missing schoolbook fails the
    // non-null cast.
    type = arguments!!.getString("type")!!
    schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
  }

  override fun setupViews() {
    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.layoutManager = LinearLayoutManager(activity)
    // The button is visible from the start, but it gets a click listener only after a non-empty
    // selection arrives.
    floatingDraggableActionButton.visibility = View.VISIBLE
    // Setting isRefreshing does not call the listener, so the spinner is turned on by hand and
    // onRefresh is called directly on a later main-thread pass.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    // zip pairs the first result of each request, and an error from either request goes to
    // showError. Example: categories A and B in group U1 and C in group U2, with stats for A and
    // C, give U1=[A] and U2=[C].
    Observable.zip(
      loadCategories(),
      loadStatCategories(),
      BiFunction<List<QuestionCategory>, List<QuestionCategory>, String> { categories, statCategories ->
        unitModules.clear()
        // Because a HashMap is used, the groups come out in hash order, not in the order the
        // categories arrived.
        val unitModuleHash = hashMapOf<String, ArrayList<QuestionCategory>>()
        // Only categories that appear in the errorbag stats are grouped
        categories.filter {
          statCategories.any { stat ->
            stat.id == it.id
          }
        }.forEach {
          // first cannot fail here, because the filter kept only categories with a matching stat
          // id.
          unitModuleHash[it.group] = (unitModuleHash[it.group] ?: arrayListOf()).also { modules ->
            it.errorbagQuestionsCount = statCategories.first { stat ->
              stat.id == it.id
            }.errorbagQuestionsCount
            modules.add(it)
          }
        }
        unitModuleHash.forEach {
          unitModules.add(CategoryGroup(it.key, it.value))
        }
        ""
      }
    ).observeOn(AndroidSchedulers.mainThread())
      .doFinally(Action {
        swipeRefreshLayout.isRefreshing = false
      })
      .subscribe(Consumer<Any> { showUnitModules(unitModules) }, Consumer<Throwable> { baseActivity.showError(it) })
  }

  private fun showUnitModules(groups: ArrayList<CategoryGroup>) {
    baseActivity.runOnUiThread {
      // Each refresh builds a new adapter over the rebuilt groups.
      val adapter = CategoryGroupsAdapter(groups) {
        updateQuestionIds(it)
      }
      recyclerView.adapter = adapter
      swipeRefreshLayout.isRefreshing = false
    }
  }

  /**
   * The list replaces the previous selection. An empty list makes the button unclickable and grey.
   * A non-empty list makes it clickable, gives it the theme tint and sets its action.
   */
  private fun updateQuestionIds(list: ArrayList<Long>) {
    questionIds.clear()
    questionIds.addAll(list)
    if (list.size > 0) {
      floatingDraggableActionButton.isClickable = true
      // With any other type the button becomes clickable but has no listener attached.
      if (type == "strengthen") {
        floatingDraggableActionButton.setOnClickListener {
          createStrengthenPaper()
        }
      }
      else if (type == "redo") {
        floatingDraggableActionButton.setOnClickListener {
          createRedoPaper()
        }
      }
      floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(activity!!, R.color.student_theme)
    } else {
      floatingDraggableActionButton.isClickable = false
      floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(activity!!, R.color.light_gray)
    }
  }

  /**
   * Both loads use the schoolbook set in readArguments.
   */
  private fun loadCategories(): Observable<ArrayList<QuestionCategory>> {
    val request = SchoolbookQuestionCategories()
    request.initEndpoint()
    request.setSchoolbook(schoolbook!!)
    return baseActivity.request(request)
  }

  private fun loadStatCategories(): Observable<ArrayList<QuestionCategory>> {
    val request = ErrorbagCategoryStat()
    request.initEndpoint()
    request.setSchoolbook(schoolbook!!)
    return baseActivity.request(request)
  }

  /**
   * This shows a progress dialog and requests a redo exam for the selected ids. On success it
   * opens the exam sliding in from the bottom, dismisses the dialog and finishes the host
   * activity.
   */
  private fun createRedoPaper() {
    baseActivity.showProgress("正在创建新试卷...")
    CreateRedoExamRequest().apply {
      prepare()
      setHeadingItem(null)
      // The ids are joined into the request at once, so later selection changes do not reach it.
      setCategoryIds(this@StudentErrorbagUnitModuleFragment.questionIds)
      setSchoolbook(this@StudentErrorbagUnitModuleFragment.schoolbook!!)
    }.let {
      baseActivity.request(it)
    }.observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<Exercise> { exam ->
        val params = arrayOf<Pair<String, Any?>>(
          "schoolbook" to schoolbook,
          "exam" to exam,
          "testing" to true,
          "previewFragmentClass" to TestableExamFragment::class.java
        )
        val bundle = Bundle()
        // Extras with null values are skipped
        params.forEach {
          if (it.second != null) {
            bundle.putAll(org.jetbrains.anko.bundleOf(it.first to it.second!!))
          }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        baseActivity.startActivity(baseActivity.intentFor<ExamPageActivity>().putExtras(bundle))
        baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        baseActivity.dismissDialog()
        // Finishing the host removes this list from the back stack, so leaving the exam does not
        // return here.
        activity!!.finish()
      },
        Consumer<Throwable> {
          baseActivity.showError(it)
        })
  }

  /**
   * This matches createRedoPaper except for the request type and the extra previewType value
   * "Exam".
   */
  private fun createStrengthenPaper() {
    baseActivity.showProgress("正在创建新试卷...")
    CreateStrengthenExamRequest().apply {
      prepare()
      setHeadingItem(null)
      setCategoryIds(this@StudentErrorbagUnitModuleFragment.questionIds)
      setSchoolbook(this@StudentErrorbagUnitModuleFragment.schoolbook!!)
    }.let {
      baseActivity.request(it)
    }.observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<Exercise> { exam ->
        val params = arrayOf<Pair<String, Any?>>(
          "schoolbook" to schoolbook,
          "exam" to exam,
          "testing" to true,
          "previewType" to "Exam",
          "previewFragmentClass" to TestableExamFragment::class.java
        )
        val bundle = Bundle()
        // Extras with null values are skipped
        params.forEach {
          if (it.second != null) {
            bundle.putAll(org.jetbrains.anko.bundleOf(it.first to it.second!!))
          }
        }
        bundle.putBoolean("intentInBottomOutBottom", true)
        baseActivity.startActivity(baseActivity.intentFor<ExamPageActivity>().putExtras(bundle))
        baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        baseActivity.dismissDialog()
        activity!!.finish()
      },
        Consumer<Throwable> {
          baseActivity.showError(it)
        })
  }
}
