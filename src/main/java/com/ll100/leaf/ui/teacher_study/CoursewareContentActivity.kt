/*
 * Base screen for text coursewares. onReady reads the courseware from the bucket, wires the play
 * button and player events, then starts onRefresh, which calls the subclass's loadContent and
 * renders the HTML in the WebView. When a media URL comes back, prepareAudio shows the audio bar
 * and keeps the button disabled until the source is ready. The single AudioPlayer is paused in
 * onPause and stopped in onDestroy.
 */
package com.ll100.leaf.ui.teacher_study

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Teacher preview (and student self-study) of a text courseware (bucket "courseware"): its HTML content, with a play button
 * when it has a media file. Subclasses load the content by the courseware token.
 */
@VersionTag(R.layout.activity_teacher_courseware_content)
abstract class CoursewareContentActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * These views are looked up with findViewById on every access rather than held.
     */
    val swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
    val audioLayout: View get() = findViewById(R.id.courseware_audio_layout)
    val playButton: ImageButton get() = findViewById(R.id.courseware_audio_play)
    val audioTimeTextView: TextView get() = findViewById(R.id.courseware_audio_time)
    val webView: WebView get() = findViewById(R.id.courseware_webview)

    lateinit var courseware: Courseware
    /**
     * One player serves the activity's whole life; each refresh that returns a media URL prepares
     * a new source on it.
     */
    val audioPlayer = AudioPlayer()

    /**
     * Emits the content HTML and the media URL, if any.
     */
    abstract fun loadContent(token: String): Observable<Pair<String, String?>>

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        courseware = bucket.get<Any>("courseware") as Courseware
        setToolbarTitle(courseware.name)
        audioLayout.visibility = View.GONE

        playButton.setOnClickListener {
            if (audioPlayer.state == PlaybackState.PLAYING) {
                audioPlayer.pause()
            } else {
                audioPlayer.play()
            }
        }
        // The icon follows the player's reported state rather than the tap, so it changes whenever
        // the state does.
        PlayerEvents.observeEvents(audioPlayer).subscribe { state ->
            playButton.setImageResource(if (state == PlaybackState.PLAYING) R.drawable.audio_pause_simple else R.drawable.audio_start_simple)
        }
        PlayerEvents.observeTimeUpdate(audioPlayer).subscribe { position ->
            audioTimeTextView.text = "${formatSeconds(position)} / ${formatSeconds(audioPlayer.duration)}"
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing from code does not notify the refresh listener, which is why
        // onRefresh is called here directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        loadContent(courseware.token)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ (contentHtml, mediaUrl) ->
                    webView.loadDataWithBaseURL(null, contentHtml, "text/html", "utf-8", null)
                    // Content without media leaves the audio bar as it was.
                    if (mediaUrl != null) {
                        prepareAudio(mediaUrl)
                    }
                }, { showError(it) })
    }

    private fun prepareAudio(mediaUrl: String) {
        // Paused first so the previous source stops while the new one is being prepared.
        audioPlayer.pause()
        audioLayout.visibility = View.VISIBLE
        playButton.isEnabled = false
        audioPlayer.prepareSource(Uri.parse(mediaUrl)).subscribe({
            playButton.isEnabled = true
            // The time resets to zero against the new duration once the source is ready.
            audioTimeTextView.text = "${formatSeconds(0.0)} / ${formatSeconds(audioPlayer.duration)}"
        }, { showError(it) })
    }

    private fun formatSeconds(seconds: Double): String {
        val total = seconds.toInt()
        // Truncates to whole seconds, and minutes do not wrap into hours. For example, 3725.9 s
        // gives 62:05.
        return String.format("%02d:%02d", total / 60, total % 60)
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    override fun onDestroy() {
        audioPlayer.stop()
        super.onDestroy()
    }
}
