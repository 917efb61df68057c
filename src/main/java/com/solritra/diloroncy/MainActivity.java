package com.solritra.diloroncy;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher activity: a WebView showing the page at the bridge's apiBase(), with NativeBridge
 * exposed to the page's JavaScript as "Diloroncy".
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manifest starts this activity on the starting theme; the app's own theme replaces it
        // before any view is made.
        setTheme(R.style.Theme_Diloroncy);
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        NativeBridge bridge = new NativeBridge(this, webView);
        webView.addJavascriptInterface(bridge, "Diloroncy");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // WebViewClient calls this form for the main page only, not for its sub-resources.
                Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
            }
        });
        setContentView(webView);
        webView.loadUrl(bridge.apiBase());
    }
}
