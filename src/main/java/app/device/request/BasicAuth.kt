/*
 * Marks requests that HttpExecutor signs with an HTTP Basic Authorization header.
 */
package app.device.request

internal interface BasicAuth {
    val clientId: String
    val clientSecret: String
}
