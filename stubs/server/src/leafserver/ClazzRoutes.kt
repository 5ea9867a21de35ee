// Stand-in for the app's backend (not served): a class's teachers and notices, and the student's
// membership (member orders, the "notify a parent" introductions).
package leafserver

/** A purchase of a membership product (seed-clazz.json); "pending" ones are unpaid. */
class MemberOrder(
    var id: Long = 0,
    var userId: Long = 0,
    var no: String = "",
    var productName: String = "",
    var ticketCode: String = "",
    var totalPrice: String = "0",
    var quantity: Int = 1,
    var status: String = "pending", // pending, paid or finished
    var remark: String? = null,
    var createdAt: String = "",
)

/** A student's request that a parent buy the membership of [ticketCode]. */
class Introduction(val id: Long, val studentId: Long, val ticketCode: String?, val createdAt: String)

private val orderStatusText = mapOf("pending" to "待支付", "paid" to "已支付", "finished" to "已完成")

/** The class [id] when [user] teaches or studies in it; 404 when there is none, 403 when it is not the user's. */
fun ServerState.memberClazz(user: User, id: Long): Clazz {
    val clazz = clazz(id) ?: throw notFound()
    if (clazz.id !in clazzIdsOf(user)) throw HttpError(403, errorJson("forbidden", "您当前没有权限进行此操作"))
    return clazz
}

/** The notices of one class, newest first; only those in force when [availableOnly]. */
fun ServerState.clazzNotices(clazzId: Long, availableOnly: Boolean): List<Notice> =
    seed.notices.filter { it.clazzId == clazzId && (!availableOnly || isAvailable(it)) }.sortedByDescending { parseTime(it.publishedAt) }

fun ServerState.memberOrderJson(o: MemberOrder) = obj(
    "id" to o.id, "no" to o.no, "product_name" to o.productName, "total_price" to o.totalPrice, "quantity" to o.quantity,
    "status" to o.status, "status_text" to orderStatusText[o.status], "remark" to o.remark, "created_at" to o.createdAt,
    "total_amount" to o.quantity, "total_point" to 0,
)

fun clazzRoutes(r: Router, st: ServerState) {
    r.get("/v2/clazzes/{clazz}/teacherships") { c ->
        val clazz = st.memberClazz(c.user, c.pathId("clazz"))
        jsonReply(toJson(st.seed.teacherships.filter { it.clazzId == clazz.id }.map { st.teachershipJson(it) }))
    }

    r.get("/v2/clazzes/{clazz}/notices") { c ->
        val clazz = st.memberClazz(c.user, c.pathId("clazz"))
        jsonReply(toJson(st.clazzNotices(clazz.id, c.param("filter") == "available").map { st.noticeJson(it, c.user) }))
    }

    r.get("/v2/members/subscriptions") { c ->
        val without = c.params("without_status[]")
        jsonReply(toJson(st.seed.memberOrders.filter { it.userId == c.user.id && it.status !in without }
            .sortedByDescending { parseTime(it.createdAt) }.map { st.memberOrderJson(it) }))
    }

    r.post("/v3/students/introductions") { c ->
        if (c.user.isTeacher) throw HttpError(403, errorJson("forbidden", "您当前没有权限进行此操作"))
        // The app sends no ticket_code for content that names none; the request is recorded without one.
        val code = c.param("ticket_code")
        if (code != null && st.seed.subjects.none { it.ticketCode == code }) invalid("ticket_code" to "不存在")
        st.introductions.add(Introduction(st.nextId(st.introductions.map { it.id }), c.user.id, code, iso(st.now())))
        jsonReply(obj("ticket_code" to code), 201)
    }
}
