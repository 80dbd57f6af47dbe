/*
 * Memoizes colors, drawables, bitmaps and color drawables in static maps, so each resource id or
 * source bitmap is loaded once per process and later calls get the same object back. Every getter
 * is static synchronized, so all of the caches share one class-wide monitor. Nothing in this class
 * removes entries.
 */
package pl.cysavo.pda.android.shared.drawablecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;

// ResourceCache
// -- class to store cached android resources (colors, drawables, bitmaps)
// -- it requires Context in methods that get resources
// -- returned resource can be assigned directly to appropriate ui objects
// -- implements In-memory caching

public class ResourceCache {

	private static HashMap<Integer, Integer> colorCache = new HashMap<Integer,Integer>();
	private static HashMap<Integer, Drawable> drawableCache = new HashMap<Integer,Drawable>();
	private static HashMap<Bitmap, Drawable> bitmapDrawableCache = new HashMap<Bitmap,Drawable>();

	private static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	private static HashMap<View, Bitmap> viewBitmapCache = new HashMap<View, Bitmap>();

	private static HashMap<Integer, ColorDrawable> colorDrawableCache = new HashMap<Integer,ColorDrawable>();
	private static HashMap<Integer, ColorDrawable> colorDrawableAltCache = new HashMap<Integer,ColorDrawable>();

	/**
	 * The id is the only key, so the value read on the first call is returned from then on.
	 */
	public static synchronized int getColor(Context context, int resId ){
		Integer ret = colorCache.get(resId);
		if (ret != null) {
			return ret;
		} else {
			ret = context.getResources().getColor(resId);
			colorCache.put(resId, ret);
			return ret;
		}
	}

	/**
	 * Keyed by the Bitmap instance itself, so only that same object gets a hit; the Context of the
	 * first call supplies the resources for the drawable.
	 */
	public static synchronized Drawable getBitmapDrawable(Context context, Bitmap bitmap ){
		Drawable ret = bitmapDrawableCache.get(bitmap);
		if (ret == null) {
			ret = new BitmapDrawable(context.getResources(), bitmap);
			bitmapDrawableCache.put(bitmap, ret);
		}
		return ret;
	}

	/**
	 * Every caller for an id gets the same Drawable instance, so changing its bounds, alpha or
	 * state in one place changes it for every user.
	 */
	public static synchronized Drawable getDrawable(Context context, int resId) {
		Drawable ret = drawableCache.get(resId);
		if (ret == null) {
			ret = context.getResources().getDrawable(resId);
			drawableCache.put(resId, ret);
		}
		return ret;
	}

	/**
	 * Reuses getColor, so the color comes from the color cache rather than a fresh resource read.
	 */
	public static synchronized ColorDrawable getColorDrawable(Context context, int resId ){
		ColorDrawable ret = colorDrawableCache.get(resId);
		if (ret == null) {
			ret = new ColorDrawable(getColor(context, resId));
			colorDrawableCache.put(resId, ret);
		}
		return ret;
	}

	public static synchronized Bitmap getBitmap(Context context, int resId) {
		Bitmap ret = bitmapCache.get(resId);
		if (ret == null) {
			// If decodeResource returns null, the null is stored but reads as a miss, so the next
			// call decodes again.
			ret = BitmapFactory.decodeResource(context.getResources(), resId);
			bitmapCache.put(resId,ret);
		}
		return ret;
	}

}
