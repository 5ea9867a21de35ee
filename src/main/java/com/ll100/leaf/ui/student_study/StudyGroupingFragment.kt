/*
 * Lists the coursewares of one textbook, pairing each with an attempt from a map keyed by Long.
 * Both are handed to TextbookListAdapter. Data travels in the fragment's arguments bundle; the
 * click callback is kept in a plain field. Tapping a row passes the chosen Courseware to that
 * callback.
 */
package com.ll100.leaf.ui.student_study

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import kotterknife.bindView

@VersionTag(value = R.layout.fragment_study_grouping)
class StudyGroupingFragment : BaseFragment() {

    companion object {
        /**
         * Use this to create the fragment: it is the only place onItemClicked gets set, and a
         * click before it is set would throw.
         */
        fun newInstance(
            schoolbook: Schoolbook,
            textbook: Textbook,
            coursewares: List<Courseware>,
            answerSheetMapping: Map<Long, PaperAttempt>,
            onItemClicked: (courseware: Courseware) -> Unit
        ): StudyGroupingFragment {
            val fragment = StudyGroupingFragment()
            fragment.arguments = bundleOf(
                "schoolbook" to schoolbook,
                "textbook" to textbook,
                "coursewares" to coursewares,
                "answerSheetMapping" to answerSheetMapping
            )
            fragment.onItemClicked = onItemClicked
            return fragment
        }
    }

    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    var coursewares: List<Courseware> = arrayListOf()
    private var answerSheetMapping: Map<Long, PaperAttempt> = hashMapOf()
    lateinit var onItemClicked: (Courseware) -> Unit

    override fun onReady() {
        super.onReady()
        // This needs the arguments from newInstance. A missing bundle throws at the !!, and the
        // casts to List and Map are unchecked.
        coursewares = arguments!!.getSerializable("coursewares") as List<Courseware>
        answerSheetMapping = arguments!!.getSerializable("answerSheetMapping") as Map<Long, PaperAttempt>
        // toMutableMap makes a new copy with nullable Long keys to match the adapter's parameter.
        // Changes the adapter makes do not reach answerSheetMapping.
        val adapter = TextbookListAdapter(coursewares, answerSheetMapping.toMutableMap<Long?, PaperAttempt>());
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(baseActivity)
        // position indexes coursewares, the same list the adapter received, so the item clicked is
        // the one passed on.
        adapter.setOnItemClickListener { _, _, position ->
            val courseware = coursewares[position]
            onItemClicked(courseware)
        }
    }
}
