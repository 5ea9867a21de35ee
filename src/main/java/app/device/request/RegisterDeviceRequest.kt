/*
 * Describes the device registration call: a POST to devices/register that sends device details as
 * query parameters and authenticates with the client id and secret through BasicAuth. The response
 * is parsed as Device.
 */
package app.device.request

import com.ll100.small_coin.model.Device
import okhttp3.Request

internal class RegisterDeviceRequest : ApiRequest<Device>(), BasicAuth {
    override lateinit var clientId: String
    override lateinit var clientSecret: String

    /**
     * Must run before buildRequest, because url and both credentials are lateinit.
     */
    fun initCredentials(baseUrl: String, clientId: String, clientSecret: String): RegisterDeviceRequest {
        this.url = "$baseUrl/api/v1/devices/register"
        this.clientId = clientId
        this.clientSecret = clientSecret
        return this
    }

    /**
     * A null brand, model or OS version is sent as an empty value rather than dropped.
     */
    fun addBrand(brand: String?): RegisterDeviceRequest {
        addQueryParameter("brand", brand)
        return this
    }

    fun addModel(model: String?): RegisterDeviceRequest {
        addQueryParameter("model", model)
        return this
    }

    fun addOsVersion(osVersion: String?): RegisterDeviceRequest {
        addQueryParameter("os_version", osVersion)
        return this
    }

    fun addUid(uid: String): RegisterDeviceRequest {
        addQueryParameter("uid", uid)
        return this
    }

    /**
     * The os value is fixed, so callers pass nothing.
     */
    fun addOs(): RegisterDeviceRequest {
        addQueryParameter("os", "Android")
        return this
    }

    fun addAppVersion(appVersion: String): RegisterDeviceRequest {
        addQueryParameter("app_version", appVersion)
        return this
    }

    override fun buildRequest(): Request {
        return newRequestBuilder(url)
            .post(buildFormBody())
            .build()
    }
}
