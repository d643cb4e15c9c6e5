// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec). There is no microphone or
// recognition service here: each recognition answers on the main thread with the next answer a
// test queued, or with ACRCloud's "No result" status and no recording.
package com.acrcloud.rec;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Queue;

public class ACRCloudClient {
    private static final String NO_RESULT = "{\"status\":{\"msg\":\"No result\",\"code\":1001}}";
    private static final Queue<ACRCloudResult> answers = new ArrayDeque<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable recognize = this::answer;
    private ACRCloudConfig config;
    private boolean running, auto, released;

    /**
     * The next recognition gives this answer; answers are taken in the order queued.
     */
    public static void queueAnswer(String resultJson, byte[] recordPcm) {
        answers.add(new ACRCloudResult(resultJson, recordPcm));
    }

    public boolean initWithConfig(ACRCloudConfig config) {
        this.config = config;
        return config.context != null && config.acrcloudListener != null;
    }

    public boolean startRecognize() {
        if (running || released) {
            return false;
        }
        running = true;
        handler.post(recognize);
        return true;
    }

    /**
     * The running recognition gives no answer.
     */
    public void cancel() {
        running = false;
        handler.removeCallbacks(recognize);
    }

    /**
     * Recognises, then again every autoRecognizeIntervalMS, until cancelAutoRecognize.
     */
    public boolean runAutoRecognize() {
        if (!startRecognize()) {
            return false;
        }
        auto = true;
        return true;
    }

    public void cancelAutoRecognize() {
        auto = false;
        cancel();
    }

    public void release() {
        cancelAutoRecognize();
        released = true;
    }

    private void answer() {
        ACRCloudResult result = answers.poll();
        if (auto) {
            handler.postDelayed(recognize, config.autoRecognizeIntervalMS);
        } else {
            running = false;
        }
        config.acrcloudListener.onResult(result != null ? result : new ACRCloudResult(NO_RESULT, null));
    }
}
