/*
 * One shared instance records from the microphone, on a new thread for each startRecord call. The
 * capture field is the stop signal: each loop keeps running only while capture still points at its
 * own thread. So stopRecord, or a later startRecord, ends the old loop after its current read, and
 * that thread then stops and releases its AudioRecord. The callback is read fresh before each use,
 * so it can be swapped or cleared during a recording.
 */
package com.meltatec.mpm.shell;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * 麦克风 PCM 采集（16kHz / 16bit / 单声道，讯飞听写所需格式）
 *
 * startRecord 在采集线程中打开麦克风，先回调一次 onRecordStart(是否成功)，之后每 40ms 回调 onAudioData 与
 * onAudioVolume；stopRecord 结束采集，采集线程随后释放麦克风。回调都在采集线程上。
 */
public final class AudioRecorderManager {
    private static final String TAG = "AudioRecorderManager";
    private static final int SAMPLE_RATE = 16000;
    /** 每次读取 40ms 音频（1280 字节） */
    private static final int FRAME_BYTES = SAMPLE_RATE * 2 / 25;

    public interface AudioDataCallback {
        void onRecordStart(boolean startSuccess);

        void onAudioData(byte[] data, int size);

        /** db：本帧音量（分贝，0~90）；normalizedValue：归一化音量 0~1 */
        void onAudioVolume(double db, float normalizedValue);
    }

    private static AudioRecorderManager sInstance;

    private volatile AudioDataCallback callback;
    /** 当前采集线程；stopRecord 置空后旧线程自行退出 */
    private volatile Thread capture;

    /**
     * It is synchronized so that two first calls cannot create two instances.
     */
    public static synchronized AudioRecorderManager getInstance() {
        if (sInstance == null) sInstance = new AudioRecorderManager();
        return sInstance;
    }

    public void registerCallBack(AudioDataCallback callback) {
        this.callback = callback;
    }

    /**
     * Calling this while a capture is running points capture at the new thread, so the older loop
     * exits at its next check.
     */
    public synchronized void startRecord() {
        Thread thread = new Thread(this::record, "AudioRecorder");
        capture = thread;
        thread.start();
    }

    public synchronized void stopRecord() {
        capture = null;
    }

    private void record() {
        Thread self = Thread.currentThread();
        AudioRecord recorder = null;
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 4));
            // Both checks send a failed start into the catch block: one for a recorder that did
            // not initialize, one for a recorder that did not enter the recording state.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("未初始化");
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("麦克风被占用");
        } catch (RuntimeException e) {
            Log.e(TAG, "录音启动失败: " + e.getMessage());
            // The recorder is released here because the stop-and-release at the end of the method
            // is never reached on this path.
            if (recorder != null) recorder.release();
            AudioDataCallback cb = callback;
            if (cb != null) cb.onRecordStart(false);
            return;
        }
        // The callback is read into a local once, so registerCallBack(null) from another thread
        // cannot clear it between the null check and the call.
        AudioDataCallback started = callback;
        if (started != null) started.onRecordStart(true);
        byte[] buffer = new byte[FRAME_BYTES];
        while (capture == self) {
            int n = recorder.read(buffer, 0, buffer.length);
            // A negative read is an error code; breaking still falls through to stop and release
            // the recorder.
            if (n < 0) {
                Log.w(TAG, "读取音频失败: " + n);
                break;
            }
            AudioDataCallback cb = callback;
            // capture is checked again after the blocking read, so a frame read after stopRecord
            // is not delivered.
            if (n == 0 || cb == null || capture != self) continue;
            // The frame is copied because the same buffer is overwritten by the next read.
            cb.onAudioData(Arrays.copyOf(buffer, n), n);
            double db = volumeDb(buffer, n);
            // The normalized volume is db / 90 capped at 1, for example 45 dB gives 0.5.
            cb.onAudioVolume(db, (float) Math.min(1.0, db / 90.0));
        }
        recorder.stop();
        recorder.release();
    }

    /** 16bit PCM 的均方根音量，换算为分贝（静音 0，满幅约 90） */
    private static double volumeDb(byte[] pcm, int size) {
        long sum = 0;
        // Samples are 16-bit little-endian, so an odd trailing byte is ignored.
        int samples = size / 2;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to unsigned, the high byte keeps its sign, and the cast to
            // short restores the sign; for example, bytes 0x00 and 0x80 give -32768.
            int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (long) s * s;
        }
        double rms = samples == 0 ? 0 : Math.sqrt((double) sum / samples);
        // An rms below 1 returns 0 instead of a negative log. A full-scale rms of 32767 gives
        // 20·log10(32767) ≈ 90.3 dB, which is why the normalized value is capped at 1.
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }
}
