/*
 * Stand-in for the iFlytek SparkChain recogniser's callbacks (com.iflytek.sparkchain, vendor AAR, not served).
 */
package com.iflytek.sparkchain.core.asr;

public interface AsrCallbacks {
    void onResult(ASR.ASRResult result, Object usrTag);

    void onError(ASR.ASRError error, Object usrTag);

    void onBeginOfSpeech();

    void onEndOfSpeech();
}
