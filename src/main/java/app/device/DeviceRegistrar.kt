/*
 * Registers the device once with client credentials, turns the returned Device into a token
 * string, and uses that token for topic subscription and update checks. state and subject form a
 * lifecycle: PENDING starts a request, REQUESTING and COMPLETED return the current ReplaySubject,
 * and a failure goes back to PENDING so the next call retries with a fresh subject. setCredentials
 * and setDeviceInfo must be called before registerDevice, because building the request reads their
 * lateinit fields.
 */
package app.device

import android.os.Build
import app.json.SyncStatus
import app.device.request.HttpExecutor
import app.device.request.RegisterDeviceRequest
import app.device.request.SubscribeRequest
import app.device.request.UpgradeCheckRequest
import com.ll100.small_coin.model.Device
import com.ll100.small_coin.model.ReleasePack
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.ReplaySubject

class DeviceRegistrar(private val baseUrl: String) {
    private val client = HttpExecutor()
    private lateinit var uid: String
    private lateinit var appVersion: String
    lateinit var clientId: String
    lateinit var clientSecret: String

    /**
     * registerDevice moves this between PENDING, REQUESTING and COMPLETED.
     */
    var state: SyncStatus = SyncStatus.PENDING
    /**
     * Replays the token to every subscriber, including ones that subscribe after registration has
     * finished.
     */
    var subject: ReplaySubject<String> = ReplaySubject.create()

    /**
     * Builds the Basic-auth registration call from the stored device fields and maps the returned
     * Device to its header string.
     */
    private fun requestRegisterDevice(): Observable<String> {
        return client.invoke(RegisterDeviceRequest().apply {
            initCredentials(baseUrl, this@DeviceRegistrar.clientId, this@DeviceRegistrar.clientSecret)
            addModel(Build.MODEL)
            addAppVersion(this@DeviceRegistrar.appVersion)
            addBrand(Build.BRAND)
            addOs()
            addOsVersion(Build.VERSION.RELEASE)
            addUid(this@DeviceRegistrar.uid)
        }).map(AuthHeaderMapper)
    }

    fun registerDevice(): Observable<String> {
        // A running or finished registration is shared through the replay subject
        if (state == SyncStatus.REQUESTING) {
            return subject
        }

        if (state == SyncStatus.COMPLETED) {
            return subject
        }

        // Reached only from PENDING, so a subject that already errored is replaced before the
        // retry.
        subject = ReplaySubject.create()

        state = SyncStatus.REQUESTING
        // subscribe starts the call at once. Results and errors reach callers through the subject,
        // and the empty error consumer keeps RxJava from sending the already-forwarded error to
        // its global handler.
        requestRegisterDevice()
            .doOnNext(object : Consumer<String> {
                override fun accept(t: String) {
                    state = SyncStatus.COMPLETED
                    subject.onNext(t)
                }
            })
            .doOnError(object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    state = SyncStatus.PENDING
                    subject.onError(t)
                }
            })
            .subscribe(Consumer<String> { }, Consumer<Throwable> { }, Action { subject.onComplete() })
        return subject
    }

    fun setCredentials(clientId: String, clientSecret: String) {
        this.clientSecret = clientSecret
        this.clientId = clientId
    }

    fun setDeviceInfo(appVersion: String, uid: String) {
        this.appVersion = appVersion
        this.uid = uid
    }

    /**
     * Waits for the shared token, so the update check runs only after registration succeeds. A
     * registration error ends this stream too.
     */
    fun checkUpdate(): Observable<ReleasePack> {
        return registerDevice()
            .flatMap { token -> checkUpdate(token) }
    }

    fun subscribeTopics(pusher: String, topics: List<String>): Observable<Device> {
        return registerDevice()
            .flatMap { token -> subscribeTopicsWithToken(pusher, topics, token) }
    }

    fun subscribeTopicsWithToken(pusher: String, topics: List<String>, token: String): Observable<Device> {
        return client.invoke(SubscribeRequest().apply {
            configureWithToken(baseUrl, token)
            setPusher(pusher)
            addTopics(topics)
        })
    }

    fun checkUpdate(token: String): Observable<ReleasePack> {
        return client.invoke(UpgradeCheckRequest().apply {
            initWithToken(baseUrl, token)
        })
    }

    /**
     * HttpExecutor later sends the resulting string unchanged as the Authorization header of token
     * requests.
     */
    private object AuthHeaderMapper : Function<Device, String> {
        @Throws(Exception::class)
        override fun apply(device: Device): String {
            return device.httpAuthorizationHeader()
        }
    }
}
