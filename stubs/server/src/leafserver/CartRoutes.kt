// Stand-in for the app's backend (not served): the teacher's question cart. Question boxes (seeded
// questions with their schoolbook, unit tags and knowledge points, seed-cart.json), the schoolbook's
// knowledge points, similar questions (sharing a knowledge point), and the test papers teachers compose
// from them (kept among the test papers with "composed": true, so they preview like any paper).
package leafserver

import com.google.gson.JsonObject

/** A knowledge point of a schoolbook; [parentId] 0 for a root. */
class Knowledge(var id: Long = 0, var schoolbookId: Long = 0, var code: String = "", var name: String = "", var parentId: Long = 0)

/** A question offered to the cart: its schoolbook, its unit's tags ("unit-<id>", as unit modules carry them) and what it practises. */
class QuestionBox(var questionId: Long = 0, var schoolbookId: Long = 0, var tagList: List<String> = listOf(), var knowledgeIds: List<Long> = listOf())

/** [ids] with every knowledge point below them. */
fun ServerState.withDescendants(ids: Collection<Long>): Set<Long> {
    val out = ids.toMutableSet()
    while (out.addAll(seed.knowledges.filter { it.parentId in out }.map { it.id })) Unit
    return out
}

/** model.QuestionInterpretation: the question, its answers and explanation, and its row id (the paging cursor). */
fun ServerState.questionBoxJson(b: QuestionBox) =
    obj("id" to b.questionId, "row_id" to b.questionId.toString(), "question" to questionJson(question(b.questionId)), "interpretation" to interpretationJson(listOf(b.questionId)))

fun ServerState.composedPaper(c: Call): JsonObject {
    val paper = testPapers().firstOrNull { it["id"].asLong == c.pathId("test_paper_id") && it["composed"]?.asBoolean == true } ?: throw notFound()
    if (paper["creator_id"].asLong != c.user.id) throw HttpError(403, errorJson("forbidden", "您当前没有权限进行此操作"))
    return paper
}

private fun teacherOnly(c: Call) { if (!c.user.isTeacher) throw HttpError(403, errorJson("forbidden", "您当前没有权限进行此操作")) }

fun cartRoutes(r: Router, st: ServerState) {

    /** The subjects the teacher teaches (of its teacherships). */
    r.get("/v2/teachers/subjects") { c ->
        teacherOnly(c)
        jsonReply(toJson(st.seed.teacherships.filter { it.teacherId == c.user.id }.map { it.subjectId }.distinct().mapNotNull { st.subjectJson(it) }))
    }

    r.get("/v2/schoolbooks/{schoolbook_id}/knowledges") { c ->
        jsonReply(toJson(st.seed.knowledges.filter { it.schoolbookId == c.pathId("schoolbook_id") }
            .map { obj("id" to it.id, "code" to it.code, "name" to it.name, "parent_id" to it.parentId) }))
    }

    /**
     * Question boxes by question id (question[id][]), or of a schoolbook (textbook[schoolbook_id]) narrowed by
     * knowledge point (question[knowledge_id], with the points below it), unit (courseware[tag][]),
     * category (question[category_id]) or courseware (courseware[id]: the questions of its paper); in id
     * order, after before_row_id, at most limit.
     */
    r.get("/v2/teachers/question_boxes") { c ->
        teacherOnly(c)
        val ids = c.params("question[id][]").mapNotNull { it.toLongOrNull() }
        if (ids.isNotEmpty()) return@get jsonReply(toJson(ids.mapNotNull { id -> st.seed.questionBoxes.firstOrNull { it.questionId == id } }.map { st.questionBoxJson(it) }))
        val knowledges = st.withDescendants(c.params("question[knowledge_id]").mapNotNull { it.toLongOrNull() })
        val tags = c.params("courseware[tag][]")
        val category = c.param("question[category_id]")?.toLongOrNull()
        val paperQuestions = c.param("courseware[id]")?.toLongOrNull()?.let { cw ->
            st.testPapers().filter { it["courseware_id"]?.asLong == cw }.flatMap { paperQuestionEntries(it) }.map { it["question_id"].asLong }
        }
        val before = c.param("before_row_id")?.toLongOrNull()
        val rows = st.seed.questionBoxes.sortedBy { it.questionId }.filter { b ->
            c.param("textbook[schoolbook_id]")?.toLongOrNull().let { it == null || it == b.schoolbookId } &&
                (knowledges.isEmpty() || b.knowledgeIds.any { it in knowledges }) &&
                (tags.isEmpty() || b.tagList.any { it in tags }) &&
                (category == null || st.question(b.questionId)["category_id"].asLong == category) &&
                (paperQuestions == null || b.questionId in paperQuestions) &&
                (before == null || b.questionId > before)
        }
        jsonReply(toJson(rows.take(c.param("limit")?.toIntOrNull() ?: 10).map { st.questionBoxJson(it) }))
    }

    /** Other boxes of the schoolbook sharing a knowledge point with the question, less without_id[]. */
    r.get("/v2/teachers/question_boxes/{row_id}/similar_list") { c ->
        teacherOnly(c)
        val box = st.seed.questionBoxes.firstOrNull { it.questionId == c.pathId("row_id") } ?: throw notFound()
        val without = c.params("without_id[]").mapNotNull { it.toLongOrNull() } + box.questionId
        val schoolbook = c.param("schoolbook_id")?.toLongOrNull() ?: box.schoolbookId
        jsonReply(toJson(st.seed.questionBoxes.filter { b ->
            b.schoolbookId == schoolbook && b.questionId !in without && b.knowledgeIds.any { it in box.knowledgeIds }
        }.map { st.questionBoxJson(it) }))
    }

    // ---- composed test papers ----

    /** The composed papers of a subject: filter "my" (the caller's) or "school" (shared in the caller's school), by grade, newest first. */
    r.get("/v2/teachers/sh/test_papers") { c ->
        teacherOnly(c)
        val schoolIds = st.clazzIdsOf(c.user).mapNotNull { st.clazz(it)?.schoolId }
        val grade = c.param("schoolbook[grade_id]")?.toLongOrNull()?.let { g -> st.seed.grades.firstOrNull { it.id == g } }
        var rows = st.testPapers().filter { it["composed"]?.asBoolean == true }
            .filter { c.param("subject_id")?.toLongOrNull().let { s -> s == null || it["subject_id"].asLong == s } }
            .filter { if (c.param("filter") == "school") it["shared"].asBoolean && it["school_id"]?.asLong in schoolIds else it["creator_id"].asLong == c.user.id }
            .filter { p -> grade == null || st.seed.schoolbooks.firstOrNull { it.id == p["suggested_schoolbook_id"]?.asLong }?.gradeCode == grade.code }
            .sortedByDescending { it["id"].asLong }
        c.param("before_row_id")?.toLongOrNull()?.let { before -> rows = rows.filter { it["id"].asLong < before } }
        jsonReply(toJson(rows.take(10).map { st.paperJson(it, null) }))
    }

    /** A paper of the given questions, in that order, each scored as on its own paper; the fields come in the query. */
    r.post("/v2/teachers/sh/test_papers") { c ->
        teacherOnly(c)
        val name = c.param("test_paper[name]")?.trim()
        val questionIds = c.params("test_paper[question_ids][]").mapNotNull { it.toLongOrNull() }.filter { st.findQuestion(it) != null }
        val v = Validation()
        v.check(!name.isNullOrEmpty(), "name", "不能为空")
        v.check(questionIds.isNotEmpty(), "question_ids", "不能为空")
        v.raiseIfAny()
        val schoolbook = st.seed.schoolbooks.firstOrNull { it.id == c.param("schoolbook_id")?.toLongOrNull() } ?: invalid("schoolbook_id" to "不存在")
        val id = maxOf(7099, st.testPapers().maxOf { it["id"].asLong }) + 1
        val scores = questionIds.map { st.questionScore(it) }
        val paper = obj(
            "id" to id, "composed" to true, "token" to "sh-$id", "name" to name, "subject_id" to schoolbook.subjectId,
            "total_score" to scores.fold(java.math.BigDecimal.ZERO, java.math.BigDecimal::add).toPlainString(), "created_at" to iso(st.now()),
            "creator_id" to c.user.id, "creator_name" to c.user.name, "suggested_schoolbook_id" to schoolbook.id,
            "suggested_grade_name" to st.seed.grades.firstOrNull { it.code == schoolbook.gradeCode }?.name,
            "shared" to (c.param("test_paper[shared]") == "1"), "school_id" to c.param("test_paper[school_id]")?.toLongOrNull(),
            "partitions" to listOf<Any>(), "questions" to listOf<Any>(),
            "entries" to questionIds.mapIndexed { i, q ->
                obj("id" to id * 1000 + i + 1, "type" to "question", "question_id" to q, "question_no" to "${i + 1}", "question_score" to scores[i].toPlainString())
            },
        )
        st.seed.testPapers.add(paper)
        jsonReply(st.paperJson(paper, null), 201)
    }

    r.patch("/v2/teachers/sh/test_papers/{test_paper_id}") { c ->
        val paper = st.composedPaper(c)
        if (c.has("test_paper[shared]")) paper.addProperty("shared", c.param("test_paper[shared]") == "1")
        jsonReply(st.paperJson(paper, null))
    }

    r.delete("/v2/teachers/sh/test_papers/{test_paper_id}") { c ->
        st.seed.testPapers.remove(st.composedPaper(c))
        jsonReply(JsonObject())
    }

    /** model.Interpretation of a paper: its questions' answers and explanations, for the teacher. */
    r.get("/v2/teachers/test_papers/{test_paper}/interpretation") { c ->
        teacherOnly(c)
        jsonReply(st.interpretationJson(paperQuestionEntries(st.testPaper(c.pathId("test_paper"))).map { it["question_id"].asLong }))
    }
}
