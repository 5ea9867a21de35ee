// Stand-in for the app's backend (not served): the student's error book. It holds each question the student
// answered wrong (seeded "errorbag_records", and the wrong answers of graded answer sheets and exams, Papers.kt)
// until the student removes it; a later wrong answer brings it back. The overview, the per-textbook, per-unit
// and per-category statistics, the record pages, removal and the error-book redo / strengthen exams (the exam
// store of Papers.kt) are computed from it. The records and exams need an active subscription to the subject.
package leafserver

import com.google.gson.JsonObject
import java.time.OffsetDateTime

/** One wrong question in a student's error book, with the answers the student gave to its inputs. */
class ErrorbagRecord(
    var id: Long = 0,
    var studentId: Long = 0,
    var questionId: Long = 0,
    var coursewareId: Long = 0,
    var collectedAt: String = "",
    var answers: List<RecordAnswer> = listOf(),
)

class RecordAnswer(var questionInputId: Long = 0, var answerText: String? = null)

/** A wrong answer to a question: a seeded record or a graded sheet / exam ([source] tells which). */
private class Wrong(val source: String, val record: ErrorbagRecord, val at: OffsetDateTime)

fun errorbagRoutes(r: Router, st: ServerState) {

    /** model.SubjectProgress per schoolbook of the asked subjects that holds records of the caller. */
    r.get("/v2/errorbag/stat_by_subjects") { c ->
        val subjectIds = c.params("subject_id[]").mapNotNull { it.toLongOrNull() }
        val bySchoolbook = st.errorbag(c.user).groupBy { st.recordSchoolbook(it) }
        jsonReply(toJson(bySchoolbook.filterKeys { it.subjectId in subjectIds }.map { (book, records) ->
            val latest = records.maxOf { parseTime(it.collectedAt) }
            obj("id" to book.id, "subject_id" to book.subjectId, "schoolbook" to st.schoolbookJson(book),
                "total_questions_count" to records.size, "latest_collected_on" to latest,
                "latest_day_questions_count" to records.count { parseTime(it.collectedAt).toLocalDate() == latest.toLocalDate() })
        }))
    }

    /** {"textbooks": [model.CoursewarePackage]}: the schoolbook's textbooks with their coursewares that hold records. */
    r.get("/v2/errorbag/{schoolbook}/records/stat_by_textbooks") { c ->
        val records = st.errorbag(c.user, st.schoolbook(c))
        val textbooks = st.seed.textbooks.map { it.asJsonObject }.filter { it["schoolbook_id"].asLong == c.pathId("schoolbook") }
        jsonReply(obj("textbooks" to textbooks.map { tb ->
            val inBook = records.filter { st.courseware(it.coursewareId)!!["textbook_id"].asLong == tb["id"].asLong }
            val coursewares = inBook.groupBy { it.coursewareId }.map { (id, rs) -> coursewareStatJson(st.courseware(id)!!, tb, rs.size) }
            obj("id" to tb["id"], "name" to tb["name"], "lookup_by" to tb["lookup_by"], "description" to tb["description"],
                "cover_url" to tb["cover_url"], "grouping" to tb["grouping"], "tag_list" to tb["tag_list"], "coursewares" to coursewares,
                "errorbag_questions_count" to inBook.size, "coursewares_count" to coursewares.size)
        }))
    }

    /** {"unit_modules": [model.CoursewareUnits]}: one module of the schoolbook's units that hold records. */
    r.get("/v2/errorbag/{schoolbook}/records/stat_by_unit_modules") { c ->
        val book = st.schoolbook(c)
        val records = st.errorbag(c.user, book)
        val units = book.units.sortedBy { it.position }.mapNotNull { u ->
            val n = records.count { st.recordUnitId(it) == u.id }
            if (n == 0) null else obj("id" to u.id, "name" to u.name, "tag_list" to u.tagList, "errorbag_questions_count" to n)
        }
        val modules = if (units.isEmpty()) listOf() else listOf(obj("id" to book.id, "name" to book.volumeName, "units" to units,
            "unit_tag_list" to book.units.flatMap { it.tagList }.distinct(), "errorbag_questions_count" to records.size))
        jsonReply(obj("unit_modules" to modules))
    }

    /** {"question_categories": [model.QuestionCategory]}: the categories of the caller's records in the schoolbook. */
    r.get("/v2/errorbag/{schoolbook}/records/stat_by_question_categories") { c ->
        val records = st.errorbag(c.user, st.schoolbook(c))
        jsonReply(obj("question_categories" to records.groupBy { st.recordCategoryId(it) }.map { (id, rs) ->
            st.categoryJson(id).apply { addProperty("errorbag_questions_count", rs.size) }
        }))
    }

    /** The question categories of the questions in the schoolbook's test papers. */
    r.get("/v2/schoolbooks/{schoolbook}/question_categories") { c ->
        val book = st.schoolbook(c)
        val ids = st.paperQuestions().filter { (cw, _) -> st.coursewareSchoolbookId(cw!!) == book.id }.map { it.second["category_id"].asLong }
        jsonReply(toJson(ids.distinct().sorted().map { st.categoryJson(it) }))
    }

    /** Removes the caller's records of the given questions (comma-joined question_ids) from the schoolbook's error book. */
    r.delete("/v2/errorbag/{schoolbook}/records") { c ->
        val ids = st.idList(c, "question_ids")
        val gone = st.errorbag(c.user, st.schoolbook(c)).filter { it.questionId in ids }
        for (r in gone) st.errorbagRemovals.getOrPut(c.user.id to r.questionId) { HashSet() }.addAll(st.wrongs(c.user.id, r.questionId).map { it.source })
        jsonReply(obj("removed_count" to gone.size))
    }

    /**
     * model.AnswerRecord list, 50 from offset: the records of the schoolbook narrowed by unit_ids, courseware_ids and
     * question_category_ids, each question with the student's answers and the interpretation (correct answers).
     */
    r.get("/v2/errorbag/{schoolbook}/records") { c ->
        val book = st.paidSchoolbook(c)
        val offset = c.param("offset")?.toIntOrNull() ?: 0
        jsonReply(toJson(st.chosenRecords(c, book).drop(offset).take(50).map { r ->
            obj("id" to r.id, "question" to st.questionJson(st.question(r.questionId)), "question_suite" to null,
                "interpretation" to st.interpretationJson(listOf(r.questionId)),
                "answer_inputs" to r.answers.map { a ->
                    obj("id" to a.questionInputId, "question_id" to r.questionId, "question_input_id" to a.questionInputId,
                        "answer_text" to a.answerText, "status" to "wrong", "collected" to true)
                })
        }))
    }

    /** An ErrorbagRedoExam over the chosen records' questions (exam store of Papers.kt); 422 when none are chosen. */
    r.post("/v2/errorbag/{schoolbook}/redo_exams") { c ->
        val book = st.paidSchoolbook(c)
        val ids = st.chosenRecords(c, book).map { it.questionId }
        if (ids.isEmpty()) invalid("base" to "没有可以练习的错题")
        jsonReply(st.examJson(st.createExam(c.user.id, "ErrorbagRedoExam", "错题重做: " + st.examHeading(c, book), ids, null)))
    }

    /** An ErrorbagStrengthenExam of other seeded questions of the subject in the chosen records' categories; 422 when none. */
    r.post("/v2/errorbag/{schoolbook}/strengthen_exams") { c ->
        val book = st.paidSchoolbook(c)
        val chosen = st.chosenRecords(c, book)
        val categories = chosen.map { st.recordCategoryId(it) }.toSet()
        val inBook = st.errorbag(c.user).map { it.questionId }.toSet()
        val ids = st.paperQuestions(true).map { it.second }
            .filter { it["category_id"].asLong in categories && it["subject_id"].asLong == book.subjectId && it["id"].asLong !in inBook }
            .map { it["id"].asLong }.distinct()
        if (ids.isEmpty()) invalid("base" to "没有可以练习的题目")
        jsonReply(st.examJson(st.createExam(c.user.id, "ErrorbagStrengthenExam", "错题强化: " + st.examHeading(c, book), ids, null)))
    }
}

/** The schoolbook of the path, or 402 when the caller holds no active subscription to its subject. */
fun ServerState.paidSchoolbook(c: Call): Schoolbook {
    val book = schoolbook(c)
    val ticket = seed.subjects.first { it.id == book.subjectId }.ticketCode
    if (seed.subscriptions.none { it.userId == c.user.id && it.ticketCode == ticket && parseTime(it.expiredOn).isAfter(now()) }) {
        throw HttpError(402, errorJson("payment_required", "无法使用该功能, 请去家长端开通"))
    }
    return book
}

/** The caller's records of [book] narrowed by the comma-joined question_ids, unit_ids, courseware_ids and question_category_ids. */
fun ServerState.chosenRecords(c: Call, book: Schoolbook): List<ErrorbagRecord> {
    val (questions, units, coursewares, categories) = listOf("question_ids", "unit_ids", "courseware_ids", "question_category_ids").map { idList(c, it) }
    return errorbag(c.user, book).filter { r ->
        (questions.isEmpty() || r.questionId in questions) && (units.isEmpty() || recordUnitId(r) in units) &&
            (coursewares.isEmpty() || r.coursewareId in coursewares) && (categories.isEmpty() || recordCategoryId(r) in categories)
    }
}

/** The exam's name: its heading (heading_type / heading_id: a Unit, Courseware or QuestionCategory), else the schoolbook. */
fun ServerState.examHeading(c: Call, book: Schoolbook): String {
    val id = c.param("heading_id")?.toLongOrNull()
    return when (c.param("heading_type")) {
        "Unit" -> book.units.firstOrNull { it.id == id }?.name
        "Courseware" -> id?.let { courseware(it) }?.get("name")?.asString
        "QuestionCategory" -> seed.questionCategories.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }?.get("name")?.asString
        else -> null
    } ?: book.volumeName
}

// ---- the error book in the state ----

fun ServerState.schoolbook(c: Call): Schoolbook = seed.schoolbooks.firstOrNull { it.id == c.pathId("schoolbook") } ?: throw notFound()

/** Every wrong answer of the student (to [questionId] only when given) whose paper belongs to a courseware. */
private fun ServerState.wrongs(studentId: Long, questionId: Long? = null): List<Wrong> {
    fun of(source: String, at: OffsetDateTime, inputs: Collection<AnswerInput>) =
        inputs.groupBy { it.questionId }.filter { questionStatus(it.value) == "wrong" }.mapNotNull { (qid, ins) ->
            findQuestion(qid)?.first?.get("courseware_id")?.takeIf { !it.isJsonNull }?.let { cw ->
                Wrong(source, ErrorbagRecord(qid, studentId, qid, cw.asLong, iso(at), ins.map { RecordAnswer(it.inputId, it.answerText) }), at)
            }
        }
    val all = seed.errorbagRecords.filter { it.studentId == studentId }.map { Wrong("seed-${it.id}", it, parseTime(it.collectedAt)) } +
        answerSheets.filter { it.studentId == studentId && it.submittedAt != null }.flatMap { of("sheet-${it.id}", it.submittedAt!!, it.inputs.values) } +
        exams.filter { it.studentId == studentId && it.submittedAt != null }.flatMap { of("exam-${it.id}", it.submittedAt!!, it.inputs.values) }
    return all.filter { questionId == null || it.record.questionId == questionId }
}

/**
 * The student's error book (of one schoolbook when given), oldest first: per question, its latest wrong answer
 * not yet removed (removing a question sets aside the wrong answers it had then).
 */
fun ServerState.errorbag(student: User, book: Schoolbook? = null): List<ErrorbagRecord> =
    wrongs(student.id).filter { it.source !in errorbagRemovals[student.id to it.record.questionId].orEmpty() }
        .groupBy { it.record.questionId }.values.map { ws -> ws.maxWith(compareBy<Wrong> { it.at }.thenBy { it.source }).record }
        .filter { book == null || recordSchoolbook(it).id == book.id }
        .sortedWith(compareBy<ErrorbagRecord> { parseTime(it.collectedAt) }.thenBy { it.id })

/** Comma-joined ids of a form or query field ("1,2,3"); absent or empty gives none. */
fun ServerState.idList(c: Call, name: String): List<Long> =
    c.param(name).orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }

fun ServerState.coursewareSchoolbookId(cw: JsonObject): Long =
    seed.textbooks.map { it.asJsonObject }.first { it["id"].asLong == cw["textbook_id"].asLong }["schoolbook_id"].asLong

fun ServerState.recordSchoolbook(r: ErrorbagRecord): Schoolbook =
    coursewareSchoolbookId(courseware(r.coursewareId)!!).let { id -> seed.schoolbooks.first { it.id == id } }

fun ServerState.recordUnitId(r: ErrorbagRecord): Long? = courseware(r.coursewareId)!!["unit_id"]?.takeIf { !it.isJsonNull }?.asLong

fun ServerState.recordCategoryId(r: ErrorbagRecord): Long = question(r.questionId)["category_id"].asLong

/** Every question of the seeded test papers with the courseware of its paper (question banks too, with null, when [banks]). */
fun ServerState.paperQuestions(banks: Boolean = false): List<Pair<JsonObject?, JsonObject>> = testPapers().flatMap { tp ->
    val cw = tp["courseware_id"]?.takeIf { !it.isJsonNull }?.let { courseware(it.asLong) }
    if (cw == null && !banks) listOf() else tp.getAsJsonArray("questions").map { cw to it.asJsonObject }
}

fun ServerState.categoryJson(id: Long): JsonObject =
    seed.questionCategories.map { it.asJsonObject }.first { it["id"].asLong == id }.deepCopy()

private val coursewareTypes = mapOf("TestPaper" to "test_paper", "ListenText" to "listen_text", "Reference" to "reference",
    "RepeatText" to "repeat_text", "SpeechText" to "speech_text")

/** model.Courseware2 (its subclass picked by the snake_case "type") with the error count of its records. */
fun coursewareStatJson(cw: JsonObject, textbook: JsonObject, count: Int) = obj(
    "type" to coursewareTypes[cw["type"].asString], "id" to cw["id"], "code" to cw["code"], "name" to cw["name"], "state" to "online",
    "precision" to cw["precision"], "standard" to cw["standard"], "textbook_id" to cw["textbook_id"], "textbook_series" to textbook["name"],
    "estimate_time" to cw["estimate_time"], "tag_list" to cw["tag_list"], "badges" to cw["badges"], "errorbag_questions_count" to count,
)
