package com.solritra.diloroncy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPackageManager;

/** Robolectric's biometric shadows are the sensor: they answer success unless told otherwise. */
public class BiometricTest extends AppTest {

    private void biometricsWork(boolean work) {
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(work);
    }

    private String promptEnds(Runnable end) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        end.run();
        return arguments(awaitCallback()).toString();
    }

    @Test
    public void reportsFingerprintElseFaceWhenStrongBiometricsWork() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        pm.setSystemFeature(PackageManager.FEATURE_FACE, true);
        assertEquals("{\"fingerprint\":true,\"face\":false}", bridge.biometricCapabilities());
        pm.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        assertEquals("{\"fingerprint\":false,\"face\":true}", bridge.biometricCapabilities());
        biometricsWork(false);
        assertEquals("{\"fingerprint\":false,\"face\":false}", bridge.biometricCapabilities());
    }

    @Test
    public void resolvesTheBiometricPrompt() throws Exception {
        bridge.authenticate("b1", "Sign in", null);
        assertEquals("[\"b1\",true,null]",
                promptEnds(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
        bridge.authenticate("b2", "Sign in", "again");
        assertEquals("[\"b2\",false,\"error_7\"]", promptEnds(() -> ShadowBiometricPrompt
                .authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")));
        biometricsWork(false);
        bridge.authenticate("b3", "Sign in", null);
        assertEquals("[\"b3\",false,\"not_available\"]", arguments(awaitCallback()).toString());
    }

    @Test
    public void resolvesTheDeviceCredentialSheet() throws Exception {
        assertTrue(bridge.deviceLockAvailable());
        bridge.authenticateDevice("d1", null, null);
        assertEquals("[\"d1\",true,null]",
                promptEnds(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
        biometricsWork(false);
        assertFalse(bridge.deviceLockAvailable());
        bridge.authenticateDevice("d2", null, null);
        assertEquals("[\"d2\",false,\"not_available\"]", arguments(awaitCallback()).toString());
    }
}
