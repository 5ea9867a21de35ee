/*
 * Declares only the states; nothing here moves a value from one to the next.
 */
package app.json

/**
 * Progress of a one-time background registration: PENDING (may start), REQUESTING (in flight),
 * COMPLETED (result cached).
 */
enum class SyncStatus {
    PENDING, REQUESTING, COMPLETED
}
