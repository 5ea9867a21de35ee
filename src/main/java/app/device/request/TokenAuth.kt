/*
 * Marks requests whose token HttpExecutor sends as-is in the Authorization header.
 */
package app.device.request

internal interface TokenAuth {
    val token: String
}
