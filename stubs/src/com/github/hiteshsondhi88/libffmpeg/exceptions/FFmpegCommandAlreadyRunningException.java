// Stand-in for FFmpegAndroid (see ../FFmpeg.java): only the members this app calls.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * A command was started while another was running.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
