// Stand-in for the app's backend (not served): sign-in and account endpoints (tokens, SMS flows,
// password recovery, profile, phone binding, pages, grades, cities, classes, notices).
package leafserver

import com.google.gson.JsonObject

private val phoneFormat = Regex("^1[3-9]\\d{9}$")

private fun ok() = jsonReply(JsonObject())

private fun Validation.checkPassword(c: Call) {
    val password = c.param("password") ?: ""
    check(password.length in 6..32, "password", "长度应在6到32个字符之间")
    check(password == c.param("password_confirmation"), "password_confirmation", "与密码不一致")
}

fun accountRoutes(r: Router, st: ServerState) {
    // ---- tokens ----

    r.post("/v2/access_token", Auth.CLIENT) { c ->
        val login = c.param("login")?.trim().orEmpty()
        val password = c.param("password").orEmpty()
        val authcode = c.param("authcode")?.trim().orEmpty()
        val key = login.ifEmpty { authcode }.lowercase()
        st.checkCaptcha(c, (st.failedLogins[key] ?: 0) >= st.loginFailuresBeforeCaptcha)
        val user = when {
            password.isNotEmpty() -> st.findUser(login)?.takeIf { it.password == password }
            authcode.isNotEmpty() -> st.seed.users.firstOrNull { it.authcode.equals(authcode, true) }
                ?.takeIf { login.isEmpty() || it == st.findUser(login) }
            else -> null
        }
        if (user == null) {
            st.failedLogins[key] = (st.failedLogins[key] ?: 0) + 1
            throw HttpError(400, errorJson("invalid_grant", "用户名、密码或者授权码无效"))
        }
        st.failedLogins.remove(key)
        jsonReply(st.sessionJson(st.newSession(user)))
    }

    r.post("/oauth/token", Auth.CLIENT) { c ->
        if (c.param("grant_type") != "refresh_token") throw HttpError(400, errorJson("unsupported_grant_type", "不支持的授权方式"))
        val old = st.sessions.firstOrNull { it.refreshToken == c.param("refresh_token") && !it.revoked }
            ?: throw HttpError(400, errorJson("invalid_grant", "refresh token 无效"))
        old.revoked = true
        jsonReply(st.sessionJson(st.newSession(old.user, old.requireUpgrade)))
    }

    r.post("/oauth/revoke", pending = true) { c ->
        val token = c.param("token")
        st.sessions.filter { (it.accessToken == token || it.refreshToken == token) && it.user == c.user }.forEach { it.revoked = true }
        ok()
    }

    // ---- the account ----

    r.get("/v3/account", pending = true) { c -> jsonReply(st.profileJson(c.user)) }

    r.patch("/v3/account/profile") { c ->
        val u = c.user
        val v = Validation()
        c.param("nickname")?.let { v.check(it.trim().length in 1..20, "nickname", "长度应在1到20个字符之间") }
        c.param("gender")?.let { v.check(it == "male" || it == "female", "gender", "不在选项中") }
        val cityId = c.param("primary_city_id")?.let { id -> id.toLongOrNull().also { v.check(st.districtJson(it) != null, "primary_city_id", "不存在") } }
        val gradeCode = c.param("primary_grade_code")?.also { code -> v.check(st.seed.grades.any { it.code == code }, "primary_grade_code", "不存在") }
        val avatar = c.files["avatar"]?.also { v.check(it.bytes.isNotEmpty(), "avatar", "不能为空文件") }
        v.raiseIfAny()
        c.param("nickname")?.let { u.nickname = it.trim() }
        c.param("gender")?.let { u.gender = it }
        if (cityId != null) u.primaryCityId = cityId
        if (gradeCode != null) u.primaryGradeCode = gradeCode
        if (avatar != null) {
            val path = "/uploads/avatars/${u.id}-${st.randomToken(6)}.png"
            st.uploads[path] = Upload(avatar.bytes, if (avatar.contentType.startsWith("image/")) avatar.contentType else "image/png")
            u.avatarUrl = c.baseUrl + path
        }
        jsonReply(st.profileJson(u))
    }

    r.get("/uploads/avatars/{file}", Auth.NONE) { c ->
        val up = st.uploads[c.path] ?: throw notFound()
        Reply(200, up.bytes, up.contentType)
    }

    r.get("/v2/account/wechat_authentications") { c ->
        jsonReply(toJson(st.seed.wechatAuthentications.filter { it.userId == c.user.id }
            .map { obj("id" to it.id, "name" to it.name, "created_at" to it.createdAt) }))
    }

    // ---- SMS codes and captchas ----

    r.get("/captchas/{key}.png", Auth.NONE) { c ->
        val captcha = st.captchas[c.path("key")]?.takeIf { !it.used } ?: throw notFound()
        Reply(200, captchaPng(captcha.answer), "image/png")
    }

    // type=upgrade: a registered phone gets a code for the session upgrade; type=binding: a free phone to bind.
    r.post("/v2/sms_confirmations", Auth.CLIENT) { c ->
        val phone = c.param("phone")?.trim().orEmpty()
        val type = c.param("type").orEmpty()
        val v = Validation()
        v.check(phoneFormat.matches(phone), "phone", "格式不正确")
        v.check(type == "upgrade" || type == "binding", "type", "不在选项中")
        v.raiseIfAny()
        if (type == "upgrade" && st.findUser(phone) == null) invalid("phone" to "尚未注册")
        if (type == "binding" && st.findUser(phone) != null) invalid("phone" to "已被其他账户绑定")
        val sms = st.newSms(phone, type)
        st.deliver(c, sms)
        jsonReply(smsJson(sms))
    }

    r.put("/v2/sms_confirmations/{token}/sent", Auth.CLIENT) { c ->
        val sms = st.smsConfirmations.firstOrNull { it.token == c.path("token") } ?: throw notFound()
        st.deliver(c, sms)
        jsonReply(obj("token" to sms.token, "sent_at" to sms.sentAt))
    }

    r.patch("/v2/account/upgrade", pending = true) { c ->
        val phone = c.user.phone ?: invalid("phone" to "尚未绑定")
        st.confirmSms(st.smsConfirmations.lastOrNull { it.phone == phone && it.type == "upgrade" }, c.param("sms_confirmation_answer"))
        c.session.requireUpgrade = false
        c.user.requireUpgrade = false
        jsonReply(st.sessionJson(c.session))
    }

    // BindPhoneRequest: sms_confirmation_token of the type=binding SMS confirmation and the code it carried.
    r.patch("/v2/account/bind_phone") { c ->
        val sms = st.smsConfirmations.firstOrNull { it.token == c.param("sms_confirmation_token") && it.type == "binding" }
            ?: invalid("sms_confirmation_answer" to "请先获取验证码")
        if (st.findUser(sms.phone) != null) invalid("phone" to "已被其他账户绑定")
        st.confirmSms(sms, c.param("sms_confirmation_answer"))
        c.user.phone = sms.phone
        jsonReply(st.verificationJson(Verification(sms.token, "binding", sms.phone, c.user.id, sms)))
    }

    r.post("/v2/account/unbind_phone") { c ->
        val phone = c.user.phone ?: invalid("phone" to "尚未绑定")
        val v = Verification(st.randomToken(), "unbind_phone", phone, c.user.id, st.newSms(phone, "unbind_phone"))
        st.verifications.add(v)
        jsonReply(st.verificationJson(v))
    }

    r.patch("/v2/account/unbind_phone") { c ->
        val v = st.verifications.lastOrNull { it.kind == "unbind_phone" && it.userId == c.user.id && !it.done }
        st.confirmSms(v?.sms, c.param("sms_confirmation_answer"))
        v!!.done = true
        c.user.phone = null
        jsonReply(st.verificationJson(v))
    }

    // ---- password recovery ----

    r.post("/v2/forget_passwords", Auth.CLIENT) { c ->
        val phone = c.param("unconfirmed_phone")?.trim().orEmpty()
        if (!phoneFormat.matches(phone)) invalid("unconfirmed_phone" to "格式不正确")
        val user = st.findUser(phone) ?: invalid("unconfirmed_phone" to "尚未注册")
        val v = Verification(st.randomToken(), "forget_password", phone, user.id, st.newSms(phone, "forget_password"))
        st.verifications.add(v)
        jsonReply(st.verificationJson(v).apply { remove("account") })
    }

    r.patch("/v2/forget_passwords/{token}", Auth.CLIENT) { c ->
        val v = st.verifications.firstOrNull { it.kind == "forget_password" && it.token == c.path("token") && !it.done } ?: throw notFound()
        st.confirmSms(v.sms, c.param("sms_confirmation_answer"))
        v.resetToken = st.randomToken()
        jsonReply(st.verificationJson(v).apply { remove("account") })
    }

    r.patch("/v2/reset_passwords/{token}", Auth.CLIENT) { c ->
        val v = st.verifications.firstOrNull { it.resetToken == c.path("token") && !it.done } ?: throw notFound()
        Validation().apply { checkPassword(c) }.raiseIfAny()
        v.done = true
        val user = st.userById(v.userId!!)!!
        user.password = c.param("password")!!
        user.lastPasswordChangedAt = iso(st.now())
        st.sessions.filter { it.user == user }.forEach { it.revoked = true }
        listOfNotNull(user.username, user.phone).forEach { st.failedLogins.remove(it.lowercase()) }
        ok()
    }

    // ---- reference data ----

    r.get("/v2/pages/{slug}", Auth.CLIENT) { c ->
        val p = st.seed.pages.firstOrNull { it.slug == c.path("slug") } ?: throw notFound()
        jsonReply(obj("id" to p.id, "slug" to p.slug, "title" to p.title, "content_html" to p.contentHtml, "summary" to p.summary, "revision" to p.revision))
    }

    r.get("/v2/grades") { _ -> jsonReply(toJson(st.seed.grades.sortedBy { it.number }.map { gradeJson(it) })) }

    r.get("/v2/provinces/{province}/cities") { c ->
        val p = st.seed.provinces.firstOrNull { it.id == c.pathId("province") } ?: throw notFound()
        jsonReply(toJson(p.cities.map { st.districtJson(it.id) }))
    }

    // ---- classes ----

    r.get("/v2/clazzes") { c -> jsonReply(toJson(st.clazzIdsOf(c.user).mapNotNull { st.clazz(it) }.map { st.clazzJson(it) })) }

    r.get("/v2/clazzes/{clazz}") { c ->
        val clazz = st.clazz(c.pathId("clazz")) ?: throw notFound()
        if (clazz.id !in st.clazzIdsOf(c.user)) throw HttpError(403, errorJson("forbidden", "您当前没有权限进行此操作"))
        jsonReply(st.clazzJson(clazz))
    }

    // ---- notices ----

    r.get("/v2/account/notices") { c ->
        var list = st.noticesFor(c.user, c.params("channels[]"))
        if (c.param("filter") == "available") list = list.filter { st.isAvailable(it) }
        if (c.param("unreaded") == "1") list = list.filter { (c.user.id to it.id) !in st.noticeReads }
        if (c.param("modal") == "1") list = list.filter { it.modal }
        c.param("limit")?.toIntOrNull()?.let { list = list.take(it) }
        jsonReply(toJson(list.map { st.noticeJson(it, c.user) }))
    }

    r.get("/v2/account/notices/{notice_id}") { c ->
        val n = st.noticesFor(c.user).firstOrNull { it.id == c.pathId("notice_id") } ?: throw notFound()
        jsonReply(st.noticeJson(n, c.user))
    }

    r.put("/v2/account/notices/{notice}/mark_as_read") { c ->
        val n = st.noticesFor(c.user).firstOrNull { it.id == c.pathId("notice") } ?: throw notFound()
        st.noticeReads.add(c.user.id to n.id)
        jsonReply(st.noticeJson(n, c.user))
    }
}
