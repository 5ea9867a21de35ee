/*
 * Drives ApiClient against a MockWebServer, which answers queued responses in order and records
 * each request for takeRequest to return in that same order. Each test queues the whole exchange
 * first, runs one request, then checks paths, headers and the number of requests. The tests cover
 * bearer versus client-credential authorization and the rule of refreshing once on a 401.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Properties
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    /**
     * Shared with the client, so tests set tokens here before a call and read the refreshed token
     * afterwards.
     */
    private val tokenHolder = TokenHolder()
    private lateinit var client: ApiClient

    @Before
    fun setUp() {
        server.start()
        val config = Properties().apply {
            setProperty("CLIENT_ID", "id")
            setProperty("CLIENT_SECRET", "secret")
        }
        // The trailing slash is trimmed so request paths such as /v2/grades join the base without
        // a double slash.
        client = ApiClient(OkHttpClient(), server.url("").toString().trimEnd('/'), tokenHolder, "test-agent", config)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun session(access: String, refresh: String?) = AuthSession().apply {
        accessToken = access
        refreshToken = refresh
    }

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun resourceRequestsCarryTheBearerTokenAndEndpointsTheClientCredentials() {
        tokenHolder.updateToken(session("a1", "r1"))
        server.enqueue(json(200, """[{"name":"七年级","code":"grade07"}]"""))
        server.enqueue(json(200, """{"title":"隐私政策"}"""))

        val grades = client.execute(GradeListRequest().prepare()).blockingFirst()
        // A page request built with initEndpoint is sent with HTTP Basic credentials from
        // CLIENT_ID and CLIENT_SECRET instead of the bearer token, as the second request's header
        // shows.
        client.execute(PageRequest().initEndpoint().setSlug("privacy")).blockingFirst()

        assertEquals("grade07", grades[0].code)
        val gradeRequest = server.takeRequest()
        assertEquals("/v2/grades", gradeRequest.path)
        assertEquals("Bearer a1", gradeRequest.getHeader("Authorization"))
        assertEquals("test-agent", gradeRequest.getHeader("User-Agent"))
        val pageRequest = server.takeRequest()
        assertEquals("/v2/pages/privacy", pageRequest.path)
        assertEquals(okhttp3.Credentials.basic("id", "secret"), pageRequest.getHeader("Authorization"))
    }

    @Test
    fun unauthorizedRefreshesOnceAndRetriesWithTheNewToken() {
        tokenHolder.updateToken(session("old", "r1"))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(json(200, """{"access_token":"new","refresh_token":"r2"}"""))
        server.enqueue(json(200, "[]"))

        client.execute(GradeListRequest().prepare()).blockingFirst()

        // The three requests in order: the first with the old token, the refresh to /oauth/token
        // sending r1 as a form, and the retry with the token from the refresh reply.
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/oauth/token", refresh.path)
        val form = refresh.body.readUtf8()
        assertTrue(form, form.contains("grant_type=refresh_token") && form.contains("refresh_token=r1"))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        // The new refresh token is stored in the holder, not only used for the retry.
        assertEquals("r2", tokenHolder.getToken().refreshToken)
    }

    @Test
    fun aSecondUnauthorizedAfterTheRefreshFailsWithoutAnotherRefresh() {
        tokenHolder.updateToken(session("old", "r1"))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(json(200, """{"access_token":"new","refresh_token":"r2"}"""))
        server.enqueue(MockResponse().setResponseCode(401))

        client.execute(GradeListRequest().prepare()).test().awaitDone(10, TimeUnit.SECONDS)
            .assertError(ClientUnauthorizedException::class.java)
        // Three requests: the original, the refresh and the retry; the retry's 401 ends the call
        // with no fourth request.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun withoutARefreshTokenUnauthorizedFailsAtOnce() {
        tokenHolder.updateToken(session("old", null))
        server.enqueue(MockResponse().setResponseCode(401))

        client.execute(GradeListRequest().prepare()).test().awaitDone(10, TimeUnit.SECONDS)
            .assertError(ClientUnauthorizedException::class.java)
        // With no refresh token no refresh is tried, so only the first request reaches the server.
        assertEquals(1, server.requestCount)
    }
}
