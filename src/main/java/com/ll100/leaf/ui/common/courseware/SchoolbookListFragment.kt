/*
 * Loads the schoolbooks of one subject and shows them grouped by edition name, then returns the
 * picked book to the calling activity. setupViews reads the arguments, then wires the adapter to
 * the shared groupedSchoolbooks list. Next it sends either the student or the teacher request,
 * depending on the account. When the result arrives, that same list object is cleared and refilled
 * rather than replaced, and notifyDataSetChanged redraws it. A pick goes through
 * setSelectedSchoolbook and then finishWithResult, which sets the activity result and finishes the
 * activity.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.teacher_homework.SchoolbookGroupAdapter
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.api.request.StudentSubjectSchoolbookListRequest
import com.ll100.leaf.api.request.SubjectSchoolbookListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@VersionTag(R.layout.fragment_schoolbook_others)
class SchoolbookListFragment : BaseFragment() {
    companion object {
        /**
         * The schoolbook may be null; it is read back with getSerializable, so it must travel in
         * the bundle as a Serializable.
         */
        fun newInstance(subjectId: Long, schoolbook: Schoolbook?): SchoolbookListFragment {
            val instance = SchoolbookListFragment()
            instance.arguments = bundleOf("subjectId" to subjectId, "schoolbook" to schoolbook)
            return instance
        }
    }

    private var subjectId: Long = 0
    private var schoolbook: Schoolbook? = null
    lateinit var schoolbookAdapter: SchoolbookGroupAdapter
    val recycleView: RecyclerView by bindView(R.id.swipe_recycler)
    var groupedSchoolbooks: MutableList<Pair<String, List<Schoolbook>>> = mutableListOf()

    override fun setupViews() {
        super.setupViews()

        // The arguments!! calls throw if the fragment was created without newInstance; a missing
        // subjectId falls back to 0.
        subjectId = arguments!!.getLong("subjectId", 0L)
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook?


        val onSelectClick: (schoolbook: Schoolbook) -> Unit = { schoolbook ->
            this.setSelectedSchoolbook(schoolbook)
            finishWithResult()
        }
        schoolbookAdapter = SchoolbookGroupAdapter(groupedSchoolbooks, schoolbook, onSelectClick)

        recycleView.adapter = schoolbookAdapter
        recycleView.layoutManager = LinearLayoutManager(userBaseActivity)

        // This runs after subjectId is read above, so either request is built with the argument's
        // subject.
        val request = if (userBaseActivity.requireAccount().isStudent) requestStudentSchoolbooks() else requestTeacherSchoolbooks()
        request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Group by edition name, keeping the order in which editions first appear
                    val grouped: MutableMap<String, MutableList<Schoolbook>> = mutableMapOf()

                    // For example, books in editions A, B, A become [(A, [first, third]), (B,
                    // [second])].
                    it.forEach { schoolbook ->
                        grouped.getOrPut(schoolbook.editionName) { mutableListOf() }
                                .add(schoolbook)
                    }

                    groupedSchoolbooks.clear()
                    groupedSchoolbooks.addAll(grouped.toList())

                    schoolbookAdapter.notifyDataSetChanged()
                }, { userBaseActivity.showError(it) })

    }

    private var selectedSchoolbook: Schoolbook? = null

    fun setSelectedSchoolbook(schoolbook: Schoolbook?) {
        selectedSchoolbook = schoolbook
    }

    /**
     * Ids are compared, so picking the book passed in, or having neither a passed-in nor a
     * selected book, gives RESULT_CANCELED with no data. Any other pick gives RESULT_OK carrying
     * the picked schoolbook and subjectId. Both cases then finish the activity.
     */
    fun finishWithResult(){
        if(selectedSchoolbook?.id == schoolbook?.id){
            userBaseActivity.setResult(Activity.RESULT_CANCELED)
        }else{
            val data = Intent()
            data.putExtra("schoolbook", selectedSchoolbook)
            data.putExtra("subjectId", subjectId)
            userBaseActivity.setResult(Activity.RESULT_OK, data)
        }

        userBaseActivity.finish()
    }

    /**
     * Both requests filter by subjectId with setSchooling(false); they differ only in the request
     * class and in prepare() versus setPath().
     */
    private fun requestStudentSchoolbooks() = userBaseActivity.request(StudentSubjectSchoolbookListRequest()
            .apply {
                prepare()
                setSubject(subjectId)
                setSchooling(false)
            })

    private fun requestTeacherSchoolbooks() = userBaseActivity.request(SubjectSchoolbookListRequest()
            .apply {
                setPath()
                setSubject(subjectId)
                setSchooling(false)
            })
}
