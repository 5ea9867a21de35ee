/*
 * Shows the units of one courseware unit module as a vertical list and hands each chosen
 * courseware back through a click callback. newInstance packs the unit module and both mappings
 * into the arguments bundle and keeps the callback on the instance. setupViews later reads the
 * bundle back under the same keys and builds a SubjectAdapter from it. A scroll listener ties the
 * list to the host activity's pull-to-refresh.
 */
package com.ll100.leaf.ui.teacher_study

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.model.CoursewareUnits as UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import java.io.Serializable

@VersionTag(R.layout.fragment_study_unit_module)
class TextbookByUnitFragment : BaseFragment() {

    val recyclerView: RecyclerView by bindView(R.id.list)

    lateinit var unitModule: UnitModule

    /**
     * Both mappings start empty and are replaced in setupViews with the maps that newInstance
     * stored.
     */
    private var coursewaresMapping: HashMap<Long, ArrayList<Courseware>> = hashMapOf()
    private var homeworkMapping: HashMap<Long, List<Homework>> = hashMapOf()

    /**
     * Only newInstance sets this, and it is not stored in the arguments bundle, so it lives on
     * this instance alone.
     */
    lateinit var onItemClick: (Courseware) -> Unit

    companion object {
        fun newInstance(
                unitModule: UnitModule,
                coursewaresMapping: Map<Long, ArrayList<Courseware>>,
                homeworkMapping: Map<Long, List<Homework>>,
                onItemClick: (Courseware) -> Unit
        ): TextbookByUnitFragment {
            val fragment = TextbookByUnitFragment()
            fragment.arguments = bundleOf(
                "unitModule" to unitModule,
                "coursewaresMapping" to coursewaresMapping as Serializable,
                "homeworkMapping" to homeworkMapping as Serializable
            )
            fragment.onItemClick = onItemClick

            return fragment
        }
    }

    override fun setupViews() {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The host must be a TextbookByUnitActivity, or this cast throws.
        recyclerView.addOnScrollListener(TextbookScrollListener(activity as TextbookByUnitActivity))
        unitModule = arguments!!.getSerializable("unitModule") as UnitModule
        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
        homeworkMapping = arguments!!.getSerializable("homeworkMapping") as HashMap<Long, List<Homework>>

        Observable.just("OK")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The adapter also reports the unit, which is dropped here; only the courseware
                // reaches onItemClick.
                val groupAdapter = SubjectAdapter.create(unitModule.units, coursewaresMapping, homeworkMapping, { courseware, unit ->
                    onItemClick(courseware)
                }, baseActivity())

                recyclerView.adapter = groupAdapter
                groupAdapter.notifyDataSetChanged()
            }, {
                baseActivity().showError(it)
            })
    }
}
