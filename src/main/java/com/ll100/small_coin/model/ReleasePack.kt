/*
 * Upgrade answer whose defaults, an empty list and false, apply when the fields are not set.
 */
package com.ll100.small_coin.model

/**
 * Answer of the upgrade check: the releases newer than the running app, newest first, and whether
 * upgrading is required.
 */
class ReleasePack {
    var newReleases: List<AppRelease> = listOf()
    var mustUpgrade: Boolean = false
}
