/*
 * Holds the file paths and audio parameters that a subclass's convert() reads.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable

abstract class AudioConversionConfig {
    lateinit var sourceFilePath: String
    lateinit var targetFilePath: String

    var bitrate = 16000
    var channelCount = 1
    var sampleRate = 22000

    abstract fun convert(): Observable<Any>
}
