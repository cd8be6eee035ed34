/*
 * Uploads a bitmap photo in the background. It rotates the photo by the source file's EXIF
 * orientation, scales it so its longer side is 640 pixels, compresses it to JPEG and posts it as a
 * multipart form to the upload URL. Get hands out one shared uploader built on the first call, and
 * each Upload starts a fresh AsyncTask. Progress is reported only through the default EventBus: a
 * start event before the background work, then a finished or failed event. The task takes
 * ownership of the passed bitmap and recycles it when done.
 */
package com.privavo.android.app.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.privavo.android.app.Logger;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class PhotoUploader {

    /**
     * Shared uploader, created by the first Get call and returned by every later one.
     */
    private static IPhotoUploader instance;

    /**
     * Only the first caller's fileNameFormat takes effect; later calls return the existing
     * instance and ignore their argument.
     */
    public static IPhotoUploader Get(String fileNameFormat) {
        if (instance == null)
            instance = new PhotoUploaderImpl(fileNameFormat);

        return instance;
    }

    private static class PhotoUploaderImpl implements IPhotoUploader {

        private final String fileNameFormat;

        public PhotoUploaderImpl(String fileNameFormat) {
            this.fileNameFormat = fileNameFormat;
        }

        @Override
        public void Upload(Bitmap photo, String fileUrl, String uploadUrl, String redirectUrl) {
            // Each call starts a new task, which recycles the given bitmap once it is done, so the
            // caller must not use photo afterwards.
            new PhotoUploadTask(photo, fileUrl, uploadUrl, redirectUrl, fileNameFormat).execute();
        }

        static class PhotoUploadTask extends AsyncTask<Void, Integer, Boolean> {

            /**
             * Not final, because doInBackground clears it after recycling.
             */
            private Bitmap sourceImage;
            /**
             * Location of the original file, read only for its EXIF orientation; may be null.
             */
            private final String sourceUrl;
            /**
             * Sent unchanged as the multipart file name; it is never passed through String.format.
             */
            private final String fileNameFormat;
            private final String uploadUrl;
            private final String redirectUrl;

            public PhotoUploadTask(Bitmap sourceImage, String sourceUrl, String uploadUrl, String redirectUrl, String fileNameFormat) {
                super();

                this.sourceImage = sourceImage;
                this.sourceUrl = sourceUrl;
                this.uploadUrl = uploadUrl;
                this.redirectUrl = redirectUrl;
                this.fileNameFormat = fileNameFormat;
            }

            /**
             * Runs on the main thread before doInBackground, so listeners get the start event
             * ahead of any finish or failure event.
             */
            @Override
            protected void onPreExecute() {
                Logger.Log("FAL_PHOTO", "Starting Photo Upload");
                Logger.Log("FAL_PHOTO", String.format("Source Url: %s", sourceUrl));
                Logger.Log("FAL_PHOTO", String.format("Upload Url: %s", uploadUrl));
                Logger.Log("FAL_PHOTO", String.format("Redirect Url: %s", redirectUrl));

                EventBus.getDefault().post(new StartingPhotoUploadEvent());
            }

            @Override
            protected void onPostExecute(Boolean hasCompletedSuccessfully) {
                // Runs on the main thread. A false result posts a failure event with a null
                // exception, even when doInBackground has already posted one carrying the caught
                // exception.
                if (hasCompletedSuccessfully)
                    EventBus.getDefault().post(new FinishedPhotoUploadEvent(redirectUrl));
                else
                    EventBus.getDefault().post(new FailedPhotoUploadEvent(null));
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Stays false if any step throws, so onPostExecute then reports failure.
                boolean hasCompletedSuccessfully = false;
                Bitmap resizedPhoto = null;
                try {
                    // Rotation and scaling happen in one pass with filtering on.
                    // ProcessImageMatrix reads sourceImage's size, so it must run before the
                    // finally block recycles that bitmap.
                    resizedPhoto = Bitmap.createBitmap(sourceImage, 0, 0,
                            sourceImage.getWidth(), sourceImage.getHeight(), ProcessImageMatrix(), true);
                    hasCompletedSuccessfully = PostPhoto(resizedPhoto);
                } catch (IOException ioException) {
                    // Posted from the background thread, unlike the events sent from onPreExecute
                    // and onPostExecute.
                    EventBus.getDefault().post(new FailedPhotoUploadEvent(ioException));
                } catch (Exception e) {
                    EventBus.getDefault().post(new FailedPhotoUploadEvent(e));
                }
                finally {
                    // The caller's bitmap is recycled whatever the outcome, and the field is
                    // cleared so it is not touched again.
                    if (sourceImage != null) {
                        sourceImage.recycle();
                        sourceImage = null;
                    }
                    // Frees the transformed copy, which was only needed to produce the JPEG bytes.
                    if (resizedPhoto != null) {
                        resizedPhoto.recycle();
                    }
                }
                return hasCompletedSuccessfully;
            }

            private boolean PostPhoto(Bitmap photo) throws IOException {
                boolean hasCompletedSuccessfully = false;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // JPEG at quality 75; the whole encoded image is held in memory as one byte array.
                photo.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                byte[] photoData = bos.toByteArray();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(uploadUrl);
                ContentBody fileContent = new ByteArrayBody(photoData, fileNameFormat);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The server receives the file in the form field named uploaded.
                builder.addPart("uploaded", fileContent);

                httppost.setEntity(builder.build());

                HttpResponse response = httpclient.execute(httppost);
                if (response != null) {
                    StatusLine statusLine = response.getStatusLine();
                    HttpEntity responseEntity = response.getEntity();

                    // Only status 200 counts as success, so any other code, including other 2xx
                    // codes, is reported as failure.
                    hasCompletedSuccessfully = (statusLine.getStatusCode() == 200);

                    // The body is read fully as UTF-8 just so it can be logged.
                    String responseContent = IOUtils.toString(responseEntity.getContent(), "UTF-8");
                    Logger.Log("FAL_PHOTO", String.format("Status Code: %d, Reason Phrase: %s", statusLine.getStatusCode(), statusLine.getReasonPhrase()));
                    Logger.Log("FAL_PHOTO", String.format("Response Content: %s", responseContent));
                }
                // Releases the client's connections; a new client is built for each upload.
                httpclient.getConnectionManager().shutdown();

                return hasCompletedSuccessfully;
            }

            /**
             * Builds the transform for createBitmap: the EXIF rotation first, then a uniform
             * scale. Both use the unrotated source size, and because the scale is uniform the
             * rotated result keeps the same longer side.
             */
            private Matrix ProcessImageMatrix() throws IOException {
                Matrix imageMatrix = new Matrix();

                RotateImage(imageMatrix);
                ScaleImage(imageMatrix);

                return imageMatrix;
            }

            /**
             * Takes the smaller of the two ratios so the longer side lands on 640. For example,
             * 1280x960 gives ratios 0.5 and 0.667, so 0.5 is picked and the result is 640x480.
             * Smaller photos are enlarged the same way: 320x240 gives a scale of 2.
             */
            private void ScaleImage(Matrix imageMatrix) {
                // Scale Photo to MAX_DIMENSION, leaving the largest dimension at
                // MAX_DIMENSION maintaining aspect ratio
                int sourceWidth = sourceImage.getWidth();
                int sourceHeight = sourceImage.getHeight();
                final int MAX_DIMENSION = 640;

                // Multiplying by 1f forces float division; integer division would give 0 for any
                // side longer than 640.
                float widthScale = MAX_DIMENSION / (sourceWidth * 1f);
                float heightScale = MAX_DIMENSION / (sourceHeight * 1f);

                float scale = widthScale < heightScale ? widthScale : heightScale;

                imageMatrix.postScale(scale, scale);
            }

            /**
             * Skipped when sourceUrl is null or names no readable file (a file: URL or a path),
             * such as a content: URL; that photo is sent unturned.
             */
            private void RotateImage(Matrix imageMatrix) throws IOException {
                File sourceFile = sourceUrl == null ? null : new File(Uri.parse(sourceUrl).getPath());
                if (sourceFile != null && sourceFile.canRead()) {
                    ExifInterface exif = new ExifInterface(sourceFile.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // Normal, flipped and undefined orientations fall through with no rotation.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                        case ExifInterface.ORIENTATION_ROTATE_180:
                        case ExifInterface.ORIENTATION_ROTATE_270:
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            imageMatrix.postRotate(getRotationDegrees(orientation));
                            break;
                    }
                }
            }

            /**
             * Returns only a rotation angle: TRANSPOSE maps to 270 and TRANSVERSE to 90 degrees,
             * and any value not listed gives 0.
             */
            private int getRotationDegrees(int orientation) {
                int rotation = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                }
                return rotation;
            }
        }
    }
}
