/*
 * Shows a cached bitmap at once. Otherwise it shows the default drawable resource and registers
 * itself with ImageCache, so the download replaces it when it arrives. imageView must be set
 * before load is called.
 */
package com.lanvanex.konect.sdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

class ImageViewTarget extends BaseComponent
implements ImageCallback {
    public ImageView imageView;
    private int defaultResourceId;
    
    public ImageViewTarget() {
        imageView = null;
    }
    
    public void load( ImageCache cache, String url, int defaultResourceId ) {
        this.defaultResourceId = defaultResourceId;
        Bitmap cachedImage = cache.getBitmap( url );
        if ( cachedImage==null ) {
            imageView.setImageResource( this.defaultResourceId );
            // A null url keeps the default image and makes no request.
            if ( url!=null ) {
                cache.requestImage( url, this );
            }
        } else {
            imageView.setImageBitmap( cachedImage );
        }
    }

    @Override
    public void onImageLoaded( String url, Bitmap bitmap ) {
        imageView.setImageBitmap( bitmap );
        // A failed download delivers null, which restores the default resource.
        if ( bitmap==null ) {
            imageView.setImageResource( this.defaultResourceId );
        } else {
            imageView.setImageBitmap( bitmap );
        }
    }
}
