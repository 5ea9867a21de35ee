// Stand-in for FFmpegAndroid (com.writingminds, served, but it runs its own Android ffmpeg binary, which
// can't run here): only the members this app calls. It does the one conversion the app asks for in plain
// Java: headerless 16-bit little-endian PCM ("-f s16le" with "-ac" channels and "-ar" rate, input "-i")
// to the target file, written as a WAV container (RIFF, PCM) whatever the target's extension; the bitrate
// ("-b:a") is not applied. The handler hears the result on the main thread, as with the library.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Converts as the command says; onSuccess or onFailure follows on the main thread.
     */
    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        String failure = null;
        try {
            // The conversion runs on the caller's thread before execute returns, and the declared
            // exception is never thrown. The library runs the command in the background and throws
            // FFmpegCommandAlreadyRunningException while another command is still running. The
            // handler's onStart, onProgress and onFinish are never called here.
            convert(Arrays.asList(cmd));
        } catch (IOException | RuntimeException e) {
            failure = e.toString();
        }
        final String message = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (message == null) {
                    handler.onSuccess("");
                } else {
                    handler.onFailure(message);
                }
            }
        });
    }

    private static void convert(List<String> args) throws IOException {
        if (!"s16le".equals(option(args, "-f"))) {
            throw new IllegalArgumentException("only -f s16le input is converted");
        }
        int channels = Integer.parseInt(option(args, "-ac"));
        int rate = Integer.parseInt(option(args, "-ar"));
        byte[] pcm = Files.readAllBytes(new File(option(args, "-i")).toPath());
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        try (OutputStream out = new FileOutputStream(args.get(args.size() - 1))) {
            out.write(header.array());
            out.write(pcm);
        }
    }

    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return args.get(i + 1);
    }
}
