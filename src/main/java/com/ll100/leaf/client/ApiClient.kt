/*
 * Sends API requests through OkHttp on the IO scheduler and retries RequestTarget requests after a
 * token refresh. On a 401, or on a 400 whose JSON body has an error of invalid_grant,
 * ResponseHandler waits for getOrRefreshToken and then resends the request once. The refresh is a
 * RefreshTokenRequest sent back through execute, and its session is stored in tokenHolder.
 * tokenCache, guarded by lock, lets concurrent failures share that one refresh.
 */
package com.ll100.leaf.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model.AuthSession
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Response
import java.util.Properties
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ApiClient(
	val client: OkHttpClient,
	val baseUrl: String,
	val tokenHolder: TokenHolder,
	val userAgent: String,
	val config: Properties,
) {
	private val lock = ReentrantLock()

	private var tokenCache: Observable<AuthSession>? = null

	private fun buildRefreshObservable(): Observable<AuthSession> {
		val authSession = tokenHolder.getToken()
		// Without a refresh token, callers get a ClientUnauthorizedException error and no request
		// is sent.
		if (authSession.refreshToken.isNullOrEmpty()) {
			return Observable.error(ClientUnauthorizedException("客户端认证失败, 请重新登陆."))
		}

		val request = RefreshTokenRequest().also {
			// The refresh request is itself run through execute and stores the new token on
			// success.
			it.prepare()
			it.useRefreshToken(authSession)
		}
		return execute(request)
			.doOnNext { tokenHolder.updateToken(it) }
	}

	/**
	 * replay(1) with autoConnect lets the first subscriber start the one refresh and passes its
	 * session to later subscribers, and doFinally clears the cache when the refresh ends. For
	 * example, two requests that both get a 401 receive the same Observable, so one refresh is
	 * made and both retry with its session.
	 */
	private fun getOrRefreshToken(): Observable<AuthSession> {
		lock.withLock {
			if (tokenCache == null) {
				tokenCache = buildRefreshObservable()
					.subscribeOn(Schedulers.io())
					.take(1)
					.doFinally { clearTokenCache() }
					.replay(1)
					.autoConnect()
			}
			return tokenCache!!
		}
	}

	/**
	 * fromCallable delays header setup until subscription, so a retry picks up the token saved by
	 * the refresh. Endpoint requests get Basic credentials from the CLIENT_ID and CLIENT_SECRET
	 * properties, set after any bearer header.
	 */
	private fun <T> executeRequest(request: ResponseRequest<T>): Observable<Response> {
		return Observable.fromCallable {
			if (request is RequestTarget) {
				val token = tokenHolder.getToken()
				if (token.accessToken != null) {
					request.setHeader("Authorization", token.httpAuthorizationHeader())
				}
			}

			if (request is Endpoint) {
				val credential = Credentials.basic(
					config.getProperty("CLIENT_ID"),
					config.getProperty("CLIENT_SECRET")
				)
				request.setHeader("Authorization", credential)
			}

			request.setHeader("User-Agent", userAgent)
			client.newCall(request.buildRequest(baseUrl)).execute()
		}.subscribeOn(Schedulers.io()).take(1)
	}

	private inner class ResponseHandler<T>(
		private val request: ResponseRequest<T>
	) : Function<Response, Observable<T>> {
		override fun apply(response: Response): Observable<T> {
			when {
				// The retry uses executeMapped rather than this handler, so a second 401 goes to
				// handleResponse instead of starting another refresh.
				response.code() == 401 -> return getOrRefreshToken().flatMap(RetryAfterUnauthorized())
				response.code() == 400 -> {
					response.header("content-type")?.let {
						if (it.contains("json")) {
							try {
								val json = Gson().fromJson(response.body()?.string(), JsonObject::class.java)
								val errKey = json?.get("error")
								if (errKey != null && errKey.isJsonPrimitive && "invalid_grant" == errKey.asString) {
									return getOrRefreshToken().flatMap(RetryAfterInvalidGrant())
								}
							} catch (e: JsonParseException) {
								return Observable.just(response).map(MapErrorResponse())
							}
						}
					}
				}
			}

			return Observable.just(response).map(MapResponse())
		}

		private inner class RetryAfterUnauthorized : Function<AuthSession, Observable<T>> {
			override fun apply(authSession: AuthSession): Observable<T> = executeMapped(request)
		}

		private inner class RetryAfterInvalidGrant : Function<AuthSession, Observable<T>> {
			override fun apply(authSession: AuthSession): Observable<T> = executeMapped(request)
		}

		private inner class MapResponse : Function<Response, T> {
			override fun apply(response: Response): T = request.handleResponse(response)
		}

		private inner class MapErrorResponse : Function<Response, T> {
			override fun apply(response: Response): T = request.handleResponse(response)
		}
	}

	private class MapSuccessResponse<T>(private val request: ResponseRequest<T>) : Function<Response, T> {
		override fun apply(response: Response): T = request.handleResponse(response)
	}

	private fun <T> executeMapped(request: ResponseRequest<T>): Observable<T> {
		return executeRequest(request).map(MapSuccessResponse(request))
	}

	private fun <T> executeFlatMapped(request: ResponseRequest<T>): Observable<T> {
		return executeRequest(request).flatMap(ResponseHandler(request))
	}

	/**
	 * Requests that are not a RequestTarget skip refresh handling and are only mapped by
	 * handleResponse.
	 */
	fun <T> execute(request: ResponseRequest<T>): Observable<T> {
		return if (request is RequestTarget) {
			executeFlatMapped(request)
		} else {
			executeMapped(request)
		}
	}

	/**
	 * The refresh's doFinally also runs this, so a later failure starts a new refresh.
	 */
	fun clearTokenCache() {
		lock.withLock {
			tokenCache = null
		}
	}
}
