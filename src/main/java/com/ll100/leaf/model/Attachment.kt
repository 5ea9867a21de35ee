/*
 * Model holding one attached file's URL, which stays null until set.
 */
package com.ll100.leaf.model

class Attachment : BaseModel() {
    var fileUrl: String? = null
}
