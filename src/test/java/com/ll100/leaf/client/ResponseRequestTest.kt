/*
 * Feeds hand-built OkHttp responses straight to GradeListRequest's handleResponse, with no
 * network. The tests check which exception and message each status yields, that error details
 * travel inside the exceptions, and that a 200 body is parsed.
 */
package com.ll100.leaf.client

import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseRequestTest {
    /**
     * Every body gets an application/json media type, but a Content-Type header exists only when
     * passed in headers, as in the 400 cases.
     */
    private fun response(code: Int, body: String = "", vararg headers: Pair<String, String>): Response {
        val builder = Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/").build())
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message("status")
            .body(ResponseBody.create(MediaType.parse("application/json"), body))
        headers.forEach { builder.header(it.first, it.second) }
        return builder.build()
    }

    /**
     * Returns what handleResponse throws; the !! fails the test if it returns normally.
     */
    private fun failure(response: Response): Throwable =
        runCatching { GradeListRequest().prepare().handleResponse(response) }.exceptionOrNull()!!

    @Test
    fun errorStatusesMapToTheirExceptionsAndMessages() {
        assertEquals("无法使用该功能, 请去家长端开通", failure(response(402)).message)
        assertEquals("您当前没有权限进行此操作", failure(response(403)).message)
        assertEquals("请不要重复提交数据, 请退出刷新.", failure(response(409)).message)
        assertEquals("客户端版本过期, 请重新下载客户端.", failure(response(410)).message)
        assertEquals("服务器错误, 请稍后重试. 如未解决请检查客户端版本.", failure(response(500)).message)
        // A 503 body's reason becomes the message; without one, the generic server message is
        // used, as checked further down.
        assertEquals("维护中", failure(response(503, """{"reason":"维护中"}""")).message)
        assertTrue(failure(response(401)) is ClientUnauthorizedException)
        // A 400 whose JSON error is invalid_grant counts as unauthorized. invalid_request or no
        // error gives the numbered bad-request message below.
        assertTrue(failure(response(400, """{"error":"invalid_grant"}""", "Content-Type" to "application/json")) is ClientUnauthorizedException)
        // Bodies the client does not expect still give the client's own messages.
        assertEquals("服务器错误, 请稍后重试. 如未解决请检查客户端版本.", failure(response(503)).message)
        val badRequest = "接收数据失败, 错误码: 400, 请稍后重试. 如未解决请检查客户端版本."
        assertEquals(badRequest, failure(response(400, """{"error":"invalid_request"}""", "Content-Type" to "application/json")).message)
        assertEquals(badRequest, failure(response(400, "{}", "Content-Type" to "application/json")).message)
    }

    @Test
    fun captchaAndValidationErrorsCarryTheirDetails() {
        val captcha = failure(response(412, "", "Captcha-Key" to "k1", "Captcha-Image-Url" to "http://127.0.0.1/c.png"))
        assertTrue(captcha is ClientCaptchaRequiredException)
        // The header set as Captcha-Key is read back under captcha-key, so headers() is expected
        // to be keyed by lower-case name.
        assertEquals("k1", (captcha as ClientCaptchaRequiredException).headers()["captcha-key"])

        val invalid = failure(response(422, """{"errors":{"phone":["已被其他账户绑定"],"name":["不能为空"]},"error_messages":["手机号已被其他账户绑定","姓名不能为空"]}"""))
        assertTrue(invalid.toString(), invalid is ClientRequestInvalidException)
        // A field shown at its own input is left out; the others' messages remain.
        assertEquals(listOf("不能为空"), (invalid as ClientRequestInvalidException).errors.fullMessage(listOf("phone")))
    }

    @Test
    fun successfulResponsesAreParsedIntoTheRequestType() {
        val grades = GradeListRequest().prepare().handleResponse(response(200, """[{"name":"高一","code":"grade10"}]"""))
        assertEquals("高一", grades.single().name)
    }
}
