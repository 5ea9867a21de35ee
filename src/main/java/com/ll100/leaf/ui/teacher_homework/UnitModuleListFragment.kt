/*
 * Lets a teacher pick a schoolbook, then a module and a unit within it, and lists the matching
 * textbooks grouped by their grouping. setupView reads the arguments and posts a refresh. The
 * refresh runs loadUnitModules, which restores filterModule and filterUnit from the selected ids
 * and wires both pickers. It then calls updateFilterLabels, which in turn runs loadTextbooks. Each
 * picker choice updates the selected ids and filters and fetches the textbooks again. A schoolbook
 * picked through onActivityResult resets the ids and reloads the modules. The choseCoursewares
 * list is shared by reference with the adapter and the launched activities.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.api.request.SchoolbookUnitModuleListRequest
import com.ll100.leaf.api.request.TextbookListRequest
import com.ll100.leaf.account.CoursewareKey as ChoseCourseware
import com.ll100.leaf.account.Clazz
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Series
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.account.Unit2 as Unit
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import java.io.Serializable

@VersionTag(R.layout.fragment_teacher_workathon_unit_module_list)
class UnitModuleListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, SelectionCallback {
    companion object {
        var maxItems: Int = 100
            private set

        /**
         * setupView casts choseCoursewares back to ArrayList, so the list passed here must be an
         * ArrayList at runtime or that cast throws.
         */
        fun newInstance(clazz: Clazz, schoolbook: Schoolbook, selectedUnitModuleId: Long?, selectedUnitId: Long?, choseCoursewares: List<ChoseCourseware>, subjectId: Long): UnitModuleListFragment {
            val fragment = UnitModuleListFragment()
            val bundle = bundleOf(
                "clazz" to clazz,
                "schoolbook" to schoolbook,
                "selectedUnitModuleId" to selectedUnitModuleId,
                "selectedUnitId" to selectedUnitId,
                "choseCoursewares" to choseCoursewares as Serializable,
                "subjectId" to subjectId)
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var clazz: Clazz
    lateinit var schoolbookV3: Schoolbook
    /**
     * Assigned only when loadUnitModules succeeds; both showUnitModulePicker and openTextbook read
     * it, so neither may run before that.
     */
    lateinit var unitModules: List<Series>
    val filterModuleTextView: TextView by bindView(R.id.filter_module)
    val filterUnitTextView: TextView by bindView(R.id.filter_unit)
    val schoolbookSelectSection: RelativeLayout by bindView(R.id.schoolbook_select_section)
    val moduleSelectSection: RelativeLayout by bindView(R.id.module_select_section)
    val unitSelectSection: RelativeLayout by bindView(R.id.unit_select_section)
    val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)


    /**
     * These ids decide which module and unit get restored after a load; the value -1 set in
     * onActivityResult matches no entry unless an id is actually -1.
     */
    var selectedUnitModuleId: Long? = null
    var selectedUnitId: Long? = null
    var subjectId : Long = 0L

    /**
     * Rebuilt on every successful loadTextbooks; onItemsSelected before the first load would hit
     * an uninitialized lateinit and throw.
     */
    lateinit var recyclerAdapterContainer: TextbookGroupAdapter

    var filterModule: Series? = null
    var filterUnit: Unit? = null

    /**
     * Mutated in place rather than reassigned after setup, so the adapter holding this same list
     * sees each change.
     */
    var choseCoursewares: ArrayList<ChoseCourseware> = arrayListOf()

    /**
     * Every filter change passes through here, so each module or unit choice also refetches the
     * textbooks.
     */
    private fun updateFilterLabels() {
        filterModuleTextView.text = filterModule?.name ?: "作业的模块"
        filterUnitTextView.text = filterUnit?.name ?: "作业的单元"
        loadTextbooks()
    }

    /**
     * The request is scoped to the current schoolbook and the "unit" faction, and tagged with
     * filterUnit, which is null when no unit is chosen.
     */
    fun loadTextbooks() {
        val activity = getBaseActivity()

        val request = TextbookListRequest()
        request.setPath()
        request.setSchoolbookId(schoolbookV3.id)
        request.setPublicFilter()
        request.setFactions(listOf("unit"))
        request.setCoursewareTags(filterUnit)
        // Results are observed on the main thread because both callbacks touch views, and both
        // stop the refresh indicator.
        activity.request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ textbooks ->
                swipeRefreshLayout.isRefreshing = false

                // Textbooks without a grouping are collected under "其它"
                val grouping = LinkedHashMap<String, MutableList<Textbook>>()
                // LinkedHashMap keeps first-seen order, e.g. A("x"), B(null), C("x") gives {"x":
                // [A, C], "其它": [B]}.
                for (textbook in textbooks) {
                    grouping.getOrPut(textbook.grouping ?: "其它") { mutableListOf() }.add(textbook)
                }
                // A fresh adapter is built for every load and is handed the shared
                // choseCoursewares list, not a copy.
                recyclerAdapterContainer = TextbookGroupAdapter(grouping, choseCoursewares, { textbook -> openTextbook(textbook) })
                recyclerView.adapter = recyclerAdapterContainer
            }, { error ->
                swipeRefreshLayout.isRefreshing = false
                getBaseActivity().showError(error)
            })
    }

    /**
     * Fetches the schoolbook's modules and then resolves the filters from the stored ids; a null
     * id matches nothing, so that filter stays null and its label shows the placeholder.
     */
    fun loadUnitModules() {
        val activity = getBaseActivity()
        val request = SchoolbookUnitModuleListRequest()
        request.setPath()
        request.setSchoolbook(schoolbookV3.id)
        activity.request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ unitModules ->
                this@UnitModuleListFragment.unitModules = unitModules
                this@UnitModuleListFragment.filterModule = unitModules.find { if (selectedUnitModuleId != null) it.id == selectedUnitModuleId else false }
                this@UnitModuleListFragment.filterUnit = filterModule?.units?.find { if (selectedUnitId != null) it.id == selectedUnitId else false }
                // The refresh indicator is cleared by loadTextbooks, which this call starts,
                // rather than on this success path.
                updateFilterLabels()

                // Must run after unitModules is assigned above, since the picker indexes that
                // list.
                showUnitModulePicker()
                val units = filterModule?.units
                // With no module units, the click listener is removed so a picker built for an
                // earlier module or schoolbook cannot open.
                if (units != null) showUnitPicker(units) else unitSelectSection.setOnClickListener(null)
            }, { error ->
                swipeRefreshLayout.isRefreshing = false
                getBaseActivity().showError(error)
            })
    }

    override fun onRefresh() {
        loadUnitModules()
    }

    /**
     * Any OK result is read as a schoolbook pick, and data must carry a "schoolbook" extra or the
     * !! or the cast throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            schoolbookV3 = data!!.getSerializableExtra("schoolbook") as Schoolbook
            schoolbookNameTextView.text = schoolbookV3.fullname
            // A different schoolbook was picked, so the previous module and unit no longer apply
            selectedUnitModuleId = -1L
            selectedUnitId = -1L
            loadUnitModules()
        }
    }

    /**
     * Requires arguments; fields are read before the listeners are set and the refresh is posted,
     * because those paths use them.
     */
    override fun setupView() {
        clazz = arguments!!.getSerializable("clazz") as Clazz
        schoolbookV3 = arguments!!.getSerializable("schoolbook") as Schoolbook
        subjectId = arguments!!.getLong("subjectId", 0L)

        selectedUnitModuleId = arguments!!.getLong("selectedUnitModuleId")
        selectedUnitId = arguments!!.getLong("selectedUnitId")

        @Suppress("UNCHECKED_CAST")
        choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Pull-to-refresh is disabled, so a refresh only starts from the code below or from a
        // schoolbook change.
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.setOnRefreshListener(this)

        schoolbookSelectSection.setOnClickListener {
            startActivityForResult(getBaseActivity().intentFor<SchoolbookV3Activity>("schoolbook" to schoolbookV3, "subjectId" to subjectId), 0)
        }

        schoolbookNameTextView.text = schoolbookV3.fullname

        // Posting defers the work until the layout is attached, so the spinner shows before
        // onRefresh starts loadUnitModules.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    fun showUnitModulePicker() {
        // The picker opens on the stored module, e.g. ids [5, 8, 9] with 8 selected gives index 1,
        // and falls back to index 0 when there is no match.
        val idx = unitModules.indexOfFirst { if (selectedUnitModuleId != null) it.id == selectedUnitModuleId else false }
        val picker = OptionsPickerBuilder(getBaseActivity(), OnOptionsSelectListener { i1:Int, i2:Int, i3:Int, v:View? ->
            val module = unitModules.get(i1)
            // The chosen module may have no units, in which case unit is null.
            val unit = module.units.firstOrNull()
            // Picking the module that is already active does nothing. A new module selects its
            // first unit, refreshes labels and textbooks, and rebuilds the unit picker.
            if (filterModule != module) {
                selectedUnitModuleId = module.id
                selectedUnitId = unit?.id
                filterModule = module
                // This is the same unit computed above, so filterUnit and selectedUnitId stay
                // consistent.
                filterUnit = filterModule?.units?.firstOrNull()
                updateFilterLabels()

                showUnitPicker(module.units)
            }

        })
        picker.isDialog(true)
        picker.setCancelText("取消")
        picker.setCancelColor(ContextCompat.getColor(getBaseActivity(), R.color.teacher_theme))
        picker.setSubmitText("确定")
        picker.setSubmitColor(ContextCompat.getColor(getBaseActivity(), R.color.red))
        picker.setSelectOptions(if (idx != -1) idx else 0)

        val dialog = picker.build<String>()
        val list = unitModules.map { it.name }
        dialog.setNPicker(list, null, null)
        // The dialog is built once per call and shown on each click; a later call replaces this
        // listener.
        moduleSelectSection.setOnClickListener { dialog.show() }
    }

    /**
     * The contents are replaced in place so the adapter's shared list reflects the new selection
     * before it redraws.
     */
    override fun onItemsSelected(choseCoursewares: ArrayList<ChoseCourseware>) {
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        recyclerAdapterContainer.notifyDataSetChanged()
    }

    /**
     * The listener indexes the units list captured here. Unlike the module picker, it applies even
     * when the same unit is picked again, so it refetches anyway.
     */
    fun showUnitPicker(units: List<Unit>) {
        val idx = units.indexOfFirst { if (selectedUnitId != null) it.id == selectedUnitId else false }
        val picker = OptionsPickerBuilder(getBaseActivity(), OnOptionsSelectListener { i1:Int, i2:Int, i3:Int, v:View? ->
            val unit = units.get(i1)
            selectedUnitId = unit.id
            filterUnit = unit
            updateFilterLabels()
        })
        picker.isDialog(true)
        picker.setCancelText("取消")
        picker.setCancelColor(ContextCompat.getColor(getBaseActivity(), R.color.teacher_theme))
        picker.setSubmitText("确定")
        picker.setSubmitColor(ContextCompat.getColor(getBaseActivity(), R.color.red))
        picker.setSelectOptions(if (idx != -1) idx else 0)

        val dialog = picker.build<String>()
        val list = units.map { it.name }
        dialog.setNPicker(list, null, null)

        // This replaces any listener left by an earlier call or by the null set in
        // loadUnitModules.
        unitSelectSection.setOnClickListener { dialog.show() }
    }

    /**
     * Passes the whole filter state on. The target depends on lookupBy: "unit_text", "unit" and
     * "grouping" each have their own activity, and any other value, null included, opens the
     * courseware list.
     */
    private fun openTextbook(textbook: Textbook) {
        val args = arrayOf(
            "clazz" to clazz,
            "schoolbook" to schoolbookV3,
            "filterModule" to filterModule,
            "filterUnit" to filterUnit,
            "textbook" to textbook,
            "unitModules" to unitModules,
            "choseCoursewares" to choseCoursewares,
            "filter" to "public"
        )

        if (textbook.lookupBy == "unit_text") {
            // Because these launches go through the activity, their results reach the activity's
            // onActivityResult, not this fragment's.
            getBaseActivity().startActivityForResult(getBaseActivity().intentFor<PublishTextbookUnitTextActivity>(*args), 0)
        } else if (textbook.lookupBy == "unit") {
            getBaseActivity().startActivityForResult(getBaseActivity().intentFor<PublishTextbookUnitActivity>(*args), 0)
        } else if (textbook.lookupBy == "grouping") {
            getBaseActivity().startActivityForResult(getBaseActivity().intentFor<PublishTextbookGroupingActivity>(*args), 0)
        } else {
            getBaseActivity().startActivityForResult(getBaseActivity().intentFor<PublishTextbookCoursewareListActivity>(*args), 0)
        }
    }
}
