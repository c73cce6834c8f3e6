package com.belnorex.crypto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class ImageLoader {
	
	/**
	 * Names of cache files whose background download is under way. Entries are added in
	 * onPreExecute and removed in onPostExecute, both on the main thread. Picasso's onSuccess
	 * reads the map there too, so the worker thread never touches it.
	 */
	private static final HashMap<String, Boolean> downloadingFiles =
			new HashMap<String, Boolean>();
	
	/**
	 * Lets callers follow a load. onLoadStart fires before a source is chosen, and one of the
	 * other two follows once Picasso reports back.
	 */
	public interface ImageLoadCallback{
		public void onLoadStart();
		public void onLoadComplete();
		public void onLoadError();
	}
	
	/**
	 * Downloads url into tempDest first and copies it over dest only when the download produced
	 * bytes, so a failed or empty download never replaces the cache file. tempDest is deleted
	 * whatever happens.
	 */
	private static void downloadInBackground(final String url, final File tempDest, final File dest){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				downloadingFiles.put(dest.getName(), true);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					NetworkUtils.downloadFile(url, tempDest.getAbsolutePath());
					// A zero length here means the download failed or returned nothing, so the
					// existing cache file is kept.
					if(tempDest.length() > 0){
						FileUtils.copyFile(tempDest, dest);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}finally{
					if(tempDest != null){
						tempDest.delete();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Clearing the name lets a later successful load start a new copy of the same
				// file.
				downloadingFiles.remove(dest.getName());
			}
		};

		task.execute();
	}
	
	/**
	 * fileName picks the cache file name; when it is null or empty, the SHA-1 hex of the trimmed
	 * url is used. defaultResId is the placeholder, and for web and file sources it is also the
	 * error image.
	 */
	public static void	loadImageWithCallback (final Context context, ImageView imageView,
			final String url, String fileName, int defaultResId, final boolean useCache, final ImageLoadCallback callback){
		// A null or one-character url loads nothing and calls no callback.
		if(url == null || url.length() <= 1){

		}else{
			
			if(callback != null){
				callback.onLoadStart();
			}
			
			File destFile = null;
			if(useCache){
				String destfileName = null;
				try {
					if(fileName != null && fileName.length() >= 1){
						destfileName = fileName;
					}else{
						destfileName = CipherUtils.sha1Hex(url.trim());
					}
					destFile = new File(context.getFilesDir(), destfileName);
					// A missing file has length 0, so only an existing non-empty cache file skips
					// the network load.
					if(destFile.length() > 0){
						Picasso.get().load(destFile).into(imageView);
						if(callback != null){
							callback.onLoadComplete();
						}
						return;
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			final File cacheFile = destFile;

			if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///")){
				RequestCreator requestCreator = Picasso.get().load(url);
				requestCreator.placeholder(defaultResId);
				requestCreator.error(defaultResId);
				requestCreator.into(imageView, new Callback(){

					@Override
					public void onSuccess() {
						if(useCache && cacheFile != null && (url.startsWith("http://") || url.startsWith("https://"))){
							final Boolean started = downloadingFiles.get(cacheFile.getName());
							if(started == null){
								File tempDest = new File(context.getFilesDir(),
										System.currentTimeMillis()+".tmp");
								downloadInBackground(url, tempDest, cacheFile);
							}
						}
						if(callback != null){
							callback.onLoadComplete();
						}
					}

					@Override
					public void onError(Exception arg0) {
						if(callback != null){
							callback.onLoadError();
						}
					}

				});
			}else if (url.startsWith("drawable://")){
				int resId;
				try {
					// Everything after the prefix must be a decimal resource id. A non-number
					// throws and is logged, and no completion callback follows the start callback.
					resId = Integer.parseInt(url.substring("drawable://".length()));
					RequestCreator requestCreator = Picasso.get().load(resId);
					requestCreator.placeholder(defaultResId);
					requestCreator.into(imageView, new Callback(){

						@Override
						public void onSuccess() {
							if(callback != null){
								callback.onLoadComplete();
							}
						}

						@Override
						public void onError(Exception arg0) {
							if(callback != null){
								callback.onLoadComplete();
							}
						}

					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (url.startsWith("assets://")){
				String assetFile = url.substring("assets://".length());

				RequestCreator requestCreator = Picasso.get().load(
						Uri.parse("file:///android_asset/"+assetFile));
				requestCreator.placeholder(defaultResId);
				requestCreator.into(imageView, new Callback(){

					@Override
					public void onSuccess() {
						if(callback != null){
							callback.onLoadComplete();
						}
					}

					@Override
					public void onError(Exception arg0) {
						if(callback != null){
							callback.onLoadComplete();
						}
					}

				});
			}else{
				// Any other string is tried as a local file path, offline only.
				RequestCreator requestCreator = Picasso.get().load(new File(url));
				requestCreator.placeholder(defaultResId);
				requestCreator.error(defaultResId);
				requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
				requestCreator.into(imageView, new Callback(){

					@Override
					public void onSuccess() {
						if(callback != null){
							callback.onLoadComplete();
						}
					}

					@Override
					public void onError(Exception arg0) {
						// If the path load fails, the same string goes to Picasso once more as a
						// URI, with the normal network policy.
						RequestCreator requestCreator = Picasso.get().load(url);
						requestCreator.placeholder(defaultResId);
						requestCreator.error(defaultResId);
						requestCreator.into(imageView, new Callback(){

							@Override
							public void onSuccess() {
								if(callback != null){
									callback.onLoadComplete();
								}
							}

							@Override
							public void onError(Exception arg0) {
								if(callback != null){
									callback.onLoadComplete();
								}
							}

						});
					}

				});
			}

		}
	}

	public static void	loadImage	 (Context context, ImageView iv, String uri){
		if(uri == null || uri.length() <= 1){

		}else if(uri.startsWith("http://") || uri.startsWith("https://")){
			Picasso.get().load(uri).into(iv);
		}else if (uri.startsWith("drawable://")){
			int resId;
			try {
				resId = Integer.parseInt(uri.substring("drawable://".length()));
				Picasso.get().load(resId).into(iv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (uri.startsWith("assets://")){
			String assetFile = uri.substring("assets://".length());
			Picasso.get().load(
					Uri.parse("file:///android_asset/"+assetFile)).into(iv);
		}else{
			Picasso.get().load(new File(uri)).into(iv);
		}
	}

	/**
	 * Returns a BitmapDrawable's own bitmap directly. Other drawables are drawn onto a new
	 * ARGB_8888 bitmap of their intrinsic size, and the result is null on null input or any
	 * failure.
	 */
	public static Bitmap		toBitmap	 (Drawable drawable){
		if(drawable == null){
			return null;
		}else if(drawable instanceof BitmapDrawable){
			return ((BitmapDrawable) drawable).getBitmap();
		}
		try {
			Bitmap bitmap;
			// A ColorDrawable has no intrinsic size, so it is painted onto a fixed 48x48 bitmap.
			if(drawable instanceof ColorDrawable) {
				bitmap = Bitmap.createBitmap(48, 48,
						Bitmap.Config.ARGB_8888);
			} else {
				// Drawables reporting a width or height of 0 or -1 make createBitmap throw; the
				// catch below turns that into a null result.
				bitmap = Bitmap
						.createBitmap(drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight(),
								Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(),
					canvas.getHeight());
			drawable.draw(canvas);

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
