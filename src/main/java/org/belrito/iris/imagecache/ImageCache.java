package org.belrito.iris.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Round avatar images by key: a memory LruCache in front of a disk cache (PNG files in the app's
 * cache directory). A key is a user's IM id, whose avatar file is VCARD_LOC/&lt;id&gt;.png, or a
 * content URI of a device contact photo. A lookup that misses the memory cache shows the initials
 * drawable at once and loads the image in the background; the view gets it only if it still
 * shows that same initials drawable (views are recycled in lists).
 */
public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();

    private final Context context;
    private final File diskCacheDir;
    private final LruCache<String, BitmapDrawable> memoryCache;

    public ImageCache(ImageCacheParams params) {
        context = params.context;
        diskCacheDir = new File(context.getCacheDir(), params.diskCacheDirName);
        memoryCache = new LruCache<String, BitmapDrawable>(params.getMemCacheSizeKb()) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /** Puts the image in memory and on disk, replacing an older one of the key. */
    public void addBitmapToCache(String key, BitmapDrawable drawable) {
        if (TextUtils.isEmpty(key) || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        BitmapDrawable round = new BitmapDrawable(context.getResources(), Utils.getCroppedBitmap(drawable.getBitmap()));
        memoryCache.put(key, round);
        writeToDisk(key, round.getBitmap());
    }

    /** Forgets the key's image, also on disk when diskCache. */
    public void removeFromCache(String key, boolean diskCache) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        memoryCache.remove(key);
        if (diskCache) {
            File file = getDiskFile(key);
            if (file.exists() && !file.delete()) {
                Log.d(TAG, "Could not delete " + file);
            }
        }
    }

    /** Empties the memory and the disk cache. */
    public void clearCache() {
        memoryCache.evictAll();
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.d(TAG, "Could not delete " + file);
                }
            }
        }
    }

    /** The avatar of the IM id: set on the view and returned when in memory, else loaded (null). */
    public BitmapDrawable getBitmapFromMemCache(String key, TextDrawable placeholder, ImageView imageView) {
        return load(key, false, placeholder, imageView, 0, 0);
    }

    /** As getBitmapFromMemCache, for a content URI of a contact photo. */
    public BitmapDrawable getBitmapURIFromMemCache(String uri, TextDrawable placeholder, ImageView imageView) {
        return load(uri, true, placeholder, imageView, 0, 0);
    }

    /**
     * As getBitmapFromMemCache; the view's background becomes the drawable resource borderRes
     * under an image and backgroundRes under the initials.
     */
    public BitmapDrawable getBorderedBitmapFromMemCache(String key, TextDrawable placeholder, ImageView imageView,
                                                        int borderRes, int backgroundRes) {
        return load(key, false, placeholder, imageView, borderRes, backgroundRes);
    }

    public BitmapDrawable getBorderedBitmapURIFromMemCache(String uri, TextDrawable placeholder, ImageView imageView,
                                                           int borderRes, int backgroundRes) {
        return load(uri, true, placeholder, imageView, borderRes, backgroundRes);
    }

    private BitmapDrawable load(final String key, final boolean isUri, final TextDrawable placeholder,
                                ImageView imageView, final int borderRes, final int backgroundRes) {
        BitmapDrawable cached = TextUtils.isEmpty(key) ? null : memoryCache.get(key);
        if (cached != null) {
            show(imageView, cached, borderRes);
            return cached;
        }
        show(imageView, placeholder, backgroundRes);
        if (TextUtils.isEmpty(key) || imageView == null) {
            return null;
        }
        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imageView);
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                Bitmap bitmap = readFromDisk(key);
                if (bitmap == null) {
                    Bitmap source = isUri ? decodeUri(key) : decodeAvatarFile(key);
                    if (source != null) {
                        bitmap = Utils.getCroppedBitmap(source);
                        writeToDisk(key, bitmap);
                    }
                }
                return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                if (drawable == null) {
                    return;
                }
                memoryCache.put(key, drawable);
                ImageView view = viewRef.get();
                if (view != null && view.getDrawable() == placeholder) {
                    show(view, drawable, borderRes);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }

    private static void show(ImageView imageView, Drawable drawable, int backgroundRes) {
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(drawable);
        if (backgroundRes != 0) {
            imageView.setBackgroundResource(backgroundRes);
        }
    }

    private Bitmap decodeAvatarFile(String key) {
        String dir = PreferenceUtil.getUserAppInfo("VCARD_LOC", null);
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        File file = new File(dir, key + ".png");
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private Bitmap decodeUri(String uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Contact photo not readable: " + uri);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    private File getDiskFile(String key) {
        return new File(diskCacheDir, hashKey(key) + ".png");
    }

    private Bitmap readFromDisk(String key) {
        File file = getDiskFile(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private void writeToDisk(String key, Bitmap bitmap) {
        if (!diskCacheDir.exists() && !diskCacheDir.mkdirs()) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getDiskFile(key));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Image not written to the disk cache", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /** A file name for the key: hex of its MD5. */
    private static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return Utils.convertToHex(digest.digest(key.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /** Where the cache keeps its files and how much memory it may use. */
    public static class ImageCacheParams {

        private final Context context;
        private final String diskCacheDirName;
        private float memCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String diskCacheDirName) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.diskCacheDirName = diskCacheDirName;
        }

        /**
         * Share of the app's maximum heap for the memory cache, from 0.01 to 0.8.
         *
         * @throws IllegalArgumentException outside that range
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
            }
            memCacheSizePercent = percent;
        }

        int getMemCacheSizeKb() {
            return Math.max(1024, Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024));
        }
    }
}
