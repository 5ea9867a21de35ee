// Stand-in for the app's backend (not served): a student's coursewares of the web page (references,
// listen texts) and their homework records, which finish the homework paper, and the courseware audio.
// The audio is the server's own: a WAV it makes for each courseware with media (a tone while a sentence
// is read), served at /media/<token>.wav in place of the seed's CDN address.
package leafserver

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.sin

class ReferenceRecord(var id: Long = 0, var homeworkPaperId: Long = 0, var spentTime: Long = 0, var createdAt: String = "")

class ListenTextRecord(
    var id: Long = 0,
    var homeworkPaperId: Long = 0,
    var playedTime: Double = 0.0,
    var spentTime: Long = 0,
    var finished: Boolean = false,
    var createdAt: String = "",
)

fun coursewareRoutes(r: Router, st: ServerState) {

    r.get("/v3/students/references/{token}") { c -> jsonReply(st.coursewareJson(st.studentCourseware(c, "Reference"), c.baseUrl)) }

    r.get("/v3/students/listen_texts/{token}") { c -> jsonReply(st.coursewareJson(st.studentCourseware(c, "ListenText"), c.baseUrl)) }

    /** Records the time spent reading; the paper is finished. Answers account.HomeworkPaperProgress. */
    r.post("/v3/students/homeworks/{homework}/reference_records") { c ->
        val (_, h) = st.studentHomework(c)
        val spentTime = c.param("spent_time")?.toLongOrNull() ?: 0
        val paper = st.finishHomeworkPaper(h, c.user, spentTime)
        st.seed.referenceRecords.add(ReferenceRecord(st.nextId(st.seed.referenceRecords.map { it.id } + 1999), paper.id, spentTime, iso(st.now())))
        jsonReply(obj("homework_paper_id" to paper.id, "finished" to (paper.finishedAt != null)))
    }

    /** Records the position played to, the time spent and whether the recording was heard to its end; the paper is finished. */
    r.post("/v3/students/homeworks/{homework}/listen_text_records") { c ->
        val (_, h) = st.studentHomework(c)
        val spentTime = c.param("spent_time")?.toLongOrNull() ?: 0
        val paper = st.finishHomeworkPaper(h, c.user, spentTime)
        val record = ListenTextRecord(st.nextId(st.seed.listenTextRecords.map { it.id } + 1999), paper.id,
            c.param("played_time")?.toDoubleOrNull() ?: 0.0, spentTime, c.param("finished") in listOf("1", "true"), iso(st.now()))
        st.seed.listenTextRecords.add(record)
        jsonReply(obj("homework_paper_id" to paper.id, "played_time" to record.playedTime, "finished" to record.finished))
    }

    r.get("/media/{file}", Auth.NONE) { c ->
        val cw = st.seed.coursewares.map { it.asJsonObject }.firstOrNull { mediaPath(it) == c.path } ?: throw notFound()
        Reply(200, wav(cw), "audio/wav")
    }
}

/**
 * The courseware of this type with the token (the path's by default), or 404. Paid content (a ticket
 * code) needs an active subscription to that ticket, or the courseware given as homework to one of the
 * caller's classes; else 402.
 */
fun ServerState.studentCourseware(c: Call, type: String, token: String = c.path("token")): JsonObject {
    val cw = seed.coursewares.map { it.asJsonObject }.firstOrNull { it["type"].asString == type && it["token"].asString == token }
        ?: throw notFound()
    val ticket = cw["ticket_code"]?.takeUnless { it.isJsonNull }?.asString ?: return cw
    val subscribed = seed.subscriptions.any { it.userId == c.user.id && it.ticketCode == ticket && parseTime(it.expiredOn).isAfter(now()) }
    val assigned = seed.workathons.any { w -> w.clazzId in clazzIdsOf(c.user) && w.homeworks.any { it.coursewareId == cw["id"].asLong } }
    if (!subscribed && !assigned) throw HttpError(402, errorJson("payment_required", "无法使用该功能"))
    return cw
}

/** The student's paper of [h], made if there is none, finished now (if not before) with [spentTime] more seconds. */
fun ServerState.finishHomeworkPaper(h: Homework, student: User, spentTime: Long): HomeworkPaper {
    val paper = homeworkPaper(h.id, student.id)
        ?: HomeworkPaper(nextId(seed.homeworkPapers.map { it.id }), h.id, student.id).also { seed.homeworkPapers.add(it) }
    paper.finishedAt = paper.finishedAt ?: iso(now())
    paper.spentTime += spentTime
    paper.submissionCount += 1
    return paper
}

/**
 * A courseware as account.Courseware with its "type" tag and textbook name; content_html (made from the
 * sentences for a repeat text), media_url (absolute) and media_type.
 */
fun ServerState.coursewareJson(cw: JsonObject, baseUrl: String): JsonObject {
    val out = cw.deepCopy()
    out.remove("sentences")
    out.addProperty("textbook_name", seed.textbooks.map { it.asJsonObject }.firstOrNull { it["id"].asLong == cw["textbook_id"].asLong }?.get("name")?.asString)
    if (cw["type"].asString == "RepeatText") out.addProperty("content_html", repeatTextHtml(cw))
    val media = mediaPath(cw)
    out.addProperty("media_url", media?.let { baseUrl + it })
    if (!cw.has("media_type")) out.addProperty("media_type", if (media == null) "none" else "audio")
    return out
}

fun mediaPath(cw: JsonObject): String? =
    if (cw.has("media_url") || cw["type"].asString == "RepeatText") "/media/${cw["token"].asString}.wav" else null

/** The timed sentences of a repeat text, (time, duration) in seconds: each word takes 0.4 s, 0.4 s more a sentence, 0.6 s between. */
fun sentenceTimes(cw: JsonObject): List<Pair<Double, Double>> {
    var t = 0.5
    return cw.getAsJsonArray("sentences").map { s ->
        val duration = 0.4 * s.asString.trim().split(Regex("\\s+")).size + 0.4
        (t to duration).also { t += duration + 0.6 }
    }
}

/** One span per sentence with its position (from 1), time and duration, as the page reads them. */
fun repeatTextHtml(cw: JsonObject): String {
    val times = sentenceTimes(cw)
    return "<p>" + cw.getAsJsonArray("sentences").mapIndexed { i, s ->
        val text = s.asString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        "<span data-position=\"${i + 1}\" data-time=\"%.1f\" data-duration=\"%.1f\">$text</span>".format(Locale.ROOT, times[i].first, times[i].second)
    }.joinToString(" ") + "</p>"
}

/** 8 kHz 16-bit mono: a repeat text's sentences as tones at their times; other media a 3-second tone. */
fun wav(cw: JsonObject): ByteArray {
    val rate = 8000
    val spans = if (cw["type"].asString == "RepeatText") sentenceTimes(cw) else listOf(0.0 to 3.0)
    val seconds = spans.last().let { it.first + it.second } + 0.5
    val samples = ByteBuffer.allocate((seconds * rate).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until samples.capacity() / 2) {
        val t = i.toDouble() / rate
        val sounding = spans.any { t >= it.first && t < it.first + it.second }
        samples.putShort(if (sounding) (8000 * sin(2 * Math.PI * 440 * t)).toInt().toShort() else 0)
    }
    val data = samples.array()
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.size)
    return ByteArrayOutputStream().apply { write(header.array()); write(data) }.toByteArray()
}
