package com.solritra.diloroncy;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApiProxyTest extends AppTest {

    private JSONArray request(String id, String method, String url, String headersJson,
                              String body) throws Exception {
        bridge.request(id, method, url, headersJson, body);
        JSONArray result = arguments(awaitCallback());
        assertEquals(id, result.getString(0));
        return result;
    }

    private static JSONObject decoded(JSONArray result) throws Exception {
        return new JSONObject(new String(Base64.decode(result.getString(2), Base64.DEFAULT),
                StandardCharsets.UTF_8));
    }

    @Test
    public void proxiesMethodPathHeadersAndBodyToTheApi() throws Exception {
        JSONArray get = request("r1", "GET", "/api/echo?q=1", "{\"X-Trace\":\"t1\"}", null);
        assertEquals(200, get.getInt(1));
        assertEquals("application/json", get.getString(3));
        JSONObject echo = decoded(get);
        assertEquals("GET", echo.getString("method"));
        assertEquals("/api/echo?q=1", echo.getString("path"));
        assertEquals("t1", echo.getJSONObject("headers").getString("X-trace"));

        JSONObject post = decoded(request("r2", "POST", "/api/echo", null, "{\"total\":42}"));
        assertEquals("POST", post.getString("method"));
        assertEquals("{\"total\":42}", post.getString("body"));
    }

    @Test
    public void readsTheErrorBodyOfA4xx() throws Exception {
        JSONArray missing = request("r3", "GET", "/api/missing", null, null);
        assertEquals(404, missing.getInt(1));
        assertEquals("/api/missing", decoded(missing).getString("path"));
    }

    @Test
    public void refusesAUrlOutsideTheApi() throws Exception {
        JSONArray outside = request("r4", "GET", "http://127.0.0.1:9/api/echo", null, null);
        assertEquals(0, outside.getInt(1));
        assertEquals("", outside.getString(2));
    }
}
