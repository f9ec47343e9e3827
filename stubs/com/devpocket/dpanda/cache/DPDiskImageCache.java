/* Stand-in for DPanda (com.devpocket.dpanda, not served): only what this app calls; the work is done by Volley. */
package com.devpocket.dpanda.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.Header;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image cache for Volley's ImageLoader: decoded bitmaps in a small memory LRU in front of
 * Volley's DiskBasedCache kept in getCacheDir()/name, at most maxBytes on disk. Disk writes run
 * on a background thread; a memory miss reads the disk synchronously, as ImageCache requires.
 */
public class DPDiskImageCache implements ImageLoader.ImageCache {
    private final DiskBasedCache mDiskCache;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final ExecutorService mDiskExecutor = Executors.newSingleThreadExecutor();

    public DPDiskImageCache(Context context, String name, int maxBytes) {
        mDiskCache = new DiskBasedCache(new File(context.getCacheDir(), name), maxBytes);
        mMemoryCache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // Reads the index of the files already on disk; get() and put() wait for it (they share a lock).
        mDiskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDiskCache.initialize();
            }
        });
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap == null) {
            final Cache.Entry entry = mDiskCache.get(url);
            if (entry != null && entry.data != null) {
                bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                if (bitmap != null) {
                    mMemoryCache.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(final String url, final Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
        mDiskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return;
                }
                final Cache.Entry entry = new Cache.Entry();
                entry.data = out.toByteArray();
                entry.responseHeaders = Collections.<String, String>emptyMap();
                entry.allResponseHeaders = Collections.<Header>emptyList();
                entry.serverDate = System.currentTimeMillis();
                entry.lastModified = entry.serverDate;
                entry.ttl = Long.MAX_VALUE;
                entry.softTtl = Long.MAX_VALUE;
                mDiskCache.put(url, entry);
            }
        });
    }
}
