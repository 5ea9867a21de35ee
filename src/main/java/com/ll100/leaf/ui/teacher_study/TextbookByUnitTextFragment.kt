/*
 * Lists the units of a unit module together with filtered materials and passes a tapped material
 * to onItemClick. newInstance spreads a Layer's key/value pairs into the arguments bundle.
 * setupViews reads the unit module, the materials and both mappings back by key and hands them to
 * UnitGroupAdapter. Here each key of homeworkMapping holds a single Homework rather than a list.
 */
package com.ll100.leaf.ui.teacher_study

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2 as Homework
import com.ll100.leaf.base.Layer
import com.ll100.leaf.model.CoursewareUnits as UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ll100.leaf.account.Material
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@VersionTag(R.layout.fragment_study_unit_module)
class TextbookByUnitTextFragment : BaseFragment() {
  val recyclerView: RecyclerView by bindView(R.id.list)

  lateinit var unitModule: UnitModule

  var filterUnitTexts: List<Material> = ArrayList()

  /**
   * Defaults to a no-op, so taps do nothing unless newInstance supplied a callback.
   */
  var onItemClick: (Material) -> Unit = {}

  var homeworkMapping: HashMap<Long, Homework> = hashMapOf()
  var coursewaresMapping: HashMap<Long, ArrayList<Courseware>> = hashMapOf()

  companion object {
    fun newInstance(layer: Layer, onItemClick: (Material) -> Unit): TextbookByUnitTextFragment {
      val fragment = TextbookByUnitTextFragment()
      fragment.arguments = bundleOf(*layer.layerPairs)
      fragment.onItemClick = onItemClick

      return fragment
    }
  }

  override fun setupViews() {
    recyclerView.layoutManager = LinearLayoutManager(activity)
    recyclerView.addOnScrollListener(TextbookTextScrollListener(activity as TextbookByUnitTextActivity))
    // These casts assume that the Layer passed to newInstance supplied all four keys with matching
    // types.
    this.unitModule = argumentReader().get<Any>("unitModule") as UnitModule
    this.filterUnitTexts = argumentReader().load<Any>("filterUnitTexts") as List<Material>
    coursewaresMapping = argumentReader().load<Any>("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
    homeworkMapping = argumentReader().load<Any>("homeworkMapping") as HashMap<Long, Homework>

    // Observable.just emits once, so the adapter is built a single time on the main thread, and
    // any error from that block goes to showError.
    Observable.just("OK")
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        val groupAdapter = UnitGroupAdapter.create(unitModule.units, { unitText, _ ->
          onItemClick(unitText)
        }, filterUnitTexts, coursewaresMapping, homeworkMapping, baseActivity())

        recyclerView.adapter = groupAdapter
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())
        groupAdapter.notifyDataSetChanged()
      }, {
        baseActivity().showError(it)
      })
  }
}
