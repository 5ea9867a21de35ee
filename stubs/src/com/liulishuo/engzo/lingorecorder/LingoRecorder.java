// Stand-in for the LingoRecorder library (liulishuo, a microphone recorder; not served): only the
// members this app calls. start() records the device's microphone through android.media.AudioRecord
// (16 kHz, 16-bit mono PCM) into a WAV file until stop() is called, reporting the loudness of every
// chunk read to the volume listener and the finished file (or the error) to the stop listener, both
// on the main thread. Under Robolectric the microphone gives what ShadowAudioRecord's source gives.
package com.liulishuo.engzo.lingorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LingoRecorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_MILLIS = 100;

    public interface OnRecordStopListener {
        void onRecordStop(Throwable throwable, Result result);

        final class Result {
            private final String outputFilePath;

            Result(String outputFilePath) {
                this.outputFilePath = outputFilePath;
            }

            public String getOutputFilePath() {
                return outputFilePath;
            }
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnRecordStopListener onRecordStopListener;
    private volatile OnVolumeListener onVolumeListener;
    private volatile boolean recording;

    public LingoRecorder() {
    }

    public void setOnRecordStopListener(OnRecordStopListener listener) {
        this.onRecordStopListener = listener;
    }

    public void setOnVolumeListener(OnVolumeListener listener) {
        this.onVolumeListener = listener;
    }

    /**
     * Starts recording into the file; a recorder that is already recording ignores the call.
     */
    public synchronized void start(final String outputFilePath) {
        if (recording) {
            return;
        }
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(outputFilePath);
            }
        }, "LingoRecorder").start();
    }

    public void stop() {
        recording = false;
    }

    private void record(final String outputFilePath) {
        Throwable error = null;
        byte[] chunk = new byte[SAMPLE_RATE * 2 * CHUNK_MILLIS / 1000];
        int bufferSize = Math.max(chunk.length * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord microphone = null;
        try (RandomAccessFile file = new RandomAccessFile(outputFilePath, "rw")) {
            file.setLength(0);
            file.write(wavHeader(0));
            microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("the microphone can't be opened");
            }
            microphone.startRecording();
            long dataSize = 0;
            while (recording) {
                int read = microphone.read(chunk, 0, chunk.length);
                if (read < 0) {
                    throw new IOException("the microphone read failed: " + read);
                }
                file.write(chunk, 0, read);
                dataSize += read;
                final double volume = volumeOf(chunk, read);
                final OnVolumeListener volumeListener = onVolumeListener;
                if (volumeListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            volumeListener.onVolume(volume);
                        }
                    });
                }
            }
            file.seek(0);
            file.write(wavHeader(dataSize));
        } catch (IOException | RuntimeException e) {
            error = e;
        } finally {
            recording = false;
            if (microphone != null) {
                if (microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    microphone.stop();
                }
                microphone.release();
            }
        }
        final Throwable stopError = error;
        final OnRecordStopListener stopListener = onRecordStopListener;
        if (stopListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopListener.onRecordStop(stopError, new OnRecordStopListener.Result(outputFilePath));
                }
            });
        }
    }

    /**
     * Decibels of the chunk's RMS amplitude (16-bit little-endian samples), 0 for silence.
     */
    private static double volumeOf(byte[] pcm, int length) {
        long sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (long) sample * sample;
        }
        double rms = samples == 0 ? 0 : Math.sqrt((double) sum / samples);
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }

    /**
     * The 44-byte RIFF header of a PCM WAV file holding dataSize bytes of samples.
     */
    private static byte[] wavHeader(long dataSize) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, (int) (36 + dataSize));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, 1);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, 2);
        putShort(header, 34, 16);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        return header;
    }

    private static void putAscii(byte[] buffer, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            buffer[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }
}
