/*
 * Shows one textbook in its header and toolbar, and opens the screen that matches a courseware's
 * kind. onReady reads the textbook and schoolbook from intent extras before bindTextbook runs.
 * Both fields are lateinit, so launchCourseware must only be called after onReady.
 * launchCourseware sends the schoolbook and the chosen courseware on through a bucket's pairs.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.PaperAttempt
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.ui.teacher_study.StudyTextBookHeader

import kotterknife.bindView

import org.jetbrains.anko.intentFor

open class TextbookActivity : AccountActivity() {
    val textbookHeaderView: StudyTextBookHeader by bindView(R.id.study_textbook_header)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_textbooks_swipe_layout)

    lateinit var textbook: Textbook
    lateinit var schoolbook3: Schoolbook
    var units: List<PaperAttempt> = ArrayList()

    override fun onReady(onSavedInstanceState: Bundle?) {
        // Both casts throw if the launching intent lacks the "textbook" or "schoolbook" extra or
        // holds another type under that key.
        textbook = intent.getSerializableExtra("textbook") as Textbook
        schoolbook3 = intent.getSerializableExtra("schoolbook") as Schoolbook

        bindTextbook()
    }

    fun bindTextbook() {
        textbookHeaderView.textbook = textbook
        this.setToolbarTitle(textbook.name)
    }

    fun launchCourseware(courseware: Courseware, answerSheet: PaperAttempt?, speakableRecord: HomeworkRecording?) {
        // The pairs taken from this bucket are spread into every target intent below, so each
        // target screen receives schoolbook and courseware the same way.
        val bucket = bucketManager.createBucket()
        bucket.put("schoolbook", schoolbook3)
        bucket.put("courseware", courseware)
        val pairs = bucket.bucketPairs

        // Branches are tested top to bottom and the first true flag wins: a courseware flagged
        // both as test paper and reference opens TestPaperActivity. answerSheet and
        // speakableRecord may be null and are passed on unchanged.
        val intent = when {
            courseware.isTestPaper -> {
                intentFor<TestPaperActivity>(*pairs, "answerSheet" to answerSheet)
            }
            courseware.isReference -> {
                intentFor<ReferenceActivity>(*pairs)
            }
            courseware.isListenText -> {
                intentFor<ListenTextActivity>(*pairs)
            }
            courseware.isSpeechText -> {
                intentFor<SpeechTextPreviewActivity>(*pairs, "speakableRecord" to speakableRecord)
            }
            courseware.isRepeatText -> {
                intentFor<RepeatTextPreviewActivity>(*pairs, "speakableRecord" to speakableRecord)
            }
            else -> {
                null
            }
        }

        // A kind matching none of the five flags starts nothing and only shows a short toast.
        // Otherwise the result returns with request code 0.
        if (intent != null) {
            startActivityForResult(intent, 0)
        } else {
            Toast.makeText(this, "暂不支持此类型自学", Toast.LENGTH_SHORT).show()
        }
    }
}
