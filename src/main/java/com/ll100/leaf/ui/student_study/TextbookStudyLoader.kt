/*
 * Each method builds one request from the activity's schoolbook3 and textbook and runs it through
 * activity.request. Nothing is cached, so every call issues a new request, and each textbook
 * screen creates a new loader on every refresh. The two "latest" methods turn their lists into
 * maps so that the screens can look entries up in constant time.
 */
package com.ll100.leaf.ui.student_study

import com.ll100.leaf.account.Courseware
import com.ll100.leaf.api.request.CoursewaresRequest
import com.ll100.leaf.client.SchoolbookAnswerSheetListRequest
import com.ll100.leaf.client.SchoolbookSpeakableRecords
import com.ll100.leaf.client.SchoolbookUnitModules
import com.ll100.leaf.client.UnitTextsRequest
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.HomeworkRecording
import com.ll100.leaf.model.ListeningCourseware
import com.ll100.leaf.model.PaperAttempt
import io.reactivex.Observable

/**
 * The requests behind the self-study textbook screens, all for the screen's schoolbook and
 * textbook. The latest answer sheets are keyed by test paper id and the latest speaking records
 * by courseware id, which is how launchCourseware looks them up.
 */
class TextbookStudyLoader(private val activity: TextbookActivity) {

    fun unitModules(): Observable<ArrayList<CoursewareUnits>> {
        return activity.request(SchoolbookUnitModules().initEndpoint().setSchoolbookId(activity.schoolbook3.id))
    }

    fun unitTexts(): Observable<ArrayList<ListeningCourseware>> {
        return activity.request(UnitTextsRequest().initEndpoint().setSchoolbook(activity.schoolbook3.id))
    }

    fun coursewares(): Observable<ArrayList<Courseware>> {
        return activity.request(CoursewaresRequest().apply {
            initEndpoint()
            addSchoolbookId(activity.schoolbook3.id)
            // Coursewares are filtered by both the schoolbook id and the textbook id.
            setTextbookId(activity.textbook.id)
        })
    }

    fun latestAnswerSheets(): Observable<Map<Long, PaperAttempt>> {
        // associateBy keeps the last entry for each key. If two sheets share a testPaperId, only
        // the later one in the list remains.
        return activity.request(SchoolbookAnswerSheetListRequest().prepare()
            .withSchoolbook(activity.schoolbook3.id)
            .withTextbookId(activity.textbook.id)
            .withLatest(true))
            .map { answerSheets -> answerSheets.associateBy { it.testPaperId } }
    }

    /**
     * Example: records for coursewares 3, 3 and 8 give a map with two entries, holding the second
     * record for 3.
     */
    fun latestSpeakableRecords(): Observable<Map<Long, HomeworkRecording>> {
        return activity.request(SchoolbookSpeakableRecords().withEndpoint()
            .withSchoolbookId(activity.schoolbook3.id)
            .withCoursewareTextbookId(activity.textbook.id)
            .withLatest(true))
            .map { records -> records.associateBy { it.coursewareId } }
    }
}
