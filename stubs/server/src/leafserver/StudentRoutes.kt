// Stand-in for the app's backend (not served): the student's main screen (subjects of a grade, the
// homework list). Responses are computed from the server state.
package leafserver

import com.google.gson.JsonObject

fun studentRoutes(r: Router, st: ServerState) {

    // ---- subjects of a grade: those its schoolbooks cover ----

    r.get("/v2/students/grades/{grade}/subjects") { c ->
        jsonReply(toJson(st.gradeSubjects(c.path("grade")).mapNotNull { st.subjectJson(it.id) }))
    }

    /** account.CourseSubject: a subject of the grade, open for study. */
    r.get("/v3/students/grades/{grade}/subjects") { c ->
        jsonReply(toJson(st.gradeSubjects(c.path("grade")).map {
            obj("id" to it.id, "code" to it.code, "name" to it.name, "ticket_code" to it.ticketCode,
                "description" to null, "poster_url" to null, "online" to true)
        }))
    }

    // ---- homework ----

    /**
     * account.WorkathonPapersRow list, newest first: filter "unfinished" keeps the workathons with a
     * homework the caller has not finished; workathon[subject_id] narrows to one subject;
     * before_row_id pages after that row; limit caps the page (a missing or "null" limit gives 10).
     */
    r.get("/v3/students/workathoner_infos") { c ->
        val student = c.user
        val subjectId = c.param("workathon[subject_id]")?.toLongOrNull()
        var rows = st.seed.workathons
            .filter { it.clazzId in st.clazzIdsOf(student) && !parseTime(it.publishedAt).isAfter(st.now()) && it.archivedAt == null && student.id in st.targetIds(it) }
            .filter { subjectId == null || it.subjectId == subjectId }
            .filter { w -> c.param("filter") != "unfinished" || w.homeworks.any { st.homeworkPaper(it.id, student.id)?.finishedAt == null } }
            .sortedWith(compareByDescending<Workathon> { parseTime(it.publishedAt) }.thenByDescending { it.id })
        c.param("before_row_id")?.let { before ->
            rows = rows.dropWhile { st.workathonerId(it, student).toString() != before }.drop(1)
        }
        val limit = c.param("limit")?.toIntOrNull() ?: 10
        jsonReply(toJson(rows.take(limit).map { w ->
            obj("row_id" to st.workathonerId(w, student).toString(), "workathon" to st.workathonJson(w),
                "homework_papers" to w.homeworks.mapNotNull { st.homeworkPaper(it.id, student.id) }.map { st.homeworkPaperJson(it, w) })
        }))
    }
}

fun ServerState.gradeSubjects(gradeCode: String): List<Subject> {
    val ids = seed.schoolbooks.filter { it.gradeCode == gradeCode }.map { it.subjectId }.toSet()
    return seed.subjects.filter { it.id in ids }
}

fun ServerState.homeworkPaper(homeworkId: Long, studentId: Long): HomeworkPaper? =
    seed.homeworkPapers.firstOrNull { it.homeworkId == homeworkId && it.studentId == studentId }

/** One workathoner per (workathon, student of its class); seed.json does not list them, so the id is derived. */
fun ServerState.workathonerId(w: Workathon, student: User): Long = w.id * 1000 + student.id

private val stageTexts = mapOf("prepare" to "预习", "classroom" to "课堂", "home" to "课后", "exam" to "考试")

fun ServerState.courseware(id: Long): JsonObject? = seed.coursewares.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }

/** account.Workathon with its homeworks as account.Courseware2. */
fun ServerState.workathonJson(w: Workathon): JsonObject {
    val subject = seed.subjects.first { it.id == w.subjectId }
    return obj(
        "id" to w.id, "deadline_at" to w.deadlineAt, "exam_no" to null, "assigner_name" to userById(w.teacherId)?.name,
        "stage" to w.stage, "stage_text" to stageTexts[w.stage], "published_at" to w.publishedAt, "published" to true,
        "workathoners_count" to targetIds(w).size, "subject_name" to subject.name,
        "subject_id" to w.subjectId, "remark" to w.remark, "clazz" to clazz(w.clazzId)?.let { clazzJson(it) },
        "homeworks" to w.homeworks.map { h ->
            val cw = courseware(h.coursewareId) ?: throw IllegalStateException("homework ${h.id}: no courseware ${h.coursewareId}")
            val textbook = seed.textbooks.map { it.asJsonObject }.first { it["id"].asLong == cw["textbook_id"].asLong }
            val schoolbook = seed.schoolbooks.first { it.id == textbook["schoolbook_id"].asLong }
            val partition = h.testPaperPartitionId?.let { pid ->
                seed.testPapers.map { it.asJsonObject }.firstOrNull { it["courseware_id"]?.asLong == cw["id"].asLong }
                    ?.getAsJsonArray("partitions")?.map { it.asJsonObject }?.firstOrNull { it["id"].asLong == pid }?.get("name")?.asString
            }
            obj("id" to h.id, "courseware_standard" to cw["standard"], "courseware_type" to cw["type"],
                "schoolbook" to schoolbookJson(schoolbook), "workathon_id" to w.id, "courseware_name" to cw["name"],
                "textbook_name" to textbook["name"], "partition_name" to partition, "courseware_token" to cw["token"],
                "courseware_id" to cw["id"], "allow_display_correct" to h.allowDisplayCorrect, "test_paper_partition_id" to h.testPaperPartitionId)
        },
    )
}

/** account.HomeworkPaper. */
fun ServerState.homeworkPaperJson(p: HomeworkPaper, w: Workathon) = obj(
    "id" to p.id, "homework_id" to p.homeworkId, "workathoner_id" to workathonerId(w, userById(p.studentId)!!),
    "overdue" to (p.finishedAt?.let { parseTime(it).isAfter(parseTime(w.deadlineAt)) } ?: false),
    "finished_at" to p.finishedAt, "submission_count" to p.submissionCount, "confirmed_at" to p.confirmedAt,
    "checked_at" to p.finishedAt.takeIf { checked(p) }, // the server keeps no grading time: that of the submission
    "accuracy" to p.accuracy, "spent_time" to p.spentTime, "score" to p.score, "revised" to p.revised,
)
