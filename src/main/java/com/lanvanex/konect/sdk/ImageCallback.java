/*
 * Receives a downloaded bitmap, or null when the download failed.
 */
package com.lanvanex.konect.sdk;

import android.graphics.Bitmap;

interface ImageCallback {
    void onImageLoaded( String url, Bitmap bitmap );
}
