package com.solritra.diloroncy;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * In-app update: downloads the package at a url into the cache's updates/ folder, checks its
 * version code, hands it to the system installer and tells the page through
 * {@code __diloroncyUpdateResult(ok, error)}.
 */
class AppUpdater {

    private final FragmentActivity activity;
    private final WebView webView;

    AppUpdater(FragmentActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Starts the download off the UI thread. An expectedCode of 0 leaves nothing to compare. */
    void start(final String url, final long expectedCode) {
        new Thread(() -> {
            Intent install = null;
            String error = null;
            try {
                File dir = new File(activity.getCacheDir(), "updates");
                dir.mkdirs();
                File apk = new File(dir, "update.apk");
                try (InputStream in = new URL(url).openStream()) {
                    Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                PackageInfo info = activity.getPackageManager()
                        .getPackageArchiveInfo(apk.getPath(), 0);
                if (expectedCode != 0
                        && (info == null || info.getLongVersionCode() != expectedCode)) {
                    error = "wrong_version";
                } else {
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".files", apk);
                    install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception e) {
                Log.e(NativeBridge.TAG, "update download failed: " + e.getClass().getSimpleName());
                error = "download_failed";
            }
            final Intent finalInstall = install;
            final String call = "window.__diloroncyUpdateResult && window.__diloroncyUpdateResult("
                    + (error == null) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")";
            // startActivity and evaluateJavascript both run on the UI thread.
            webView.post(() -> {
                if (finalInstall != null) {
                    activity.startActivity(finalInstall);
                }
                webView.evaluateJavascript(call, null);
            });
        }).start();
    }
}
