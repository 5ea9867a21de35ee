/*
 * Describes a named material whose unit, content, audio link and content link may each be null.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Material : BaseModel() {

    var unitId: Long? = null


    lateinit var name: String

    var content: String? = null

    var audioUrl: String? = null

    var contentUrl: String? = null
}
