// Stand-in for the app's backend (not served): a student's test-paper homework (the paper, its answer
// sheet, submission, the graded result and revision) and the redo / strengthen exams built from it.
// Papers, answer sheets, exams and the grading rules are in Papers.kt.
package leafserver

import com.google.gson.JsonObject

fun paperRoutes(r: Router, st: ServerState) {

    // ---- the paper ----

    /** account.TestPaperDetail of a courseware token: the paper as account.TestPaper (answers left out). */
    r.get("/v3/students/test_paper_infos/{token}") { c ->
        val paper = st.testPapers().firstOrNull { it["token"]?.asString == c.path("token") } ?: throw notFound()
        jsonReply(obj(
            "test_paper" to st.testPaperJson(paper), "test_paper_entries" to st.paperEntriesJson(paper, null),
            "suites" to listOf<Any>(), "questions" to paper.getAsJsonArray("questions").map { st.questionJson(it.asJsonObject) },
            "interpretation" to obj("suite_details" to listOf<Any>(), "question_details" to listOf<Any>()),
        ))
    }

    /** model.Paper, whole or one partition of it (answers left out). */
    r.get("/v2/test_papers/{test_paper}") { c -> jsonReply(st.paperJson(st.testPaper(c.pathId("test_paper")), null)) }
    r.get("/v2/test_papers/{test_paper}/{partition}") { c ->
        val paper = st.testPaper(c.pathId("test_paper"))
        jsonReply(st.paperJson(paper, c.path("partition").toLongOrNull() ?: throw notFound()))
    }

    /** model.Textbook (a schoolbook). */
    r.get("/v2/schoolbooks/{schoolbook}") { c ->
        jsonReply(st.schoolbookJson(st.seed.schoolbooks.firstOrNull { it.id == c.pathId("schoolbook") } ?: throw notFound()))
    }

    // ---- homework answer sheets ----

    /** account.HomeworkPaper of the caller for a homework of its classes; 404 while it has none. */
    r.get("/v3/students/homeworks/{homework}/homework_paper") { c ->
        val (w, h) = st.studentHomework(c)
        jsonReply(st.homeworkPaperJson(st.homeworkPaper(h.id, c.user.id) ?: throw notFound(), w))
    }

    /** Starts an answer sheet (account.PaperSummary) on the homework's paper; an unsubmitted one is reused. */
    r.post("/v3/students/homeworks/{homework}/answer_sheets/start") { c ->
        val (_, h) = st.studentHomework(c)
        val sheet = st.homeworkAnswerSheet(h.id, c.user.id)?.takeIf { it.submittedAt == null }
            ?: st.startAnswerSheet(c.user.id, st.homeworkTestPaper(h)["id"].asLong, h.testPaperPartitionId, h.id)
        jsonReply(st.paperSummaryJson(sheet))
    }

    /** The submitted answer sheet of the homework, graded; 404 before submission. */
    r.get("/v3/students/homeworks/{homework}/answer_sheets/submitted") { c ->
        val (_, h) = st.studentHomework(c)
        jsonReply(st.paperSummaryJson(st.homeworkAnswerSheet(h.id, c.user.id)?.takeIf { it.submittedAt != null } ?: throw notFound()))
    }

    /**
     * Grades and stores the answers; the homework paper becomes finished with the sheet's score and accuracy.
     * A homework submitted before answers 409.
     */
    r.post("/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/submit") { c ->
        val (_, h) = st.studentHomework(c)
        val sheet = st.answerSheets.firstOrNull { it.id == c.pathId("answer_sheet") && it.homeworkId == h.id && it.studentId == c.user.id } ?: throw notFound()
        if (st.homeworkPaper(h.id, c.user.id)?.finishedAt != null) throw HttpError(409, errorJson("duplicate_submit", "请勿重复提交"))
        st.submitAnswerSheet(sheet, c)
        st.finishPaperOf(sheet)
        jsonReply(st.paperSummaryJson(sheet))
    }

    /** model.PaperAttempt of a homework paper of the caller (its latest answer sheet). */
    r.get("/v2/students/homework_papers/{homework_paper}/answer_sheet") { c -> jsonReply(st.paperAttemptJson(st.homeworkPaperSheet(c))) }

    /** Revises the wrong answers of a homework paper: they are regraded and the questions answered right become revised. */
    r.post("/v2/students/homework_papers/{homework_paper}/answer_sheet/revise") { c ->
        val sheet = st.homeworkPaperSheet(c)
        st.reviseAnswerSheet(sheet, c)
        st.seed.homeworkPapers.first { it.id == c.pathId("homework_paper") }.revised = sheet.revisions.values.all { it == "revised" }
        jsonReply(st.paperAttemptJson(sheet))
    }

    // ---- exams from an answer sheet ----

    /** model.Exercise redoing the sheet's wrong questions; 422 when it has none. */
    r.post("/v2/students/answer_sheets/{answer_sheet_id}/redo_exams") { c ->
        val sheet = st.submittedSheet(c)
        val ids = wrongQuestionIds(sheet).ifEmpty { invalid("base" to "没有错题") }
        jsonReply(st.examJson(st.createExam(c.user.id, "RedoExam", "错题重做: " + st.testPaper(sheet.testPaperId)["name"].asString, ids, sheet.id)))
    }

    /** model.Exercise of other questions in the categories of the sheet's wrong questions; 422 when there are none. */
    r.post("/v2/students/answer_sheets/{answer_sheet_id}/strengthen_exams") { c ->
        val sheet = st.submittedSheet(c)
        val ids = st.strengthenQuestionIds(sheet).ifEmpty { invalid("base" to "没有可练习的题目") }
        jsonReply(st.examJson(st.createExam(c.user.id, "StrengthenExam", "错题强化: " + st.testPaper(sheet.testPaperId)["name"].asString, ids, sheet.id)))
    }

    r.get("/v2/students/exams/{exam}") { c -> jsonReply(st.examJson(st.studentExam(c))) }

    /** Grades the exam's answers (the paper rules); 409 the second time. */
    r.post("/v2/students/exams/{exam}/submit") { c ->
        val exam = st.studentExam(c)
        st.submitExam(exam, c)
        jsonReply(st.examJson(exam))
    }

    /** The next batch of the exam's remaining questions as a new exam of the same kind; 422 when none remain. */
    r.post("/v2/students/exams/{exam}/next_quiz") { c ->
        val exam = st.studentExam(c)
        if (exam.remainQuestionIds.isEmpty()) invalid("base" to "没有更多题目")
        jsonReply(st.examJson(st.createExam(c.user.id, exam.kind, exam.heading, exam.remainQuestionIds, exam.answerSheetId, exam.generatedTimes + 1)))
    }
}

/** The workathon and homework of the path's {homework}, if it is assigned to one of the caller's classes; else 404. */
fun ServerState.studentHomework(c: Call): Pair<Workathon, Homework> {
    val id = c.pathId("homework")
    val w = seed.workathons.firstOrNull { w -> w.clazzId in clazzIdsOf(c.user) && w.homeworks.any { it.id == id } } ?: throw notFound()
    return w to w.homeworks.first { it.id == id }
}

fun ServerState.homeworkTestPaper(h: Homework): JsonObject = testPapers().firstOrNull { it["courseware_id"]?.asLong == h.coursewareId } ?: throw notFound()

/** The latest answer sheet of the path's {homework_paper}, which must be the caller's. */
fun ServerState.homeworkPaperSheet(c: Call): AnswerSheet {
    val paper = seed.homeworkPapers.firstOrNull { it.id == c.pathId("homework_paper") && it.studentId == c.user.id } ?: throw notFound()
    return homeworkAnswerSheet(paper.homeworkId, c.user.id)?.takeIf { it.submittedAt != null } ?: throw notFound()
}

fun ServerState.submittedSheet(c: Call): AnswerSheet =
    answerSheets.firstOrNull { it.id == c.pathId("answer_sheet_id") && it.studentId == c.user.id && it.submittedAt != null } ?: throw notFound()

fun ServerState.studentExam(c: Call): Exam = exams.firstOrNull { it.id == c.pathId("exam") && it.studentId == c.user.id } ?: throw notFound()

/** The courseware fields of both account.Courseware and model.Courseware2 for a paper; the ticket code defaults to its subject's. */
private fun ServerState.paperCoursewareFields(paper: JsonObject): Array<Pair<String, Any?>> {
    val cw = paper["courseware_id"]?.asLong?.let { courseware(it) }
    val textbook = cw?.let { w -> seed.textbooks.map { it.asJsonObject }.firstOrNull { it["id"].asLong == w["textbook_id"].asLong } }
    return arrayOf(
        "id" to paper["id"], "code" to (cw?.get("code") ?: "TP${paper["id"]}"), "precision" to (cw?.get("precision") ?: "1"), "name" to paper["name"],
        "estimate_time" to (cw?.get("estimate_time") ?: 0), "grouping" to cw?.get("grouping"), "textbook_id" to (cw?.get("textbook_id") ?: 0),
        "textbook_name" to (textbook?.get("name") ?: ""), "textbook_series" to (textbook?.get("name") ?: ""), "creator_name" to paper["creator_name"],
        "standard" to (cw?.get("standard") ?: "percent"), "ticket_code" to (cw?.get("ticket_code")?.takeUnless { it.isJsonNull } ?: seed.subjects.first { it.id == paper["subject_id"].asLong }.ticketCode), "token" to paper["token"],
        "badges" to (cw?.get("badges") ?: listOf<String>()), "tag_list" to (cw?.get("tag_list") ?: listOf<String>()), "state" to "online",
        "row_id" to paper["id"].asString, "total_score" to paper["total_score"], "suggested_schoolbook_id" to paper["suggested_schoolbook_id"],
    )
}

/** account.TestPaper: the courseware with its partitions (account.TestPaperSummary). */
fun ServerState.testPaperJson(paper: JsonObject) = obj(*paperCoursewareFields(paper),
    "partitions" to paper.getAsJsonArray("partitions").map { it.asJsonObject }.map { p ->
        obj("id" to p["id"], "name" to p["name"], "estimate_time" to 0,
            "total_score" to paperQuestionEntries(paper, p["id"].asLong).sumOf { it["question_score"].asString.toBigDecimal() }.toPlainString())
    })

/** model.Paper (whole, or the partition [partitionId]) with its entries. */
fun ServerState.paperJson(paper: JsonObject, partitionId: Long?) = obj(*paperCoursewareFields(paper),
    "created_at" to paper["created_at"], "suggested_grade_name" to paper["suggested_grade_name"], "shared" to paper["shared"],
    "creator_id" to paper["creator_id"], "partition_name" to partitionId?.let { pid -> paper.getAsJsonArray("partitions").map { it.asJsonObject }.first { it["id"].asLong == pid }["name"] },
    "total_score" to if (partitionId == null) paper["total_score"] else paperQuestionEntries(paper, partitionId).sumOf { it["question_score"].asString.toBigDecimal() }.toPlainString(),
    "questions_count" to paperQuestionEntries(paper, partitionId).size,
    "partitions" to paper.getAsJsonArray("partitions").map { it.asJsonObject }.map { obj("id" to it["id"], "title" to it["name"], "estimate_time" to 0) },
    "entries" to paperEntriesJson(paper, partitionId),
)
