// Stand-in for the app's backend (not served): a class's roster (list, add, rename, reset the password
// of, remove students) and the class notices its teachers write. Responses are computed from the state.
package leafserver

/** The class of the {clazz} path parameter, when the caller teaches it (403 otherwise). */
fun ServerState.rosterClazz(c: Call, param: String = "clazz"): Clazz {
    if (!c.user.isTeacher) throw HttpError(403, errorJson("forbidden", "您当前没有权限进行此操作"))
    return memberClazz(c.user, c.pathId(param))
}

/** model.Studentship: the student (model.MemberStatus) and when they joined. */
fun ServerState.studentshipJson(s: Studentship) = obj("id" to s.id, "student" to userJson(userById(s.studentId)!!), "joined_at" to s.joinedAt)

fun rosterRoutes(r: Router, st: ServerState) {

    r.get("/v2/clazzes/{clazz}/studentships") { c ->
        val clazz = st.memberClazz(c.user, c.pathId("clazz"))
        jsonReply(toJson(st.seed.studentships.filter { it.clazzId == clazz.id }.map { st.studentshipJson(it) }))
    }

    /** A new student account in the class; its first password is its authcode, which the teacher hands on. */
    r.post("/v2/teachers/clazzes/{clazz}/students") { c ->
        val clazz = st.rosterClazz(c)
        val name = c.param("student_name")?.trim()
        if (name.isNullOrEmpty()) invalid("student_name" to "不能为空")
        val usercode = ((st.seed.users.maxOfOrNull { it.usercode.toLongOrNull() ?: 0 } ?: 0) + 1).toString()
        val authcode = st.randomDigits(6)
        val student = User(id = st.nextId(st.seed.users.map { it.id }), type = "Student", username = "s$usercode", password = authcode,
            name = name, nameOrder = name, usercode = usercode, authcode = authcode, channels = listOf("student"))
        st.seed.users.add(student)
        st.seed.studentships.add(Studentship(st.nextId(st.seed.studentships.map { it.id }), student.id, clazz.id, iso(st.now())))
        jsonReply(st.userJson(student))
    }

    fun student(c: Call, clazz: Clazz): User {
        val id = c.pathId("student")
        if (st.seed.studentships.none { it.clazzId == clazz.id && it.studentId == id }) throw notFound()
        return st.userById(id)!!
    }

    r.patch("/v2/teachers/clazzes/{clazz}/students/{student}") { c ->
        val student = student(c, st.rosterClazz(c))
        val name = c.param("name")?.trim()
        if (name.isNullOrEmpty()) invalid("name" to "不能为空")
        student.name = name
        jsonReply(st.userJson(student))
    }

    /** model.Credentials2: the new password, which replaces the student's old one. */
    r.post("/v2/teachers/clazzes/{clazz}/students/{student}/reset_password") { c ->
        val student = student(c, st.rosterClazz(c))
        student.password = st.randomDigits(6)
        jsonReply(obj("id" to student.id, "password" to student.password))
    }

    r.delete("/v2/teachers/clazzes/{clazz_id}/studentships/{studentship_id}") { c ->
        val clazz = st.rosterClazz(c, "clazz_id")
        val s = st.seed.studentships.firstOrNull { it.id == c.pathId("studentship_id") && it.clazzId == clazz.id } ?: throw notFound()
        st.seed.studentships.remove(s)
        jsonReply(st.studentshipJson(s))
    }

    // ---- class notices: title and content in the form, expired_at in the query ----

    fun Notice.fill(c: Call): Notice {
        val v = Validation()
        v.check(!c.param("title").isNullOrBlank(), "title", "不能为空")
        v.check(!c.param("content").isNullOrBlank(), "content", "不能为空")
        val expiredAt = c.param("expired_at")?.let { runCatching { parseTime(it) }.getOrNull() }
        v.check(expiredAt != null, "expired_at", "不正确")
        v.raiseIfAny()
        title = c.param("title")!!.trim()
        content = c.param("content")!!.trim()
        this.expiredAt = iso(expiredAt!!)
        return this
    }

    r.post("/v2/teachers/clazzes/{clazz}/notices") { c ->
        val clazz = st.rosterClazz(c)
        val n = Notice(id = st.nextId(st.seed.notices.map { it.id }), category = "clazz", categoryText = "班级通知",
            publishedAt = iso(st.now()), publisherName = c.user.name, clazzId = clazz.id).fill(c)
        st.seed.notices.add(n)
        jsonReply(st.noticeJson(n, c.user))
    }

    r.put("/v2/teachers/clazzes/{clazz}/notices/{notice}") { c ->
        val clazz = st.rosterClazz(c)
        val n = st.clazzNotices(clazz.id, false).firstOrNull { it.id == c.pathId("notice") } ?: throw notFound()
        jsonReply(st.noticeJson(n.fill(c), c.user))
    }
}
