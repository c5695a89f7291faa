/*
 * Extends ImageView with aspect-ratio measuring, bitmap recycling and image loading from
 * resources, files and downloaded paths. Each image setter first calls RecycleImage on the old
 * bitmap, then records the new source in imageResourceId, imageUrl, imageUri and isDownloading,
 * and can_recycle decides whether RecycleImage may free a bitmap. A resource image is also written
 * once to a PNG temp file, so onDraw can reload it if drawing fails. All SetImage overloads end in
 * one method that starts a download and shows the file only if its path is still the current one.
 */
package gr.cyravio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import gr.cyravio.controls.R;
import gr.cyravio.objects.nvkImageDownloaderSimple;
import gr.cyravio.statics.nvkBitmaps;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;

import java.io.File;
import java.io.FileOutputStream;

public class nvkImageView extends ImageView 
{
	/**
	 * onMeasure takes its custom path only when one of these two flags is true and at least one of
	 * the three aspect flags below is true.
	 */
	public boolean AlowChangeBoundsOnMeasure = false, AlowChangeBoundsOnMeasureOnce = false;
	public boolean StretchInBoundsWithAspect = false;
	public boolean ChangeWidthByAspect = false, ChangeHeightByAspect = false;
	public float ScaleFactor = 1;
	/**
	 * When false, RecycleImage leaves the current bitmap alone; every image setter overwrites
	 * this, so the XML value holds only until the first image is set.
	 */
	public boolean can_recycle = true;
	public nvkImageView(Context context) {
		super(context);
		Initialize();
	}
	public nvkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public nvkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			// Attributes are not read in the layout editor, and a failure while reading leaves the
			// fields not yet read at their defaults.
			if (!isInEditMode()) {
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageView, defStyle, 0);
				can_recycle = a.getBoolean(R.styleable.nvkImageView_can_recycle, true);
				AlowGetOriginalSize = a.getBoolean(R.styleable.nvkImageView_allow_get_original_size, false);
				AlowChangeBoundsOnMeasure = a.getBoolean(R.styleable.nvkImageView_allow_change_bounds_on_measure, false);
				AlowChangeBoundsOnMeasureOnce = a.getBoolean(R.styleable.nvkImageView_allow_change_bounds_on_measure_once, false);
				StretchInBoundsWithAspect = a.getBoolean(R.styleable.nvkImageView_stretch_in_bounds_with_aspect, false);
				ChangeWidthByAspect = a.getBoolean(R.styleable.nvkImageView_change_width_by_aspect, false);
				ChangeHeightByAspect = a.getBoolean(R.styleable.nvkImageView_change_height_by_aspect, false);
				a.recycle();
			}
		} catch (Exception e) {}
		Initialize();
	}
	private void Initialize()
	{
		setDrawingCacheEnabled(false);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!((AlowChangeBoundsOnMeasure || AlowChangeBoundsOnMeasureOnce) && (StretchInBoundsWithAspect || ChangeWidthByAspect || ChangeHeightByAspect))) 
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
		{
			// The one-shot flag is cleared before the work once a drawable is present, so the next
			// measure pass falls back to the plain path unless AlowChangeBoundsOnMeasure is set.
			Drawable d = getDrawable();
			if (d == null)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else
			{
				AlowChangeBoundsOnMeasureOnce = false;
				setScaleType(ScaleType.FIT_CENTER);
				int new_width, new_height;
				new_width = new_height = 0;
				int width = View.MeasureSpec.getSize(widthMeasureSpec);
				int height = View.MeasureSpec.getSize(heightMeasureSpec);
				int bW = d.getIntrinsicWidth();
				int bH = d.getIntrinsicHeight();                
				// Drawable width over height, or 1 when the height is 0; a 200x100 drawable gives
				// 2.0.
				float aspectRatio = (bH == 0 ? 1 : (float) bW / (float) bH);
				if (StretchInBoundsWithAspect)
				{
					int scaleHeight = (int) (width * ScaleFactor);
					int heightV = (int) (scaleHeight / aspectRatio);
					if (heightV > height) {
						heightV = (int) (height * ScaleFactor);
						scaleHeight = (int) (heightV * aspectRatio);
					}
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// ChangeHeightByAspect wins if both are set. A 400 px spec width, ScaleFactor
					// 1 and ratio 2.0 measure 400x200; ChangeWidthByAspect with a 300 px spec
					// height gives 600x300.
					if (ChangeHeightByAspect)
					{
						new_width = (int) (width * ScaleFactor);
						new_height = (int) (new_width / aspectRatio);
					}
					else if (ChangeWidthByAspect)
					{
						new_height = (int) (height * ScaleFactor);
						new_width = (int) (new_height * aspectRatio);
					}
					// Only the spec sizes are used here, not the spec modes.
					setMeasuredDimension(new_width, new_height);
				}
			}
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Drawing a recycled bitmap throws, so the error is caught and the image is recovered
			// instead of the draw crashing.
			super.onDraw(canvas);
		} catch (Exception e) {
			Log.e("nvkImageView", "Bitmap is recycled");
			if (imageResourceId != 0 && fileResource != null)
			{
				// setImageFromFile goes through setImageBitmap, which zeroes imageResourceId, so
				// the id is put back to keep RecycleImage off the reloaded image.
				int lastId = imageResourceId;
				setImageFromFile(fileResource);
				imageResourceId = lastId;
			}
			else if (imageUrl != null && isDownloading)
			{
				// The download is still pending, so the view is emptied and the SetImage callback
				// fills it once the path matches.
				ClearImage();
			}
		}
	}
	public int initial_width, initial_height;
	public nvkImageView setInitialDimensions(int width, int height)
	{
		initial_width = width; initial_height = height; 
		return this;
	}
	private void ClearImage()
	{
		// setImageBitmap(null) recycles the bitmap if allowed and wipes the source fields, so they
		// are saved and restored; the SetImage callback needs imageUrl to match its path.
		// can_recycle is left false.
		int last_imageResourceId = imageResourceId;
		String last_imageUrl = imageUrl;
		Uri last_imageUri = imageUri;		
		boolean last_isDownloading = isDownloading;
		setImageBitmap(null);
		imageResourceId = last_imageResourceId;
		imageUri = last_imageUri;
		imageUrl = last_imageUrl;
		isDownloading = last_isDownloading;
	}
	public void RecycleImage()
	{
		if (imageResourceId == 0 && can_recycle) {
			Drawable drawable = getDrawable();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null && !bitmap.isRecycled())
					try {
						bitmap.recycle();
					} catch (Exception e) {}
			}
		}
	}
	private int imageResourceId = 0;
	private String imageUrl = null;
	private Uri imageUri = null;
	private boolean isDownloading = false;
	private void StoreImageResource()
	{
		// The file is named from the resource id as text and written only when absent, so later
		// calls reuse it; onDraw reloads from it.
		fileResource = nvkLocalFiles.GetTempFileByUrl("" + imageResourceId);
		if (!fileResource.exists()) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(fileResource.toString());
				nvkBitmaps.getBitmapFromDrawable(imageResourceId).compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) out.close();
				} catch (Exception ee) {}
			}
		}
	}
	private File fileResource = null;
	public void setImageFromFile(File file)
	{
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel and has no alpha. The requested size is the view size
			// capped at half the screen: on a 1080 px wide screen, a not-yet-laid-out view and an
			// 800 px view both ask for 540.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			int reqWidth = (getWidth() > 0 ? Math.min(getWidth(), nvkMetrics.screenWidth / 2) : nvkMetrics.screenWidth / 2);
			int reqHeight = (getHeight() > 0 ? Math.min(getHeight(), nvkMetrics.screenHeight / 2) : nvkMetrics.screenHeight / 2);
			Bitmap bitmap = nvkBitmaps.decodeSampledBitmap(options, file, reqWidth, reqHeight);
			setImageBitmap(bitmap);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
	}
	@Override
	public void setImageResource(int resId) {
		// Recycling runs before the id changes, so it sees the old id. The PNG copy is written
		// before the platform call so fileResource is ready for onDraw.
		RecycleImage();
		imageResourceId = resId;
		imageUrl = null;
		imageUri = null;
		isDownloading = false;
		can_recycle = false;
		StoreImageResource();
		super.setImageResource(resId);
	}
	@Override
	public void setImageURI(Uri uri) {
		RecycleImage();
		imageResourceId = 0;
		imageUrl = null;
		imageUri = uri;
		isDownloading = false;
		can_recycle = false;
		super.setImageURI(uri);
	}
	@Override
	public void setImageDrawable(Drawable drawable) {
		RecycleImage();
		imageResourceId = 0;
		imageUrl = null;
		imageUri = null;
		isDownloading = false;
		// A null drawable clears can_recycle, so an empty view never tries to recycle.
		can_recycle = drawable != null;
		super.setImageDrawable(drawable);
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		RecycleImage();
		imageResourceId = 0;
		imageUrl = null;
		imageUri = null;
		isDownloading = false;
		can_recycle = bm != null;
		super.setImageBitmap(bm);
	}
	public void SetImage(String imagePath)
	{
		// Defaults are recycle true, forceDownload false and no completion callbacks.
		SetImage(imagePath, true);
	}
	public void SetImage(String imagePath, boolean recycle)
	{
		SetImage(imagePath, recycle, false);
	}
	public void SetImage(String imagePath, boolean recycle, boolean forceDownload)
	{
		SetImage(imagePath, recycle, forceDownload, (Runnable)null);
	}
	public void SetImage(String imagePath, boolean recycle, Runnable onFinishRunnable)
	{
		SetImage(imagePath, recycle, false, onFinishRunnable, null);
	}
	public void SetImage(String imagePath, boolean recycle, boolean forceDownload, Runnable onFinishRunnable)
	{
		SetImage(imagePath, recycle, forceDownload, onFinishRunnable, null);
	}
	public void SetImage(String imagePath, boolean recycle, Handler.Callback onFinishCallback)
	{
		SetImage(imagePath, recycle, false, null, onFinishCallback);
	}
	public void SetImage(String imagePath, boolean recycle, boolean forceDownload, Handler.Callback onFinishCallback)
	{
		SetImage(imagePath, recycle, forceDownload, null, onFinishCallback);
	}
	public void SetImage(
			final String imagePath, 
			boolean recycle, 
			boolean forceDownload,
			final Runnable onFinishRunnable, 
			final Handler.Callback onFinishCallback)
	{
		// imageUrl becomes the path the callback compares against; a later SetImage replaces it
		// before this download finishes, so that result is dropped.
		if (recycle) RecycleImage();
		imageResourceId = 0;
		imageUrl = imagePath;
		imageUri = null;
		isDownloading = true;
		can_recycle = true;
		// One downloader per view is reused and stopped before each new download.
		if (downloader == null)
			downloader = new nvkImageDownloaderSimple();
		else
			downloader.Stop();
		downloader.ResetCounters();
		downloader.DownloadImage(imagePath, forceDownload, 
				new Runnable()
				{
					@Override
					public void run()
					{
						try {
							// A result for a path that is no longer the current one is discarded,
							// and while another download is pending the view is emptied instead
							// of showing the stale image.
							if (!nvkStrings.NullToEmpty(imagePath).equals(nvkStrings.NullToEmpty(imageUrl)))
							{
								if (isDownloading) ClearImage();
							}
							else
							{
								isDownloading = false;
								// setImageBitmap resets imageUrl and sets can_recycle from the
								// bitmap, so both are restored. The Runnable runs before the
								// Handler.Callback, which gets the bitmap in msg.obj.
								Bitmap bmp = nvkBitmaps.getBitmapFromFile(downloader.localFile);
								can_recycle = true;
								setImageBitmap(bmp);
								can_recycle = true;
								imageUrl = imagePath;
								if (onFinishRunnable != null) onFinishRunnable.run();
								if (onFinishCallback != null)
								{
									Message msg = new Message();
									msg.obj = bmp;
									onFinishCallback.handleMessage(msg);
								}
							}
						} catch (Exception e) { nvkErrorHandler.PrintError(e); }
					}
				});
	}
	private nvkImageDownloaderSimple downloader;
	public nvkImageDownloaderSimple getDownloader() { return downloader; }
	public boolean AlowGetOriginalSize = false;
}
