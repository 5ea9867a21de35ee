// Stand-in for the app's backend (not served): the device service the app's version check uses
// (device registration, upgrade check, push topic subscription), on the same server as the API.
package leafserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** A published app release; [forced] releases make every older app upgrade. */
class Release(var version: String = "", var publishedOn: String = "", var changelogs: String = "", var downloadUrl: String = "", var forced: Boolean = false)

class Device(
    val brand: String?, val model: String?, val os: String?, val osVersion: String?, val uid: String?, val appVersion: String,
    val accessToken: String, var pusher: String? = null, var topics: List<String> = listOf(),
)

/** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). */
fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (d != 0) return d
    }
    return 0
}

private fun ServerState.device(c: Call): Device {
    val token = c.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    return devices.firstOrNull { it.accessToken == token } ?: throw HttpError(401, errorJson("invalid_token", "设备未注册"))
}

private fun deviceJson(d: Device) = JsonObject().apply {
    listOf("brand" to d.brand, "model" to d.model, "os" to d.os, "os_version" to d.osVersion, "uid" to d.uid,
        "app_version" to d.appVersion, "access_token" to d.accessToken, "pusher" to d.pusher).forEach { (k, v) -> addProperty(k, v) }
    add("topics", JsonArray().apply { d.topics.forEach { add(it) } })
}

fun deviceRoutes(r: Router, st: ServerState) {
    r.post("/api/v1/devices/register", Auth.CLIENT) { c ->
        val d = Device(c.param("brand"), c.param("model"), c.param("os"), c.param("os_version"), c.param("uid"),
            c.param("app_version").orEmpty(), st.randomToken())
        st.devices.add(d)
        jsonReply(deviceJson(d))
    }

    r.post("/api/v1/upgrade_info/check", Auth.NONE) { c ->
        val d = st.device(c)
        val newer = st.seed.releases.filter { compareVersions(it.version, d.appVersion) > 0 }
            .sortedWith { a, b -> compareVersions(b.version, a.version) }
        jsonReply(JsonObject().apply {
            add("new_releases", JsonArray().apply {
                newer.forEach { rel ->
                    add(JsonObject().apply {
                        addProperty("version", rel.version); addProperty("published_on", rel.publishedOn)
                        addProperty("changelogs", rel.changelogs); addProperty("download_url", rel.downloadUrl)
                    })
                }
            })
            addProperty("must_upgrade", newer.any { it.forced })
        })
    }

    r.patch("/api/v1/devices/my", Auth.NONE) { c ->
        val d = st.device(c)
        d.pusher = c.param("pusher")
        d.topics = c.params("topics[]")
        jsonReply(deviceJson(d))
    }
}
