/*
 * Downloads bitmaps by URL on a background Timer thread and hands them out on the Handler's
 * thread, keeping every result in an in-memory map. requestImage queues a URL once, unless it is
 * queued or downloading, and adds the callback; the first request while no timer exists starts a
 * 10 ms fixed-rate timer running processQueue. Each tick takes one URL, downloads it, parks the
 * result in pendingBitmaps and posts a drain to the handler, where deliver caches it, calls and
 * drops that URL's callbacks and clears its pending mark. A tick with an empty queue posts a check
 * that cancels the timer. The shared lists and maps are guarded by the instance monitor.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class ImageCache {
    /**
     * URLs waiting for download, in request order; dequeueUrl takes the first.
     */
    private ArrayList<String> urlQueue = null;
    /**
     * URLs taken off the queue and not yet delivered, so a repeat request during a download does
     * not queue them twice.
     */
    private ArrayList<String> pendingUrls = null;
    /**
     * Download results waiting for the handler thread; a failed download is stored as null.
     */
    private HashMap<String, Bitmap> pendingBitmaps = null;
    /**
     * Callbacks waiting on each URL, in registration order; a callback registered twice is called
     * twice.
     */
    private Map<String, ArrayList<ImageCallback> > callbacks = null;
    private Map<String, Bitmap> cache = null;
    private Handler handler = null;
    private static ImageCache instance = null;
    /**
     * Non-null only while the polling timer exists; it is checked and replaced under the instance
     * monitor.
     */
    private Timer timer = null;
    
    public ImageCache( Context context ) {
        urlQueue = new ArrayList<String>();
        pendingUrls = new ArrayList<String>();
        callbacks = new HashMap<String, ArrayList<ImageCallback> >();
        // The Handler binds to the constructing thread's Looper, so construction must happen on a
        // thread that has one; all deliveries run there.
        handler = new Handler();
        cache = new HashMap<String, Bitmap>();
        pendingBitmaps = new HashMap<String, Bitmap>();
    }
    
    public Bitmap getBitmap( String url ) {
        Bitmap cachedImage = null;
        // A URL whose download failed is cached with a null value, so a failure and a miss both
        // return null here.
        if ( cache.containsKey(url) ) {
            cachedImage = cache.get(url);
        }
        return cachedImage;
    }
    
    public synchronized void requestImage( String url, ImageCallback callback ) {
        // ダウンロード中でもキュー待ちでもない場合に、キューに登録する
        if ( !pendingUrls.contains(url) && !urlQueue.contains(url) ) {
            urlQueue.add( url );
        }
        if ( !callbacks.containsKey( url ) ) {
            callbacks.put( url, new ArrayList<ImageCallback>() );
        }
        callbacks.get( url ).add( callback );
        
        TimerTask timerTask = new SafeTimerTask() {
            @Override
            public void runTask() {
                processQueue();
            }
        };
        // Only a request made while no timer exists schedules one, with the first tick after 10 ms
        // and then every 10 ms.
        if ( timer==null ) {
            timer = new Timer();
            timer.scheduleAtFixedRate( timerTask, 10, 10 );
        }
    }
    
    private synchronized String dequeueUrl() {
        String url = null;
        Iterator<String> itr = urlQueue.iterator();
        if ( itr.hasNext() ) {
            url = itr.next();
        }
        urlQueue.remove( url );
        pendingUrls.add( url );
        return url;
    }
    
    private synchronized void putPending( String url, Bitmap bitmap ) {
        pendingBitmaps.put( url, bitmap );
    }
    
    private synchronized HashMap<String, Bitmap> drainPending() {
        // Copying and clearing under the lock lets the handler iterate a snapshot while the timer
        // thread keeps adding. One drain may deliver several URLs, and a later drain may find
        // nothing.
        HashMap<String, Bitmap> pendingBitmaps = (HashMap<String, Bitmap>) this.pendingBitmaps.clone();
        this.pendingBitmaps.clear();
        return pendingBitmaps;
    }
    
    /**
     * Runs on the timer thread, where the download blocks. An empty queue stops the timer from the
     * handler thread unless a url arrived meanwhile, and the next requestImage starts a new one.
     */
    public void processQueue() {
        final String url = dequeueUrl();
        if ( url!=null ) {
            final Bitmap bitmap = download(url);
            // A null bitmap is still parked and posted, so callbacks learn of the failure.
            putPending(url, bitmap);
            handler.post( new SafeRunnable() {
                @Override
                public void runTask() {
                    HashMap<String, Bitmap> pendingBitmaps = drainPending();
                    for ( String pendingUrl: pendingBitmaps.keySet() ) {
                        deliver( pendingUrl, pendingBitmaps.get(pendingUrl) );
                    }
                }
            });
        } else {
            handler.post( new SafeRunnable() {
                @Override
                public void runTask() {
                    synchronized ( ImageCache.this ) {
                        // A url requested after the empty tick keeps the timer running.
                        if ( timer!=null && urlQueue.isEmpty() ) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            });
        }
    }
    
    synchronized void deliver( String url, Bitmap bitmap ) {
        // Runs on the handler thread while holding the monitor; the lock is reentrant, so a
        // callback may call requestImage again.
        cache.put(url, bitmap);
        final ArrayList<ImageCallback> imageCallbacks = callbacks.get( url );
        for ( ImageCallback callback: imageCallbacks ) {
            callback.onImageLoaded( url, bitmap );
        }
        // Once the callbacks and pending mark are gone, a new requestImage for this URL queues a
        // fresh download.
        callbacks.remove( url );
        pendingUrls.remove( url );
    }
    
    private Bitmap download( String sUrl ) {
        DefaultHttpClient objHttp = new DefaultHttpClient();
        HttpParams objParams = objHttp.getParams();
        // Image fetches use 1000 ms connect and read timeouts, shorter than the 5000 ms used for
        // API calls.
        HttpConnectionParams.setConnectionTimeout(objParams, 1000); 
        HttpConnectionParams.setSoTimeout(objParams, 1000);
        Bitmap bitmap = null;
        InputStream inputStream = null;
        
        try {
            HttpGet request = new HttpGet( sUrl );
            HttpResponse response;
            response = objHttp.execute(request);
            // Any status of 400 or above yields null without reading the body.
            if ( response.getStatusLine().getStatusCode() >= 400 ) {
                if ( inputStream != null ){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            if ( isGzipEncoded(response) ) {
                inputStream = new GZIPInputStream( response.getEntity().getContent() );
            } else {
                inputStream = response.getEntity().getContent();
            }
            // decodeStream returns null for data it cannot decode, which reaches callbacks like
            // any other failure.
            bitmap = BitmapFactory.decodeStream( inputStream );
        } catch (IOException e) {
        } finally {
            if ( inputStream != null ){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }    	
            // The client is shut down on every path, including the early null return.
            objHttp.getConnectionManager().shutdown();
        }
        return bitmap;
    }
    
    private boolean isGzipEncoded( HttpResponse response ) {
        Header header = response.getEntity().getContentEncoding();
        if ( header==null ) {
            return false;
        }
        String value = header.getValue();
        // Matches any encoding value containing "gzip", so "x-gzip" is unwrapped too.
        return !TextUtils.isEmpty( value ) && value.contains( "gzip" );
    }
}
