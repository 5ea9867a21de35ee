// Stand-in for the app's backend (not served): the student's self-study (the student's schoolbook and
// the schoolbook picker, textbooks, their units, unit texts and coursewares, practice test papers, and
// speaking practice: repeat and speech texts by id, the uploaded records with their scores and
// recordings). Responses are computed from the server state.
package leafserver

import com.google.gson.JsonObject

fun studyRoutes(r: Router, st: ServerState) {

    // ---- the student's schoolbook, the picker, textbooks ----

    /** The schoolbook of the subject and grade that the student's class uses (first semester first); 404 if none. */
    r.get("/v3/students/grades/{grade}/subjects/{subject}/my_schoolbook") { c ->
        val ids = st.clazzIdsOf(c.user).mapNotNull { st.clazz(it) }.flatMap { it.schoolbookIds }
        val book = st.seed.schoolbooks.filter { it.id in ids && it.subjectId == c.pathId("subject") && it.gradeCode == c.path("grade") }
            .minByOrNull { it.semester != "first" } ?: throw notFound()
        jsonReply(st.schoolbookJson(book))
    }

    /**
     * The subject's schoolbooks narrowed by grade_code and semester; edition[schooling] true keeps the
     * editions of the student's classes, false the other editions.
     */
    r.get("/v3/students/subjects/{subject}/schoolbooks") { c ->
        val schoolEditions = st.clazzIdsOf(c.user).mapNotNull { st.clazz(it) }.flatMap { it.editionIds }.toSet()
        val schooling = c.param("edition[schooling]")?.let { it == "true" || it == "1" }
        val books = st.seed.schoolbooks.filter { b ->
            b.subjectId == c.pathId("subject") &&
                (c.param("grade_code") == null || b.gradeCode == c.param("grade_code")) &&
                (c.param("semester") == null || b.semester == c.param("semester")) &&
                (schooling == null || (b.editionId in schoolEditions) == schooling)
        }
        jsonReply(toJson(books.sortedWith(compareBy({ it.editionId }, { it.gradeCode }, { it.semester != "first" })).map { st.schoolbookJson(it) }))
    }

    /** account.Textbook list of one schoolbook: the public ones and those of the student's school. */
    r.get("/v3/students/textbooks") { c ->
        val id = c.param("schoolbook_id")?.toLongOrNull() ?: throw notFound()
        val schools = st.clazzIdsOf(c.user).mapNotNull { st.clazz(it)?.schoolId }
        jsonReply(toJson(st.studyTextbooks().filter { it["schoolbook_id"].asLong == id && (it["school_id"]?.asLong ?: schools.firstOrNull()) in schools }.map { t ->
            obj("id" to t["id"], "name" to t["name"], "description" to t["description"], "cover_url" to t["cover_url"],
                "grouping" to t["grouping"], "tag_list" to t["tag_list"], "lookup_by" to t["lookup_by"])
        }))
    }

    // ---- a textbook's units, unit texts and coursewares ----

    /** model.CoursewareUnits: one unit module per unit of the schoolbook, holding that unit. */
    r.get("/v2/schoolbooks/{schoolbook}/unit_modules") { c ->
        val book = st.seed.schoolbooks.firstOrNull { it.id == c.pathId("schoolbook") } ?: throw notFound()
        jsonReply(toJson(book.units.sortedBy { it.position }.map { u ->
            val unit = obj("id" to u.id, "name" to u.name, "tag_list" to unitTags(u.id),
                "unit_texts_count" to st.seed.unitTexts.count { it.asJsonObject["unit_id"].asLong == u.id })
            obj("id" to u.id, "name" to u.name, "units" to listOf(unit), "unit_tag_list" to unitTags(u.id))
        }))
    }

    /** model.ListeningCourseware list of the schoolbook. */
    r.get("/v2/schoolbooks/{schoolbook}/unit_texts") { c ->
        jsonReply(toJson(st.seed.unitTexts.map { it.asJsonObject }.filter { it["schoolbook_id"].asLong == c.pathId("schoolbook") }.map { t ->
            obj("id" to t["id"], "name" to t["name"], "content" to t["content"], "unit_id" to t["unit_id"], "audio_url" to t["audio_url"],
                "repeat_text_enabled" to false, "speech_text_enabled" to false)
        }))
    }

    /** account.Courseware list (typed by "type") of textbook_id, or of the textbooks of textbook[schoolbook_ids]. */
    r.get("/v3/students/coursewares") { c ->
        val textbookId = c.param("textbook_id")?.toLongOrNull()
        val bookIds = c.params("textbook[schoolbook_ids]").mapNotNull { it.toLongOrNull() }
        val textbookIds = st.studyTextbooks().filter { t -> bookIds.isEmpty() || t["schoolbook_id"].asLong in bookIds }.map { it["id"].asLong }
        val list = st.seed.coursewares.map { it.asJsonObject }
            .filter { cw -> cw["textbook_id"].asLong in textbookIds && (textbookId == null || cw["textbook_id"].asLong == textbookId) }
        jsonReply(toJson(list.take(c.param("limit")?.toIntOrNull() ?: list.size).map { st.studyCoursewareJson(it) }))
    }

    // ---- speaking practice (repeat and speech texts) and its records ----

    /** model.MediaBlock / MediaCourseware: the text by id; 402 for paid content without an active subscription or the homework. */
    for ((path, type) in listOf("repeat_texts/{id}" to "RepeatText", "speech_texts/{id}" to "SpeechText")) {
        r.get("/v2/$path") { c ->
            val cw = st.courseware(c.pathId("id"))?.takeIf { it["type"].asString == type } ?: throw notFound()
            jsonReply(st.coursewareJson(st.studentCourseware(c, type, cw["token"].asString), c.baseUrl))
        }
    }

    /**
     * Stores a practice record: the entries (entries_attributes[i][...], their details' words and scores), the
     * "audio" file and spent_time; its score is the mean of the entries'. 402 for paid content, as the text
     * (studentCourseware). Answers model.HomeworkRecording (its accuracy a percentage, as the app reads it).
     */
    r.post("/v2/students/speakable_texts/{speakable_text}/record") { c ->
        val cw = st.courseware(c.pathId("speakable_text"))?.takeIf { it["type"].asString in listOf("RepeatText", "SpeechText") } ?: throw notFound()
        st.studentCourseware(c, cw["type"].asString, cw["token"].asString)
        val audio = c.files["audio"] ?: invalid("audio" to "不能为空")
        val entries = c.speakableEntries()
        val score = entries.meanScore()
        val id = st.nextId(st.studyRecordings.map { it["id"].asLong } + 8599)
        val path = "/uploads/speakable/study-$id-${st.randomToken(6)}.m4a"
        st.uploads[path] = Upload(audio.bytes, "audio/m4a")
        val record = obj("id" to id, "courseware_id" to cw["id"], "user_id" to c.user.id, "schoolbook_id" to st.coursewareSchoolbookId(cw),
            "audio_url" to c.baseUrl + path, "raw_audio_url" to c.baseUrl + path, "accuracy" to percent(score),
            "score" to "%.1f".format(java.util.Locale.ROOT, score), "spent_time" to (c.param("spent_time")?.toLongOrNull() ?: 0),
            "created_at" to iso(st.now()), "entries" to entries.map { it.json() })
        st.studyRecordings.add(record)
        jsonReply(record)
    }

    /** model.HomeworkRecording list of the student's speaking practice in the schoolbook (latest: one per courseware). */
    r.get("/v2/students/schoolbooks/{schoolbook}/speakable_records") { c ->
        jsonReply(toJson(st.studyRecordings.filter { it["user_id"].asLong == c.user.id && it["schoolbook_id"].asLong == c.pathId("schoolbook") }
            .filter { rec -> c.param("courseware[id]")?.let { rec["courseware_id"].asString == it } ?: true }
            .filter { rec -> c.param("courseware[textbook_id]")?.let { id -> st.courseware(rec["courseware_id"].asLong)?.get("textbook_id")?.asString == id } ?: true }
            .reversed().let { recs -> if (c.param("latest") == "true" || c.param("latest") == "1") recs.distinctBy { it["courseware_id"].asLong } else recs }))
    }

    // ---- practice test papers and their answer sheets (graded by Papers.kt) ----

    /** Submits a practice attempt: a new answer sheet, graded at once; 402 for a paid paper without an active subscription. */
    r.post("/v2/students/test_papers/{test_paper}/answer_sheet") { c ->
        val paper = st.testPaper(c.pathId("test_paper"))
        val ticket = paper["courseware_id"]?.asLong?.let { st.courseware(it) }?.get("ticket_code")?.takeIf { !it.isJsonNull }?.asString
        if (ticket != null && st.seed.subscriptions.none { it.userId == c.user.id && it.ticketCode == ticket && parseTime(it.expiredOn).isAfter(st.now()) }) {
            throw HttpError(402, errorJson("payment_required", "无法使用该功能, 请去家长端开通"))
        }
        val sheet = st.startAnswerSheet(c.user.id, paper["id"].asLong, null, null)
        st.submitAnswerSheet(sheet, c)
        jsonReply(st.paperAttemptJson(sheet))
    }

    /** The student's practice answer sheets of the schoolbook's papers, newest first; latest keeps the newest per paper. */
    r.get("/v2/students/schoolbooks/{schoolbook}/answer_sheets") { c ->
        val sheets = st.practiceSheets(c.user.id, c.pathId("schoolbook"))
            .filter { s -> c.param("test_paper[id]")?.let { s.testPaperId.toString() == it } ?: true }
            .filter { s -> c.param("test_paper[textbook_id]")?.let { st.sheetTextbook(s)?.get("id")?.asString == it } ?: true }
        jsonReply(toJson(sheets.let { l -> if (c.param("latest") == "true" || c.param("latest") == "1") l.distinctBy { it.testPaperId } else l }
            .map { st.paperAttemptJson(it) }))
    }

    r.get("/v2/students/schoolbooks/{schoolbook}/answer_sheets/{answerSheet}") { c ->
        jsonReply(st.paperAttemptJson(st.practiceSheets(c.user.id, c.pathId("schoolbook")).firstOrNull { it.id == c.pathId("answerSheet") } ?: throw notFound()))
    }
}

/** The textbook of the courseware a practice sheet's paper belongs to. */
private fun ServerState.sheetTextbook(s: AnswerSheet): JsonObject? = testPaper(s.testPaperId)["courseware_id"]?.asLong?.let { courseware(it) }
    ?.let { cw -> studyTextbooks().firstOrNull { it["id"].asLong == cw["textbook_id"].asLong } }

/** [studentId]'s submitted self-study answer sheets of papers in [schoolbookId]'s textbooks, newest first. */
private fun ServerState.practiceSheets(studentId: Long, schoolbookId: Long): List<AnswerSheet> =
    answerSheets.filter { it.studentId == studentId && it.homeworkId == null && it.submittedAt != null && sheetTextbook(it)?.get("schoolbook_id")?.asLong == schoolbookId }
        .sortedWith(compareByDescending<AnswerSheet> { it.submittedAt }.thenByDescending { it.id })

/** A unit's tag: coursewares carry the tag of the unit they belong to. */
private fun unitTags(unitId: Long) = listOf("unit-$unitId")

private fun ServerState.studyTextbooks(): List<JsonObject> = seed.textbooks.map { it.asJsonObject }

/** account.Courseware with the fields of its kind (TestPaper, Reference, ListenText, RepeatText, SpeechText). */
fun ServerState.studyCoursewareJson(cw: JsonObject): JsonObject {
    val textbook = studyTextbooks().first { it["id"].asLong == cw["textbook_id"].asLong }
    val json = obj("id" to cw["id"], "type" to cw["type"], "code" to cw["code"], "precision" to cw["precision"], "name" to cw["name"],
        "estimate_time" to cw["estimate_time"], "grouping" to cw["grouping"], "textbook_id" to cw["textbook_id"], "textbook_name" to textbook["name"],
        "creator_name" to cw["creator_name"], "standard" to cw["standard"], "ticket_code" to cw["ticket_code"], "token" to cw["token"],
        "badges" to cw["badges"], "tag_list" to (cw.getAsJsonArray("tag_list").map { it.asString } + (cw["unit_id"]?.let { unitTags(it.asLong) } ?: listOf())),
        "unit_text_id" to cw["unit_text_id"], "suggested_schoolbook_id" to (cw["suggested_schoolbook_id"] ?: textbook["schoolbook_id"]),
        "media_type" to if (cw.has("media_url")) "audio" else "none", "media_url" to cw["media_url"], "content_html" to cw["content_html"])
    seed.testPapers.map { it.asJsonObject }.firstOrNull { it["courseware_id"]?.asLong == cw["id"].asLong }?.let { paper ->
        json.add("total_score", paper["total_score"])
        json.add("partitions", toJson(paper.getAsJsonArray("partitions").map { p -> obj("id" to p.asJsonObject["id"], "name" to p.asJsonObject["name"],
            "total_score" to paperQuestionEntries(paper, p.asJsonObject["id"].asLong).sumOf { it["question_score"].asString.toBigDecimal() }.toPlainString(),
            "estimate_time" to 0) }))
    }
    return json
}
