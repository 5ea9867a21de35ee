/*
 * Named record with a required creation time; the name may be null.
 */
package com.ll100.leaf.model

import java.util.Date

class Memo : BaseModel() {
    var name: String? = null
    lateinit var createdAt: Date
}
