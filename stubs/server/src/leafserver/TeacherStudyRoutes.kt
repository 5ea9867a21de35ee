// Stand-in for the app's backend (not served): the teacher's teaching resources (schoolbook spreads, unit
// texts), the courseware previews (content by token, a "try it" answer sheet graded by the rules of
// Papers.kt) and the class error-book statistics, computed from the students' wrong answers (the error
// book of ErrorbagRoutes.kt). Teacherships, textbooks and coursewares come from TeacherHomeworkRoutes.kt
// and StudyRoutes.kt, courseware content from CoursewareRoutes.kt. Responses are computed from the server state.
package leafserver

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime

fun teacherStudyRoutes(r: Router, st: ServerState) {

    // ---- teaching resources ----

    /** model.Poster list of the schoolbook at a position (seed "spreads"). */
    r.get("/v2/schoolbooks/{schoolbook}/spreads") { c ->
        val positions = c.params("position")
        jsonReply(toJson(st.seed.spreads.map { it.asJsonObject }
            .filter { it["schoolbook_id"].asLong == c.pathId("schoolbook") && (positions.isEmpty() || it["position"].asString in positions) }))
    }

    /** account.Material list: the schoolbook's unit texts. */
    r.get("/v3/teachers/schoolbooks/{schoolbook}/unit_texts") { c ->
        jsonReply(toJson(st.seed.unitTexts.map { it.asJsonObject }.filter { it["schoolbook_id"].asLong == c.pathId("schoolbook") }.map { t ->
            obj("id" to t["id"], "unit_id" to t["unit_id"], "name" to t["name"], "content" to t["content"], "audio_url" to t["audio_url"])
        }))
    }

    // ---- courseware previews ----

    for ((path, type) in listOf("references" to "Reference", "listen_texts" to "ListenText", "speech_texts" to "SpeechText", "repeat_texts" to "RepeatText")) {
        /** The courseware of this kind by token, with its content and media (CoursewareRoutes.kt). */
        r.get("/v3/teachers/$path/{token}") { c ->
            val cw = st.seed.coursewares.map { it.asJsonObject }.firstOrNull { it["token"].asString == c.path("token") && it["type"].asString == type }
                ?: throw notFound()
            jsonReply(st.coursewareJson(cw, c.baseUrl))
        }
    }

    /** model.PaperAttempt: the teacher tries a paper; graded as a student's sheet, kept under the teacher. */
    r.post("/v2/teachers/test_papers/{test_paper}/answer_sheet") { c ->
        if (!c.user.isTeacher) throw HttpError(403, errorJson("forbidden", "仅限教师"))
        val sheet = st.startAnswerSheet(c.user.id, st.testPaper(c.pathId("test_paper"))["id"].asLong, null, null)
        st.submitAnswerSheet(sheet, c)
        jsonReply(st.paperAttemptJson(sheet))
    }

    // ---- class error-book statistics ----

    /**
     * model.QuestionStatistic list of a class the caller teaches: per question its students answered wrong (their
     * error books) within the last `page` days, narrowed by subject_id, schoolbook_id, question_type_id (a unit
     * module) or source_type_id (a unit), publisher_id (a textbook), textbook_id (a courseware) and grade_id (a
     * question category); kept when the class's wrong percent is at least per_page; sorted by order_by
     * (created_at: latest wrong answer, or clazz_wrong_percent), descending; paged by keyword (the last row_id) and limit.
     */
    r.get("/v2/teachers/clazzes/{clazz}/question_statistics") { c ->
        val clazz = st.clazz(c.pathId("clazz"))?.takeIf { cl -> st.seed.teacherships.any { it.clazzId == cl.id && it.teacherId == c.user.id } }
            ?: throw notFound()
        val since = st.now().minusDays(c.param("page")?.toLongOrNull() ?: 30)
        fun id(name: String) = c.param(name)?.toLongOrNull()
        val records = st.clazzWrongRecords(clazz).filter { (_, rec) ->
            val cw = st.courseware(rec.coursewareId)!!
            val q = st.question(rec.questionId)
            val unit = st.recordUnitId(rec)
            !parseTime(rec.collectedAt).isBefore(since) &&
                (id("subject_id") ?: q["subject_id"].asLong) == q["subject_id"].asLong &&
                (id("schoolbook_id") ?: st.recordSchoolbook(rec).id) == st.recordSchoolbook(rec).id &&
                listOfNotNull(id("question_type_id"), id("source_type_id")).all { it == unit } &&
                (id("publisher_id") ?: cw["textbook_id"].asLong) == cw["textbook_id"].asLong &&
                (id("textbook_id") ?: rec.coursewareId) == rec.coursewareId &&
                (id("grade_id") ?: q["category_id"].asLong) == q["category_id"].asLong
        }
        val minPercent = c.param("per_page")?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val stats = records.groupBy { it.second.questionId }.map { (qid, rs) ->
            Stat(qid, percent(rs.map { it.first }.distinct().size, st.seed.studentships.count { it.clazzId == clazz.id }), rs.maxOf { parseTime(it.second.collectedAt) })
        }.filter { it.percent >= minPercent }
            .sortedWith(if (c.param("order_by") == "clazz_wrong_percent") compareByDescending<Stat> { it.percent }.thenBy { it.questionId }
                else compareByDescending<Stat> { it.latest }.thenBy { it.questionId })
        val page = c.param("keyword")?.let { k -> stats.dropWhile { statisticId(clazz.id, it.questionId).toString() != k }.drop(1) } ?: stats
        jsonReply(toJson(page.take(c.param("limit")?.toIntOrNull() ?: 20).map { st.statisticJson(clazz, it.questionId, it.percent) }))
    }

    /** Takes a question out of the class statistics: its wrong answers up to now no longer count. */
    r.delete("/v2/teachers/question_statistics/{question_statistic}") { c ->
        val id = c.pathId("question_statistic")
        val clazzId = id / statisticIdBase
        if (st.seed.teacherships.none { it.clazzId == clazzId && it.teacherId == c.user.id } || st.findQuestion(id % statisticIdBase) == null) throw notFound()
        st.statisticRemovals[clazzId to id % statisticIdBase] = st.now()
        jsonReply(obj("id" to id))
    }

    /** model.Courseware2 list of the schoolbook's textbooks (textbook_id[] narrows them), each with its unit as errorbag_unit_id. */
    r.get("/v2/schoolbooks/{schoolbook}/coursewares") { c ->
        val textbooks = st.seed.textbooks.map { it.asJsonObject }.filter { it["schoolbook_id"].asLong == c.pathId("schoolbook") }
            .filter { t -> c.params("textbook_id[]").let { it.isEmpty() || t["id"].asString in it } }
        jsonReply(toJson(st.seed.coursewares.map { it.asJsonObject }.mapNotNull { cw ->
            val t = textbooks.firstOrNull { it["id"].asLong == cw["textbook_id"].asLong } ?: return@mapNotNull null
            obj("id" to cw["id"], "type" to v2Types[cw["type"].asString], "code" to cw["code"], "name" to cw["name"], "precision" to cw["precision"],
                "standard" to cw["standard"], "textbook_series" to t["name"], "textbook_id" to t["id"], "estimate_time" to cw["estimate_time"],
                "tag_list" to cw["tag_list"], "badges" to cw["badges"], "unit_text_id" to cw["unit_text_id"], "errorbag_unit_id" to cw["unit_id"])
        }))
    }

    /** model.Textbook list: the subject's schoolbooks, narrowed by edition_id[], grade_code and semester. */
    r.get("/v2/subjects/{subject}/schoolbooks") { c ->
        val editions = c.params("edition_id[]")
        jsonReply(toJson(st.seed.schoolbooks.filter { b ->
            b.subjectId == c.pathId("subject") && (editions.isEmpty() || b.editionId.toString() in editions) &&
                c.param("grade_code").let { it == null || it == b.gradeCode } && c.param("semester").let { it == null || it == b.semester }
        }.map { st.schoolbookJson(it) }))
    }

    /** model.CoursewarePackage list: the schoolbook's textbooks. */
    r.get("/v2/teachers/textbooks") { c ->
        jsonReply(toJson(st.seed.textbooks.map { it.asJsonObject }.filter { it["schoolbook_id"].asString == c.param("schoolbook_id") }.map { t ->
            obj("id" to t["id"], "name" to t["name"], "lookup_by" to t["lookup_by"], "description" to t["description"],
                "cover_url" to t["cover_url"], "grouping" to t["grouping"], "tag_list" to t["tag_list"])
        }))
    }
}

private val v2Types = mapOf("TestPaper" to "test_paper", "ListenText" to "listen_text", "Reference" to "reference",
    "RepeatText" to "repeat_text", "SpeechText" to "speech_text")

private class Stat(val questionId: Long, val percent: BigDecimal, val latest: OffsetDateTime)

private const val statisticIdBase = 1_000_000L

/** A class's statistic of a question has an id made of both (the server keeps no statistic records). */
private fun statisticId(clazzId: Long, questionId: Long) = clazzId * statisticIdBase + questionId

private fun percent(part: Int, whole: Int): BigDecimal =
    if (whole == 0) BigDecimal.ZERO else BigDecimal(part * 100).divide(BigDecimal(whole), 2, RoundingMode.HALF_UP)

/** (student id, error-book record) of the class's students, less what the teacher took out of the statistics since. */
private fun ServerState.clazzWrongRecords(clazz: Clazz): List<Pair<Long, ErrorbagRecord>> =
    seed.studentships.filter { it.clazzId == clazz.id }.mapNotNull { userById(it.studentId) }.flatMap { s -> errorbag(s).map { s.id to it } }
        .filter { (_, rec) -> statisticRemovals[clazz.id to rec.questionId]?.let { parseTime(rec.collectedAt).isAfter(it) } ?: true }

/** model.QuestionStatistic, with the school's wrong percent over the students of all its classes. */
private fun ServerState.statisticJson(clazz: Clazz, questionId: Long, clazzPercent: BigDecimal): JsonObject {
    val schoolClazzes = seed.clazzes.filter { it.schoolId == clazz.schoolId }
    val schoolStudents = seed.studentships.filter { s -> schoolClazzes.any { it.id == s.clazzId } }.map { it.studentId }.distinct()
    val wrong = schoolStudents.count { sid -> userById(sid)?.let { u -> errorbag(u).any { it.questionId == questionId } } == true }
    val q = question(questionId)
    return obj(
        "id" to statisticId(clazz.id, questionId), "row_id" to statisticId(clazz.id, questionId).toString(), "question" to questionJson(q),
        "question_details" to interpretationJson(listOf(questionId)).getAsJsonArray("question_details")[0],
        "clazz_wrong_percent" to clazzPercent.toPlainString(),
        "school_question_statistic" to obj("school_id" to clazz.schoolId, "question_id" to questionId, "school_total_count" to schoolStudents.size,
            "school_wrong_count" to wrong, "school_wrong_percent" to percent(wrong, schoolStudents.size).toPlainString()),
    )
}
