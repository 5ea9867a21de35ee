/*
 * Base for typed API calls. It learns its result type from the subclass's type argument, fails on
 * any non-success status, and otherwise turns the OkHttp response body into that type with Gson.
 */
package app.device.request

import com.ll100.leaf.utils.GsonUtils
import java.lang.reflect.Type
import okhttp3.Response

abstract class ApiRequest<T> : BaseRequest() {
    private val responseType: Type

    /**
     * resolveTypeArgument returns null when no superclass carries type arguments, and the !! then
     * makes construction throw.
     */
    init {
        // The response type is the concrete subclass's type argument
        responseType = TypeArgumentResolver.resolveTypeArgument<T>(this, 0)!!
    }

    /**
     * Closing the body in finally releases the connection even if reading throws.
     */
    fun readBody(response: Response): String {
        try {
            return response.body()?.string() ?: ""
        } finally {
            response.body()?.close()
        }
    }

    @Throws(Exception::class)
    open fun parseResponse(response: Response): T {
        // isSuccessful means a 2xx code. Any other status throws before the body is parsed.
        if (!response.isSuccessful) {
            throwResponseError(response)
        }

        return convertResponse(response)
    }

    @Throws(Exception::class)
    private fun throwResponseError(response: Response): T {
        throw Exception("")
    }

    @Throws(Exception::class)
    protected open fun convertResponse(response: Response): T {
        val body = readBody(response)
        return GsonUtils.fromJson(body, responseType)
    }

}
