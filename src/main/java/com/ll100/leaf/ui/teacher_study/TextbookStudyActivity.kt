/*
 * Hosts a teacher's study screen for one textbook. onReady takes the textbook, schoolbook and
 * class from the launching bucket, then fills the header and the toolbar title. The two request
 * builders read those same lateinit properties, so they must not be called before onReady has set
 * them. openCourseware packs its arguments into a fresh bucket and starts the activity that
 * matches the courseware's type, or shows a message when no type matches.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_english.R
import com.ll100.leaf.account.Clazz
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Schoolbook
import com.ll100.leaf.account.Textbook
import com.ll100.leaf.api.request.CoursewareListRequest
import com.ll100.leaf.api.request.TeacherHomeworksRequest
import com.ll100.leaf.base.AccountActivity
import kotterknife.bindView

/**
 * Declared open, so subclasses inherit the loaded textbook, schoolbook and class together with the
 * request builders and openCourseware.
 */
open class TextbookStudyActivity : AccountActivity() {
    val textbookHeaderView by bindView<StudyTextBookHeader>(R.id.study_textbook_header)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.study_textbooks_swipe_layout)

    lateinit var textbook: Textbook
    lateinit var schoolbook: Schoolbook
    lateinit var clazz: Clazz

    var refreshItemBlocks = mutableListOf<Any>()


    override fun onReady(savedInstanceState: Bundle?) {

        // Each entry is cast to its expected type. A missing entry, or one of another type, makes
        // the cast throw, and then the header is never filled.
        textbook = bucket.get<Any>("textbook") as Textbook
        schoolbook = bucket.get<Any>("schoolbook") as Schoolbook
        clazz = bucket.get<Any>("clazz") as Clazz

        refreshHeader()
    }

    fun refreshHeader() {
        textbookHeaderView.textbook = textbook
        setToolbarTitle(textbook.name)
    }

    /**
     * The textbook's coursewares, which every listing of this screen shows.
     */
    fun coursewaresRequest() = CoursewareListRequest().apply {
        initEndpoint()
        addSchoolbookId(schoolbook.id)
        setTextbookId(textbook.id)
    }

    /**
     * The class's homeworks made from this textbook, which mark the coursewares already assigned.
     */
    fun homeworksRequest() = TeacherHomeworksRequest().apply {
        initEndpoint()
        setClazzId(clazz.id)
        setTextbookId(textbook.id)
    }

    /**
     * The textbook and schoolbook parameters shadow the properties of the same names, so the
     * bucket holds whatever the caller passes rather than this screen's own values.
     */
    fun openCourseware(textbook: Textbook, courseware: Courseware, schoolbook: Schoolbook) {
        val bucket = bucketManager.createBucket()
        bucket.put("textbook", textbook)
        bucket.put("schoolbook", schoolbook)
        bucket.put("courseware", courseware)
        val pairs = bucket.bucketPairs

        var intent: Intent? = null

        // Branches are tried in order and the first true flag wins: a courseware that is both a
        // test paper and a reference opens TestPaperActivity.
        when {
            courseware.isTestPaper -> {
                intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(
                    this,
                    TestPaperActivity::class.java,
                    pairs.copyOf()
                )
            }
            courseware.isReference -> {
                intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(
                    this,
                    ReferenceActivity::class.java,
                    pairs.copyOf()
                )
            }
            courseware.isListenText -> {
                intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(
                    this,
                    ListenTextActivity::class.java,
                    pairs.copyOf()
                )
            }
            courseware.isSpeechText -> {
                intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(
                    this,
                    SpeechTextActivity::class.java,
                    pairs.copyOf()
                )
            }
            courseware.isRepeatText -> {
                intent = org.jetbrains.anko.internals.AnkoInternals.createIntent(
                    this,
                    RepeatTextActivity::class.java,
                    pairs.copyOf()
                )
            }
        }

        // When no flag is true, intent stays null and only the message is shown; every started
        // activity uses request code 0.
        if (intent != null) {
            startActivityForResult(intent, 0)
        } else {
            showMessage("暂不支持此类型自学")
        }
    }
}
