/*
 * Holds a clip's start, optional end and audio URL; duration throws while endTime is null.
 */
package com.ll100.leaf.ui.student_errorbag

class AudioClip(
        val id: Int,
        val startTime: Double,
        var endTime: Double?,
        val audioUrl: String,
        val completed: Boolean = true
) {
    val duration: Double
        get() = endTime!! - startTime
}
