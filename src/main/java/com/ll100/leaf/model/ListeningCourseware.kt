/*
 * Models a listening courseware with optional content, audio and text-feature flags, and reports
 * it as event properties.
 */
package com.ll100.leaf.model

class ListeningCourseware : BaseModel(), EventTrackable {
    lateinit var name: String
    var content: String? = null
    var contentUrl: String? = null
    var unitId: Long? = null
    var speechTextEnabled: Boolean? = null
    var repeatTextEnabled: Boolean? = null
    var audioUrl: String? = null

    val code: String
        get() {
            // Derived from id, so id 42 gives "UT42".
            return String.format("UT%d", id)
        }

    /**
     * Reads name, which is lateinit and must be set first.
     */
    override fun eventProps(): Map<String, Any>? {
        return mutableMapOf("课件名称" to name, "课件编号" to code, "课件类型" to "课本听力")
    }
}
