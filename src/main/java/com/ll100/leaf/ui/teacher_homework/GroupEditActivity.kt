/*
 * Edits one student group of a class. It loads the class's students and preselects the group's
 * members, then on save sends a create request or an update request, depending on whether a group
 * came in the intent. Both save and delete end through finishSaved, so the caller needs only
 * RESULT_OK to know it should reload its groups.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Classroom
import com.ll100.leaf.account.StudentRef
import com.ll100.leaf.api.request.ClazzGroupCreateRequest
import com.ll100.leaf.api.request.ClazzGroupDeleteRequest
import com.ll100.leaf.api.request.ClazzGroupUpdateRequest
import com.ll100.leaf.api.request.ClazzStudentshipsRequest
import com.ll100.leaf.base.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Creates a student group of a class (extra "clazzId"), or edits or deletes one (extra "group"):
 * a name and the students in it. Finishes with RESULT_OK once saved or deleted.
 */
@VersionTag(R.layout.activity_group_edit)
class GroupEditActivity : AccountActivity() {
    /**
     * Stays 0 when the extra is missing. Every request here is sent with it.
     */
    private var clazzId = 0L
    /**
     * Null means create mode: there is no delete button, and save sends a create request.
     */
    private var group: Classroom? = null
    /**
     * Assigned only once the student list has loaded; save reads the selection from it.
     */
    lateinit var studentshipAdapter: StudentshipSelectAdapter

    val nameEditText: EditText by bindView(R.id.group_edit_name)
    val studentshipRecycler: RecyclerView by bindView(R.id.group_edit_studentships)
    val saveButton: Button by bindView(R.id.group_edit_save)
    val deleteButton: Button by bindView(R.id.group_edit_delete)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        clazzId = intent.getLongExtra("clazzId", 0L)
        group = intent.getSerializableExtra("group") as? Classroom
        setToolbarTitle(if (group == null) "新建分组" else "编辑分组")
        nameEditText.setText(group?.name ?: "")
        // Delete is offered only for an existing group.
        deleteButton.visibility = if (group == null) View.GONE else View.VISIBLE
        studentshipRecycler.layoutManager = LinearLayoutManager(this)
        saveButton.setOnClickListener { save() }
        deleteButton.setOnClickListener { delete() }
        loadStudentships()
    }

    private fun loadStudentships() {
        showProgress("正在加载数据...")
        val request = ClazzStudentshipsRequest()
        request.initEndpoint()
        request.setClazzId(clazzId)
        request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ studentships ->
                // The group's members are matched by id to the class list's own objects, which the
                // adapter compares by identity.
                val memberIds = group?.studentships?.map { it.id } ?: listOf()
                // A member who is not in the loaded class list cannot match, so it drops out of
                // the selection.
                val selected = ArrayList(studentships.filter { memberIds.contains(it.id) })
                studentshipAdapter = StudentshipSelectAdapter(studentships, selected)
                // Toggles the object at the clicked position of the loaded list, which holds the
                // same objects the adapter compares.
                studentshipAdapter.setOnItemClickListener { _, _, position -> studentshipAdapter.toggleSelection(studentships[position]) }
                studentshipRecycler.adapter = studentshipAdapter
            }, { showError(it) })
    }

    private fun save() {
        val name = nameEditText.text.toString()
        // A blank or whitespace-only name stops the save and shows the error on the field; nothing
        // is sent.
        if (name.isBlank()) {
            nameEditText.error = "分组名称不能为空"
            return
        }
        // Studentship ids of the picked students. An empty pick is sent as an empty list.
        val studentshipIds = studentshipAdapter.selectedStudentships().map { it.id }
        // Copied to a local so the nullable property can be smart-cast inside the update branch.
        val current = group
        val observable = if (current == null) {
            request(ClazzGroupCreateRequest().apply {
                initEndpoint()
                setClazzId(clazzId)
                setName(name)
                addStudentshipIds(studentshipIds)
            })
        } else {
            request(ClazzGroupUpdateRequest().apply {
                initEndpoint()
                setClazzId(clazzId)
                setGroup(current)
                setName(name)
                addStudentshipIds(studentshipIds)
            })
        }
        // Shown only once a request has been built; the name check above returns before this
        // point.
        showProgress("正在保存...")
        observable
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ finishSaved() }, { showError(it) })
    }

    private fun delete() {
        // Reachable only in edit mode, since the button is hidden otherwise.
        val current = group ?: return
        // The delete request is built and sent only inside the confirm callback.
        confirm("提示", "确认删除该分组?", "删除", "取消").subscribe {
            showProgress("正在删除...")
            request(ClazzGroupDeleteRequest().apply {
                initEndpoint()
                setClazzId(clazzId)
                setGroup(current)
            })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { dismissDialog() }
                .subscribe({ finishSaved() }, { showError(it) })
        }
    }

    private fun finishSaved() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
