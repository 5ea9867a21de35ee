/*
 * Lets a teacher edit a set of filter values and hands them back to the screen that started it.
 * onReady reads every value from the launching intent, shows each one as text and wires each row
 * either to a choice dialog (time, error rate, sort) or to a child activity started for a result
 * (schoolbook, courseware, category). onActivityResult copies a child's reply into the shared
 * fields and refreshes the matching label. The menu action packs all nine fields into a result
 * intent and finishes, and that is the only place a result is set.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.account.Schoolbook
import app.annotation.VersionTag
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity

import org.jetbrains.anko.intentFor

@VersionTag(R.layout.activity_teacher_filter)
class FilterMainActivity : AccountActivity() {

    /**
     * Set in onReady before any click handler can read it; a missing extra makes the cast there
     * throw.
     */
    lateinit var schoolbook: Schoolbook
    /**
     * The four courseware-level fields are read and written together; the label shows the first
     * non-null name in the order unitModule, unit, textbook, courseware.
     */
    var unitModule: CoursewareUnits? = null
    var unit: Unit2? = null
    var textbook: CoursewarePackage? = null
    var courseware: Courseware2? = null
    /**
     * Holds a key from timeOptions such as "7", not the shown label; it stays null when none was
     * passed or picked.
     */
    var time: String? = null
    var wrongPercent: String? = null
    var category: QuestionCategory? = null
    var sort: String? = null

    /**
     * Each of these view properties calls findViewById on every access; nothing is cached.
     */
    val schoolbookTextView: TextView
        get() = findViewById<TextView>(R.id.schoolbook_value)

    val schoolbookLayout: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.schoolBook_layout)

    val coursewareTextView: TextView
        get() = findViewById<TextView>(R.id.courseware_value)

    val coursewareLayout: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.courseware_layout)


    val timeTextView: TextView
        get() = findViewById<TextView>(R.id.time_value)

    val timeLayout: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.time_layout)


    val wrongPercentTextView: TextView
        get() = findViewById<TextView>(R.id.wrong_percent_value)

    val wrongPercentLayout: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.wrong_percent_layout)

    val categoryTextView: TextView
        get() = findViewById<TextView>(R.id.category_value)

    val categoryLayout: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.category_layout)

    val sortTextView: TextView
        get() = findViewById<TextView>(R.id.sort_value)

    val sortLayout: RelativeLayout
        get() = findViewById<RelativeLayout>(R.id.sort_layout)

    /**
     * Each pair is (value kept in the field and returned, label shown); picking "一周内" stores "7"
     * in time.
     */
    val timeOptions = listOf(
        Pair("1", "昨天"),
        Pair("7", "一周内"),
        Pair("30", "一个月内"),
        Pair("180", "六个月内")
    )

    val wrongPercentOptions = listOf(
        Pair("10", "10%以上"),
        Pair("20", "20%以上"),
        Pair("30", "30%以上"),
        Pair("40", "40%以上"),
        Pair("50", "50%以上")
    )

    val sortOptions = listOf(
        Pair("created_at", "时间"),
        Pair("clazz_wrong_percent", "班级错率")
    )

    override fun onReady(bundle: Bundle?) {
        super.onReady(bundle)
        setToolbarTitle("筛选条件")

        // Only schoolbook uses a hard cast and must be present; the other extras use as? or
        // getStringExtra, so missing ones become null.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        unitModule = intent.getSerializableExtra("unitModule") as? CoursewareUnits
        unit = intent.getSerializableExtra("unit") as? Unit2
        textbook = intent.getSerializableExtra("textbook") as? CoursewarePackage
        courseware = intent.getSerializableExtra("courseware") as? Courseware2
        time = intent.getStringExtra("time")
        wrongPercent = intent.getStringExtra("wrongPercent")
        category = intent.getSerializableExtra("category") as? QuestionCategory
        sort = intent.getStringExtra("sort")

        // Every field, null or not, goes into the reply, so the caller receives the full filter
        // state rather than only the changed parts.
        setMenuAction("确认") {
            val intent = Intent()
            intent.putExtra("schoolbook", schoolbook)
            intent.putExtra("unitModule", unitModule )
            intent.putExtra("unit", unit)
            intent.putExtra("textbook", textbook)
            intent.putExtra("courseware", courseware)
            intent.putExtra("time", time)
            intent.putExtra("wrongPercent", wrongPercent)
            intent.putExtra("category", category)
            intent.putExtra("sort", sort)
            setResult(0, intent)
            finish()
        }

        this.schoolbookTextView.text = schoolbook.fullname
        // Worked case: unitModule null and unit named "Unit 1" shows "Unit 1"; if all four are
        // null it shows "全部".
        this.coursewareTextView.text = (unitModule?.name ?: unit?.name ?: textbook?.name ?: courseware?.name) ?: "全部"
        // An unknown or null key finds no pair, so the label is set to null and shows empty.
        this.timeTextView.text = timeOptions.find { it.first == time }?.second
        this.wrongPercentTextView.text = wrongPercentOptions.find { it.first == wrongPercent }?.second
        this.categoryTextView.text = category?.name ?: "全部题型"
        this.sortTextView.text = sortOptions.find { it.first == sort }?.second

        this.schoolbookLayout.setOnClickListener {
            val intent = intentFor<SchoolbookV3Activity>(
                    "schoolbook" to schoolbook,
                    "subjectId" to schoolbook.subjectId
            )
            startActivityForResult(intent, schoolbookRequestCode)
        }

        // The current four courseware fields are passed along with the schoolbook converted by
        // toV2Schoolbook().
        this.coursewareLayout.setOnClickListener {
            val intent = intentFor<FilterCoursewareActivity>(
                    "schoolbook" to schoolbook.toV2Schoolbook(),
                    "unitModule" to unitModule,
                    "unit" to unit,
                    "textbook" to textbook,
                    "courseware" to courseware
            )
            startActivityForResult(intent, coursewareRequestCode)
        }

        this.categoryLayout.setOnClickListener {
            val intent = intentFor<FilterCategoryActivity>(
                    "schoolbook" to schoolbook.toV2Schoolbook(),
                    "category" to category
            )
            startActivityForResult(intent, categoryRequestCode)
        }

        this.timeLayout.setOnClickListener {
            // which indexes the same list the labels were mapped from, so timeOptions[which] is
            // the chosen pair; cancelling the dialog leaves time unchanged.
            AlertDialog.Builder(this).setTitle("请选择时间").setItems(timeOptions.map { it.second }.toTypedArray()) { dialog, which ->
                time = timeOptions[which].first
                timeTextView.text = timeOptions[which].second
            }.show()
        }

        this.wrongPercentLayout.setOnClickListener {
            AlertDialog.Builder(this).setTitle("请选择错误率").setItems(wrongPercentOptions.map { it.second }.toTypedArray()) { dialog, which ->
                wrongPercent = wrongPercentOptions[which].first
                wrongPercentTextView.text = wrongPercentOptions[which].second
            }.show()
        }

        this.sortLayout.setOnClickListener {
            AlertDialog.Builder(this).setTitle("请选择排序(降序)").setItems(sortOptions.map { it.second }.toTypedArray()) { dialog, which ->
                sort = sortOptions[which].first
                sortTextView.text = sortOptions[which].second
            }.show()
        }
    }

    /**
     * Each branch needs non-null data but ignores resultCode, so any child reply carrying an
     * intent is applied.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == schoolbookRequestCode && data != null) {
            // A new schoolbook clears all four courseware fields and resets their label, so no
            // courseware choice from the previous book is kept.
            schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook

            unitModule = null
            unit = null
            textbook = null
            courseware = null
            coursewareTextView.text = "全部"

            this.schoolbookTextView.text = schoolbook.fullname
        }

        if (requestCode == coursewareRequestCode && data != null) {
            // All four fields are replaced together; one absent from the reply becomes null rather
            // than keeping its old value.
            unitModule = data.getSerializableExtra("unitModule") as? CoursewareUnits
            unit = data.getSerializableExtra("unit") as? Unit2
            textbook = data.getSerializableExtra("textbook") as? CoursewarePackage
            courseware = data.getSerializableExtra("courseware") as? Courseware2

            this.coursewareTextView.text = (unitModule?.name ?: unit?.name ?: textbook?.name ?: courseware?.name) ?: "全部"
        }

        if (requestCode == categoryRequestCode && data != null) {
            category = data.getSerializableExtra("category") as? QuestionCategory
            this.categoryTextView.text = category?.name ?: "全部题型"
        }
    }

    /**
     * The three codes differ, which is what lets onActivityResult tell the replies apart; they are
     * private and read only through the getters below.
     */
    companion object {
        private var SCHOOLBOOK_REQUEST_CODE = 101
        private var COURSEWARE_REQUEST_CODE = 102
        private var CATEGORY_REQUEST_CODE = 103

        val schoolbookRequestCode: Int
            get() = SCHOOLBOOK_REQUEST_CODE

        val coursewareRequestCode: Int
            get() = COURSEWARE_REQUEST_CODE

        val categoryRequestCode: Int
            get() = CATEGORY_REQUEST_CODE
    }


}
