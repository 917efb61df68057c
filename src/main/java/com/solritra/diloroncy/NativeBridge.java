package com.solritra.diloroncy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript-to-native bridge for the WebView page. Every {@code @JavascriptInterface} method
 * below is callable from the page's JavaScript.
 *
 * request() proxies an API call natively (HttpURLConnection) and hands the result back to the
 * page. Biometric and device-credential prompts, image sharing/saving and on-device OCR are
 * driven from here as well.
 */
class NativeBridge {

    static final String TAG = "Diloroncy";

    private final FragmentActivity activity;
    private final WebView webView;
    /**
     * This one pool serves request, readText and ocrWarm.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    /** Strong-class biometric authenticator. */
    private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    NativeBridge(FragmentActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // ---------------------------------------------------------------- api base

    /** Base of the API the bridge proxies to; the system property diloroncy.apiBase overrides it. */
    @JavascriptInterface
    public String apiBase() {
        return System.getProperty("diloroncy.apiBase", "https://app.service.example");
    }

    // ----------------------------------------------------------------- network

    @JavascriptInterface
    public void request(final String id, final String method, final String url,
                        final String headersJson, final String body) {
        // The work runs on the shared pool so the JavaScript bridge thread returns at once. At
        // most four requests, OCR jobs and warm-ups run together, and the rest queue.
        pool.execute(() -> {
            int status = 0;
            String payload = "";
            String mime = "";
            HttpURLConnection conn = null;
            try {
                // Only API paths are permitted, and only against the fixed API base —
                // never an arbitrary caller-supplied host.
                if (url == null || !url.startsWith("/api/")) {
                    throw new IllegalArgumentException("api only");
                }
                // Trailing slashes are stripped from the base because every accepted url already
                // starts with "/". A base ending in "/" followed by "/api/x" would otherwise
                // produce "//api/x".
                String base = apiBase().replaceAll("/+$", "");
                conn = (HttpURLConnection) new URL(base + url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setUseCaches(false);
                // A null method falls back to GET.
                conn.setRequestMethod(method == null ? "GET" : method);
                if (headersJson != null && !headersJson.isEmpty()) {
                    JSONObject h = new JSONObject(headersJson);
                    Iterator<String> keys = h.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        conn.setRequestProperty(k, h.getString(k));
                    }
                }
                if (body != null) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bytes);
                    }
                }
                status = conn.getResponseCode();
                // Only the method, path and status are logged. Headers and bodies are not.
                Log.i(TAG, "api " + method + " " + url + " -> " + status);
                String ct = conn.getContentType();
                mime = ct == null ? "" : ct;
                // HttpURLConnection throws from getInputStream on 4xx/5xx, so error bodies are
                // read from getErrorStream instead. That stream can be null when there is no body,
                // which leaves payload empty.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] chunk = new byte[16384];
                        int read;
                        while ((read = stream.read(chunk)) != -1) {
                            buf.write(chunk, 0, read);
                        }
                        // Base64 avoids escaping binary bytes inside an evaluateJavascript string.
                        payload = Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "api " + method + " " + url + " failed: "
                        + e.getClass().getName() + ": " + e.getMessage());
                // Status 0 is the page's signal for a rejected url, a bad header JSON or a
                // transport failure. mime may already hold the content type if reading failed
                // after the response arrived, so the page should go by status alone.
                status = 0;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // The "f && f(...)" guard makes the call a no-op if the page has not defined the
            // callback yet. id, payload and mime go through JSONObject.quote so each is a valid JS
            // string literal. status is an int and is inserted raw.
            String call = "window.__diloroncyHttpResult && window.__diloroncyHttpResult("
                    + JSONObject.quote(id) + "," + status + "," + JSONObject.quote(payload)
                    + "," + JSONObject.quote(mime) + ")";
            // evaluateJavascript must run on the WebView's UI thread, and this block runs on a
            // pool thread.
            webView.post(() -> webView.evaluateJavascript(call, null));
        });
    }

    // ---------------------------------------------------------------- update

    /**
     * Starts an AppUpdater on the UI thread for the given URL. {@code expectedCode} is parsed
     * as a version code and passed along.
     */
    @JavascriptInterface
    public void startUpdate(final String url, final String expectedCode) {
        long code = 0;
        try {
            code = Long.parseLong(expectedCode);
        } catch (Exception ignored) {
            // A missing or non-numeric value leaves the code at 0.
        }
        final long finalCode = code;
        // The AppUpdater is built on the UI thread because bridge methods arrive on a background
        // thread.
        activity.runOnUiThread(() -> new AppUpdater(activity, webView).start(url, finalCode));
    }

    /** This install's version, so the in-app updater can decide whether an update is available. */
    @JavascriptInterface
    public String appVersion() {
        try {
            return new JSONObject()
                    .put("name", "1.1")
                    .put("code", 261208134)
                    .put("built", "\u0662\u0660\u0662\u0666-\u0661\u0662-\u0660\u0668 \u0661\u0663:\u0664\u0667 UTC")
                    .toString();
        } catch (Exception e) {
            // An empty object is the fallback if the JSON cannot be built.
            return "{}";
        }
    }

    // ------------------------------------------------------------------ bio

    /** Reports which biometric kinds this phone can authenticate with. */
    @JavascriptInterface
    public String biometricCapabilities() {
        boolean canAuth = BiometricManager.from(activity).canAuthenticate(STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
        PackageManager pm = activity.getPackageManager();
        boolean hasFinger = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        boolean hasFace = pm.hasSystemFeature("android.hardware.biometrics.face");
        boolean fingerprint = canAuth && hasFinger;
        // Face is reported only when strong biometrics work and there is no fingerprint
        // sensor, so the strong authenticator has to be the face recogniser.
        boolean face = canAuth && hasFace && !hasFinger;
        try {
            return new JSONObject()
                    .put("fingerprint", fingerprint)
                    .put("face", face)
                    .toString();
        } catch (Exception e) {
            // The literal mirrors the shape of the normal result with both kinds off.
            return "{\"fingerprint\":false,\"face\":false}";
        }
    }

    /** Shows the native prompt; resolves to __diloroncyBiometricResult(id, ok, error). */
    @JavascriptInterface
    public void authenticate(final String id, final String title, final String subtitle) {
        activity.runOnUiThread(() -> {
            BiometricManager bm = BiometricManager.from(activity);
            // This check runs again at prompt time, since enrolment can change after
            // biometricCapabilities was read. It gives the page "not_available", which is distinct
            // from "error_<code>".
            if (bm.canAuthenticate(STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
                result(id, false, "not_available");
                return;
            }
            BiometricPrompt prompt = new BiometricPrompt(activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            result(id, true, null);
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence err) {
                            // Only terminal errors end up here, including the user tapping Cancel.
                            // A single unrecognised finger or face does not resolve the call, and
                            // the prompt stays open for another try.
                            result(id, false, "error_" + code);
                        }
                    });
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle((title == null || title.isEmpty()) ? "diloroncy" : title)
                    .setSubtitle((subtitle == null || subtitle.isEmpty()) ? null : subtitle)
                    .setNegativeButtonText(activity.getString(android.R.string.cancel))
                    .setAllowedAuthenticators(STRONG)
                    .build();
            prompt.authenticate(info);
        });
    }

    /** True when the OS credential fallback (PIN / pattern / password) is configured. */
    @JavascriptInterface
    public boolean deviceLockAvailable() {
        // This answers synchronously on the bridge thread. No prompt is shown.
        return BiometricManager.from(activity)
                .canAuthenticate(deviceAuthenticators()) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Shows the OS device-credential sheet; resolves to __diloroncyBiometricResult(id, ok, error). */
    @JavascriptInterface
    public void authenticateDevice(final String id, final String title, final String subtitle) {
        activity.runOnUiThread(() -> {
            BiometricManager bm = BiometricManager.from(activity);
            int auth = deviceAuthenticators();
            if (bm.canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
                result(id, false, "not_available");
                return;
            }
            BiometricPrompt prompt = new BiometricPrompt(activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            result(id, true, null);
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence err) {
                            result(id, false, "error_" + code);
                        }
                    });
            // No negative button is set here. The builder rejects one when DEVICE_CREDENTIAL is
            // allowed, because the system sheet supplies its own way out.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle((title == null || title.isEmpty()) ? "diloroncy" : title)
                    .setSubtitle((subtitle == null || subtitle.isEmpty()) ? null : subtitle)
                    .setAllowedAuthenticators(auth)
                    .build();
            prompt.authenticate(info);
        });
    }

    /**
     * Strong biometrics or device credential on API 30+; below that, weak biometrics or
     * device credential.
     */
    private static int deviceAuthenticators() {
        // BIOMETRIC_STRONG combined with DEVICE_CREDENTIAL is not supported by androidx.biometric
        // on API 28-29, so older devices fall back to weak biometrics plus credential.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? (STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                : (BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    private void result(String id, boolean ok, String error) {
        // ok is printed as a bare true/false, and a null error becomes the JS literal null.
        String call = "window.__diloroncyBiometricResult && window.__diloroncyBiometricResult("
                + JSONObject.quote(id) + "," + ok + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ")";
        webView.post(() -> webView.evaluateJavascript(call, null));
    }

    // ----------------------------------------------------------------- share

    /**
     * Share a base64 PNG sent by the page. The image is written to the app cache, given a
     * content:// URI by FileProvider, then offered through the system chooser. Returns whether
     * the hand-off was started.
     */
    @JavascriptInterface
    public boolean shareImage(final String base64Png, final String filename) {
        try {
            // getUriForFile throws unless this directory is covered by the provider's configured
            // paths under the "<package>.files" authority.
            File dir = new File(activity.getCacheDir(), "shared");
            if (!dir.exists()) {
                // A failed mkdirs surfaces as the FileOutputStream throw below.
                dir.mkdirs();
            }
            File out = new File(dir, safeName(filename));
            // A second share with the same name overwrites the earlier file.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(Base64.decode(base64Png, Base64.DEFAULT));
            }
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".files", out);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // startActivity must run on the UI thread. true means the chooser was queued, not that
            // anything was shared.
            activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(send, "diloroncy")));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "shareImage failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Save a base64 PNG to the device gallery. On Android 10+ (API 29) it writes via MediaStore
     * into Pictures/diloroncy; on older devices it falls back to the system share sheet
     * (shareImage). Returns whether it was saved.
     */
    @JavascriptInterface
    public boolean saveImage(final String base64Png, final String filename) {
        // RELATIVE_PATH exists only from API 29. Below that, the return value reports whether the
        // share sheet started, not whether the image was saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return shareImage(base64Png, filename);
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, safeName(filename));
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/diloroncy");
            ContentResolver cr = activity.getContentResolver();
            // insert returns null when the provider refuses the row. The caller gets false.
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) {
                return false;
            }
            try (OutputStream os = cr.openOutputStream(uri)) {
                os.write(Base64.decode(base64Png, Base64.DEFAULT));
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveImage failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** Keep only safe filename characters so the name can't escape its directory; always ends in .png. */
    private static String safeName(String filename) {
        // Every character outside A-Z, a-z, 0-9, "_", "." and "-" is removed, so "/" can never
        // survive. For example, "../a b" becomes "..ab.png". The suffix check is case-sensitive,
        // so "r.PNG" becomes "r.PNG.png".
        String name = filename == null ? "" : filename.replaceAll("[^A-Za-z0-9_.-]", "");
        if (name.isEmpty()) {
            name = "diloroncy_receipt.png";
        }
        return name.endsWith(".png") ? name : (name + ".png");
    }

    // ------------------------------------------------------------------- ocr
    // On-device text recognition (ML Kit). The page sends a base64 image and gets back the
    // lines found, with their pixel bounding boxes.

    private TextRecognizer recognizer;

    /** Reports that OCR is available. */
    @JavascriptInterface
    public boolean ocrAvailable() {
        return true;
    }

    /**
     * This method is synchronized because ocrWarm and readText can reach it from different pool
     * threads at once. Only one client is ever created.
     */
    private synchronized TextRecognizer textRecognizer() {
        if (recognizer == null) {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return recognizer;
    }

    /** Creates the recogniser in the background so the first scan doesn't wait for it. */
    @JavascriptInterface
    public void ocrWarm() {
        // This occupies a pool thread only while the client is created.
        pool.execute(this::textRecognizer);
    }

    /**
     * Recognise the characters in a base64 image. Resolves, via {@code __diloroncyOcrResult(id, lines)},
     * to a JSON array of lines: [{ s: <text>, l: left, t: top, b: bottom, r: right }].
     * Coordinates are top-left pixel boxes. Resolves to null on any failure.
     */
    @JavascriptInterface
    public void readText(final String id, final String base64) {
        pool.execute(() -> {
            try {
                // Malformed base64 throws IllegalArgumentException, which the outer catch turns
                // into a null result.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null rather than throwing for bytes it cannot decode.
                if (bmp == null) {
                    ocrResult(id, null);
                    return;
                }
                // Rotation 0 means the image is treated as upright. BitmapFactory applies no EXIF
                // orientation, so boxes are in the decoded bitmap's raw pixel space.
                InputImage image = InputImage.fromBitmap(bmp, 0);
                textRecognizer().process(image)
                        .addOnSuccessListener(visionText -> {
                            JSONArray out = new JSONArray();
                            for (Text.TextBlock block : visionText.getTextBlocks()) {
                                for (Text.Line line : block.getLines()) {
                                    Rect r = line.getBoundingBox();
                                    try {
                                        JSONObject j = new JSONObject().put("s", line.getText());
                                        if (r != null) {
                                            j.put("l", r.left).put("t", r.top)
                                                    .put("b", r.bottom).put("r", r.right);
                                        } else {
                                            // No geometry: keep the text with a synthetic box
                                            // ordered by row.
                                            j.put("l", 0).put("t", out.length() * 40)
                                                    .put("b", out.length() * 40 + 30)
                                                    .put("r", bmp.getWidth());
                                        }
                                        out.put(j);
                                    } catch (Exception ignored) {
                                        // skip a malformed line rather than fail the whole scan
                                    }
                                }
                            }
                            // When no text is found this sends "[]", which the page can tell apart
                            // from null for a failure.
                            ocrResult(id, out.toString());
                        })
                        .addOnFailureListener(e -> ocrResult(id, null));
            } catch (Exception e) {
                ocrResult(id, null);
            }
        });
    }

    private void ocrResult(String id, String json) {
        final String call = "window.__diloroncyOcrResult && window.__diloroncyOcrResult("
                + JSONObject.quote(id) + "," + (json == null ? "null" : json) + ")";
        webView.post(() -> webView.evaluateJavascript(call, null));
    }
}
