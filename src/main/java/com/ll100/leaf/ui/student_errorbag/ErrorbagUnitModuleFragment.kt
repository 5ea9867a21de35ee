/*
 * Lists the courseware packages of one textbook, lets the user pick some of them, and turns the
 * picked ones into a new redo or strengthen exam. The arguments set by newInstance supply the
 * textbook and the mode. setupViews wires a TextbookSelectAdapter to the shared items list and
 * starts the first load. onRefresh fetches the packages, and setItems refills that list in place.
 * Each selection change from the adapter reaches setSelectedIds, which enables the floating
 * button. A click on that button sends the matching create request, opens ExamPageActivity with
 * the new exam and finishes the host activity.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.Activity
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
import com.ll100.leaf.client.TextbookStatRequest
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Exercise
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.TestableExamFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_errorbag_unit_module)
class ErrorbagUnitModuleFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  private var schoolbook: Schoolbook? = null
  /**
   * Set by readArguments and compared in setSelectedIds; reading it before it is set throws,
   * because it is lateinit.
   */
  lateinit var type: String
  private var adapter: TextbookSelectAdapter? = null
  /**
   * Gets a copy of the adapter's selection, so later changes to the list passed in do not affect
   * it.
   */
  private var selectedIds: java.util.ArrayList<Long> = java.util.ArrayList()

  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.error_unit_module_refresh_layout)
  val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.fab_submit)

  /**
   * This same instance is handed to the adapter, so it is only ever cleared and refilled, never
   * replaced.
   */
  private val items = ArrayList<CoursewarePackage>()

  override fun readArguments() {
    // Throws if the "type" argument is missing; newInstance always sets it.
    type = arguments!!.getString("type")!!
    // Casting a missing value to the non-null Schoolbook type throws.
    schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
  }

  override fun setupViews() {
    swipeRefreshLayout.setOnRefreshListener(this)
    recyclerView.layoutManager = LinearLayoutManager(getActivity())
    adapter = TextbookSelectAdapter(
        {
          this.setSelectedIds(
              it
          )
        },
        items
    )
    floatingDraggableActionButton.visibility = View.VISIBLE
    recyclerView.adapter = adapter
    // Setting isRefreshing in code does not call the listener, so onRefresh is called explicitly;
    // posting runs both after the view is laid out.
    swipeRefreshLayout.post {
          swipeRefreshLayout.isRefreshing = true
          onRefresh()
        }
  }

  fun refreshList() {
    // Stops the spinner that setupViews or a swipe started, then redraws the adapter from the
    // refilled items.
    userBaseActivity.runOnUiThread { 
          swipeRefreshLayout.isRefreshing = false
          adapter!!.notifyDataSetChanged()
        }
  }

  private fun setSelectedIds(selectedIds: java.util.ArrayList<Long>) {
    this.selectedIds.clear()
    this.selectedIds.addAll(selectedIds)
    // An empty selection makes the button unclickable and gray. A non-empty one makes it clickable
    // and theme-colored, and it binds the create call for "strengthen" or "redo". Any other type
    // gets no click listener.
    if (selectedIds.size > 0) {
      floatingDraggableActionButton.isClickable = true

      if (type == "strengthen") {
        floatingDraggableActionButton.setOnClickListener { createStrengthenExam() }
      }
      else if (type == "redo") {
        floatingDraggableActionButton.setOnClickListener { createRedoExam() }
      }
      floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(getActivity()!!, R.color.student_theme)
    } else {
      floatingDraggableActionButton.isClickable = false
      floatingDraggableActionButton.backgroundTintList = ContextCompat.getColorStateList(getActivity()!!, R.color.light_gray)
    }
  }

  override fun onRefresh() {
    // On success setItems ends in refreshList, which stops the spinner; the error branch stops it
    // directly.
    userBaseActivity.request(
                TextbookStatRequest().apply {
                  prepare()
                  withSchoolbook(schoolbook!!)
                }
            )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { items: ArrayList<CoursewarePackage> ->
          this.setItems(
              items
          )
        }, Consumer{ e: Throwable ->
          swipeRefreshLayout.isRefreshing = false
          userBaseActivity.showError(e)
        })
  }

  private fun setItems(items: List<CoursewarePackage>) {
    this.items.clear()
    this.items.addAll(items)
    refreshList()
  }

  private fun createRedoExam() {
    // The progress dialog is dismissed in the success branch, just before the host activity is
    // finished.
    userBaseActivity.showProgress("正在创建新试卷...")
    userBaseActivity.request(CreateRedoExamRequest().apply {
          prepare()
          setHeadingItem(null)
          // Sends the current copy of the selection, as kept by setSelectedIds.
          setCoursewareIds(selectedIds)
          setSchoolbook(schoolbook!!)
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { exercise: Exercise ->
          val baseActivity: Activity = userBaseActivity
          // Typed as Any? because schoolbook is nullable; the loop below drops null values.
          val pairs = arrayOf<Pair<String, Any?>>(
              "schoolbook" to schoolbook, "exam" to exercise,
              "testing" to true,
              "previewFragmentClass" to TestableExamFragment::class.java
          )
          // pairs with a null value are left out of the extras
          val bundle = Bundle()
          for (pair in pairs) {
            if (pair.second != null) {
              // Anko's bundleOf picks the put method from the runtime type of each value, for
              // example Boolean for "testing" and Serializable for the class object.
              bundle.putAll(org.jetbrains.anko.bundleOf(pair.first to pair.second!!))
            }
          }
          // Added outside the loop, so this flag is always present in the extras.
          bundle.putBoolean("intentInBottomOutBottom", true)
          baseActivity.startActivity(baseActivity.intentFor<ExamPageActivity>().putExtras(bundle))
          // Runs right after startActivity: the new screen slides in from the bottom with no exit
          // animation for the old one.
          baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
          userBaseActivity.dismissDialog()
          // Finishing the host activity removes the selection screen from the back stack once the
          // exam is open.
          activity!!.finish()
        }, Consumer { e: Throwable ->
          userBaseActivity.showError(e)
        })
  }

  private fun createStrengthenExam() {
    userBaseActivity.showProgress("正在创建新试卷...")
    userBaseActivity.request(CreateStrengthenExamRequest().apply {
          prepare()
          setHeadingItem(null)
          setCoursewareIds(selectedIds)
          setSchoolbook(schoolbook!!)
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { exercise: Exercise ->
          val baseActivity: Activity = userBaseActivity
          // Same extras as the redo path plus "previewType" set to "Exam"; only this key and the
          // request class differ.
          val pairs = arrayOf<Pair<String, Any?>>(
              "schoolbook" to schoolbook, "exam" to exercise,
              "previewType" to "Exam",
              "testing" to true,
              "previewFragmentClass" to TestableExamFragment::class.java
          )
          // pairs with a null value are left out of the extras
          val bundle = Bundle()
          for (pair in pairs) {
            if (pair.second != null) {
              bundle.putAll(org.jetbrains.anko.bundleOf(pair.first to pair.second!!))
            }
          }
          bundle.putBoolean("intentInBottomOutBottom", true)
          baseActivity.startActivity(baseActivity.intentFor<ExamPageActivity>().putExtras(bundle))
          baseActivity.overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
          userBaseActivity.dismissDialog()
          activity!!.finish()
        }, Consumer { e: Throwable ->
          userBaseActivity.showError(e)
        })
  }

  companion object {
    fun newInstance(schoolbook: Schoolbook, type: String): ErrorbagUnitModuleFragment {
      val fragment = ErrorbagUnitModuleFragment()
      // These keys must match the ones read in readArguments.
      fragment.arguments = bundleOf("schoolbook" to schoolbook, "type" to type)
      return fragment
    }
  }
}
