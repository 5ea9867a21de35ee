/*
 * Holds one release's fields; reading a lateinit field before it is set throws.
 */
package com.ll100.small_coin.model

import java.util.Date

/**
 * One published app release as shown in the update dialog.
 */
class AppRelease {
    lateinit var version: String
    lateinit var publishedOn: Date
    lateinit var changelogs: String
    lateinit var downloadUrl: String
}
