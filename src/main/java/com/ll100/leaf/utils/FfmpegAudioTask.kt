/*
 * Builds an ffmpeg command that reads raw signed 16-bit little-endian PCM from sourceFilePath and
 * writes targetFilePath, then runs it inside an Observable. The channel count, sample rate,
 * bitrate and paths are inherited from AudioConversionConfig. FfmpegResponseHandler turns the
 * process result into onNext and onComplete, or into onError.
 */
package com.ll100.leaf.utils

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException

class FfmpegAudioTask(val ffmpeg: FFmpeg) : AudioConversionConfig() {
    private val commandArgs: ArrayList<String>
        /**
         * Rebuilt on every read, so it uses the config values current at that moment.
         */
        private get() {
            val commandArgs = ArrayList<String>()
            commandArgs.add("-y")
            // Format
            commandArgs.add("-ac")
            // -ac, -f and -ar come before -i, so they describe the raw input rather than the
            // output.
            commandArgs.add(channelCount.toString())
            commandArgs.add("-f")
            commandArgs.add("s16le")
            commandArgs.add("-ar")
            commandArgs.add(sampleRate.toString())
            // Input
            commandArgs.add("-i")
            commandArgs.add(sourceFilePath)
            // Because -b:a comes after the input, it sets the bitrate of the encoded output.
            commandArgs.add("-b:a")
            commandArgs.add(bitrate.toString())
            // Output
            commandArgs.add(targetFilePath)
            return commandArgs
        }

    override fun convert(): io.reactivex.Observable<Any> {
        return io.reactivex.Observable.create(io.reactivex.ObservableOnSubscribe<Any> { subscriber ->
            val commandArgs = commandArgs
            try {
                ffmpeg.execute(commandArgs.toTypedArray(), FfmpegResponseHandler(subscriber))
            } catch (e: FFmpegCommandAlreadyRunningException) {
                subscriber.onError(e)
            }
        })
    }
}
