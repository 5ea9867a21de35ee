// Stand-in for the app's backend (not served): test papers and their questions, students' answer sheets
// and exams, and the grading rules. Shared by every area that shows, answers or grades a paper.
//
// Seed shape ("test_papers" in seed*.json, kept as raw JSON): a paper {id, courseware_id, token, name,
// subject_id, total_score, partitions [{id, name}], entries [...], questions [...]}; an entry is a heading
// {id, type "heading", level, content_html, partition_id} or a question {id, type "question", question_id,
// question_no, question_score, partition_id}; a question {id, type (select, boolean, input, textarea,
// speech...), category_id, subject_id, content_html (a blank is <span class="input" data-input="i_N">),
// options [{value, content_html}], inputs [{id, input_name, keyboard, weight, correct_answers [],
// display_answers []}], explanation_html, manual_check, max_attachments_count, score_rule ("score": graded with a
// free score; "state", the default: right or wrong)}. A paper without a
// courseware_id only holds questions (a question bank for strengthen exams).
// "answer_sheets" (SeedAnswerSheet): a student's submitted homework answers {id, homework_id, student_id,
// submitted_at, spent_time, answers {input id: answer text}}, graded at load as a submission is.
package leafserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.concurrent.atomic.AtomicLong

private val answerInputIds = AtomicLong()

/** One answered input; [status] is pending (not graded yet, e.g. manual check), correct or wrong. */
class AnswerInput(val questionId: Long, val inputId: Long) {
    val id = answerInputIds.incrementAndGet() // the answer's own id (model.UserInput.id), unique across sheets
    var answerText: String? = null
    var answerMatchRate: BigDecimal? = null
    var attachmentUrls: List<String> = listOf()
    var status = "pending"
    var score: BigDecimal = BigDecimal.ZERO
    var comment: String? = null
    var collected = false // a wrong answer goes into the error book
}

/** A student's answers to one paper: a homework ([homeworkId] set) or self-study practice; submitted once. */
class AnswerSheet(val id: Long, val studentId: Long, val testPaperId: Long, val partitionId: Long?, val homeworkId: Long?, val createdAt: OffsetDateTime) {
    var submittedAt: OffsetDateTime? = null
    var spentTime = 0L
    val inputs = LinkedHashMap<Long, AnswerInput>() // by question input id
    val revisions = LinkedHashMap<Long, String>() // question id -> "pending" or "revised"
}

/** An exam built for a student: RedoExam / StrengthenExam (from an answer sheet) or the Errorbag kinds. */
class Exam(val id: Long, val studentId: Long, val kind: String, val heading: String, val questionIds: List<Long>,
           val answerSheetId: Long?, val generatedTimes: Int, val remainQuestionIds: List<Long>) {
    var submittedAt: OffsetDateTime? = null
    val inputs = LinkedHashMap<Long, AnswerInput>()
}

// ---- seeded papers and questions ----

fun ServerState.testPapers(): List<JsonObject> = seed.testPapers.map { it.asJsonObject }

/** A seeded test paper by id, or 404. */
fun ServerState.testPaper(id: Long): JsonObject = testPapers().firstOrNull { it["id"].asLong == id } ?: throw notFound()

/** The paper holding a question, and the question itself, or null. */
fun ServerState.findQuestion(id: Long): Pair<JsonObject, JsonObject>? = testPapers().firstNotNullOfOrNull { p ->
    p.getAsJsonArray("questions").map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }?.let { p to it }
}

fun ServerState.question(id: Long): JsonObject = findQuestion(id)?.second ?: throw IllegalStateException("no question $id")

/** The question entries of a paper (of one partition when [partitionId] is set), in paper order. */
fun paperQuestionEntries(paper: JsonObject, partitionId: Long? = null): List<JsonObject> =
    paper.getAsJsonArray("entries").map { it.asJsonObject }
        .filter { it["type"].asString == "question" && (partitionId == null || it["partition_id"]?.asLong == partitionId) }

/** A question's full score: its entry's question_score on the paper that holds it (1 when unscored). */
fun ServerState.questionScore(questionId: Long): BigDecimal {
    val paper = findQuestion(questionId)?.first ?: return BigDecimal.ONE
    return paperQuestionEntries(paper).firstOrNull { it["question_id"].asLong == questionId }?.get("question_score")?.asString?.toBigDecimal() ?: BigDecimal.ONE
}

fun questionInputs(q: JsonObject): List<JsonObject> = q.getAsJsonArray("inputs").map { it.asJsonObject }

// ---- grading rules ----

/** Answer text as compared: trimmed, inner whitespace collapsed, case ignored, trailing full stop dropped. */
fun normalizeAnswer(s: String?): String = (s ?: "").trim().replace(Regex("\\s+"), " ").lowercase().removeSuffix(".").trim()

/**
 * Grades one input of question [q]: an empty answer is wrong; a manual_check question (or an input with no
 * correct answers) stays pending for the teacher; speaking questions are correct at a match rate of 0.6 or
 * more; any other answer is correct when it equals one of the input's correct_answers (normalizeAnswer).
 * A correct input scores its weight's share of the question score, others 0; a wrong one is collected.
 */
fun ServerState.gradeInput(q: JsonObject, a: AnswerInput) {
    val input = questionInputs(q).first { it["id"].asLong == a.inputId }
    val correct = input.getAsJsonArray("correct_answers")?.map { it.asString }.orEmpty()
    val manual = q["manual_check"]?.asBoolean == true || (correct.isEmpty() && q["type"].asString !in speakingTypes)
    a.status = when {
        a.answerText.isNullOrBlank() && a.answerMatchRate == null && a.attachmentUrls.isEmpty() -> "wrong"
        manual -> "pending"
        q["type"].asString in speakingTypes -> if ((a.answerMatchRate ?: BigDecimal.ZERO) >= BigDecimal("0.6")) "correct" else "wrong"
        correct.any { normalizeAnswer(it) == normalizeAnswer(a.answerText) } -> "correct"
        else -> "wrong"
    }
    a.collected = a.status == "wrong"
    a.score = if (a.status == "correct") inputFullScore(q, a.inputId) else BigDecimal.ZERO
}

/** An input's full score: its weight's share of the question score. */
fun ServerState.inputFullScore(q: JsonObject, inputId: Long): BigDecimal {
    val weights = questionInputs(q).map { it["weight"]?.asString?.toBigDecimal() ?: BigDecimal.ONE }
    val weight = questionInputs(q).first { it["id"].asLong == inputId }["weight"]?.asString?.toBigDecimal() ?: BigDecimal.ONE
    return questionScore(q["id"].asLong).multiply(weight).divide(weights.fold(BigDecimal.ZERO, BigDecimal::add), 4, RoundingMode.HALF_UP).stripTrailingZeros()
}

private val speakingTypes = setOf("speech", "dialog", "repeat")

/** A question's state from its inputs: wrong if any input is wrong, else pending if any is pending, else correct. */
fun questionStatus(inputs: Collection<AnswerInput>): String = when {
    inputs.any { it.status == "wrong" } -> "wrong"
    inputs.any { it.status == "pending" } -> "pending"
    else -> "correct"
}

/**
 * Reads the answers of a submit / revise / exam request (fields i_<input>[answer_text], [answer_match_rate],
 * files i_<input>[answer_audio] and i_<input>[attachments_attributes][][file], kept as uploads) for the
 * inputs of [questionIds]; an input the request leaves out is answered blank.
 */
fun ServerState.readAnswers(c: Call, questionIds: List<Long>): List<AnswerInput> = questionIds.flatMap { qid ->
    questionInputs(question(qid)).map { input ->
        val key = "i_" + input["id"].asLong
        AnswerInput(qid, input["id"].asLong).apply {
            answerText = c.param("$key[answer_text]")
            answerMatchRate = c.param("$key[answer_match_rate]")?.toBigDecimalOrNull()
            attachmentUrls = listOfNotNull(c.files["$key[attachments_attributes][][file]"]).map { f ->
                "/uploads/answers/${c.user.id}-${randomToken(6)}.jpg".also { uploads[it] = Upload(f.bytes, "image/jpeg") }
            }
        }
    }
}

/** The student's homework answer sheet (the newest one) for [homeworkId], or null. */
fun ServerState.homeworkAnswerSheet(homeworkId: Long, studentId: Long): AnswerSheet? =
    answerSheets.lastOrNull { it.homeworkId == homeworkId && it.studentId == studentId }

/** A new, unsubmitted answer sheet for [testPaperId] (of one partition, for a homework if [homeworkId] set). */
fun ServerState.startAnswerSheet(studentId: Long, testPaperId: Long, partitionId: Long?, homeworkId: Long?): AnswerSheet =
    AnswerSheet(nextId(answerSheets.map { it.id } + 999), studentId, testPaperId, partitionId, homeworkId, now()).also { answerSheets.add(it) }

/** Grades and closes [sheet] with the request's answers; 409 if it was submitted before. Wrong questions await revision. */
fun ServerState.submitAnswerSheet(sheet: AnswerSheet, c: Call) {
    if (sheet.submittedAt != null) throw HttpError(409, errorJson("duplicate_submit", "请勿重复提交"))
    closeAnswerSheet(sheet, readAnswers(c, sheetQuestionIds(sheet)), c.param("spent_time")?.toLongOrNull() ?: 0, now())
}

fun ServerState.sheetQuestionIds(sheet: AnswerSheet): List<Long> =
    paperQuestionEntries(testPaper(sheet.testPaperId), sheet.partitionId).map { it["question_id"].asLong }

/** Grades [answers] into [sheet] and closes it at [at]. Wrong questions await revision. */
fun ServerState.closeAnswerSheet(sheet: AnswerSheet, answers: List<AnswerInput>, spentTime: Long, at: OffsetDateTime) {
    answers.forEach { a -> gradeInput(question(a.questionId), a); sheet.inputs[a.inputId] = a }
    sheet.spentTime = spentTime
    sheet.submittedAt = at
    sheet.inputs.values.groupBy { it.questionId }.filter { questionStatus(it.value) == "wrong" }.keys.forEach { sheet.revisions[it] = "pending" }
}

/** The student's paper of the submitted [sheet]'s homework (made if none) becomes finished with the sheet's score and accuracy. */
fun ServerState.finishPaperOf(sheet: AnswerSheet): HomeworkPaper {
    val paper = homeworkPaper(sheet.homeworkId!!, sheet.studentId)
        ?: HomeworkPaper(nextId(seed.homeworkPapers.map { it.id } + 999), sheet.homeworkId, sheet.studentId).also { seed.homeworkPapers.add(it) }
    paper.finishedAt = iso(sheet.submittedAt!!)
    paper.submissionCount += 1
    paper.score = sheetScore(sheet).toPlainString()
    paper.accuracy = sheetAccuracy(sheet).toPlainString()
    paper.spentTime = sheet.spentTime
    return paper
}

class SeedAnswerSheet(var id: Long = 0, var homeworkId: Long = 0, var studentId: Long = 0, var submittedAt: String = "",
                      var spentTime: Long = 0, var answers: Map<Long, String> = mapOf())

/** Submits the seed's answer sheets as their students would: graded, and each student's homework paper finished. */
fun ServerState.loadSeedAnswerSheets() = seed.answerSheets.forEach { s ->
    val h = seed.workathons.flatMap { it.homeworks }.first { it.id == s.homeworkId }
    val at = parseTime(s.submittedAt)
    val sheet = AnswerSheet(s.id, s.studentId, homeworkTestPaper(h)["id"].asLong, h.testPaperPartitionId, h.id, at.minusSeconds(s.spentTime))
    answerSheets.add(sheet)
    val answers = sheetQuestionIds(sheet).flatMap { qid -> questionInputs(question(qid)).map { i -> AnswerInput(qid, i["id"].asLong).apply { answerText = s.answers[inputId] } } }
    closeAnswerSheet(sheet, answers, s.spentTime, at)
    finishPaperOf(sheet)
}

/** Regrades the revised answers of the questions pending revision; a question all correct now is "revised". Score stays. */
fun ServerState.reviseAnswerSheet(sheet: AnswerSheet, c: Call) {
    val pending = sheet.revisions.filterValues { it == "pending" }.keys.toList()
    val revised = readAnswers(c, pending).filter { c.has("i_${it.inputId}[answer_text]") || it.attachmentUrls.isNotEmpty() }
    for (a in revised) {
        gradeInput(question(a.questionId), a)
        sheet.inputs[a.inputId]?.let { old -> old.answerText = a.answerText; old.attachmentUrls = a.attachmentUrls; old.status = a.status }
    }
    for (qid in pending) if (questionStatus(sheet.inputs.values.filter { it.questionId == qid }) == "correct") sheet.revisions[qid] = "revised"
}

fun sheetScore(sheet: AnswerSheet): BigDecimal = sheet.inputs.values.fold(BigDecimal.ZERO) { s, a -> s + a.score }

fun ServerState.sheetTotalScore(sheet: AnswerSheet): BigDecimal =
    paperQuestionEntries(testPaper(sheet.testPaperId), sheet.partitionId).fold(BigDecimal.ZERO) { s, e -> s + (e["question_score"]?.asString?.toBigDecimal() ?: BigDecimal.ONE) }

/** Score over total score as a percentage (0 to 100, two decimals at most), as the app shows accuracy. */
fun ServerState.sheetAccuracy(sheet: AnswerSheet): BigDecimal =
    sheetTotalScore(sheet).let { t -> if (t.signum() == 0) BigDecimal.ZERO else sheetScore(sheet).multiply(BigDecimal(100)).divide(t, 2, RoundingMode.HALF_UP).stripTrailingZeros() }

/** Every wrong input of [studentId]'s submitted answer sheets and exams (the error book's records), oldest first. */
fun ServerState.wrongAnswers(studentId: Long): List<AnswerInput> =
    answerSheets.filter { it.studentId == studentId && it.submittedAt != null }.flatMap { it.inputs.values.filter { a -> a.status == "wrong" } } +
        exams.filter { it.studentId == studentId && it.submittedAt != null }.flatMap { it.inputs.values.filter { a -> a.status == "wrong" } }

// ---- exams ----

const val examBatchSize = 5

/**
 * A new exam of [kind] over the first [examBatchSize] of [questionIds]; the rest wait for ExamNextQuizRequest.
 */
fun ServerState.createExam(studentId: Long, kind: String, heading: String, questionIds: List<Long>, answerSheetId: Long?, generatedTimes: Int = 1): Exam =
    Exam(nextId(exams.map { it.id } + 999), studentId, kind, heading, questionIds.take(examBatchSize), answerSheetId, generatedTimes, questionIds.drop(examBatchSize))
        .also { exams.add(it) }

/** Questions of [sheet] whose answer was wrong, in paper order. */
fun wrongQuestionIds(sheet: AnswerSheet): List<Long> =
    sheet.inputs.values.groupBy { it.questionId }.filter { questionStatus(it.value) == "wrong" }.keys.toList()

/** Other seeded questions (not on the sheet's paper) of the categories of the sheet's wrong questions. */
fun ServerState.strengthenQuestionIds(sheet: AnswerSheet): List<Long> {
    val categories = wrongQuestionIds(sheet).map { question(it)["category_id"].asLong }.toSet()
    return testPapers().filter { it["id"].asLong != sheet.testPaperId }.flatMap { it.getAsJsonArray("questions").map { q -> q.asJsonObject } }
        .filter { it["category_id"].asLong in categories }.map { it["id"].asLong }.distinct()
}

/** Grades an exam's answers with the same rules as a paper; 409 when submitted before. */
fun ServerState.submitExam(exam: Exam, c: Call) {
    if (exam.submittedAt != null) throw HttpError(409, errorJson("duplicate_submit", "请勿重复提交"))
    readAnswers(c, exam.questionIds).forEach { a -> gradeInput(question(a.questionId), a); exam.inputs[a.inputId] = a }
    exam.submittedAt = now()
}

// ---- JSON for the app ----

/** Question / option HTML as the app's formatted content: paragraphs of span text, each blank an input group of one input. */
fun formattedContent(html: String?): JsonArray {
    val out = JsonArray()
    val paragraphs = Regex("(?s)<p>(.*?)</p>").findAll(html ?: "").map { it.groupValues[1] }.toList().ifEmpty { listOf(html ?: "") }
    for (p in paragraphs) {
        val children = JsonArray()
        for (part in p.split(Regex("<span class=\"input\"[^>]*></span>")).withIndex()) {
            if (part.index > 0) children.add(obj("node" to "input-group", "children" to listOf(obj("node" to "input"))))
            val text = part.value.replace(Regex("<br\\s*/?>"), "\n").replace(Regex("<[^>]+>"), "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            if (text.isNotEmpty()) children.add(obj("node" to "span", "content" to text, "style" to listOf<String>()))
        }
        out.add(obj("node" to "p", "children" to children))
    }
    return out
}

fun optionContent(html: String?): JsonArray = formattedContent(html).firstOrNull()?.asJsonObject?.getAsJsonArray("children") ?: JsonArray()

/** model.QuestionBlank; correct answers only when [withAnswers]. */
fun questionInputJson(q: JsonObject, input: JsonObject, withAnswers: Boolean) = obj(
    "id" to input["id"], "input_name" to input["input_name"], "keyboard" to input["keyboard"], "weight" to (input["weight"] ?: "1"),
    "size" to null, "question_id" to q["id"], "correct_answers" to if (withAnswers) input["correct_answers"] else listOf<String>(),
    "display_answers" to if (withAnswers) (input["display_answers"] ?: input["correct_answers"]) else null,
)

/** model.Question (answers left out). */
fun ServerState.questionJson(q: JsonObject): JsonObject {
    val category = seed.questionCategories.map { it.asJsonObject }.firstOrNull { it["id"].asLong == q["category_id"].asLong }
    return obj(
        "id" to q["id"], "type" to q["type"], "category" to category, "subject" to subjectJson(q["subject_id"].asLong),
        "content_html" to q["content_html"], "formatted_content" to formattedContent(q["content_html"]?.asString),
        "options" to q.getAsJsonArray("options")?.map { it.asJsonObject }.orEmpty().map {
            obj("value" to it["value"], "content_html" to it["content_html"], "formatted_content" to optionContent(it["content_html"]?.asString))
        },
        "inputs" to questionInputs(q).map { questionInputJson(q, it, false) },
        "manual_check" to (q["manual_check"]?.asBoolean ?: false), "max_attachments_count" to (q["max_attachments_count"]?.asInt ?: 0),
        "collectable" to true, "hide_no" to false, "suite_id" to null, "score_rule" to (q["score_rule"] ?: "state"),
    )
}

/** model.PaperElement list of a paper (one partition when set); headings keep their HTML. */
fun ServerState.paperEntriesJson(paper: JsonObject, partitionId: Long?): List<JsonObject> =
    paper.getAsJsonArray("entries").map { it.asJsonObject }.filter { partitionId == null || it["partition_id"]?.asLong == partitionId }.map { e ->
        if (e["type"].asString == "question") obj(
            "id" to e["id"], "type" to "question", "question" to questionJson(question(e["question_id"].asLong)),
            "question_no" to e["question_no"], "question_score" to e["question_score"], "partition_id" to e["partition_id"],
        ) else obj(
            "id" to e["id"], "type" to e["type"], "level" to e["level"], "content_html" to e["content_html"], "partition_id" to e["partition_id"],
            "formatted_content" to formattedContent(e["content_html"]?.asString),
        )
    }

/** model.Interpretation: the explanation and correct inputs of [questionIds]. */
fun ServerState.interpretationJson(questionIds: List<Long>) = obj(
    "question_details" to questionIds.map { question(it) }.map { q ->
        obj("question_id" to q["id"], "explain_content_html" to q["explanation_html"],
            "formatted_explan" to formattedContent(q["explanation_html"]?.asString),
            "correct_inputs" to questionInputs(q).map { questionInputJson(q, it, true) })
    },
    "suite_details" to listOf<Any>(),
)

/** model.UserInput and account.AnswerInputCache in one (status and state). */
fun answerInputJson(a: AnswerInput) = obj(
    "id" to a.id, "question_id" to a.questionId, "question_input_id" to a.inputId, "answer_text" to a.answerText,
    "answer_match_rate" to a.answerMatchRate, "status" to a.status, "state" to a.status, "score" to a.score.toPlainString(),
    "comment" to a.comment, "collected" to a.collected, "attachments" to a.attachmentUrls.map { obj("file_url" to it) },
)

/** account.PaperSummary of a sheet: counts per question state, score, accuracy, inputs and revision items. */
fun ServerState.paperSummaryJson(sheet: AnswerSheet): JsonObject {
    val byQuestion = sheet.inputs.values.groupBy { it.questionId }.mapValues { questionStatus(it.value) }
    return obj(
        "id" to sheet.id, "student_id" to sheet.studentId, "homework_paper_id" to sheet.homeworkId?.let { homeworkPaper(it, sheet.studentId)?.id },
        "test_paper_id" to sheet.testPaperId, "spent_time" to sheet.spentTime,
        "total_questions_count" to paperQuestionEntries(testPaper(sheet.testPaperId), sheet.partitionId).size,
        "pending_questions_count" to byQuestion.count { it.value == "pending" }, "correct_questions_count" to byQuestion.count { it.value == "correct" },
        "wrong_questions_count" to byQuestion.count { it.value == "wrong" }, "collected_questions_count" to sheet.inputs.values.filter { it.collected }.map { it.questionId }.distinct().size, "processing_questions_count" to 0,
        "accuracy" to sheetAccuracy(sheet).toPlainString(), "score" to sheetScore(sheet).toPlainString(),
        "total_score" to sheetTotalScore(sheet).toPlainString(), "created_at" to sheet.createdAt,
        "answer_inputs" to sheet.inputs.values.map { answerInputJson(it) },
        "revision_items" to sheet.revisions.map { (qid, s) -> obj("question_id" to qid, "state" to s) },
    )
}

/** model.PaperAttempt of a sheet, with its user inputs and (once submitted) the interpretation. */
fun ServerState.paperAttemptJson(sheet: AnswerSheet): JsonObject {
    val qids = paperQuestionEntries(testPaper(sheet.testPaperId), sheet.partitionId).map { it["question_id"].asLong }
    return obj(
        "id" to sheet.id, "homework_paper_id" to sheet.homeworkId?.let { homeworkPaper(it, sheet.studentId)?.id }, "test_paper_id" to sheet.testPaperId,
        "student_id" to sheet.studentId, "spent_time" to sheet.spentTime, "score" to sheetScore(sheet).toPlainString(),
        "accuracy" to sheetAccuracy(sheet).toPlainString(), "total_score" to sheetTotalScore(sheet).toPlainString(), "created_at" to sheet.createdAt,
        "user_inputs" to sheet.inputs.values.map { answerInputJson(it) },
        "pending_questions_count" to sheet.inputs.values.groupBy { it.questionId }.count { questionStatus(it.value) == "pending" },
        "processing_questions_count" to 0,
        "interpretation" to if (sheet.submittedAt != null) interpretationJson(qids) else null,
        "revision_items" to sheet.revisions.map { (qid, s) -> obj("answer_sheet_id" to sheet.id, "question_id" to qid, "state" to s) },
    )
}

/** model.Exercise: the exam's questions as paper entries, its graded inputs and (once submitted) interpretation. */
fun ServerState.examJson(e: Exam) = obj(
    "id" to e.id, "heading_title" to e.heading, "type" to e.kind, "generated_times" to e.generatedTimes,
    "remain_records_count" to e.remainQuestionIds.size, "state" to if (e.submittedAt != null) "processed" else "created",
    "answer_inputs" to e.inputs.values.map { answerInputJson(it) },
    "test_paper_entries" to e.questionIds.mapIndexed { i, qid ->
        obj("id" to qid, "type" to "question", "question" to questionJson(question(qid)), "question_no" to "${i + 1}", "question_score" to questionScore(qid).toPlainString())
    },
    "interpretation" to if (e.submittedAt != null) interpretationJson(e.questionIds) else null,
)
