/*
 * Holds one process-wide image cache and forwards adds, removals, clears and lookups to it. The
 * first getInstance call with a non-null context builds the cache from display metrics and a 25%
 * memory budget; before that, getInstance returns null. Every forwarding method checks the static
 * cache for null and then does nothing, so lookups return null until a cache exists.
 */
package org.belrito.iris.imagecache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import org.belrito.iris.customviews.TextDrawable;

public class ImageLoadManager {

	private static final String IMAGE_CACHE_DIR = "images";
	
	/**
	 * Set together with imageCache in getInstance; both are static, so all callers share the same
	 * cache.
	 */
	private static ImageLoadManager _instance = null;
	private static ImageCache imageCache = null;
	
	
	public static ImageLoadManager getInstance(Context context){
		
		// A null context before first creation yields null instead of failing. After creation, the
		// context argument is ignored.
		if (_instance == null && context != null){
			_instance = new ImageLoadManager();
			imageCache = _instance.initialize(context);
		}
		return _instance;
	}
	
	public void clearImageCache(){
		if (imageCache != null){
			imageCache.clearCache();
		}
	}
	

	private ImageCache initialize(Context context) {

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		// Takes the longer screen side so the value is the same in either orientation: 1080x1920
		// and 1920x1080 both give 1920.
		if (height < width){
			height = width;
		}
		
		int mImageThumbSize = height / 2;

		// Only the "images" directory name and the context are handed over; ImageCacheParams
		// decides how they map to storage.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);

		// Set memory cache to 25% of mem class
	 	cacheParams.setMemCacheSizePercent(0.25f);
	 	   
		imageCache = new ImageCache(cacheParams);	
		return imageCache;
	}

	public void removeImageFromCache(String imageId, boolean diskCache){
		if (imageCache != null){
			imageCache.removeFromCache(imageId, diskCache);
		}
	}

	public void addToImageCache (String userName, BitmapDrawable bitmapDrawable){
		if (imageCache != null){
			imageCache.addBitmapToCache(userName, bitmapDrawable);
		}
	}

	/**
	 * Looks up by userName and passes dTextImage and imageView through to the cache. It returns
	 * null when no cache exists or the cache yields nothing.
	 */
	public BitmapDrawable loadImage(String userName, TextDrawable dTextImage, ImageView imageView) {
		BitmapDrawable bitmapDrawable = null;
		if (imageCache != null) {
			bitmapDrawable = imageCache.getBitmapFromMemCache(userName, dTextImage, imageView);
		}
		return bitmapDrawable;
	}

	public BitmapDrawable loadImageUri(String contactImageUri, TextDrawable dTextImage, ImageView imageView) {
		BitmapDrawable bitmapDrawable = null;
		if (imageCache != null) {
			bitmapDrawable = imageCache.getBitmapURIFromMemCache(contactImageUri, dTextImage, imageView);
		}
		return bitmapDrawable;
	}

	/**
	 * The bordered variants add borderColor and backgroundColor to the same lookup; the URI
	 * variants key by a contact image URI instead of a user name.
	 */
	public BitmapDrawable loadImageWithBorder(String userName, TextDrawable dTextImage, ImageView imageView, int borderColor, int backgroundColor) {
		BitmapDrawable bitmapDrawable = null;
		if (imageCache != null) {
			bitmapDrawable = imageCache.getBorderedBitmapFromMemCache(userName, dTextImage, imageView, borderColor, backgroundColor);
		}
		return bitmapDrawable;
	}

	public BitmapDrawable loadImageUriWithBorder(String contactImageUri, TextDrawable dTextImage, ImageView imageView, int borderColor, int backgroundColor) {
		BitmapDrawable bitmapDrawable = null;
		if (imageCache != null) {
			bitmapDrawable = imageCache.getBorderedBitmapURIFromMemCache(contactImageUri, dTextImage, imageView, borderColor, backgroundColor);
		}
		return bitmapDrawable;
	}
}
