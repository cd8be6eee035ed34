/*
 * Contract for uploading a bitmap photo to an upload URL.
 */
package com.privavo.android.app.media;

import android.graphics.Bitmap;

public interface IPhotoUploader {

    void Upload(Bitmap photo, String fileUrl, String uploadUrl, String redirectUrl);

}
