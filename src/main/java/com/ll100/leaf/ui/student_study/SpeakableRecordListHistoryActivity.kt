/*
 * Reads the "courseware" and "schoolbook" extras, shows a progress dialog while that schoolbook's
 * speaking records for the courseware are requested, and fills the list on the main thread once
 * they arrive.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SchoolbookSpeakableRecords
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Textbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Past speaking records of one courseware. Picking one returns it as "speakableRecord" with the
 * screen's result code, which equals its request code, and closes the screen.
 */
@VersionTag(R.layout.activity_speakable_record_history)
class SpeakableRecordListHistoryActivity : AccountActivity() {

    /**
     * requestCode is the value callers pass to startActivityForResult, and resultCode reuses it.
     * SpeechTextPreviewActivity also starts its study screen with this request code.
     */
    companion object {
        const val requestCode = 107
        const val resultCode = requestCode
    }

    val recyclerView: RecyclerView by bindView(R.id.speakable_record_history_recycle)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        // Both extras are required. A missing one makes the cast throw before anything is shown.
        val courseware = intent.getSerializableExtra("courseware") as Courseware2
        val schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        setToolbarTitle(courseware.name)

        showProgress("正在载入内容...")
        // doOnTerminate closes the dialog on success and on error alike. The layout manager and
        // adapter are set only after the list arrives.
        request(SchoolbookSpeakableRecords().withEndpoint().withSchoolbook(schoolbook).withCourseware(courseware))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ records ->
                recyclerView.layoutManager = LinearLayoutManager(this)
                recyclerView.adapter = AnswerSheetHistoryAdapter2(records, courseware) { record ->
                    setResult(resultCode, Intent().putExtra("speakableRecord", record))
                    finish()
                }
            }, {
                // On a failed request the error is shown and the list stays empty.
                showError(it)
            })
    }
}
