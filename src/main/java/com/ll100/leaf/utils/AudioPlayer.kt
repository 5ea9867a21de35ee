/*
 * Wraps an Android MediaPlayer for one audio source and reports its lifecycle through two Rx
 * subjects. eventSubject carries PlaybackState changes, and timeUpdateSubject carries the position
 * in seconds. prepareSource must run before play: it creates the player, waits one second, then
 * prepares it asynchronously and emits once PREPARED has been posted. play starts a 100 ms ticker
 * that polls the position, and pause and completion dispose it. stop releases the player and
 * builds a fresh one with new subjects, so callers must subscribe again after stop.
 */
package com.ll100.leaf.utils

import android.media.MediaPlayer
import android.net.Uri
import com.crashlytics.android.Crashlytics
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class AudioPlayer {

    var duration: Double = 0.0
    var position: Double = 0.0

    var state = PlaybackState.PENDING

    var eventSubject = PublishSubject.create<PlaybackState>(); private set
    var timeUpdateSubject = PublishSubject.create<Double>(); private set

    var player: MediaPlayer? = null; private set
    private var progressDisposable: Disposable? = null

    var audioUrl: String = ""; private set
    private var onPlayCallback: (() -> Unit)? = null

    // Publishes the current playback position in seconds every 100 ms
    private fun createProgressTicker(): Disposable {
        return Observable.interval(0, 100, TimeUnit.MILLISECONDS).subscribe {
            // currentPosition is in milliseconds, so 2500 becomes 2.5 seconds.
            position = player!!.currentPosition.toDouble() / 1000
            timeUpdateSubject.onNext(position)
        }
    }

    fun handleCompletion() {
        if (progressDisposable != null) {
            progressDisposable!!.dispose()
            // Sends the full length as a final time update, so listeners end exactly at the
            // track's duration rather than at the last 100 ms sample.
            val duration = player!!.duration.toDouble() / 1000
            timeUpdateSubject.onNext(duration)
        }
        postEvent(PlaybackState.ENDED)
    }

    fun pause() {
        player?.let {
            if (it.isPlaying) {
                it.pause()
                postEvent(PlaybackState.PAUSED)
            }
        }

        if (progressDisposable != null) {
            progressDisposable!!.dispose()
            progressDisposable = null
        }
    }

    fun play() {
        player?.let {
            if (!it.isPlaying) {
                it.start()
                postEvent(PlaybackState.PLAYING)

                // handleCompletion disposes the ticker without clearing it, so a disposed ticker
                // is replaced here; pause and stop set it to null, which the run branch handles.
                progressDisposable?.let {
                    if (it.isDisposed) {
                        progressDisposable = createProgressTicker()
                    }
                } ?: run {
                    progressDisposable = createProgressTicker()
                }

                onPlayCallback?.let { it() }
            }
        }
    }

    fun stop() {
        progressDisposable?.dispose()
        player?.let {
            it.stop()
            it.reset()
            it.release()
        }

        player = null
        progressDisposable = null

        recreatePlayer()
    }

    fun recreatePlayer() {
        state = PlaybackState.PENDING
        player = MediaPlayer()
        // New subjects are needed because onPlayerError ends eventSubject with onError, after
        // which it can emit nothing; old subscribers stay attached to the old subjects.
        eventSubject = PublishSubject.create<PlaybackState>()
        timeUpdateSubject = PublishSubject.create<Double>()
    }

    fun rewind() {
        player?.let {
            // Returns to the start without posting an event, so state keeps its previous value.
            it.pause()
            it.seekTo(0)
        }
    }

    fun postEvent(playerEvent: PlaybackState) {
        state = playerEvent
        eventSubject.onNext(playerEvent)
    }

    fun setOnPlayCallback(callback: (() -> Unit)?) {
        onPlayCallback = callback
    }

    fun prepareSource(uri: Uri?): Observable<Any> {
        return uri?.let {
            audioUrl = uri.toString()
            player = MediaPlayer()
            player!!.setOnCompletionListener { handleCompletion() }
            player!!.setOnErrorListener { _, errorCode, extraCode -> onPlayerError(errorCode, extraCode) }
            // The one-second delay runs before setDataSource. The prepared listener is set before
            // prepareAsync, so the callback cannot be missed, and the single emission is delivered
            // on the main thread.
            return Observable.timer(1, TimeUnit.SECONDS)
                .flatMap { Observable.create<Any> { subscriber ->
                    player!!.setOnPreparedListener {
                        duration = player!!.duration.toDouble() / 1000
                        postEvent(PlaybackState.PREPARED)
                        subscriber.onNext(1)
                        subscriber.onComplete()
                    }

                    player!!.setDataSource(audioUrl)
                    player!!.prepareAsync()
                }}
                .observeOn(AndroidSchedulers.mainThread())
        } ?: Observable.error(AudioPlayerException("未找到音频文件, 无法播放"))
    }

    fun onPlayerError(errorCode: Int, extraCoder: Int): Boolean {
        progressDisposable?.dispose()
        val ex = AudioPlayerException("无法继续播放音频, ErrorCode:$errorCode, " +
            "ExtraCode:$extraCoder")
        eventSubject.onError(ex)
        Crashlytics.logException(ex)
        // Returning true tells MediaPlayer the error was handled, so it does not also invoke the
        // completion listener.
        return true
    }

    fun seekTo(seconds: Double?) {
        // Converts seconds to milliseconds, so 1.25 becomes 1250; any remainder below a
        // millisecond is truncated.
        player!!.seekTo((seconds!! * 1000).toInt())
    }
}
