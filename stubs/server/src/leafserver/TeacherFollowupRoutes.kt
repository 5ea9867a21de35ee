// Stand-in for the app's backend (not served): following one published homework as its teacher. Its
// students and their papers and answer sheets, reminding those who have not finished, and letting the
// students see the correct answers, and one student's submission (answer sheet or speaking record; the seeded
// ones of seed-followup.json are loaded here and in Papers.kt). Responses are computed from the server state.
package leafserver

import com.google.gson.JsonObject
import java.time.OffsetDateTime

/** The teacher reminded [studentIds] (those who had not finished) of a homework. */
class Remind(val homeworkId: Long, val studentIds: List<Long>, val at: OffsetDateTime)

private val coursewareTypeTags = mapOf("TestPaper" to "test_paper", "ListenText" to "listen_text", "Reference" to "reference",
    "RepeatText" to "repeat_text", "SpeechText" to "speech_text")

fun teacherFollowupRoutes(r: Router, st: ServerState) {

    r.get("/v2/teachers/homeworks/{homework}") { c -> jsonReply(st.selectionJson(st.taughtHomework(c))) }

    /** account.WorkathonStudent list: the workathon's students. */
    r.get("/v3/teachers/workathons/{workathon}/workathoners") { c ->
        val w = st.seed.workathons.firstOrNull { it.id == c.pathId("workathon") && it.teacherId == c.user.id } ?: throw notFound()
        jsonReply(toJson(st.targetIds(w).map { id -> st.userById(id)!! }.map { u ->
            obj("id" to st.workathonerId(w, u), "student" to obj("id" to u.id, "name" to u.name))
        }))
    }

    r.get("/v3/teachers/homeworks/{homework}/homework_papers") { c ->
        val (w, h) = st.taughtHomework(c)
        jsonReply(toJson(st.papersOf(w, h).map { st.homeworkPaperJson(it, w) }))
    }

    /** account.PaperSummary list of the homework's submitted answer sheets, the newest per student. */
    r.get("/v3/teachers/homeworks/{homework}/answer_sheets") { c ->
        val (w, h) = st.taughtHomework(c)
        jsonReply(toJson(st.targetIds(w).mapNotNull { st.homeworkAnswerSheet(h.id, it) }.filter { it.submittedAt != null }.map { st.paperSummaryJson(it) }))
    }

    r.post("/v2/teachers/homeworks/{homework}/remind") { c ->
        val (w, h) = st.taughtHomework(c)
        st.reminds.add(Remind(h.id, st.targetIds(w).filter { st.homeworkPaper(h.id, it)?.finishedAt == null }, st.now()))
        jsonReply(st.selectionJson(w to h))
    }

    /** model.PaperAttempt: the submitted answer sheet (the newest) of a homework paper of the caller's homework. */
    r.get("/v2/teachers/homework_papers/{homework_paper}/answer_sheet") { c ->
        val paper = st.taughtHomeworkPaper(c)
        jsonReply(st.paperAttemptJson(st.homeworkAnswerSheet(paper.homeworkId, paper.studentId)?.takeIf { it.submittedAt != null } ?: throw notFound()))
    }

    /** account.HomeworkRecording: the newest speaking record of a homework paper of the caller's homework; 404 while there is none. */
    r.get("/v2/teachers/homework_papers/{homework_paper}/speakable_record") { c ->
        val paper = st.taughtHomeworkPaper(c)
        jsonReply(st.speakableRecordJson(st.seed.speakableRecords.lastOrNull { it.homeworkPaperId == paper.id } ?: throw notFound(), c.baseUrl))
    }

    r.patch("/v2/teachers/homeworks/{homework}/allow_display_correct") { c ->
        val (w, h) = st.taughtHomework(c)
        h.allowDisplayCorrect = true
        jsonReply(st.selectionJson(w to h))
    }
}

/** The {homework} of the call with its workathon, which must be the caller's. */
fun ServerState.taughtHomework(c: Call): Pair<Workathon, Homework> = seed.workathons.filter { it.teacherId == c.user.id }
    .firstNotNullOfOrNull { w -> w.homeworks.firstOrNull { it.id == c.pathId("homework") }?.let { w to it } } ?: throw notFound()

/** The {homework_paper} of the call, of a homework of the caller's workathons. */
fun ServerState.taughtHomeworkPaper(c: Call): HomeworkPaper = seed.homeworkPapers.firstOrNull { p ->
    p.id == c.pathId("homework_paper") && seed.workathons.any { w -> w.teacherId == c.user.id && w.homeworks.any { it.id == p.homeworkId } }
} ?: throw notFound()

/** model.CoursewareSelection: a homework with its courseware (model.Courseware2, tagged by "type") and schoolbook. */
fun ServerState.selectionJson(wh: Pair<Workathon, Homework>): JsonObject {
    val h = wh.second
    val home = workathonJson(wh.first).getAsJsonArray("homeworks").map { it.asJsonObject }.first { it["id"].asLong == h.id }
    val cw = courseware(h.coursewareId)!!
    val courseware = cw.deepCopy().apply {
        addProperty("type", coursewareTypeTags[cw["type"].asString])
        add("textbook_series", home["textbook_name"])
        addProperty("row_id", cw["id"].asString)
        addProperty("state", "online")
    }
    return obj("id" to h.id, "checked" to false, "textbook_series" to home["textbook_name"], "schoolbook" to home["schoolbook"],
        "courseware" to courseware, "partition_name" to home["partition_name"], "partition_id" to h.testPaperPartitionId,
        "allow_display_correct" to h.allowDisplayCorrect)
}

/**
 * The seed's speaking records as an upload leaves them: scored with the mean of their entries' scores, the
 * recording (a WAV made from the courseware's sentences) in the uploads, and the student's paper finished.
 */
fun ServerState.loadSeedSpeakableRecords() = seed.speakableRecords.filter { it.rawAudioPath == null }.forEach { r ->
    r.rawAudioPath = "/uploads/speakable/${r.id}-${randomToken(6)}.wav"
    uploads[r.rawAudioPath!!] = Upload(wav(courseware(r.coursewareId)!!), "audio/wav")
    r.score = r.entries.meanScore()
    val paper = seed.homeworkPapers.first { it.id == r.homeworkPaperId }
    paper.finishedAt = paper.finishedAt ?: r.createdAt
    paper.spentTime += r.spentTime
    paper.submissionCount += 1
    paper.score = "%.1f".format(java.util.Locale.ROOT, r.score)
    paper.accuracy = percent(r.score)
}
