// Stand-in for the SkEgn speech-evaluation SDK (com.tt, a vendor AAR around a native engine with a
// cloud key; not served): only the members this app calls, plus the package-private engine
// bookkeeping SkEgnManager needs. There is no speech model here. An evaluation collects the fed
// 16-bit little-endian PCM; when it is stopped, the result JSON is worked out from the request's
// reference text and that audio: 20 ms frames louder than a fixed level count as voiced, each
// reference word gets the voiced share of its slice of the recording (from the first voiced frame
// on) as its 0-100 score, and audio with no voiced frame gives error 53001 (no data).
package com.tt;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkEgn {
    public static final int SKEGN_MESSAGE_TYPE_JSON = 1;

    public interface skegn_callback {
        int run(byte[] id, int type, byte[] message, int size);
    }

    private static final int NO_DATA_ERROR = 53001;
    private static final int VOICED_RMS = 300;
    private static final int FRAMES_PER_SECOND = 50;
    private static final double SECONDS_PER_WORD = 0.4;

    private static final class Evaluation {
        final JSONObject params;
        final String tokenId;
        final skegn_callback callback;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();

        Evaluation(JSONObject params, String tokenId, skegn_callback callback) {
            this.params = params;
            this.tokenId = tokenId;
            this.callback = callback;
        }
    }

    private static final class Engine {
        Evaluation evaluation;
    }

    private static final Map<Long, Engine> engines = new HashMap<>();
    private static long lastEngine;
    private static long lastToken;

    static synchronized long newEngine() {
        long engine = ++lastEngine;
        engines.put(engine, new Engine());
        return engine;
    }

    static synchronized boolean isEngine(long engine) {
        return engines.containsKey(engine);
    }

    static synchronized void deleteEngine(long engine) {
        engines.remove(engine);
    }

    /**
     * Begins an evaluation with the JSON params and writes its token id into id; returns 0, or -1
     * for an unknown engine, an evaluation already running or unreadable params.
     */
    public static synchronized int skegn_start(long engine, String params, byte[] id, skegn_callback callback, Context context) {
        Engine target = engines.get(engine);
        if (target == null || target.evaluation != null || callback == null) {
            return -1;
        }
        JSONObject request;
        try {
            request = new JSONObject(params);
        } catch (JSONException e) {
            return -1;
        }
        String tokenId = Long.toHexString(++lastToken);
        byte[] token = tokenId.getBytes(StandardCharsets.US_ASCII);
        if (id != null) {
            System.arraycopy(token, 0, id, 0, Math.min(token.length, id.length));
        }
        target.evaluation = new Evaluation(request, tokenId, callback);
        return 0;
    }

    public static synchronized int skegn_feed(long engine, byte[] data, int size) {
        Engine target = engines.get(engine);
        if (target == null || target.evaluation == null || size < 0 || size > data.length) {
            return -1;
        }
        target.evaluation.audio.write(data, 0, size);
        return 0;
    }

    public static synchronized int skegn_cancel(long engine) {
        Engine target = engines.get(engine);
        if (target == null) {
            return -1;
        }
        target.evaluation = null;
        return 0;
    }

    /**
     * Ends the running evaluation and hands its result JSON to the evaluation's callback.
     */
    static int skegn_stop(long engine) {
        Evaluation evaluation;
        synchronized (SkEgn.class) {
            Engine target = engines.get(engine);
            if (target == null || target.evaluation == null) {
                return -1;
            }
            evaluation = target.evaluation;
            target.evaluation = null;
        }
        String json;
        try {
            json = evaluate(evaluation.params, evaluation.audio.toByteArray(), evaluation.tokenId);
        } catch (JSONException e) {
            return -1;
        }
        byte[] message = json.getBytes(StandardCharsets.UTF_8);
        evaluation.callback.run(evaluation.tokenId.getBytes(StandardCharsets.US_ASCII), SKEGN_MESSAGE_TYPE_JSON, message, message.length);
        return 0;
    }

    private static String evaluate(JSONObject params, byte[] pcm, String tokenId) throws JSONException {
        JSONObject request = params.optJSONObject("request");
        String coreType = request != null ? request.optString("coreType") : "";
        String refText = request != null ? request.optString("refText") : "";
        JSONObject audio = params.optJSONObject("audio");
        int sampleRate = audio != null ? audio.optInt("sampleRate", 16000) : 16000;

        boolean[] voiced = voicedFrames(pcm, sampleRate);
        int first = -1;
        int voicedCount = 0;
        for (int i = 0; i < voiced.length; i++) {
            if (voiced[i]) {
                voicedCount++;
                if (first < 0) {
                    first = i;
                }
            }
        }

        JSONObject message = new JSONObject();
        message.put("tokenId", tokenId);
        if (first < 0) {
            message.put("errId", NO_DATA_ERROR);
            message.put("error", "no speech in the audio");
            return message.toString();
        }
        double voicedSeconds = (double) voicedCount / FRAMES_PER_SECOND;

        JSONObject result = new JSONObject();
        if ("para.eval".equals(coreType)) {
            List<List<String>> sentences = new ArrayList<>();
            int wordCount = 0;
            for (String sentence : refText.split("\\|")) {
                List<String> words = words(sentence);
                sentences.add(words);
                wordCount += words.size();
            }
            double[] confidences = confidences(voiced, first, wordCount);
            JSONArray sentenceArray = new JSONArray();
            int index = 0;
            for (List<String> words : sentences) {
                JSONArray details = new JSONArray();
                for (String word : words) {
                    details.put(wordScore(word, "overall", confidences[index++]));
                }
                sentenceArray.put(new JSONObject().put("details", details));
            }
            result.put("sentences", sentenceArray);
            result.put("overall", average(confidences));
        } else if ("choice.rec".equals(coreType)) {
            // The option whose usual reading time is nearest to the voiced time is taken as read.
            String chosen = "";
            double bestGap = Double.MAX_VALUE;
            for (String option : refText.split("\\|")) {
                double gap = Math.abs(words(option).size() * SECONDS_PER_WORD - voicedSeconds);
                if (gap < bestGap) {
                    bestGap = gap;
                    chosen = option;
                }
            }
            List<String> words = words(chosen);
            double[] confidences = confidences(voiced, first, words.size());
            JSONArray wordArray = new JSONArray();
            for (int i = 0; i < words.size(); i++) {
                wordArray.put(wordScore(words.get(i), "confidence", confidences[i]));
            }
            result.put("words", wordArray);
            result.put("recognition", chosen.trim());
        } else {
            // Without a speech model the transcript is as many reference words as the voiced time
            // covers.
            List<String> words = words(refText);
            int heard = (int) Math.min(words.size(), Math.round(voicedSeconds / SECONDS_PER_WORD));
            result.put("recognition", join(words.subList(0, heard)));
        }
        message.put("result", result);
        return message.toString();
    }

    private static JSONObject wordScore(String word, String scoreName, double score) throws JSONException {
        return new JSONObject().put("word", word).put(scoreName, score);
    }

    private static boolean[] voicedFrames(byte[] pcm, int sampleRate) {
        int frameSamples = Math.max(1, sampleRate / FRAMES_PER_SECOND);
        int samples = pcm.length / 2;
        boolean[] voiced = new boolean[samples / frameSamples];
        for (int frame = 0; frame < voiced.length; frame++) {
            long sum = 0;
            for (int i = frame * frameSamples; i < (frame + 1) * frameSamples; i++) {
                int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                sum += (long) sample * sample;
            }
            voiced[frame] = Math.sqrt((double) sum / frameSamples) >= VOICED_RMS;
        }
        return voiced;
    }

    /**
     * Splits the frames from the first voiced one to the end into one slice per word; a word's
     * confidence is the percentage of voiced frames in its slice.
     */
    private static double[] confidences(boolean[] voiced, int first, int wordCount) {
        double[] confidences = new double[wordCount];
        int span = voiced.length - first;
        for (int i = 0; i < wordCount; i++) {
            int start = first + (int) ((long) i * span / wordCount);
            int end = Math.max(start + 1, first + (int) ((long) (i + 1) * span / wordCount));
            int count = 0;
            for (int frame = start; frame < end; frame++) {
                if (voiced[frame]) {
                    count++;
                }
            }
            confidences[i] = Math.round(100.0 * count / (end - start));
        }
        return confidences;
    }

    private static double average(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return values.length == 0 ? 0 : Math.round(sum / values.length);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String token : text.trim().split("\\s+")) {
            String word = token.replaceAll("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$", "");
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static String join(List<String> words) {
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(word);
        }
        return builder.toString();
    }
}
