// Stand-in for the app's backend (not served): a student's speaking coursewares (repeat texts, speech
// texts) and the speaking records of homework: the per-sentence entries with their scores and the
// uploaded recording, stored and served back.
package leafserver

import com.google.gson.JsonObject

class SpeakableEntry(
    var originPosition: String? = null,
    var originTime: Double? = null,
    var originDuration: Double? = null,
    var recordTime: Double? = null,
    var recordDuration: Double? = null,
    var score: String? = null,
    var details: List<Pair<String, Double?>> = listOf(), // (word, score)
)

class SpeakableRecord(
    var id: Long = 0,
    var homeworkPaperId: Long = 0,
    var coursewareId: Long = 0,
    var spentTime: Long = 0,
    var entries: List<SpeakableEntry> = listOf(),
    var score: Double = 0.0, // the mean of the entries' scores
    var rawAudioPath: String? = null, // the uploaded recording, in state.uploads
    var createdAt: String = "",
)

fun speakingRoutes(r: Router, st: ServerState) {

    r.get("/v3/students/repeat_texts/{token}") { c -> jsonReply(st.coursewareJson(st.studentCourseware(c, "RepeatText"), c.baseUrl)) }

    r.get("/v3/students/speech_texts/{token}") { c -> jsonReply(st.coursewareJson(st.studentCourseware(c, "SpeechText"), c.baseUrl)) }

    /** The newest speaking record of the caller's homework paper; 404 while there is none. */
    r.get("/v2/students/homework_papers/{homework_paper}/speakable_record") { c ->
        val paper = st.seed.homeworkPapers.firstOrNull { it.id == c.pathId("homework_paper") && it.studentId == c.user.id } ?: throw notFound()
        jsonReply(st.speakableRecordJson(st.seed.speakableRecords.lastOrNull { it.homeworkPaperId == paper.id } ?: throw notFound(), c.baseUrl))
    }

    /** Stores the entries (entries_attributes[i][...]) and the raw_audio file; the paper is finished with the record's score. */
    r.post("/v3/students/homeworks/{homework}/speakable_records") { c ->
        val (_, h) = st.studentHomework(c)
        val audio = c.files["raw_audio"] ?: invalid("raw_audio" to "不能为空")
        val entries = c.speakableEntries()
        val spentTime = c.param("spent_time")?.toLongOrNull() ?: 0
        val paper = st.finishHomeworkPaper(h, c.user, spentTime)
        val id = st.nextId(st.seed.speakableRecords.map { it.id } + 7999)
        val path = "/uploads/speakable/$id-${st.randomToken(6)}.m4a"
        st.uploads[path] = Upload(audio.bytes, "audio/m4a")
        val score = entries.meanScore()
        val record = SpeakableRecord(id, paper.id, h.coursewareId, spentTime, entries, score, path, iso(st.now()))
        st.seed.speakableRecords.add(record)
        paper.score = "%.1f".format(java.util.Locale.ROOT, score)
        paper.accuracy = percent(score)
        jsonReply(st.speakableRecordJson(record, c.baseUrl))
    }

    r.get("/uploads/speakable/{file}", Auth.NONE) { c ->
        val up = st.uploads[c.path] ?: throw notFound()
        Reply(200, up.bytes, up.contentType)
    }
}

/** account.HomeworkRecording. */
fun ServerState.speakableRecordJson(s: SpeakableRecord, baseUrl: String): JsonObject {
    val paper = seed.homeworkPapers.first { it.id == s.homeworkPaperId }
    val w = seed.workathons.first { w -> w.homeworks.any { it.id == paper.homeworkId } }
    return obj(
        "id" to s.id, "homework_paper_id" to s.homeworkPaperId, "courseware_id" to s.coursewareId,
        "audio_url" to s.rawAudioPath?.let { baseUrl + it }, "raw_audio_url" to s.rawAudioPath?.let { baseUrl + it },
        "accuracy" to percent(s.score), "score" to "%.1f".format(java.util.Locale.ROOT, s.score), "created_at" to s.createdAt,
        "spent_time" to s.spentTime, "homework_paper" to homeworkPaperJson(paper, w),
        "entries" to s.entries.map { it.json() },
    )
}

/** An accuracy as the app reads it: a percentage with at most two decimals, as answer sheets give it. */
fun percent(score: Double) = java.math.BigDecimal(score).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/** The uploaded entries (entries_attributes[i][...], their details' words and scores). */
fun Call.speakableEntries(): List<SpeakableEntry> = generateSequence(0) { it + 1 }.takeWhile { has("entries_attributes[$it][origin_position]") }.map { i ->
    val p = "entries_attributes[$i]"
    SpeakableEntry(param("$p[origin_position]"), param("$p[origin_time]")?.toDoubleOrNull(), param("$p[origin_duration]")?.toDoubleOrNull(),
        param("$p[record_time]")?.toDoubleOrNull(), param("$p[record_duration]")?.toDoubleOrNull(), param("$p[score]"),
        params("$p[details][][word]").zip(params("$p[details][][score]").map { it.toDoubleOrNull() }))
}.toList()

/** A record's score: the mean of its entries' scores (0 with none). */
fun List<SpeakableEntry>.meanScore() = mapNotNull { it.score?.toDoubleOrNull() }.let { if (it.isEmpty()) 0.0 else it.average() }

fun SpeakableEntry.json() = obj("origin_position" to originPosition, "origin_time" to originTime, "origin_duration" to originDuration,
    "record_time" to recordTime, "record_duration" to recordDuration, "score" to score,
    "details" to details.map { obj("word" to it.first, "score" to it.second) })
