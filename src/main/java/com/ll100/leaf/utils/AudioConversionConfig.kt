package com.ll100.leaf.utils

import d.a.e_2

abstract class AudioConversionConfig {
    lateinit var sourceFilePath: String
    lateinit var targetFilePath: String

    /**
     * Defaults describe 16-bit mono audio; AacAudioConverter uses bitrate as the PCM sample rate.
     */
    var bitrate = 16000
    var channelCount = 1
    var sampleRate = 22000

    abstract fun convert(): e_2<Any>
}
