// Stand-in for the app's backend (not served): the server's in-memory state, loaded from seed.json at
// start and changed by the requests it receives. The public readers at the top are for tests.
package leafserver

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

class Session(val accessToken: String, val refreshToken: String, val user: User, var requireUpgrade: Boolean,
              val createdAt: OffsetDateTime, var expiresAt: OffsetDateTime) {
    var revoked = false
}

/** One SMS code; [code] is set when the message is "delivered" (a test reads it back). */
class SmsConfirmation(val token: String, val phone: String, val type: String) {
    var code: String? = null
    var sentAt: OffsetDateTime? = null
    var used = false
}

/** A multi-step phone flow (forget_password, unbind_phone) tied to one SMS confirmation. */
class Verification(val token: String, val kind: String, val phone: String, val userId: Long?, val sms: SmsConfirmation) {
    var resetToken: String? = null
    var done = false
}

class Captcha(val key: String, val answer: String) { var used = false }

class Upload(val bytes: ByteArray, val contentType: String)

fun parseTime(s: String): OffsetDateTime = OffsetDateTime.parse(s)

class ServerState(val seed: Seed) {
    val sessions = mutableListOf<Session>()
    val smsConfirmations = mutableListOf<SmsConfirmation>()
    val verifications = mutableListOf<Verification>()
    val captchas = LinkedHashMap<String, Captcha>()
    val failedLogins = HashMap<String, Int>()
    val smsDeliveries = HashMap<String, Int>()
    val noticeReads = HashSet<Pair<Long, Long>>() // (user id, notice id)
    val uploads = HashMap<String, Upload>()
    val devices = mutableListOf<Device>()
    val answerSheets = mutableListOf<AnswerSheet>() // Papers.kt
    val exams = mutableListOf<Exam>() // Papers.kt
    val reminds = mutableListOf<Remind>() // TeacherFollowupRoutes.kt
    val introductions = mutableListOf<Introduction>() // "notify a parent" requests, for tests to read
    val errorbagRemovals = HashMap<Pair<Long, Long>, MutableSet<String>>() // (student, question) -> wrong answers removed, ErrorbagRoutes.kt
    val statisticRemovals = HashMap<Pair<Long, Long>, OffsetDateTime>() // (clazz, question) -> taken out of the class statistics at, TeacherStudyRoutes.kt
    val studyRecordings = mutableListOf<com.google.gson.JsonObject>() // StudyRoutes.kt: speaking practice (HomeworkRecording plus user_id, schoolbook_id)
    private val random = SecureRandom()
    private var clockOffset: Duration = Duration.ZERO

    var accessTokenTtlSeconds = 7200L
    var loginFailuresBeforeCaptcha = 3
    var smsDeliveriesBeforeCaptcha = 3
    var smsCodeTtlSeconds = 600L
    /** Where "sent" SMS messages go when set (the standalone main prints them, as no real SMS is sent). */
    var smsOutbox: ((phone: String, text: String) -> Unit)? = null

    // ---- readers and controls for tests ----

    /** The code of the latest SMS delivered to [phone], or null if none was sent. */
    @Synchronized fun lastSmsCode(phone: String): String? = smsConfirmations.lastOrNull { it.phone == phone && it.code != null }?.code

    /** The right answer of the captcha with this key (the `captcha-key` header of a 412). */
    @Synchronized fun captchaAnswer(key: String): String? = captchas[key]?.answer

    @Synchronized fun lastCaptchaKey(): String? = captchas.keys.lastOrNull()

    @Synchronized fun failedLoginCount(login: String): Int = failedLogins[login.lowercase()] ?: 0

    /** A user by username or phone (the live record: password, phone etc. reflect changes). */
    @Synchronized fun user(login: String): User? = findUser(login)

    @Synchronized fun activeSessionCount(login: String): Int = sessions.count { it.user == findUser(login) && !it.revoked && it.expiresAt.isAfter(now()) }

    @Synchronized fun isNoticeRead(login: String, noticeId: Long): Boolean = (findUser(login)!!.id to noticeId) in noticeReads

    @Synchronized fun upload(path: String): Upload? = uploads[path]

    /**
     * Grants [login] a paid subscription for [ticketCode] running [days] days from now (seeded users hold none
     * that is active); an earlier subscription with that ticket code is renewed rather than duplicated.
     */
    @Synchronized fun grantSubscription(login: String, ticketCode: String, days: Long = 30): Subscription {
        val userId = findUser(login)!!.id
        val s = seed.subscriptions.firstOrNull { it.userId == userId && it.ticketCode == ticketCode }
            ?: Subscription(nextId(seed.subscriptions.map { it.id }), userId, ticketCode).also { seed.subscriptions.add(it) }
        s.expiredOn = iso(now().plusDays(days))
        return s
    }

    /** The questions [login]'s error book holds, oldest first. */
    @Synchronized fun errorbagQuestionIds(login: String): List<Long> = errorbag(findUser(login)!!).map { it.questionId }

    /** Lets every access token issued so far expire (the next call with one gets 401). */
    @Synchronized fun expireAccessTokens() = sessions.forEach { it.expiresAt = now().minusSeconds(1) }

    /** Moves the server clock forward (token, SMS code and notice expiry follow it). */
    @Synchronized fun advanceClock(seconds: Long) { clockOffset = clockOffset.plusSeconds(seconds) }

    // ---- used by the handlers ----

    fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.ofHours(8)).plus(clockOffset).truncatedTo(ChronoUnit.SECONDS)

    fun findUser(login: String): User? = seed.users.firstOrNull { it.username.equals(login, true) || it.phone == login }

    fun userById(id: Long): User? = seed.users.firstOrNull { it.id == id }

    fun randomToken(bytes: Int = 24): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")

    fun nextId(ids: List<Long>): Long = (ids.maxOrNull() ?: 0) + 1

    fun newSession(user: User, requireUpgrade: Boolean = user.requireUpgrade): Session =
        Session(randomToken(), randomToken(), user, requireUpgrade, now(), now().plusSeconds(accessTokenTtlSeconds)).also { sessions.add(it) }

    /** The session of a Bearer token, or 401 when it is missing, unknown, revoked or expired. */
    fun authenticate(token: String?): Session {
        val s = sessions.firstOrNull { it.accessToken == token && !it.revoked }
        if (s == null || !s.expiresAt.isAfter(now())) {
            val why = if (s == null) "The access token is invalid" else "The access token expired"
            throw HttpError(401, errorJson("invalid_token", why), mapOf("WWW-Authenticate" to "Bearer error=\"invalid_token\""))
        }
        return s
    }

    fun newCaptcha(): Captcha = Captcha(randomToken(12), randomDigits(4)).also { captchas[it.key] = it }

    /**
     * When [required], the call must carry the right answer of a live captcha (Captcha-Key / Captcha-Value
     * headers, or captcha_key / captcha_value fields); otherwise 412 with a fresh captcha in the headers.
     */
    fun checkCaptcha(call: Call, required: Boolean) {
        if (!required) return
        val key = call.header("Captcha-Key") ?: call.param("captcha_key")
        val value = call.header("Captcha-Value") ?: call.param("captcha_value")
        val captcha = key?.let { captchas[it] }
        if (captcha != null && !captcha.used && value != null && value.trim().equals(captcha.answer, true)) {
            captcha.used = true
            return
        }
        captcha?.used = true
        val fresh = newCaptcha()
        throw HttpError(412, errorJson("captcha_required", "请输入图形验证码"),
            mapOf("captcha-key" to fresh.key, "captcha-image-url" to "${call.baseUrl}/captchas/${fresh.key}.png"))
    }

    fun newSms(phone: String, type: String): SmsConfirmation = SmsConfirmation(randomToken(), phone, type).also { smsConfirmations.add(it) }

    /** "Sends" the SMS: a new random code, after the captcha check that frequent sending to one phone needs. */
    fun deliver(call: Call, sms: SmsConfirmation) {
        checkCaptcha(call, (smsDeliveries[sms.phone] ?: 0) >= smsDeliveriesBeforeCaptcha)
        smsDeliveries[sms.phone] = (smsDeliveries[sms.phone] ?: 0) + 1
        sms.code = randomDigits(6)
        sms.sentAt = now()
        sms.used = false
        smsOutbox?.invoke(sms.phone, "验证码 ${sms.code} (${sms.type})")
    }

    /** Checks the SMS answer against [sms]; 422 on the answer field when it is missing, wrong or stale. */
    fun confirmSms(sms: SmsConfirmation?, answer: String?, field: String = "sms_confirmation_answer") {
        when {
            answer.isNullOrBlank() -> invalid(field to "不能为空")
            sms?.code == null -> invalid(field to "请先获取验证码")
            sms.used || sms.sentAt!!.plusSeconds(smsCodeTtlSeconds).isBefore(now()) -> invalid(field to "已过期, 请重新获取")
            sms.code != answer.trim() -> invalid(field to "不正确")
        }
        sms!!.used = true
    }

    fun clazzIdsOf(user: User): List<Long> =
        if (user.isTeacher) seed.teacherships.filter { it.teacherId == user.id }.map { it.clazzId }.distinct()
        else seed.studentships.filter { it.studentId == user.id }.map { it.clazzId }

    fun clazz(id: Long): Clazz? = seed.clazzes.firstOrNull { it.id == id }

    /** Notices addressed to [user]: system notices for its role and channels, plus its classes' notices. */
    fun noticesFor(user: User, channels: List<String> = emptyList()): List<Notice> {
        val clazzIds = clazzIdsOf(user)
        return seed.notices.filter { n ->
            val addressed = if (n.clazzId != null) n.clazzId in clazzIds
            else n.audience == "all" || n.audience == (if (user.isTeacher) "teachers" else "students")
            addressed && (channels.isEmpty() || n.channels.isEmpty() || n.channels.any { it in channels })
        }.sortedByDescending { parseTime(it.publishedAt) }
    }

    fun isAvailable(n: Notice): Boolean = !parseTime(n.publishedAt).isAfter(now()) && parseTime(n.expiredAt).isAfter(now())

    fun unreadNoticeCount(user: User): Int = noticesFor(user).count { isAvailable(it) && (user.id to it.id) !in noticeReads }

    companion object {
        val seedGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()!!

        /** Reads [file], then each seed-*.json beside it (one per area of the app), appending their lists to its. */
        fun load(file: File): ServerState {
            val merged = JsonParser.parseString(file.readText()).asJsonObject
            file.absoluteFile.parentFile.listFiles { f -> f.name.matches(Regex("seed-.+\\.json")) }.orEmpty().sortedBy { it.name }.forEach { part ->
                for ((key, value) in JsonParser.parseString(part.readText()).asJsonObject.entrySet()) {
                    val list = merged[key]
                    if (list is JsonArray && value is JsonArray) list.addAll(value) else merged.add(key, value)
                }
            }
            return ServerState(seedGson.fromJson(merged, Seed::class.java)).apply { loadSeedAnswerSheets(); loadSeedSpeakableRecords() }
        }
    }
}

/** Collects field errors and answers 422 with the ValidationErrors shape the app reads. */
fun invalid(vararg errors: Pair<String, String>): Nothing {
    val v = Validation()
    errors.forEach { v.add(it.first, it.second) }
    v.raise()
}

class Validation {
    private val errors = LinkedHashMap<String, MutableList<String>>()

    fun add(field: String, message: String) { errors.getOrPut(field) { mutableListOf() }.add(message) }

    fun check(ok: Boolean, field: String, message: String) { if (!ok) add(field, message) }

    fun raise(): Nothing = throw HttpError(422, validationJson(errors))

    fun raiseIfAny() { if (errors.isNotEmpty()) raise() }
}
