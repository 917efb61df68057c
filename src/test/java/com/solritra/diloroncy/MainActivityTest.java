package com.solritra.diloroncy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnTheStartingThemeThenLoadsThePageWithTheBridge() throws Exception {
        assertEquals(R.style.Theme_Diloroncy_Starting, activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertEquals(R.style.Theme_Diloroncy, activity.getThemeResId());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(bridge.apiBase(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(System.getProperty("diloroncy.apiBase"), bridge.apiBase());
    }

    @Test
    public void showsNoConnectionWhenThePageCannotLoad() {
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                WebViewClient.ERROR_HOST_LOOKUP, "unreachable", bridge.apiBase());
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }
}
