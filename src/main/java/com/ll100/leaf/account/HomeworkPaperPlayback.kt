/*
 * Tracks playback progress for a homework paper. The finished flag stays null until it is set.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class HomeworkPaperPlayback : BaseModel() {

    var homeworkPaperId: Long = 0
    var playedTime: Double = 0.toDouble()
    var finished: Boolean? = null
}
