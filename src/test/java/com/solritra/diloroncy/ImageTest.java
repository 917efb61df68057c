package com.solritra.diloroncy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ImageTest extends AppTest {

    @Test
    public void sharesThePngThroughTheFileProvider() throws Exception {
        byte[] png = testPng();
        assertTrue(bridge.shareImage(Base64.encodeToString(png, Base64.NO_WRAP), "../a b"));
        shadowOf(Looper.getMainLooper()).idle();
        File shared = new File(activity.getCacheDir(), "shared/..ab.png");
        assertArrayEquals(png, Files.readAllBytes(shared.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.solritra.diloroncy.files/shared/..ab.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void savesThePngToPictures() throws Exception {
        byte[] png = testPng();
        assertTrue(bridge.saveImage(Base64.encodeToString(png, Base64.NO_WRAP), "receipt"));
        ContentResolver cr = activity.getContentResolver();
        try (Cursor row = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("receipt.png", row.getString(1));
            assertTrue(row.getString(2).startsWith("Pictures/diloroncy"));
            Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    row.getString(0));
            try (InputStream in = cr.openInputStream(image)) {
                assertArrayEquals(png, in.readAllBytes());
            }
        }
    }
}
