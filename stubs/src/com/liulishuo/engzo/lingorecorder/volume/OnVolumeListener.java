// Stand-in for the LingoRecorder library (liulishuo, not served): only the members this app calls.
package com.liulishuo.engzo.lingorecorder.volume;

public interface OnVolumeListener {
    /**
     * Loudness of the latest chunk of audio in decibels, 0 for silence.
     */
    void onVolume(double volume);
}
