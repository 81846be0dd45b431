/*
 * Loads images from URLs into ImageViews in the background and keeps the scaled results in an
 * in-memory cache keyed by URL. loadBitmap records which URL each view was last asked to show. It
 * sets a cached bitmap at once, or else passes the work to queueJob. queueJob downloads on a
 * five-thread pool and posts the result back through a Handler. The Handler checks the recorded
 * URL again, so a view reused for another URL ignores a late result. The placeholder is shared:
 * each loadBitmap call replaces it, and it is shown when a download yields nothing.
 */
package com.teltebex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapManager {
    private Bitmap placeholder;
    private Ponudnik ponudnik = null;
    /**
     * Weak keys let views that are no longer referenced drop out of the map instead of being held
     * by it.
     */
    private Map<ImageView, String> imageViews= Collections.synchronizedMap(
            new WeakHashMap<ImageView, String>());
    /**
     * Only successful downloads are stored and nothing is evicted, so the cache grows with each
     * distinct URL loaded.
     */
    private final Map<String, Bitmap> cache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private final ExecutorService pool=Executors.newFixedThreadPool(5);

    BitmapManager() {
    }
    public void setPlaceholder(Bitmap bmp) {
        placeholder=bmp;
    }

    /**
     * A null result means the URL has not loaded successfully yet, since failed downloads are
     * never put in the cache.
     */
    public Bitmap getBitmapFromCache(String url) {
        if(cache.containsKey(url)) {
            return cache.get(url);
        }

        return null;
    }

    public void queueJob(final String url, final ImageView imageView, final int width, final int height, final Ponudnik ponudnik) {
        // The Handler binds to the Looper of the thread calling queueJob, so handleMessage and the
        // view update run on that thread.
        final Handler handler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only update the view if it still shows the requested url
                String tag=imageViews.get(imageView);
                if(tag!=null && tag.equals(url)) {
                    if (msg.obj != null) {
                        imageView.setImageBitmap((Bitmap) msg.obj);
                    }
                    else {
                        imageView.setImageBitmap(placeholder);
                    }
                }
            }
        };

        pool.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = downloadBitmap(url, width, height, ponudnik);
                Message message =Message.obtain();
                message.obj = bmp;
                handler.sendMessage(message);
            }
        });
    }

    public void loadBitmap(final String url, final ImageView imageView, final int width, final int height, final Bitmap placeholder, final Ponudnik ponudnik) {
        imageViews.put(imageView, url);
        Bitmap bitmap=getBitmapFromCache(url);
        this.placeholder=placeholder;
        // For an empty URL the mapping and placeholder are still recorded, but the view is left
        // unchanged.
        if(!"".equals(url)) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                queueJob(url, imageView, width, height, ponudnik);
            }
        }
    }

    private Bitmap downloadBitmap(String url, int width, int height, Ponudnik ponudnik) {
        try {
            Bitmap _bitmap=null;
            InputStream in=(InputStream)new URL(url).getContent();
            Bitmap bitmap= BitmapFactory.decodeStream(in);
            in.close();
            // Content that is no image decodes to null, which shows the placeholder.
            if(bitmap==null) {
                return null;
            }
            // Scales to exactly width by height without keeping the aspect ratio, so a 400x200
            // image requested at 100x100 is squashed.
            _bitmap=Bitmap.createScaledBitmap(bitmap, width, height, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            _bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // The cache keeps only the scaled copy, so a later request for the same URL at another
            // size gets the first size.
            cache.put(url, _bitmap);
            return _bitmap;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        // A malformed URL or an I/O failure ends here with null, which makes the Handler show the
        // placeholder.
        return null;
    }

}
