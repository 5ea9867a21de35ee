/*
 * A class picker. It loads the teacher's teacherships through the session cache, lets
 * SwitchClazzAdapter tick the one matching the clazzId extra, and finishes with the tapped
 * teachership's id.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Teachership
import com.ll100.leaf.base.AccountActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Lists the teacher's classes with the current one ("clazzId") ticked; picking one returns its
 * teachershipId with switchedResultCode.
 */
@VersionTag(R.layout.activity_switch_clazz)
class SwitchClazzActivity : AccountActivity() {
    companion object {
        val switchedResultCode = 110
    }

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("切换班级")

        // An absent extra reads as 0.
        val clazzId = intent.getLongExtra("clazzId", 0)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The adapter is created only after the list arrives, so the list stays empty until then
        // and also when loading fails.
        session.teachershipsV3Cache.getOrRequest(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ teacherships ->
                    val adapter = SwitchClazzAdapter(teacherships, clazzId)
                    adapter.setOnItemClickListener { _, _, position ->
                        val teachership: Teachership = adapter.getItem(position)
                        // The caller gets switchedResultCode rather than RESULT_OK and reads
                        // teachershipId from the data. Leaving with back sends no such result.
                        setResult(switchedResultCode, Intent().putExtra("teachershipId", teachership.id))
                        finish()
                    }
                    recyclerView.adapter = adapter
                }, { showError(it) })
    }
}
