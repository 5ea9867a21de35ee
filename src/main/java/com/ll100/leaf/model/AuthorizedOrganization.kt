/*
 * Holds an organization's name, authcode, region list and personal-purchase flag.
 */
package com.ll100.leaf.model

class AuthorizedOrganization : BaseModel() {
    lateinit var name: String
    lateinit var authcode: String
    var region: List<String> = arrayListOf()
    var allowPersonalPurchase: Boolean = false
}
