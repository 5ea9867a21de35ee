/*
 * A playback row that plays a list of AudioClip segments one after another through one shared
 * AudioPlayer, and shows a play/pause button, elapsed and total time, and a percentage progress
 * bar. The button's tag holds the displayed PlaybackState and decides what a click does. The first
 * PENDING click makes this view the panel's holder and calls prepareDurations. That call probes
 * each audio length, fills in missing end times and filters the clips, then calls startPlayback.
 * startPlayback wires player events and time updates, and playNext moves itemIndex forward when a
 * segment's end time is reached. items, onError and audioPlayer must be set before the button is
 * clicked.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.ll100.bang_english.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.ui.common.testable.DisposableHelper
import com.ll100.leaf.ui.common.testable.TestPaperPageFragment2
import com.ll100.leaf.ui.student_errorbag.AudioClip
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormatter
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import kotterknife.bindView

internal class SpeakableResultView(context: Context) : LinearLayout(context) {

    lateinit var items: List<AudioClip>
    lateinit var onError: (Throwable) -> Unit
    lateinit var audioPlayer: AudioPlayer
    /**
     * Index into items of the segment playing now. It is reset to 0 when the list ends and when
     * this view takes over the panel.
     */
    var itemIndex: Int = 0
    /**
     * Becomes true only after prepareDurations has filled end times, so later PENDING clicks skip
     * probing.
     */
    var prepared: Boolean = false
    /**
     * Holds the current segment's subscriptions. It is replaced rather than cleared, because
     * RxJava disposes anything added to an already disposed CompositeDisposable.
     */
    var disposes = CompositeDisposable()

    val controlButton: ImageButton by bindView(R.id.homework_textable_control)
    val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
    val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_speakable_result, this)
    }

    fun bindPlaybackPanel(panel: TestPaperPageFragment2?) {
        // Clearing this makes the next play click probe durations again for the items now set.
        prepared = false
        updateProgress(0.0, 0.0)
        controlButton.setOnClickListener {
            // Only showPending, showPlaying and showPaused set this tag, so it always matches the
            // icon shown.
            when (controlButton.tag) {
                PlaybackState.PENDING -> {
                    panel?.panelHolder?.showPending() // 上一个在播放的状态，给一个等待播放的状态
                    panel?.panelHolder = this@SpeakableResultView // 当前视图成为新的控制器
                    panel?.panelHolder?.itemIndex = 0 // 重置本段的题目游标
                    panel?.audioControlPanelView?.resetPlayback() // 重置音频控制面板的状态
                    panel?.audioControlPanelView?.lastCell = this@SpeakableResultView // 更新音频播放的上一个对象
                    if (prepared) {
                        startPlayback()
                    } else {
                        prepareDurations()
                    }
                }
                PlaybackState.PLAYING -> audioPlayer.pause()
                PlaybackState.PAUSED -> audioPlayer.play()
                else -> {
                }
            }
        }

        showPending()
    }

    fun updateProgress(current: Double?, total: Double?) {
        // A null argument throws here. Example: current 30 and total 120 give progress 25. A total
        // under 1 truncates to 0, which takes the zero branch and avoids dividing by zero.
        currentTimeTextView.text = DateFormatter.formatDuration(current!!.toLong())
        totalTimeTextView.text = DateFormatter.formatDuration(total!!.toLong())
        if (total.toInt() > 0) {
            progressBar.progress = ((current / total) * 100).toInt()
        } else {
            progressBar.progress = 0
        }
    }

    fun prepareDurations() {
        // distinct makes each URL be probed once, even when several clips share it.
        val audios = items.map { it.audioUrl }.distinct()

        // 每取得一个音频的时长后再发出信号，依次准备下一个音频
        val readySignal = BehaviorSubject.createDefault(1)
        // zip pairs each URL with one readySignal value. The default 1 lets the first URL through
        // at once, and each later URL waits until the previous probe calls onNext, so probes run
        // one at a time.
        Observable.zip(Observable.fromIterable(audios), readySignal, BiFunction<String, Int, String> { url, _ -> url })
            .flatMap { url: String ->
                val player = AudioPlayer()
                player.prepareSource(Uri.parse(url)).map {
                    val duration = player.duration
                    // The probe player exists only to read the duration, so it is stopped straight
                    // away.
                    player.stop()
                    readySignal.onNext(1)
                    Pair(url, duration)
                }
            }
            .reduce(HashMap<String, Double>()) { result, pair ->
                result[pair.first] = pair.second
                result
            }
            .subscribe(Consumer<HashMap<String, Double>> {
                items.forEach { segment ->
                    if (segment.endTime == null) {
                        // Only clips without an end time get the full length of their audio file.
                        segment.endTime = it[segment.audioUrl]
                    }
                }
                // Completed clips of 3 seconds or less are dropped. If every clip is dropped,
                // startPlayback reports the error below.
                items = items.filter { it.duration > 3.0 || !it.completed }
                prepared = true

                startPlayback()
            }, Consumer<Throwable>(onError))
    }

    fun showPaused() {
        controlButton.tag = PlaybackState.PAUSED
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPending() {
        controlButton.tag = PlaybackState.PENDING
        updateProgress(0.0, 0.0)
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showPlaying() {
        controlButton.tag = PlaybackState.PLAYING
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    fun playNext() {
        disposes.dispose()
        disposes = CompositeDisposable()
        // Example: with 3 items and itemIndex 2, the test is 3 > 2, so playback stops and the row
        // returns to pending.
        if ((itemIndex + 1) > items.size - 1) {
            audioPlayer.stop()
            itemIndex = 0
            showPending()
        } else {
            itemIndex += 1
            startPlayback()
        }
    }

    fun startPlayback() {
        if (items.isEmpty()) {
            onError(LeafException("您尚未做答该题"))
            return
        }

        audioPlayer.stop()
        showPlaying()

        disposes.dispose()
        disposes = CompositeDisposable()

        val segment = items[itemIndex]
        val uri = Uri.parse(segment.audioUrl)

        // Both streams are published and connected only after the source is prepared, so their
        // subscribers attach before any event is delivered.
        val playbackEvents = PlayerEvents
            .observeEventsOf(audioPlayer, PlaybackState.PLAYING, PlaybackState.PAUSED, PlaybackState.ENDED)
            .publish()
        val timeUpdate = PlayerEvents
            .observeTimeUpdateUntilEnded(audioPlayer)
            .publish()

        // Each time tick checks the segment end and recomputes overall progress across all clips.
        disposes.add(timeUpdate.subscribe(Consumer<Double> {
            // 已经到了结束时间，播放下一段
            if (it >= segment.endTime!!) { playNext() }

            // 开始计算总进度，
            // - 首先循环到所有的片段
            // - 前面的片段全部按完整时长计算
            var current = it - segment.startTime
            // Earlier clips count at full duration. Example: clip durations 10 and 20, playing the
            // second at startTime+5, gives current 15.
            for (en in items) {
                if (en.id === segment.id) break
                current += en.duration
            }

            var total = 0.0
            // Example: clips spanning 10 and 20 seconds give a total of 30.
            for (en in items) {
                total += en.endTime!! - en.startTime
            }
            updateProgress(current, total)
        }, Consumer<Throwable> { }))

        // Maps player states to the button icon. A stream error falls back to pending.
        disposes.add(playbackEvents.subscribe(Consumer<PlaybackState> { event ->
            when (event) {
                PlaybackState.PLAYING -> showPlaying()
                PlaybackState.PAUSED -> showPaused()
                // 播放结束后按钮显示为等待状态，由用户再次点击播放
                PlaybackState.ENDED, PlaybackState.PENDING -> showPending()
                else -> {
                }
            }
        }, Consumer<Throwable> { showPending() }))

        showPlaying()

        // 音频准备好之后再连接事件流并开始播放
        DisposableHelper.intoDisposes(audioPlayer.prepareSource(uri).map { true }.doFinally(Action {
            // Runs after preparing either succeeds or fails.
            controlButton.isEnabled = true
        }).subscribe(Consumer<Boolean> {
            disposes.add(playbackEvents.connect())
            disposes.add(timeUpdate.connect())

            audioPlayer.play()
        }, Consumer<Throwable> {
            onError(it)
            // A failed prepare returns the button to pending, so the user can retry.
            showPending()
        }), disposes)
    }
}
