// Stand-in for the app's backend (not served): a teacher grading a homework's answer sheets question by
// question. The homework's submitted sheets, a revised score and comment of one
// answered input, a batch of pending inputs of one question marked at once, and confirming the homework's
// submitted papers reviewed (批阅). Answer sheets and their scores are in Papers.kt; responses are computed
// from the server state.
package leafserver

fun gradingRoutes(r: Router, st: ServerState) {

    /** model.PaperAttempt list: the homework's submitted answer sheets (newest per student), without the interpretation. */
    r.get("/v2/teachers/homeworks/{homework}/answer_sheets") { c ->
        val (w, h) = st.taughtHomework(c)
        jsonReply(toJson(st.targetIds(w).mapNotNull { st.homeworkAnswerSheet(h.id, it) }.filter { it.submittedAt != null }
            .map { st.paperAttemptJson(it).apply { remove("interpretation") } }))
    }

    /** Revises one answered input's score and comment (model.UserInput); a score outside 0 to the input's share answers 422. */
    r.patch("/v2/teachers/homeworks/{homework}/answer_sheets/{answer_sheet}/answer_inputs/{answer_input}") { c ->
        val (_, h) = st.taughtHomework(c)
        val sheet = st.answerSheets.firstOrNull { it.id == c.pathId("answer_sheet") && it.homeworkId == h.id && it.submittedAt != null } ?: throw notFound()
        val a = sheet.inputs.values.firstOrNull { it.id == c.pathId("answer_input") } ?: throw notFound()
        st.grade(sheet, a, c.param("score"), c.param("comment"))
        jsonReply(answerInputJson(a))
    }

    /**
     * Grades the listed pending inputs of one question (unchecked_answer_inputs_attributes[i][id, score, comment]);
     * an entry whose score is "null" (not marked) keeps its state and takes only the comment. model.BatchResult.
     */
    r.post("/v2/teachers/homeworks/{homework}/questions/{question}/check") { c ->
        val (w, h) = st.taughtHomework(c)
        val sheets = st.targetIds(w).mapNotNull { st.homeworkAnswerSheet(h.id, it) }.filter { it.submittedAt != null }
        val entries = generateSequence(0) { it + 1 }.map { "unchecked_answer_inputs_attributes[$it]" }.takeWhile { c.has("$it[id]") }.toList()
        val found = entries.map { key ->
            val id = c.param("$key[id]")?.toLongOrNull()
            key to sheets.firstNotNullOfOrNull { s -> s.inputs.values.firstOrNull { it.id == id && it.questionId == c.pathId("question") }?.let { s to it } }
        }
        if (found.any { it.second == null }) throw notFound()
        for ((key, sa) in found) st.grade(sa!!.first, sa.second, c.param("$key[score]")?.takeUnless { it == "null" }, c.param("$key[comment]"))
        jsonReply(obj("success_count" to found.size, "errors_count" to 0, "result" to listOf<Any>()))
    }

    /** Marks the homework's submitted papers confirmed; account.HomeworkWithPapers: the homework (account.Courseware2) and its papers. */
    r.post("/v3/teachers/homework_infos/{homework}/confirm") { c ->
        val (w, h) = st.taughtHomework(c)
        st.papersOf(w, h).filter { it.finishedAt != null && it.confirmedAt == null }.forEach { it.confirmedAt = iso(st.now()) }
        jsonReply(obj("homework" to st.workathonJson(w).getAsJsonArray("homeworks").first { it.asJsonObject["id"].asLong == h.id },
            "homework_papers" to st.papersOf(w, h).map { st.homeworkPaperJson(it, w) }))
    }
}

/** The papers of a homework of [w], of its target students. */
fun ServerState.papersOf(w: Workathon, h: Homework) = seed.homeworkPapers.filter { it.homeworkId == h.id && it.studentId in targetIds(w) }

/** A finished paper is checked once no answer of its answer sheet awaits grading; one without a sheet has none to grade. */
fun ServerState.checked(p: HomeworkPaper) = p.finishedAt != null && homeworkAnswerSheet(p.homeworkId, p.studentId)?.inputs?.values?.none { it.status == "pending" } ?: true

/**
 * Sets [a]'s score (when given: 0 up to the input's share of the question score, else 422) and comment: the full
 * share is correct, less is wrong (and collected). The homework paper takes the sheet's new score and accuracy.
 */
fun ServerState.grade(sheet: AnswerSheet, a: AnswerInput, scoreText: String?, comment: String?) {
    if (scoreText != null) {
        val full = inputFullScore(question(a.questionId), a.inputId)
        val score = scoreText.trim().toBigDecimalOrNull() ?: invalid("score" to "不是数字")
        if (score.signum() < 0 || score > full) invalid("score" to "须在 0 到 ${full.toPlainString()} 之间")
        a.score = score.stripTrailingZeros()
        a.status = if (score.compareTo(full) == 0) "correct" else "wrong"
        a.collected = a.status == "wrong"
    }
    if (comment != null) a.comment = comment
    homeworkPaper(sheet.homeworkId!!, sheet.studentId)?.let { p ->
        p.score = sheetScore(sheet).toPlainString()
        p.accuracy = sheetAccuracy(sheet).toPlainString()
    }
}
