package com.solritra.diloroncy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OcrTest extends AppTest {

    @Test
    public void readsEachLineWithItsBox() throws Exception {
        assertTrue(bridge.ocrAvailable());
        bridge.ocrWarm();
        bridge.readText("o1", Base64.encodeToString(testPng(), Base64.NO_WRAP));
        JSONArray result = arguments(awaitCallback());
        assertEquals("o1", result.getString(0));
        JSONArray lines = result.getJSONArray(1);
        assertEquals(2, lines.length());
        JSONObject top = lines.getJSONObject(0);
        JSONObject bottom = lines.getJSONObject(1);
        assertEquals("Total 42.50", top.getString("s"));
        assertEquals("Paid by card", bottom.getString("s"));
        // Both lines start near x = 20, one below the other, inside the image.
        assertTrue(top.getInt("l") < 30 && top.getInt("r") > top.getInt("l"));
        assertTrue(top.getInt("t") < top.getInt("b") && top.getInt("b") <= bottom.getInt("t"));
        assertTrue(bottom.getInt("b") <= 120 && bottom.getInt("r") <= 360);
    }

    @Test
    public void answersNullForBytesThatAreNoImage() throws Exception {
        bridge.readText("o2", Base64.encodeToString("not an image".getBytes(), Base64.NO_WRAP));
        assertEquals("[\"o2\",null]", arguments(awaitCallback()).toString());
    }
}
