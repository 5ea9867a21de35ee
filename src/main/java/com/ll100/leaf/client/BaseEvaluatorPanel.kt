/*
 * Collects the parts of an HTTP request (endpoint template, placeholder values, query parameters,
 * headers, form fields and file parts) and turns them into an OkHttp request. Subclasses set
 * endpoint, fill interpolations and the lists, and then their buildRequest calls
 * buildRequestBuilder for the URL and headers. Requests with a body also call buildRequestBody.
 * resolveUrl expands the endpoint template before the query pairs are appended. buildRequestBody
 * picks a form or multipart body depending on whether any file part was added. Every list only
 * grows, except headers, where setHeader replaces an entry by name, so one instance describes one
 * request.
 */
package com.ll100.leaf.client

import com.damnhandy.uri.template.UriTemplate
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.util.LinkedList
import java.util.Locale

abstract class BaseEvaluatorPanel {
    /**
     * Must be assigned before buildRequest runs; reading a lateinit property that was never set
     * throws UninitializedPropertyAccessException.
     */
    lateinit var endpoint: String
    // Callers write setEndpoint("..."); the JVM name keeps it apart from the property's setter.
    @JvmName("assignEndpoint")
    fun setEndpoint(endpoint: String) { this.endpoint = endpoint }
    /**
     * Values for the endpoint's placeholders, keyed by the name inside the braces; e.g. key
     * "clazz" fills "{clazz}".
     */
    val interpolations: MutableMap<String, Any?> = HashMap()
    /**
     * Kept as ordered pairs rather than a map so one name can repeat, as with "without_id[]"
     * entries; a null value is stored as an empty string.
     */
    private var queryParams: MutableList<Pair<String, String>> = LinkedList()
    private var headers: MutableList<Pair<String, String>> = LinkedList()
    private var formFields: MutableList<Pair<String, String>> = LinkedList()
    /**
     * Each entry maps a field name to a (file name, body) pair; a single entry is enough to switch
     * buildRequestBody to multipart.
     */
    private var multipartParts: MutableList<Pair<String, Pair<String, RequestBody>>> = LinkedList()

    init {
        // Every request asks for JSON unless setHeader later replaces this entry.
        headers.add(Pair("Accept", "application/json"))
    }

    // Expands "{...}" placeholders from interpolations; absolute endpoints are used as they are.
    private fun resolveUrl(baseUrl: String): String {
        var path = endpoint
        
        // Only templated endpoints go through UriTemplate; e.g. "/v2/clazzes/{clazz}" with clazz =
        // 5 becomes "/v2/clazzes/5".
        if (path.contains("{")) {
            val template = UriTemplate.fromTemplate(path)
            path = template.set(interpolations).expand()
        }
        
        // An endpoint with a scheme is returned whole; otherwise baseUrl is prefixed with no
        // separator added, so a baseUrl without a trailing slash needs an endpoint starting with
        // "/".
        return if (path.contains("://")) path else "" + baseUrl + path
    }

    private fun buildMultipartBodyBuilder(): MultipartBody.Builder {
        val bodyBuilder = MultipartBody.Builder()
        
        // Plain fields come first as text parts, then file parts in the order they were added.
        for ((fieldName, value) in formFields) {
            bodyBuilder.addFormDataPart(fieldName, value)
        }
        
        for ((fieldName, filePair) in multipartParts) {
            val (fileName, fileBody) = filePair
            bodyBuilder.addFormDataPart(fieldName, fileName, fileBody)
        }
        
        return bodyBuilder
    }

    protected fun addQueryParam(name: String, value: String?) {
        // A null value is sent as an empty value, so the parameter name still appears in the
        // query.
        queryParams.add(Pair(name, value ?: ""))
    }

    protected fun addQueryParam(name: String, value: Int?) {
        // toString on a null value yields the text "null", which is what gets stored.
        addQueryParam(name, value.toString())
    }

    protected fun addQueryParam(name: String, value: Long?) {
        addQueryParam(name, value.toString())
    }

    protected fun addQueryParam(name: String, value: Double?) {
        addQueryParam(name, value.toString())
    }

    protected fun addQueryParam(name: String, dateTime: DateTime) {
        // Printed in full ISO 8601 form with milliseconds and the DateTime's own offset.
        addQueryParam(name, ISODateTimeFormat.dateTime().print(dateTime))
    }

    protected fun addQueryParam(name: String, value: Boolean?) {
        // Sent as "1" or "0"; value must not be null, since !! throws NullPointerException.
        if (value!!) {
            addQueryParam(name, "1")
        } else {
            addQueryParam(name, "0")
        }
    }

    fun addFormField(name: String, dateTime: DateTime) {
        val formatter = ISODateTimeFormat.dateTime()
        addFormField(name, formatter.print(dateTime))
    }

    protected fun buildRequestBuilder(baseUrl: String): Request.Builder {
        val urlString = resolveUrl(baseUrl)
        // The HttpUrl builder percent-encodes each query name and value and appends them after any
        // query already present in the resolved URL.
        val httpUrl = HttpUrl.parse(urlString)
        val urlBuilder = httpUrl?.newBuilder()
        
        for ((paramName, paramValue) in queryParams) {
            urlBuilder?.addQueryParameter(paramName, paramValue)
        }
        
        val finalUrl = urlBuilder?.build()
        val requestBuilder = Request.Builder()
        requestBuilder.url(finalUrl.toString())
        
        if (headers.isNotEmpty()) {
            // addHeader keeps duplicates, so a name added twice to the list is sent twice;
            // setHeader is the way to replace an entry.
            for ((headerName, headerValue) in headers) {
                requestBuilder.addHeader(headerName, headerValue)
            }
        }
        
        return requestBuilder
    }

    fun addFormField(name: String, value: String?) {
        // A null value is stored as an empty string, so the field is still sent.
        formFields.add(Pair(name, value ?: ""))
    }

    fun addFormField(name: String, value: Int?) {
        addFormField(name, value.toString())
    }

    fun addFormField(name: String, value: Long?) {
        addFormField(name, value.toString())
    }

    fun addFormField(name: String, value: Double?) {
        addFormField(name, value.toString())
    }

    fun addFormField(name: String, value: Boolean?) {
        if (value!!) {
            addFormField(name, "1")
        } else {
            addFormField(name, "0")
        }
    }

    fun addMultipartPart(type: String, value: Pair<String, RequestBody>) {
        multipartParts.add(Pair(type, value))
    }

    /**
     * Url-encoded body in insertion order; with no fields it is an empty body.
     */
    private fun buildFormBody(): FormBody {
        val formBuilder = FormBody.Builder()
        
        for ((fieldName, value) in formFields) {
            formBuilder.add(fieldName, value)
        }
        
        return formBuilder.build()
    }

    /**
     * One entry per header name, lowercased with the default locale, holding the last value as
     * Headers.get returns it; other values of a repeated header are not kept.
     */
    protected fun headersToMap(headers: Headers): HashMap<String, String> {
        val headerMap = HashMap<String, String>()
        
        for (name in headers.names()) {
            val lowerName = name.lowercase(Locale.getDefault())
            val value = headers.get(name)
            headerMap[lowerName] = value ?: ""
        }
        
        return headerMap
    }

    protected fun buildRequestBody(): RequestBody {
        val requestBody: RequestBody
        
        // Any file part makes the whole body multipart, with form fields as text parts; otherwise
        // only the form fields are sent, url-encoded.
        if (multipartParts.isEmpty()) {
            val formBody = buildFormBody()
            requestBody = formBody
        } else {
            val multipartBuilder = buildMultipartBodyBuilder()
            requestBody = multipartBuilder.build()
        }
        
        return requestBody
    }

    // Replaces the first header with the same name, or appends a new one.
    fun setHeader(name: String, value: String?) {
        // Name match is exact and case-sensitive, so setHeader("accept", ...) appends a second
        // entry next to "Accept" instead of replacing it.
        var existingIndex = -1
        val headerIterator = headers.iterator()
        var currentIndex = 0
        
        while (headerIterator.hasNext()) {
            val (existingName, _) = headerIterator.next()
            if (name == existingName) {
                existingIndex = currentIndex
                break
            }
            currentIndex++
        }
        
        if (existingIndex != -1) {
            headers[existingIndex] = Pair(name, value ?: "")
        } else {
            headers.add(Pair(name, value ?: ""))
        }
    }

    /**
     * Implementations choose the HTTP method; the shared builders above supply the URL, headers
     * and body.
     */
    abstract fun buildRequest(baseUrl: String): Request

    companion object {
        /**
         * Shared by all instances; getUnprocessableEntityCode exposes it read-only.
         */
        private var unprocessableEntityCode = 422

        fun getUnprocessableEntityCode(): Int {
            return unprocessableEntityCode
        }
    }
}
