/*
 * Holds one attachment's file URL, which throws if read before it is assigned.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class AttachmentFile(): BaseModel() {

  lateinit var fileUrl: String
}
