/*
 * Drives SparkChainModule under Robolectric with a synthetic microphone and checks two kinds of
 * output. One is the replies handed to the page callback, read back by index from page. The other
 * is the global events, whose data objects setUp collects into events. A typical test grants
 * consent and the microphone, starts a session, runs the main looper through await until a
 * matching event appears, then ends the session with stop. tearDown calls onActivityDestroy after
 * every test.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class SparkChainModuleTest {
    /**
     * Passed as the callback of every module call; tests read its replies by position, so the
     * order of calls in a test fixes which index holds which reply.
     */
    private final PageReplies page = new PageReplies();
    /**
     * Copy-on-write so await can iterate it while the listener adds events, without a
     * ConcurrentModificationException.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private Activity host;
    private SparkChainModule module;

    /** The microphone hears a 440 Hz tone, a pause, an 880 Hz tone, then silence, at four times real speed. */
    private static ShadowAudioRecord.AudioRecordSource speech() {
        // Two seconds of 16 kHz mono samples: index i sounds at i / 16000 s, so 0.4 s is sample
        // 6400 and 1.1 s is sample 17600, and the last 0.9 s stay silent.
        short[] pcm = new short[16000 * 2];
        for (int i = 0; i < pcm.length; i++) {
            double t = i / 16000.0;
            // A frequency of 0 makes sin return 0, which is how the pause and the tail become
            // silence; amplitude 8000 keeps every sample well inside the short range.
            double hz = t < 0.4 ? 440 : t >= 0.7 && t < 1.1 ? 880 : 0;
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * t));
        }
        // A one-element array lets the anonymous class advance the read position across calls; it
        // keeps counting past the end, where reads yield zeros.
        int[] at = {0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes each sample as two bytes, low byte first (16-bit little-endian PCM), and
                // advances the shared position by one sample per pair.
                for (int i = 0; i + 1 < size; i += 2, at[0]++) {
                    short s = at[0] < pcm.length ? pcm[at[0]] : 0;
                    buffer[offset + i] = (byte) s;
                    buffer[offset + i + 1] = (byte) (s >> 8);
                }
                // Paces the reads. size bytes are size / 2 samples, which last size / 32 ms at 16
                // kHz, and dividing by 4 plays them at four times real speed: 3200 bytes (100 ms
                // of audio) sleep 25 ms. An interrupt reports 0 bytes read.
                try { Thread.sleep(size / 32 / 4); } catch (InterruptedException e) { return 0; }
                return size;
            }
        };
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the module gets a
        // running host.
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        Bundle account = new Bundle();
        account.putString("SPARKCHAIN_APP_ID", "a1b2c3");
        account.putString("SPARKCHAIN_API_KEY", "key");
        account.putString("SPARKCHAIN_API_SECRET", "secret");
        // Puts the three SPARKCHAIN_* values into the application meta-data of the host's package
        // before the module is built.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = account;
        // Every AudioRecord in the test reads from the synthetic source.
        ShadowAudioRecord.setSource(speech());
        module = new SparkChainModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        // Every global event must be named sparkChainStreamResult; only its data object is kept,
        // in arrival order.
        module.mUniSDKInstance.addGlobalEventListener((name, params) -> {
            assertEquals("sparkChainStreamResult", name);
            events.add((JSONObject) params.get("data"));
        });
    }

    @After
    public void tearDown() {
        // Calls the module's activity-destroy hook after every test, whatever the test's outcome.
        module.onActivityDestroy();
    }

    /**
     * Polls for the first collected event that matches. Each of up to 400 rounds runs the main
     * looper's pending tasks, scans events in arrival order and sleeps 10 ms. A miss fails after
     * about four seconds of sleeping and lists every event seen.
     */
    private JSONObject await(Predicate<JSONObject> wanted) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // Runs whatever the module has posted to the main looper; under Robolectric those
            // tasks wait until the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject e : events) if (wanted.test(e)) return e;
            Thread.sleep(10);
        }
        throw new AssertionError("no such event in " + events);
    }

    private static JSONObject session(String id) {
        JSONObject params = new JSONObject();
        params.put("sessionId", id);
        return params;
    }

    private void stop() throws InterruptedException {
        // Stops with null params; its reply takes the next index in page.
        module.stopRecognition(null, page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the tail, then the engine finalizes
    }

    @Test
    public void speechBecomesPartialAndFinalResults() throws Exception {
        // Consent and the microphone permission are in place first, so the start needs no prompt.
        PrivacyManager.setPrivacyAgreed(host, true);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // page.get(0) will hold this start's reply, and page.get(1) the stop's.
        module.startRecognition(session("s1"), page);
        await(e -> "ready".equals(e.getString("type")));
        // 440 Hz and 880 Hz are the pitches A4 and A5, so the expected texts name the two tones in
        // the order they sound.
        await(e -> "partial".equals(e.getString("type")) && "A4".equals(e.getString("text")));
        await(e -> "partial".equals(e.getString("type")) && "A4 A5".equals(e.getString("text")));
        stop();
        JSONObject last = await(e -> "final".equals(e.getString("type")));

        assertEquals(true, page.get(0).get("success"));
        assertEquals(true, page.get(1).get("success"));
        assertEquals("A4 A5", last.getString("text"));
        assertEquals("s1", last.getString("sessionId"));
        // A normal stop leaves finalReason absent.
        assertNull(last.get("finalReason"));
        assertEquals("ifly-sparkchain", last.getString("engine"));
        // At least one volume event must report a level above 0.5 while the tones play.
        assertTrue(events.stream().anyMatch(e -> "volume".equals(e.getString("type")) && e.getFloatValue("level") > 0.5f));
    }

    @Test
    public void aSecondSessionReplacesTheFirstWithoutItsFinal() throws Exception {
        PrivacyManager.setPrivacyAgreed(host, true);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.startRecognition(session("s1"), page);
        await(e -> "ready".equals(e.getString("type")) && "s1".equals(e.getString("sessionId")));
        // s1 is still recording when s2 starts.
        module.startRecognition(session("s2"), page);
        await(e -> "ready".equals(e.getString("type")) && "s2".equals(e.getString("sessionId")));
        stop();
        JSONObject last = await(e -> "final".equals(e.getString("type")));
        // Gives a late final for s1 time to arrive and be delivered before the count.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("s2", last.getString("sessionId"));
        assertEquals(1, events.stream().filter(e -> "final".equals(e.getString("type"))).count());
    }

    @Test
    public void withoutConsentNothingIsAskedOrRecorded() {
        // Without consent, both the permission request and the start are answered without asking
        // the system: page.get(0) is the permission reply, page.get(1) the start reply.
        module.requestPermission(null, page);
        module.startRecognition(session("s1"), page);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("denied", page.get(0).getString("state"));
        assertEquals("ERROR.ASR.PLUGIN_NOT_AVAILABLE", page.get(1).getString("errorCode"));
        assertEquals("请先同意隐私政策", page.get(1).getString("message"));
        assertEquals("error", events.get(0).getString("type"));
        // No runtime permission prompt was requested.
        assertNull(shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void aRefusedMicrophoneEndsTheStartAndPointsToSettings() {
        PrivacyManager.setPrivacyAgreed(host, true);
        // Consent but no granted microphone permission makes the start ask for RECORD_AUDIO.
        module.startRecognition(session("s1"), page);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // the runtime hands the host activity's answer to its modules
        module.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs what the denial posted, so the reply, the event and the dialog exist before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, page.get(0).get("success"));
        assertEquals("ERROR.ASR.PERMISSION_DENIED", page.get(0).getString("errorCode"));
        assertEquals("ERROR.ASR.PERMISSION_DENIED", events.get(0).getString("code"));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStartCancelledDuringThePromptIsAnswered() {
        PrivacyManager.setPrivacyAgreed(host, true);
        module.startRecognition(session("s1"), page);
        // The cancel arrives while the permission prompt is open, so its reply comes first.
        module.cancelRecognition(null, page);
        // A grant arriving after the cancel must not restart recording: the start is answered
        // CANCELLED and nothing else follows, hence exactly two replies.
        module.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(true, page.get(0).get("success"));   // the cancel
        assertEquals("CANCELLED", page.get(1).getString("errorCode"));   // the start
        assertEquals(2, page.all.size());
    }
}
