/*
 * Asks the server for release information with a token-authenticated POST to upgrade_info/check
 * and parses the reply as ReleasePack. initWithToken must run before buildRequest.
 */
package app.device.request

import com.ll100.small_coin.model.ReleasePack
import okhttp3.Request

internal class UpgradeCheckRequest : ApiRequest<ReleasePack>(), TokenAuth {
    override lateinit var token: String

    fun initWithToken(baseUrl: String, token: String): UpgradeCheckRequest {
        this.url = "$baseUrl/api/v1/upgrade_info/check"
        this.token = token
        return this
    }

    override fun buildRequest(): Request {
        return newRequestBuilder(url)
            .post(buildFormBody())
            .build()
    }
}
