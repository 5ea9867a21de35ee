/*
 * Wraps a list of attachments as Testable content.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Attachment

class AttachmentsContent(val attachments: List<Attachment>) : Testable
