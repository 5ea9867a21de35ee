/*
 * Collects a URL, query parameters and headers for one HTTP call and turns them into an OkHttp
 * Request.Builder. Subclasses set url, add parameters, and choose the HTTP method in buildRequest.
 */
package app.device.request

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import java.util.LinkedList

abstract class BaseRequest {
    /**
     * Keeps insertion order and duplicates, so a repeated key such as topics[] becomes one query
     * entry per value.
     */
    private val queryParams = LinkedList<Pair<String, String>>()
    /**
     * Starts with an Accept header so every request asks for JSON.
     */
    private val headers = LinkedList<Pair<String, String>>().apply {
        add(Pair("Accept", "application/json"))
    }
    lateinit var url: String

    fun setHeader(key: String, value: String?) {
        // Matching is exact and case-sensitive, so a second Authorization value replaces the first
        // instead of adding another.
        val seekIndex = headers.indexOfFirst { it.first == key }
        if (seekIndex != -1) {
            headers[seekIndex] = Pair(key, value ?: "")
        } else {
            headers.add(Pair(key, value ?: ""))
        }
    }

    fun addQueryParameter(key: String, value: String?) {
        queryParams.add(Pair(key, value ?: ""))
    }

    protected fun newRequestBuilder(url: String): Request.Builder {
        val httpUrl = HttpUrl.parse(url)
        val urlBuilder: HttpUrl.Builder? = httpUrl?.newBuilder()

        // Parameters are appended in the order they were added. For example, a pusher followed by
        // two topics gives pusher, topics[], topics[].
        for (param in queryParams) {
            val key = param.first
            val value = param.second
            urlBuilder?.let { it ->
                it.addQueryParameter(key, value)
            }
        }

        val builder = Request.Builder()
            .url(urlBuilder?.build().toString())

        if (headers.isNotEmpty()) {
            for(header in headers) {
                val key = header.first
                val value = header.second
                builder.addHeader(key, value)
            }
        }

        return builder
    }

    // Parameters travel in the query string, so the form body stays empty
    protected fun buildFormBody(): RequestBody {
        return FormBody.Builder().build()
    }

    abstract fun buildRequest(): Request
}
