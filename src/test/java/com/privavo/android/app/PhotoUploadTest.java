/*
 * Drives photo uploads from Home: a site link opens a picker dialog or a gallery request, the
 * result is fed back as the camera or gallery would answer, and the test checks the bytes that
 * reach the site server and the page Home loads afterward. Device serves as both content
 * providers, returning the picked photo's MIME type and recording the path the media store is
 * asked about; its static fields carry values between the test and the provider. jpeg draws a
 * 640x480 picture with a red 100x100 corner so rotation and scaling show in the pixels.
 */
package com.privavo.android.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoUploadTest extends AppTest {

    @Test
    public void aCameraPhotoIsTurnedUprightAndUploaded() throws Exception {
        SiteServer site = site();
        // Storage is marked mounted and the app restarted, so onCreate runs with storage available
        // before the camera is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restartApp();
        // The test later clicks the camera choice, so the device must report a camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Home home = startHome();
        // Expected final page: the register URL Home first showed, plus picadded=1.
        String redirect = loadedUrl(home) + "&picadded=1";

        // Registered before the link is followed, so the app's request for a camera output
        // location reaches Device.call.
        Robolectric.setupContentProvider(Device.class, MediaStore.AUTHORITY);

        assertTrue(follow(home, "http://m.privavo.com/S-cam/photo_upload?gid=3"));
        ShadowDialog.getLatestDialog().findViewById(R.id.PhotoFromCamera).performClick();
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Device.scanned holds the path the app passed, which is the file the camera would write.
        File photo = new File(Device.scanned);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF says rotate 90, so the 640x480 landscape picture should arrive 480 wide and 640
        // high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        int before = site.uploads().size();

        // A camera result carries no data intent here, so the app has to read the photo from its
        // own file.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);

        waitFor(() -> site.uploads().size() > before && redirect.equals(loadedUrl(home)));
        SiteServer.Upload upload = site.uploads().get(before);
        assertEquals("3", upload.query.get("gid"));
        Bitmap sent = BitmapFactory.decodeByteArray(upload.bytes, 0, upload.bytes.length);
        assertEquals(480, sent.getWidth());
        assertEquals(640, sent.getHeight());
        // A clockwise quarter turn moves the red top-left corner to the top right: the red square
        // spans x 380 to 480 after turning, so (470, 10) is red and (10, 10) is white.
        assertTrue(isRed(sent.getPixel(470, 10)));
        assertTrue(!isRed(sent.getPixel(10, 10)));
    }

    @Test
    public void aGalleryJpegIsUploadedAsProfilePhoto() throws Exception {
        SiteServer site = site();
        Home home = startHome();
        int before = site.uploads().size();

        assertTrue(follow(home, "http://m.privavo.com/S-gal/profile_photo_upload?gid=5"));
        pickFromGallery(home, "image/jpeg");

        waitFor(() -> site.uploads().size() > before
                && "http://m.privavo.com/S-gal/profile?picadded=1".equals(loadedUrl(home)));
        SiteServer.Upload upload = site.uploads().get(before);
        assertEquals("true", upload.query.get("profile"));
        assertEquals("5", upload.query.get("gid"));
        // The gallery picture has no EXIF orientation, so it keeps its 640 width.
        assertEquals(640, BitmapFactory.decodeByteArray(upload.bytes, 0, upload.bytes.length).getWidth());
    }

    @Test
    public void aPhotoMessageGoesToTheReplyAndOnlyJpegsAreTaken() {
        Home home = startHome();

        assertTrue(follow(home, "http://m.privavo.com/S-msg/photomessage_upload/12/34"));
        // The path's two numbers, 12 and 34, become msgreply and sendTo.
        assertEquals("http://m.privavo.com/S-msg/externalupload?picmessage=1&msgreply=12&sendTo=34", home.getUploadPhotoUrl());
        // An empty FAL_PHOTO log is taken to show the PNG started no upload.
        pickFromGallery(home, "image/png");

        assertTrue(ShadowLog.getLogsForTag("FAL_PHOTO").isEmpty());
    }

    @Test
    public void aRefusedUploadLoadsNoRedirect() throws Exception {
        site();
        Home home = startHome();
        String shown = loadedUrl(home);
        follow(home, "http://m.privavo.com/S-bad/profile_photo_upload");
        // The upload target is swapped for an address the site answers with 404.
        home.setUploadPhotoUrl("http://m.privavo.com/S-bad/nowhere");

        pickFromGallery(home, "image/jpeg");

        waitFor(() -> ShadowLog.getLogsForTag("FAL_PHOTO").stream().anyMatch(item -> item.msg.startsWith("Status Code: 404")));
        // One more idle pass, so any redirect that would follow the failure has its chance before
        // the URL is compared.
        waitFor(() -> true);
        assertEquals(shown, loadedUrl(home));
    }

    private static void pickFromGallery(Home home, String type) {
        // The link's gallery request must be the next activity started for a result.
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Set before the provider is set up, since getType reads this static field.
        Device.type = type;
        Robolectric.setupContentProvider(Device.class, "gallery");
        Uri photo = Uri.parse("content://gallery/photos/1");
        // The resolver returns these bytes when the app opens the picked photo's URI.
        shadowOf(app().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg()));
        // RESULT_OK with the photo's URI as data, the way a gallery answers a GET_CONTENT request.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** A 640x480 white photo with a red top-left corner. */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, 100, 100, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static boolean isRed(int pixel) {
        // Loose bounds, because JPEG compression shifts pure colours.
        return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }

    /**
     * The device's providers: the gallery tells a picked photo's type, and the media store takes
     * the camera's output file (Android hands it to the camera as a content: URL).
     */
    public static class Device extends ContentProvider {
        static String type;
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records whatever arg the caller passes, which the camera test reads as the photo's
            // file path; every call answers with the same media URI under EXTRA_STREAM.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI gets the one type the test set last.
            return type;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
