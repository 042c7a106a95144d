package ir.welbeto.android.tadarok.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.MemoryPolicy;

import app.model.StyleConfig;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.helper.utils.ImageUtils.BitmapTransformer;

import java.io.File;

/**
 * Shows stock images from stockImagesDir. A missing image, or one older than maxAgeDays, is
 * downloaded again.
 */
public class ImageLoader {

	/**
	 * Set once at construction, so image age is measured against this moment, not the current
	 * time.
	 */
	private long lastSyncTime;
	  private int maxAgeDays = 30;
	  private Transformation transformer;
	  /** Picasso holds a Target weakly: each download's target is kept here until it ends. */
	  private final java.util.Set<Target> downloads = new java.util.HashSet<>();
	  public ImageLoader(Transformation transformer) {
		loadConfig();
		this.transformer = transformer;
	  }

		/**
		 * Writes the bitmap off the UI thread, replacing any old file, then redisplays on the UI
		 * thread. The new file is fresh, so displayImage returns early unless maxAgeDays is 0 or
		 * less.
		 */
		private Target newDownloadCallback(final String fileName, final ImageView view, final StyleConfig config) {
			return new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					downloads.remove(this);
					new Thread(() -> {
						File file = new File(G.stockImagesDir + "/" + fileName);
						if (file.exists())
							file.delete();
						AppUtils.saveBitmap(bitmap, file);
						G.currentActivity.runOnUiThread(() -> displayImage(view, config));
					}).start();
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable drawable) {
					downloads.remove(this);
				}

				@Override
				public void onPrepareLoad(Drawable drawable) {
				}
			};
		}

	  // the setting may be "<days>*<url>": the days part sets how long a saved image stays fresh
	  private void loadConfig() {
		this.lastSyncTime = AppUtils.now();
		// stockImageUrl is overwritten with the part after "*". A later loader finds no "*" and keeps
		// 30 days. A non-numeric days part also keeps 30, but the URL part is still taken.
		String[] parts = G.stockImageUrl.split("\\*");
		if (parts.length == 2) {
		  try {
			this.maxAgeDays = Integer.parseInt(parts[0]);
		  } catch (NumberFormatException ignored) {}
		  G.stockImageUrl = parts[1];
		}
	  }

	  private void loadImage(String url, String fileName, ImageView view, StyleConfig config) {
		RequestCreator requestBuilder = Picasso.get().load(url);
		requestBuilder.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
		Target target = newDownloadCallback(fileName, view, config);
		downloads.add(target);
		requestBuilder.into(target);
	  }

	  /**
	   * Loads only the local file. hasImage records whether that load succeeded.
	   */
	  public void showSavedImage(int placeholder, ImageView view, final StyleConfig config) {
		RequestCreator requestBuilder = Picasso.get().load(new File(G.stockImagesDir + "/" + config.code + ".jpg"));
		requestBuilder.placeholder(placeholder);
		requestBuilder.error(placeholder);
		requestBuilder.transform(this.transformer);
		requestBuilder.into(view, new Callback() {
				@Override
				public void onSuccess() {
				  config.hasImage = true;
				}
				
				@Override
				public void onError(Exception e) {
				  config.hasImage = false;
				}
			});
	  }

	  /**
	   * Shows the local file first. A missing or stale file is fetched from stockImageUrl + "/" + name
	   * + ".jpg". Any exception leaves the view unchanged.
	   */
	  public void displayImage(ImageView view, StyleConfig config) {
		try {
		  File file = new File(G.stockImagesDir + "/" + config.code + ".jpg");
		  String remotePath;
		  String nameOnDisk;
		  if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			view.setImageBitmap(new BitmapTransformer().transform(bitmap));
			config.hasImage = true;
			long ageMs = this.lastSyncTime - file.lastModified();
			// Age is truncated to whole days. With a 30-day limit, a file 29.9 days old counts as
			// 29 and is kept, with no download.
			if (ageMs / DateUtils.DAY_IN_MILLIS < this.maxAgeDays)
			  return; 
			remotePath = G.stockImageUrl + "/" + config.code + ".jpg";
			nameOnDisk = config.code + ".jpg";
		  } else {
			config.hasImage = false;
			view.setImageResource(R.drawable.no_image_empty);
			remotePath = G.stockImageUrl + "/" + config.code + ".jpg";
			nameOnDisk = config.code + ".jpg";
		  } 
		  loadImage(remotePath, nameOnDisk, view, config);
		} catch (Exception e) {}
	  }
	}
