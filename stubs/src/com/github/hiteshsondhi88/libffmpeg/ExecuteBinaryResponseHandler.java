// Stand-in for FFmpegAndroid (see FFmpeg.java): only the members this app calls.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Hears how a command ended.
 */
public class ExecuteBinaryResponseHandler {
    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }
}
