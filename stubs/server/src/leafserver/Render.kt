// Stand-in for the app's backend (not served): builds the JSON the app's Gson reads (snake_case names,
// ISO dates such as 2020-01-01T08:00:00+08:00) from the server state. Where the app has two model
// classes for one thing (account.* and model.*), the JSON carries the fields of both.
package leafserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()!!

fun iso(t: OffsetDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/** Builds a JSON object from pairs; values may be null, strings, numbers, booleans, lists, maps, dates or JSON. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { add(it.first, toJson(it.second)) } }

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is OffsetDateTime -> JsonPrimitive(iso(v))
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), toJson(x)) } }
    is Iterable<*> -> JsonArray().apply { v.forEach { add(toJson(it)) } }
    else -> throw IllegalArgumentException("no JSON form for ${v::class}")
}

private val fieldNames = mapOf(
    "phone" to "手机号", "unconfirmed_phone" to "手机号", "sms_confirmation_answer" to "验证码", "username" to "用户名",
    "password" to "密码", "password_confirmation" to "确认密码", "nickname" to "昵称", "gender" to "性别",
    "primary_city_id" to "城市", "primary_grade_code" to "年级", "avatar" to "头像", "token" to "验证码",
    "base" to "", "score" to "得分",
)

/** model.ValidationErrors: errors {field: [message]} and error_messages [full message]. */
fun validationJson(errors: Map<String, List<String>>) = obj(
    "errors" to errors,
    "error_messages" to errors.flatMap { (f, ms) -> ms.map { (fieldNames[f] ?: f) + it } },
)

/** model.AuthSession (access_token, refresh_token, require_upgrade) plus the usual OAuth fields. */
fun ServerState.sessionJson(s: Session) = obj(
    "access_token" to s.accessToken, "refresh_token" to s.refreshToken, "token_type" to "Bearer",
    "expires_in" to java.time.Duration.between(now(), s.expiresAt).seconds.coerceAtLeast(0),
    "created_at" to s.createdAt.toEpochSecond(), "require_upgrade" to s.requireUpgrade,
)

fun genderText(g: String?) = when (g) { "male" -> "男"; "female" -> "女"; else -> "未知" }

fun ServerState.subscriptionJson(s: Subscription) = obj(
    "id" to s.id, "user_id" to s.userId, "ticket_code" to s.ticketCode, "expired_on" to s.expiredOn,
    "is_expired" to !parseTime(s.expiredOn).isAfter(now()),
)

/** model.User with its "type" tag (Student -> MemberStatus, Teacher -> DefaultModel). */
fun ServerState.userJson(u: User): JsonObject {
    val subs = seed.subscriptions.filter { it.userId == u.id }
    val lastExpiry = subs.maxOfOrNull { parseTime(it.expiredOn) }
    return obj(
        "type" to u.type, "id" to u.id, "username" to u.username, "name_order" to u.nameOrder, "usercode" to u.usercode,
        "name" to u.name, "gender" to u.gender, "gender_text" to genderText(u.gender), "birthday" to u.birthday,
        "avatar_url" to u.avatarUrl, "authcode" to u.authcode,
        "member_expired_on" to lastExpiry, "member_expired" to (lastExpiry == null || !lastExpiry.isAfter(now())),
    )
}

fun schoolJson(s: School) = obj(
    "id" to s.id, "name" to s.name, "authcode" to s.authcode, "region" to s.region, "allow_personal_purchase" to s.allowPersonalPurchase,
)

fun ServerState.subjectJson(id: Long): JsonObject? = seed.subjects.firstOrNull { it.id == id }?.let {
    obj("id" to it.id, "name" to it.name, "code" to it.code, "ticket_code" to it.ticketCode)
}

fun editionJson(e: Edition) = obj("id" to e.id, "name" to e.name, "subject_id" to e.subjectId)

/** A schoolbook as both model.Textbook (subject, series, edition...) and account.Schoolbook (edition_name, subject_name...). */
fun ServerState.schoolbookJson(b: Schoolbook): JsonObject {
    val edition = seed.editions.first { it.id == b.editionId }
    val subject = seed.subjects.first { it.id == b.subjectId }
    return obj(
        "id" to b.id, "subject" to subjectJson(b.subjectId), "subject_id" to b.subjectId, "subject_name" to subject.name,
        "series" to edition.name, "edition" to editionJson(edition), "edition_name" to edition.name,
        "volume_name" to b.volumeName, "cover_url" to b.coverUrl, "grade_code" to b.gradeCode,
        "grade_name" to seed.grades.firstOrNull { it.code == b.gradeCode }?.name,
        "semester" to b.semester, "semester_name" to b.semesterName,
    )
}

/** model.SchoolClass (school, editions, schoolbooks) and account.Clazz (fullname, grade_code, studentships_count). */
fun ServerState.clazzJson(c: Clazz) = obj(
    "id" to c.id, "school" to schoolJson(seed.schools.first { it.id == c.schoolId }), "fullname" to c.fullname,
    "grade_code" to c.gradeCode, "editions" to seed.editions.filter { it.id in c.editionIds }.map { editionJson(it) },
    "schoolbooks" to seed.schoolbooks.filter { it.id in c.schoolbookIds }.map { schoolbookJson(it) },
    "studentships_count" to seed.studentships.count { it.clazzId == c.id },
)

/** account.Teachership (subject_id, subject_name, clazz) and model.Teachership (clazz_id, teacher, subject). */
fun ServerState.teachershipJson(t: Teachership) = obj(
    "id" to t.id, "clazz_id" to t.clazzId, "clazz" to clazzJson(clazz(t.clazzId)!!),
    "subject_id" to t.subjectId, "subject_name" to seed.subjects.first { it.id == t.subjectId }.name,
    "subject" to subjectJson(t.subjectId), "teacher" to userJson(userById(t.teacherId)!!),
)

fun ServerState.districtJson(cityId: Long?): JsonObject? {
    val p = seed.provinces.firstOrNull { p -> p.cities.any { it.id == cityId } } ?: return null
    val c = p.cities.first { it.id == cityId }
    return obj("id" to c.id, "code" to c.code, "name" to c.name, "province_id" to p.id, "province_name" to p.name)
}

fun gradeJson(g: Grade) = obj("id" to g.id, "code" to g.code, "name" to g.name, "number" to g.number)

/** The signed-in account: account.UserProfile (v3) and model.UserProfile (v2, with "user") in one object. */
fun ServerState.profileJson(u: User): JsonObject {
    val clazzes = clazzIdsOf(u).mapNotNull { clazz(it) }
    val primaryClazz = clazzes.firstOrNull()
    val school = primaryClazz?.let { c -> seed.schools.firstOrNull { it.id == c.schoolId } }?.let { schoolJson(it) }
    val unread = unreadNoticeCount(u)
    val teacherExtra = if (!u.isTeacher) null else obj(
        "point" to u.point, "primary_school" to school, "primary_clazz" to primaryClazz?.let { clazzJson(it) },
        "primary_teachership" to seed.teacherships.firstOrNull { it.teacherId == u.id }?.let { teachershipJson(it) },
        "unreaded_notices_count" to unread,
    )
    val studentExtra = if (u.isTeacher) null else obj(
        "primary_school" to school, "primary_clazz" to primaryClazz?.let { clazzJson(it) },
        "unreaded_notices_count" to unread, "unfinished_homeworks_count" to 0, // no homeworks are served yet
    )
    return obj(
        "id" to u.id, "user_id" to u.id, "name" to u.name, "nickname" to u.nickname, "usercode" to u.usercode,
        "avatar_url" to u.avatarUrl, "gender" to u.gender, "gender_text" to genderText(u.gender),
        "phone" to u.phone, "phone_required" to (u.phone == null), "channels" to u.channels,
        "last_password_changed_at" to u.lastPasswordChangedAt, "user" to userJson(u),
        "teacher_extra" to teacherExtra, "student_extra" to studentExtra,
        "primary_grade" to seed.grades.firstOrNull { it.code == u.primaryGradeCode }?.let { gradeJson(it) },
        "primary_city" to districtJson(u.primaryCityId),
        "subscriptions" to seed.subscriptions.filter { it.userId == u.id }.map { subscriptionJson(it) },
    )
}

/** model.Announcement, with "readed" for the given reader. */
fun ServerState.noticeJson(n: Notice, reader: User) = obj(
    "id" to n.id, "title" to n.title, "content" to n.content, "category" to n.category, "category_text" to n.categoryText,
    "published_at" to n.publishedAt, "expired_at" to n.expiredAt, "publisher_name" to n.publisherName,
    "readed" to ((reader.id to n.id) in noticeReads), "modal" to n.modal, "url" to n.url,
)

fun smsJson(s: SmsConfirmation) = obj("token" to s.token)

/** UserVerification / PhoneVerification / PhoneVerification2 / PhoneRegistration share this shape. */
fun ServerState.verificationJson(v: Verification) = obj(
    "token" to v.token, "unconfirmed_phone" to v.phone, "sms_confirmation" to smsJson(v.sms),
    "reset_password" to v.resetToken?.let { obj("token" to it) },
    "account" to v.userId?.let { userById(it) }?.let { profileJson(it) },
)

/** The captcha answer drawn as seven-segment digits (no fonts needed), as a PNG. */
fun captchaPng(answer: String): ByteArray {
    val segments = listOf("abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg")
    val img = BufferedImage(24 * answer.length + 16, 44, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
    g.color = Color(40, 60, 140)
    answer.forEachIndexed { i, ch ->
        val x = 10 + i * 24; val y = 6
        for (s in segments[ch - '0']) when (s) {
            'a' -> g.fillRect(x, y, 14, 3); 'b' -> g.fillRect(x + 12, y, 3, 16); 'c' -> g.fillRect(x + 12, y + 16, 3, 16)
            'd' -> g.fillRect(x, y + 30, 14, 3); 'e' -> g.fillRect(x, y + 16, 3, 16); 'f' -> g.fillRect(x, y, 3, 16)
            'g' -> g.fillRect(x, y + 15, 14, 3)
        }
    }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
