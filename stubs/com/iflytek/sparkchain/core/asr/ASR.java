/*
 * Stand-in for the iFlytek SparkChain speech recogniser (com.iflytek.sparkchain.core.asr, vendor AAR, not served;
 * the real one sends the audio to iFlytek's servers). It hears tones, not words. The rule: the 16 kHz 16-bit mono
 * PCM given to write() is cut into 20 ms frames; a frame is voiced when its RMS level is at least 500. A run of
 * voiced frames followed by at least 200 ms of unvoiced frames (or by stop) is one word, written as the note
 * nearest to its pitch (zero crossings), e.g. a 440 Hz tone is "A4". Each finished word gives a partial result
 * (status 1) with all words so far, space-separated; stop(false) gives the final result (status 2) with all
 * words, or error 10118 when no word was heard; stop(true) ends the session with no result. Results come on the
 * recogniser's own thread with the tag given to start(). start() answers 18301 while SparkChain has no account,
 * write() answers 18302 outside a session.
 */
package com.iflytek.sparkchain.core.asr;

import com.iflytek.sparkchain.core.SparkChain;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ASR {
    public static final int NO_ACCOUNT = 18301;
    public static final int NO_SESSION = 18302;
    public static final int NO_SPEECH = 10118;
    private static final int FRAME_SAMPLES = 320;          // 20 ms at 16 kHz
    private static final int SILENCE_FRAMES = 10;          // 200 ms
    private static final double VOICED_RMS = 500;
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private AsrCallbacks callbacks;
    private volatile Session session;
    private int sessionCount;

    public static class ASRResult {
        private final int status;
        private final String text;
        private final String sid;

        ASRResult(int status, String text, String sid) {
            this.status = status;
            this.text = text;
            this.sid = sid;
        }

        public int getStatus() { return status; }
        public String getBestMatchText() { return text; }
        public String getSid() { return sid; }
    }

    public static class ASRError {
        private final int code;
        private final String message;

        ASRError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() { return code; }
        public String getErrMsg() { return message; }
    }

    /** What one start() hears. */
    private final class Session {
        final Object tag;
        final String sid;
        final List<String> words = new ArrayList<>();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int voicedFrames, silentFrames, crossings, lastSign;
        boolean begun;
        volatile boolean cancelled;

        Session(Object tag, String sid) {
            this.tag = tag;
            this.sid = sid;
        }

        void hear(byte[] pcm) {
            pending.write(pcm, 0, pcm.length);
            byte[] all = pending.toByteArray();
            int frames = all.length / (FRAME_SAMPLES * 2);
            for (int f = 0; f < frames; f++) frame(all, f * FRAME_SAMPLES * 2);
            pending.reset();
            pending.write(all, frames * FRAME_SAMPLES * 2, all.length - frames * FRAME_SAMPLES * 2);
        }

        private void frame(byte[] pcm, int offset) {
            double sum = 0;
            int crossed = 0;
            for (int i = 0; i < FRAME_SAMPLES; i++) {
                int s = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
                sum += (double) s * s;
                int sign = Integer.signum(s);
                if (sign != 0) {
                    if (lastSign != 0 && sign != lastSign) crossed++;
                    lastSign = sign;
                }
            }
            if (Math.sqrt(sum / FRAME_SAMPLES) >= VOICED_RMS) {
                if (!begun) {
                    begun = true;
                    callbacks.onBeginOfSpeech();
                }
                voicedFrames++;
                crossings += crossed;
                silentFrames = 0;
            } else if (voicedFrames > 0 && ++silentFrames >= SILENCE_FRAMES) {
                endWord();
                callbacks.onResult(new ASRResult(1, String.join(" ", words), sid), tag);
            }
        }

        void endWord() {
            if (voicedFrames == 0) return;
            double hz = crossings / 2.0 / (voicedFrames * FRAME_SAMPLES / 16000.0);
            int midi = (int) Math.round(69 + 12 * Math.log(hz / 440) / Math.log(2));
            words.add(NOTES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1));
            voicedFrames = 0;
            silentFrames = 0;
            crossings = 0;
        }
    }

    public void registerCallbacks(AsrCallbacks callbacks) { this.callbacks = callbacks; }
    public void language(String language) { }
    public void domain(String domain) { }
    public void accent(String accent) { }
    public void vinfo(boolean vinfo) { }
    public void vadEnable(boolean enable) { }
    public void vadEos(int ms) { }
    public void dwa(String dwa) { }

    public synchronized int start(Object usrTag) {
        if (!SparkChain.getInst().hasAccount()) return NO_ACCOUNT;
        session = new Session(usrTag, "iat" + (++sessionCount) + "@" + System.currentTimeMillis());
        return 0;
    }

    public int write(byte[] data) {
        Session s = session;
        if (s == null) return NO_SESSION;
        byte[] copy = data.clone();
        engine.execute(() -> {
            if (!s.cancelled) s.hear(copy);
        });
        return 0;
    }

    public synchronized int stop(boolean immediate) {
        Session s = session;
        session = null;
        if (s == null) return 0;
        if (immediate) {
            s.cancelled = true;
            return 0;
        }
        engine.execute(() -> {
            s.endWord();
            if (s.begun) callbacks.onEndOfSpeech();
            if (s.words.isEmpty()) callbacks.onError(new ASRError(NO_SPEECH, "no speech heard"), s.tag);
            else callbacks.onResult(new ASRResult(2, String.join(" ", s.words), s.sid), s.tag);
        });
        return 0;
    }
}
