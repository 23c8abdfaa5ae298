package com.alnora.zjzj;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.widget.ImageView;

import com.alnora.zjzj.total.imagedownloader.OnImageDownloadedReturn;

import java.io.InputStream;
import java.net.URL;

/**
 * The one Application object. It serves as the global instance and holds the image cache, which
 * every screen shares.
 */
public class MyApp extends Application {

    /**
     * Set in onCreate, so it is null before the Application has been created.
     */
    private static MyApp instance;

    // Mid-size images by md5, kept in memory so that a row bound again shows at once.
    private final LruCache<String, Bitmap> midImageCache = new LruCache<>(64);

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The voice-list server, ending in "/": the stored preference "server_url", else the
     * string resource.
     */
    public String getServerUrl() {
        // The stored value is used exactly as it is. It must end in "/", because paths such as
        // "mid/" and "voice_list.json" are appended to it directly.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("server_url", getString(R.string.server_url));
    }

    /**
     * Hands the mid-size image whose md5 is key to callback: from memory when it is there, else
     * downloaded from the server on a background thread, which also calls back.
     */
    public void loadMidImageUnlimted(final String key, final ImageView imageView,
                                     final OnImageDownloadedReturn callback) {
        Bitmap cached = midImageCache.get(key);
        if (cached != null) {
            // On a cache hit the call back is synchronous, on the caller's thread, before this
            // method returns.
            callback.onSuccess(cached, key, imageView, true);
            return;
        }
        // For example, the key k becomes <server>mid/k.png.
        final String url = getServerUrl() + "mid/" + key + ".png";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                // Any failure ends as a null bitmap and so as onFailed: a malformed URL, no
                // connection, an error status, or bytes that do not decode.
                try (InputStream in = new URL(url).openStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // no image: reported below
                }
                if (bmp == null) {
                    // This and onSuccess below run on the worker thread, not the main thread.
                    callback.onFailed();
                    return;
                }
                // The bitmap is cached before the callback, so a rebind made from inside the
                // callback already finds it in memory.
                midImageCache.put(key, bmp);
                callback.onSuccess(bmp, key, imageView, false);
            }
        }).start();
    }
}
