/*
 * Sends a token-authenticated PATCH to devices/my that sets the pusher and topic list, and parses
 * the reply as Device.
 */
package app.device.request

import com.ll100.small_coin.model.Device
import okhttp3.Request

internal class SubscribeRequest : ApiRequest<Device>(), TokenAuth {
    override lateinit var token: String

    fun configureWithToken(baseUrl: String, token: String) {
        this.token = token
        this.url = "$baseUrl/api/v1/devices/my"
    }

    fun setPusher(pusher: String) {
        addQueryParameter("pusher", pusher)
    }

    /**
     * Each topic repeats the topics[] key. An empty list adds no topic parameter at all.
     */
    fun addTopics(topics: List<String>) {
        for (topic in topics) {
            addQueryParameter("topics[]", topic)
        }
    }

    override fun buildRequest(): Request {
        return newRequestBuilder(url)
            .patch(buildFormBody())
            .build()
    }
}
