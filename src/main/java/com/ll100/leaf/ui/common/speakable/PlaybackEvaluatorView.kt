/*
 * Shows the panel for reviewing a finished recording before upload. It waits for the view model's
 * entries, then lets the user upload them or play the recording back. The right button's tag holds
 * the playback state. onEnded, onPlaying and onPaused each set that tag together with the matching
 * texts, so a tap picks play, pause or resume.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import com.ll100.bang_english.R
import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.utils.PlaybackState

class PlaybackEvaluatorView(context: Context) : BaseSpeakablePanel(context) {
    private var player: SpeakablePlayer? = null

    override fun setup(viewModel: SpeakableViewModel) {
        super.setup(viewModel)
        // Upload stays disabled until the entries load, and onEnded is what enables it.
        evaluatorControlButton.isEnabled = false
        evaluatorControlButton.background = ContextCompat.getDrawable(context, R.drawable.player_control_upload_inverse)
        setButtonText(evaluatorLeftButton, "重新跟读")
        evaluatorPrompt.text = "正在处理音频请稍等..."

        viewModel.loadEntries().subscribe({ entries ->
            bindControls(viewModel, entries)
        }, { error ->
            showError(error.message)
        })

        setButtonAction(evaluatorLeftButton, { viewModel.release() })
    }

    private fun bindControls(viewModel: SpeakableViewModel, entries: List<AudioRecord>) {
        onEnded()

        setButtonAction(evaluatorControlButton, {
            viewModel.upload(entries)
                .subscribe({ }, { })
        })

        setButtonAction(evaluatorRightButton, {
            // A tap acts on the current tag, and player is non-null in the PLAYING and PAUSED
            // branches because only a player's playback events set those tags.
            when (evaluatorRightButton.tag) {
                PlaybackState.ENDED -> play(viewModel, entries)
                PlaybackState.PLAYING -> player!!.pause()
                PlaybackState.PAUSED -> player!!.resume()
            }
        })
    }

    private fun onEnded() {
        evaluatorPrompt.text = "上传跟读录音"
        evaluatorProgress.setProgress(0)
        evaluatorCount.text = ""
        evaluatorControlButton.isEnabled = true
        evaluatorRightButton.tag = PlaybackState.ENDED
        setButtonText(evaluatorRightButton, "播放录音")
    }

    private fun onPlaying() {
        evaluatorRightButton.tag = PlaybackState.PLAYING
        evaluatorRightButton.text = "暂停播放"
        evaluatorPrompt.text = "正在播放录音"
    }

    fun play(viewModel: SpeakableViewModel, entries: List<AudioRecord>) {
        val soundUri = Uri.fromFile(viewModel.score!!.cachedRecordFile)
        // Each play builds a new player and new subscriptions from the cached record file,
        // replacing the earlier player.
        player = viewModel.createPlayer(entries, soundUri)
        // The bar shows volume divided by the player's current time, times 100.
        player!!.volumes().subscribe({ volume -> evaluatorProgress.setProgress((volume!! / player!!.currentTime()!! * 100).toInt()) })
        // Both an error and completion of the progress stream reset the panel through onEnded.
        player!!.progress()
                .subscribe({ index -> updateCount(index, entries) }, { onEnded() }, { onEnded() })
        player!!.playbackEvents()
                .subscribe({ state ->
                    if (state == PlaybackState.PLAYING)
                        onPlaying()
                    if (state == PlaybackState.ENDED)
                        onEnded()
                    if (state == PlaybackState.PAUSED)
                        onPaused()
                }, { onEnded() })

        player!!.start()
    }

    private fun onPaused() {
        evaluatorRightButton.tag = PlaybackState.PAUSED
        evaluatorRightButton.text = "继续播放"
        evaluatorPrompt.text = "录音播放已暂停"
    }

    private fun updateCount(index: Int?, entries: List<AudioRecord>) {
        // For three entries, an index of 0 shows as "1/3".
        evaluatorCount.text = "" + (index!! + 1) + "/" + entries.size
    }

    private fun showError(message: String?) {
        evaluatorPrompt.text = "合成音频失败, 请重新开始跟读! ($message)"
    }
}
