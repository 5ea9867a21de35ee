/*
 * Lists the units of one module that have coursewares, each with its coursewares, through
 * TeacherPublishCoursewareAdapter. All data comes from the arguments bundle that newInstance
 * builds and that setupData reads back. Selection changes go to the host
 * PublishTextbookContainerActivity, which also gets its pull-to-refresh switched on and off by
 * this list's scrolling.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.CoursewareKey
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.account.Unit2 as TextbookUnit
import com.ll100.leaf.account.Series as UnitModule
import app.annotation.VersionTag
import kotterknife.bindView
import java.io.Serializable

@VersionTag(R.layout.fragment_publish_unit_recyle)
class PublishUnitFragment: BaseFragment() {
  lateinit var unitModule: UnitModule
  lateinit var schoolbook: Schoolbook
  lateinit var textbook: Textbook
  val recycler by bindView<RecyclerView>(R.id.swipe_recycler)
  private var homeworks = mutableListOf<Homework>()
  private var choseCoursewares: ArrayList<CoursewareKey> = arrayListOf()
  private var coursewaresMapping: MutableMap<Long, List<Courseware>> = hashMapOf()

  companion object {
    // The lists and the map are cast to Serializable so bundleOf can store them. The cast throws
    // if the runtime object does not implement Serializable.
    fun newInstance(unitModule: UnitModule, schoolbook: Schoolbook, textbook: Textbook,
                    homeworks: List<Homework>, choseCoursewares: ArrayList<CoursewareKey>, coursewaresMapping: Map<Long, ArrayList<Courseware>>): PublishUnitFragment {
      val fragment = PublishUnitFragment()
      fragment.arguments = bundleOf(
        Pair("unitModule", unitModule),
        Pair("schoolbook", schoolbook),
        Pair("textbook", textbook),
        Pair("homeworks", homeworks as Serializable),
        Pair("choseCoursewares", choseCoursewares),
        Pair("coursewaresMapping", coursewaresMapping as Serializable)
      )
      return fragment
    }
  }

  override fun setupData() {
    super.setupData()
    unitModule = arguments!!.getSerializable("unitModule") as UnitModule
    val units = unitModule.units
    schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
    textbook = arguments!!.getSerializable("textbook") as Textbook
    // Clearing before addAll stops repeated setupData calls from adding duplicate entries.
    homeworks.clear()
    // A missing or wrongly typed entry becomes an empty list instead of throwing.
    homeworks.addAll(arguments!!.getSerializable("homeworks") as? List<Homework>?: ArrayList())
    choseCoursewares.clear()
    choseCoursewares.addAll(arguments!!.getSerializable("choseCoursewares") as? List<CoursewareKey>?: ArrayList())
    // This is a hard cast with no fallback, so a missing mapping makes setupData throw.
    coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as MutableMap<Long, List<Courseware>>

    // The fragment can only be hosted by PublishTextbookContainerActivity; any other host makes
    // this cast throw.
    val activity = activity as PublishTextbookContainerActivity
    // Only units that have coursewares are listed
    val chapterIds = coursewaresMapping.keys.toList()
    // Keeps the module order. For example, units with ids 1, 2 and 3 and mapping keys {2, 3} list
    // units 2 and 3.
    var selectCourses: List<TextbookUnit> = units.filterTo(mutableListOf<TextbookUnit>()) {
      chapterIds.contains(it.id)
    }

    val teacherPublishCoursewareAdapter = TeacherPublishCoursewareAdapter(
      selectCourses, schoolbook, textbook, coursewaresMapping, homeworks, choseCoursewares, activity
    ) { choseCoursewares ->
      activity.updateChoseCoursewares(choseCoursewares)
      activity.refreshSummary(activity.choseCoursewares)
    }
    recycler.adapter = teacherPublishCoursewareAdapter
    recycler.layoutManager = LinearLayoutManager(hostActivity())

    recycler.adapter!!.notifyDataSetChanged()
    recycler.addOnScrollListener(ScrollToggleListener(activity))
  }

  // Pull-to-refresh is enabled only while the list is scrolled to the top
  class ScrollToggleListener(private val activity: PublishTextbookContainerActivity): RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
    }
  }
}
