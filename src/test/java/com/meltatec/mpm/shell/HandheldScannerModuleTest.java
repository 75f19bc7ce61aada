/*
 * Checks the handheld scanner module on a device it rejects and on one set up to pass its checks.
 * The second test registers DeviceDigest as the first SHA-256 provider, so the scanner package's
 * signing certificate yields HandheldScannerPolicy.CERT_SHA256. It then installs that package as a
 * system app with its service and writes the system settings that name the scan broadcast action
 * and extra. Replies land in PageReplies in call order, so assertions read them by index: the
 * status reply, the listener's events, and finally stopListening's own reply.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class HandheldScannerModuleTest {
    /** The certificate the test device's scanner app is signed with. */
    static final byte[] SCANNER_CERT = "olc scanner release certificate".getBytes();

    /** The device's digest: its scanner certificate hashes to the trusted value, all else as SHA-256 does. */
    public static class DeviceDigest extends MessageDigestSpi {
        /**
         * Collects every byte fed in until engineDigest or engineReset empties it.
         */
        private final ByteArrayOutputStream in = new ByteArrayOutputStream();
        @Override protected void engineUpdate(byte b) { in.write(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) { in.write(b, off, len); }
        @Override protected void engineReset() { in.reset(); }
        /**
         * The buffer is cleared after reading, so the next digest starts from empty input.
         */
        @Override protected byte[] engineDigest() {
            byte[] data = in.toByteArray();
            in.reset();
            // Only input exactly equal to SCANNER_CERT gets the policy value; CERT_SHA256 is read
            // two hex digits per byte into 32 bytes, so characters 0–1 become byte 0 and
            // characters 62–63 become byte 31.
            if (Arrays.equals(data, SCANNER_CERT)) {
                byte[] out = new byte[32];
                for (int i = 0; i < 32; i++) out[i] = (byte) Integer.parseInt(HandheldScannerPolicy.CERT_SHA256.substring(2 * i, 2 * i + 2), 16);
                return out;
            }
            // All other input is hashed by the SUN provider by name; asking for plain "SHA-256"
            // here would pick this provider again and recurse.
            try { return MessageDigest.getInstance("SHA-256", "SUN").digest(data); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private final PageReplies page = new PageReplies();

    /**
     * Attaches the module to a uni-app instance on the given activity, since the module is built
     * directly rather than by the runtime.
     */
    private HandheldScannerModule module(Activity host) {
        HandheldScannerModule module = new HandheldScannerModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        return module;
    }

    @Test
    public void otherDeviceIsReportedUnsupportedAndGetsNoListener() {
        Activity host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        HandheldScannerModule module = module(host);
        module.getStatus(page);
        module.startListening(page);
        assertEquals(false, page.get(0).get("supported"));
        assertEquals("UNSUPPORTED_DEVICE", page.get(0).getString("reasonCode"));
        assertEquals("error", page.get(1).getString("type"));
        assertEquals("UNSUPPORTED_DEVICE", page.get(1).getString("code"));
    }

    @Test
    public void scanReachesThePageOnTheScannerDevice() {
        // Maps SHA-256 to DeviceDigest; position 1 puts it ahead of the platform's providers, and
        // the finally block removes it so other tests hash normally.
        Provider device = new Provider("ScannerDevice", "1", "test device") {{
            put("MessageDigest.SHA-256", DeviceDigest.class.getName());
        }};
        Security.insertProviderAt(device, 1);
        try {
            Activity host = Robolectric.buildActivity(PandoraEntry.class).setup().windowFocusChanged(true).get();
            ShadowBuild.setProduct("full_H104XO_C5X_ALL_R");
            PackageInfo scanner = new PackageInfo();
            scanner.packageName = HandheldScannerPolicy.PACKAGE;
            scanner.applicationInfo = new ApplicationInfo();
            scanner.applicationInfo.packageName = HandheldScannerPolicy.PACKAGE;
            scanner.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            // Signed with SCANNER_CERT, whose digest DeviceDigest turns into the trusted value.
            scanner.signatures = new Signature[]{new Signature(SCANNER_CERT)};
            shadowOf(host.getPackageManager()).installPackage(scanner);
            ServiceInfo service = new ServiceInfo();
            service.packageName = HandheldScannerPolicy.PACKAGE;
            service.name = HandheldScannerPolicy.SERVICE;
            service.applicationInfo = scanner.applicationInfo;
            shadowOf(host.getPackageManager()).addOrUpdateService(service);
            // The action and extra set here are the policy's own, and they match the intent
            // broadcast below.
            Settings.System.putString(host.getContentResolver(), "REC_SCAN_BROADCAST_NAME", HandheldScannerPolicy.ACTION);
            Settings.System.putString(host.getContentResolver(), "REC_SCAN_BROADCAST_EXTRA", HandheldScannerPolicy.EXTRA);
            Settings.System.putString(host.getContentResolver(), "barcode_receive_models_settings", "2");

            HandheldScannerModule module = module(host);
            module.getStatus(page);
            module.startListening(page);
            Intent scan = new Intent(HandheldScannerPolicy.ACTION).putExtra(HandheldScannerPolicy.EXTRA, "6901234567892");
            host.sendBroadcast(scan); // a sender without WRITE_SECURE_SETTINGS is not heard
            // The first broadcast must yield no scan event; the second, sent after the app holds
            // WRITE_SECURE_SETTINGS, is the only scan the page receives.
            ShadowLooper.idleMainLooper();
            shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS);
            host.sendBroadcast(scan);
            ShadowLooper.idleMainLooper();
            module.stopListening(page);

            // Replies by index: 0 getStatus with READY and broadcast output, 1 ready, 2 the single
            // scan, 3 stopped, 4 stopListening's reply.
            assertEquals("READY", page.get(0).getString("reasonCode"));
            assertEquals("broadcast", page.get(0).getString("outputMode"));
            assertEquals("ready", page.get(1).getString("type"));
            assertEquals("scan", page.get(2).getString("type"));
            assertEquals("6901234567892", page.get(2).getString("content"));
            assertEquals("stopped", page.get(3).getString("type"));
            assertEquals(5, page.all.size()); // the listener's "stopped", then stopListening's own reply
        } finally {
            Security.removeProvider("ScannerDevice");
        }
    }
}
