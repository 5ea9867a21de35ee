/*
 * Runs ApiRequest objects as RxJava Observables. execute adds the Authorization header, builds the
 * request and makes a blocking OkHttp call on the io scheduler. invoke then maps the Response
 * through the request's own parseResponse.
 */
package app.device.request

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class HttpExecutor {

    /**
     * A new client is built for every call, with 30-second connect, read and write timeouts and
     * basic request logging.
     */
    private fun createClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()

        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)

        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC)

        builder.addNetworkInterceptor(logging)

        return builder.build()
    }

    private fun <T> execute(request: ApiRequest<out T>): Observable<Response> {
        // fromCallable defers all work until subscription, and each subscription sends the request
        // again.
        return Observable.fromCallable(object : Callable<Response> {
            @Throws(Exception::class)
            override fun call(): Response {
                if (request is TokenAuth)
                    request.setHeader("Authorization", (request as TokenAuth).token)

                // This check runs after the TokenAuth one, so a request implementing both ends up
                // with the Basic header.
                if (request is BasicAuth) {
                    val req = request as BasicAuth
                    val creds = Credentials.basic(req.clientId, req.clientSecret)
                    request.setHeader("Authorization", creds)
                }

                val httpRequest = request.buildRequest()
                return createClient().newCall(httpRequest).execute()
            }
        })
            .subscribeOn(Schedulers.io()).take(1)
    }

    fun <T> invoke(request: ApiRequest<out T>): Observable<T> {
        return execute(request).map(ResponseMapper(request))
    }

    /**
     * A non-success status or parse failure thrown here becomes an onError on the Observable that
     * invoke returns.
     */
    private class ResponseMapper<T>(private val request: ApiRequest<out T>) : Function<Response, T> {
        @Throws(Exception::class)
        override fun apply(response: Response): T {
            return request.parseResponse(response)
        }
    }
}
