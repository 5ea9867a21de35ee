// Stand-in for the SkEgn speech-evaluation SDK (com.tt, vendor AAR; not served): only the members
// this app calls. The app reads and writes the private fields engine, params and status1 by
// reflection, so they keep those names and types. Evaluation itself happens in SkEgn.
package com.tt;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SkEgnManager {
    public enum engine_status {
        RECORDING
    }

    private static SkEgnManager instance;

    private long engine;
    private JSONObject params;
    private engine_status status1;
    private String result;

    private SkEgnManager() {
    }

    public static synchronized SkEgnManager getInstance(Context context) {
        if (instance == null) {
            instance = new SkEgnManager();
        }
        return instance;
    }

    /**
     * Opens an engine in the "cloud" or "native" mode and tells the handler: what 1 when opened,
     * 3 when one is already open, 2 when the mode is unknown.
     */
    public void initEngine(String provideType, Handler handler) {
        int what;
        if (engine != 0 && SkEgn.isEngine(engine)) {
            what = 3;
        } else if ("cloud".equals(provideType) || "native".equals(provideType)) {
            engine = SkEgn.newEngine();
            what = 1;
        } else {
            what = 2;
        }
        handler.sendEmptyMessage(what);
    }

    /**
     * Builds the params of the next evaluation: 16 kHz 16-bit mono PCM audio and the request.
     */
    public void initParams(String coreType, String refText, String qType) {
        try {
            JSONObject audio = new JSONObject()
                .put("audioType", "pcm")
                .put("sampleRate", 16000)
                .put("channel", 1)
                .put("sampleBytes", 2);
            JSONObject request = new JSONObject()
                .put("coreType", coreType)
                .put("refText", refText)
                .put("qType", qType);
            params = new JSONObject().put("audio", audio).put("request", request);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records a result reported by the caller, such as a failure to start or feed.
     */
    public void setResult(String result, String coreType) {
        this.result = result;
        Log.w("SkEgnManager", coreType + ": " + result);
    }

    /**
     * Ends the running evaluation; its result reaches the callback given to SkEgn.skegn_start.
     */
    public void stopRecord() {
        if (status1 == engine_status.RECORDING) {
            status1 = null;
            SkEgn.skegn_stop(engine);
        }
    }

    /**
     * Frees the engine; the handle stays in the field but is no longer valid.
     */
    public void recycle() {
        SkEgn.deleteEngine(engine);
        status1 = null;
    }
}
