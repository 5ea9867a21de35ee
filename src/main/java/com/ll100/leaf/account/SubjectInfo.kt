/*
 * Subject name with a flag for personal purchase, plus event properties.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class SubjectInfo : BaseModel(), HasEventProps {
    var allowPersonalPurchase: Boolean = false

    lateinit var name: String
    override var eventProps: MutableMap<String, Any> = hashMapOf()
}
