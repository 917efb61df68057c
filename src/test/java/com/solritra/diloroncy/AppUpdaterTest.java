package com.solritra.diloroncy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;

/** The update package is the build's own resource package, which carries the manifest's version. */
public class AppUpdaterTest extends AppTest {

    private String packageUrl() {
        return bridge.apiBase() + "/diloroncy.ap_";
    }

    @Test
    public void reportsThisInstallsVersion() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        JSONObject version = new JSONObject(bridge.appVersion());
        assertEquals(info.versionName, version.getString("name"));
        assertEquals(info.getLongVersionCode(), version.getLong("code"));
    }

    @Test
    public void downloadsTheExpectedVersionAndStartsTheInstaller() throws Exception {
        bridge.startUpdate(packageUrl(), "261208134");
        assertEquals("window.__diloroncyUpdateResult && window.__diloroncyUpdateResult(true,null)",
                awaitCallback());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.solritra.diloroncy.files/updates/update.apk",
                install.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
                install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void reportsAWrongVersionOrAFailedDownloadAndInstallsNothing() throws Exception {
        bridge.startUpdate(packageUrl(), "261208133");
        assertEquals("[false,\"wrong_version\"]", arguments(awaitCallback()).toString());
        bridge.startUpdate(bridge.apiBase() + "/missing.apk", "261208134");
        assertEquals("[false,\"download_failed\"]", arguments(awaitCallback()).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
