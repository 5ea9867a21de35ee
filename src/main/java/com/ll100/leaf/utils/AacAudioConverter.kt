/*
 * Encodes a raw PCM file into AAC-LC audio in an MPEG-4 container using the platform MediaCodec
 * encoder and MediaMuxer. convert() creates and configures both right away and returns an error
 * Observable if that fails. Reading, encoding and muxing run only when the returned Observable is
 * subscribed. encodeStream alternates between feeding codec input buffers from the stream and
 * draining encoded output into the muxer, until the codec reports end of stream. The codec and
 * muxer fields are shared between convert() and the subscription body, which releases both on
 * success and on failure.
 */
package com.ll100.leaf.utils

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class AacAudioConverter : AudioConversionConfig() {
    /**
     * Assigned in convert() before the Observable is returned; reading these fields earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaCodec: MediaCodec
    lateinit var mediaMuxer: MediaMuxer

    @SuppressLint("NewApi")
    override fun convert(): Observable<Any> {
        try {
            val outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, bitrate, channelCount)
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate)
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            mediaCodec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

            File(targetFilePath).createNewFile()
            mediaMuxer = MediaMuxer(targetFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            return Observable.error<Any>(RuntimeException("音频转换失败！", e))
        }

        return Observable.create(ObservableOnSubscribe<Any> { subscriber ->
            try {
                val inputStream = FileInputStream(sourceFilePath)

                // Returns only after the codec has emitted its end-of-stream buffer, so the stops
                // below follow a fully written track.
                encodeStream(mediaCodec, mediaMuxer, inputStream, bitrate)

                inputStream.close()
                // Stop runs only on success; the finally block releases both objects on either
                // path.
                mediaCodec.stop()
                mediaMuxer.stop()

                // A single 0 only signals success; there is no payload.
                subscriber.onNext(0)
                subscriber.onComplete()
            } catch (e: Exception) {
                subscriber.onError(RuntimeException("音频转换失败！", e))
            } finally {
                mediaCodec.release()
                mediaMuxer.release()
            }
        })
    }

    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    private fun encodeStream(codec: MediaCodec, muxer: MediaMuxer, stream: InputStream, sampleRate: Int) {
        // Holds sampleRate * 2 bytes; with the 16000 that convert() passes in, that is 32000
        // bytes.
        val buffer = ByteArray(sampleRate * 2)
        var sawInputEos = false
        var presentationTimeUs = 0L
        var finished = false
        var totalBytesRead = 0
        var writeIndex = 0

        codec.start()
        val info = MediaCodec.BufferInfo()
        val inputBuffers = codec.getInputBuffers()
        val outputBuffers = codec.getOutputBuffers()

        while (!finished) {
            // Queue PCM input until no input buffer is free, the stream ends or this round's byte budget is used up
            var inputBufIndex = 0
            var queuedBytes = 0
            // The byte budget is sampleRate * 50, which is 800000 at 16000. It is checked before
            // each read, so a round can overshoot it by one chunk. An INFO_TRY_AGAIN_LATER after
            // the 5000 µs wait also ends the round and moves on to draining.
            while (!sawInputEos && inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && queuedBytes <= sampleRate * 5 * 10) {
                inputBufIndex = codec.dequeueInputBuffer(5000)
                if (inputBufIndex >= 0) {
                    val dstBuf = inputBuffers[inputBufIndex]

                    dstBuf.clear()
                    val sampleSize = stream.read(buffer, 0, dstBuf.limit())
                    if (sampleSize == -1) {
                        // An empty buffer at the current timestamp marks the end of the stream;
                        // the loop ends once the codec hands back its end-of-stream output.
                        codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        sawInputEos = true
                    } else {
                        totalBytesRead += sampleSize
                        dstBuf.put(buffer, 0, sampleSize)
                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0)
                        // Timestamp for the next chunk, counting 2 bytes per sample from the total
                        // read so far: after 32000 bytes at rate 16000 it is 1000000 µs.
                        presentationTimeUs = 1000000L * (totalBytesRead / 2) / sampleRate
                        queuedBytes += sampleSize
                    }
                }
            }

            // Drain encoded output into the muxer until the codec has nothing more ready
            var outputBufIndex = 0
            while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputBufIndex = codec.dequeueOutputBuffer(info, 5000)
                if (outputBufIndex >= 0) {
                    val encodedData = outputBuffers[outputBufIndex]
                    encodedData.position(info.offset)
                    encodedData.limit(info.offset + info.size)

                    // Codec config data is released without writing, because the muxer takes it
                    // from the output format passed to addTrack.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 && info.size != 0) {
                        codec.releaseOutputBuffer(outputBufIndex, false)
                    } else {
                        if (info.size != 0) {
                            muxer.writeSampleData(writeIndex, outputBuffers[outputBufIndex], info)
                        }
                        codec.releaseOutputBuffer(outputBufIndex, false)
                    }
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        finished = true
                        break
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer is started only here, so samples can be written only after the
                    // codec has reported its output format.
                    writeIndex = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                }
            }
        }
    }
}
