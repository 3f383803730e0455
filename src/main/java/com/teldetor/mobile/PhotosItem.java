/*
 * Loads an image file into memory and decodes it either at a requested display size or as a
 * density-scaled thumbnail. updateBuffer reads the whole file into a byte array, updateSrcSize
 * reads the pixel bounds from that array, and the size helpers pick a power-of-two sample size
 * plus an exact target size. getPageRaw decodes at that sample size, and the result is rescaled
 * only when the sampled dimensions differ from the target. The buffer, the size records and both
 * bitmaps stay cached until reset clears them.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class PhotosItem extends ThumbnailItem
{

	/**
	 * Holds the source pixel size together with the chosen target size and decode sample factor;
	 * -1 and 0 mark a target that has not been computed yet.
	 */
	private class Size
	{
		int srcWidth;
		int srcHeight;

		int dstWidth = -1;
		int dstHeight = -1;
		int dstScale = 0;
		boolean fitToScreen = false;
	}

	private final String mFilename;

	private Bitmap thumbnail;
	private Size thumbnailSize;

	private byte[] mBuffer;
	private Size bitmapSize;
	private Size cachedBitmapSize;
	private Bitmap mBitmap;

	private static final int THUMBNAIL_WIDTH = 128;
	/**
	 * Static, so every construction overwrites it for all instances with the density-scaled width.
	 */
	private static int THUMBNAIL_RESCALED_WIDTH = 128;
	private static final int MIN_SCALED_SIZE = 256;

	PhotosItem(Context context, int position, String filePath)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		THUMBNAIL_RESCALED_WIDTH = (int) (THUMBNAIL_WIDTH * scale);
		index = position;
		mFilename = filePath;
	}

	@Override
	protected boolean loadBitmap()
	{
		// Runs the full pipeline each time: read the file, read its bounds, decode the thumbnail,
		// then rescale it.
		mThumb = createPageThumbnail();
		return mThumb != null;
	}

	@Override
	protected BitmapDrawable getDefaultDrawable()
	{
		return null;
	}

	/**
	 * Issues a single read into the caller-sized array; the finally block closes the stream on
	 * every path, including the success return.
	 */
	private static boolean loadFileToBuffer(File f, byte[] b)
	{
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(f);
			inputStream.read(b);
			return true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e1)
				{
				}
			}
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e1)
				{
				}
			}
			return false;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	boolean updateBuffer()
	{
		boolean res = false;
		File f = new File(mFilename);
		if (f.exists())
		{
			// Sized to the whole file so BitmapFactory can decode straight from memory.
			byte[] b = new byte[(int) f.length()];
			if (!loadFileToBuffer(f, b))
			{
				b = null;
			}
			if (b != null)
			{
				mBuffer = b;
				Log.d("Loaded buffer for " + mFilename);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Scales to THUMBNAIL_RESCALED_WIDTH and keeps the aspect ratio; with density 2, a 128x96
	 * input becomes 256x192. When the input is already that width it returns a mutable copy, using
	 * RGB_565 if the config is unknown. On the scaling path the input is recycled, and here the
	 * input is the cached thumbnail, so the next updateThumbnail decodes it again.
	 */
	private static Bitmap resizeThumbnail(Bitmap b)
	{
		Bitmap rescaled = null;
		if (b != null && b.getWidth() != 0 && b.getHeight() != 0)
		{
			Bitmap.Config config = b.getConfig();
			if (b.getWidth() == THUMBNAIL_RESCALED_WIDTH)
			{
				if (config == null)
					config = Bitmap.Config.RGB_565;
				rescaled = b.copy(config, true);
			}
			else
			{
				int scaledHeight = b.getHeight() * THUMBNAIL_RESCALED_WIDTH / b.getWidth();
				rescaled = Bitmap.createScaledBitmap(b, THUMBNAIL_RESCALED_WIDTH, scaledHeight, true);
				if (b != rescaled)
				{
					b.recycle();
				}
			}
		}
		return rescaled;
	}

	private Bitmap createPageThumbnail()
	{
		return updateBuffer() && updateThumbnail() && thumbnail != null && !thumbnail.isRecycled() ? resizeThumbnail(thumbnail) : null;
	}

	public void reset()
	{
		if (mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		if (thumbnail != null)
		{
			thumbnail.recycle();
			thumbnail = null;
		}
		mBuffer = null;
		bitmapSize = null;
		cachedBitmapSize = null;
		thumbnailSize = null;
	}

	/**
	 * Returns null if no buffer is loaded, if decoding fails or if memory runs out; BitmapFactory
	 * reads the sample size as a reduction factor.
	 */
	Bitmap getPageRaw(int sampleSize)
	{
		Bitmap bitmap = null;
		if (mBuffer != null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inScaled = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try
			{
				bitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length, options);
			}
			catch (OutOfMemoryError e)
			{
				Log.e("OutOfMemory while decoding bitmap " + mFilename + ": " + e.toString());
			}
		}
		return bitmap;
	}

	/**
	 * Halves src while the half is still at least dst and at least MIN_SCALED_SIZE. For src 600
	 * and dst 100, 300 >= 256 gives 2, then 150 < 256 stops, so the result is 2.
	 */
	private static int findNearestPowerOfTwoScale(int src, int dst)
	{
		int scale = 1;
		while ((src / 2) >= Math.max(dst, MIN_SCALED_SIZE))
		{
			src /= 2;
			scale *= 2;
		}

		return scale;
	}

	/**
	 * A width or height below 1 means "unconstrained", and its magnitude divides the source
	 * dimension. For a 4000x3000 source with dstWidth 1000 and dstHeight 0, the scale becomes 4
	 * (2000, then 1000, both >= 1000) and the height becomes 1000*3000/4000 = 750.
	 */
	private void updateBitmapDstSize(int dstWidth, int dstHeight)
	{
		// The source bounds must already be known from updateSrcSize.
		if (bitmapSize == null)
			return;
		int dstScale = 0;
		boolean fitToScreen = true;

		int xAspect = 1;
		int yAspect = 1;
		if (dstWidth < 1)
		{
			xAspect = Math.max(1, -dstWidth);
			dstWidth = -1;
		}

		if (dstHeight < 1)
		{
			yAspect = Math.max(1, -dstHeight);
			dstHeight = -1;
		}

		int w = bitmapSize.srcWidth / xAspect;
		int h = bitmapSize.srcHeight / yAspect;

		if ((dstWidth == -1) && (dstHeight == -1))
		{
			dstWidth = w;
			dstHeight = h;
		}
		else if (dstWidth == -1)
		{
			if (dstScale < 1)
				dstScale = findNearestPowerOfTwoScale(h, dstHeight);
			if (!fitToScreen && h < dstHeight)
			{ // small image, use real pixel ratio
				dstWidth = w;
				dstHeight = h;
			}
			else
				dstWidth = dstHeight * w / h;
		}
		else if (dstHeight == -1)
		{
			if (dstScale < 1)
				dstScale = findNearestPowerOfTwoScale(w, dstWidth);
			if (!fitToScreen && w < dstWidth)
			{ // small image, use real pixel ratio
				dstWidth = w;
				dstHeight = h;
			}
			else
				dstHeight = dstWidth * h / w;
		}
		else
		{
			if (dstScale < 1)
			{
				dstScale = 1;
				int srcWidth = w;
				int srcHeight = h;
				// Both halves must stay at least as large as the box. For 4000x3000 in an 800x800
				// box, 2000/1500 passes, then 1000/750 fails on height, so the scale is 2.
				while ((srcWidth / 2) >= Math.max(dstWidth, MIN_SCALED_SIZE) && (srcHeight / 2) >= Math.max(dstHeight, MIN_SCALED_SIZE))
				{
					srcWidth /= 2;
					srcHeight /= 2;
					dstScale *= 2;
				}
			}
			// Fit inside the requested box, keeping the aspect ratio.
			int calculatedHeight = dstWidth * h / w;
			// For the same 4000x3000 in 800x800, the height from the width is 600, which is at
			// most 800, so the result is 800x600.
			if (calculatedHeight > dstHeight)
			{
				dstWidth = dstHeight * w / h;
			}
			else
			{
				dstHeight = calculatedHeight;
			}
		}
		bitmapSize.dstWidth = dstWidth;
		bitmapSize.dstHeight = dstHeight;
		bitmapSize.dstScale = dstScale;
		bitmapSize.fitToScreen = fitToScreen;
	}

	private void updateThumbnailDstSize()
	{
		// A positive height means the thumbnail target was already computed for this source.
		if (thumbnailSize.dstHeight > 0)
			return;

		thumbnailSize.dstWidth = THUMBNAIL_WIDTH;
		thumbnailSize.dstScale = findNearestPowerOfTwoScale(thumbnailSize.srcWidth, thumbnailSize.dstWidth);
		// A 1024x768 source gives scale 4 and a target of 128x96, so it is decoded at about
		// 256x192 and then scaled down.
		thumbnailSize.dstHeight = thumbnailSize.dstWidth * thumbnailSize.srcHeight / thumbnailSize.srcWidth;
	}

	public boolean updateBitmap(int dstWidth, int dstHeight)
	{
		boolean success = false;
		if (updateSrcSize())
		{
			// Locks the shared size record so resetSize cannot clear the target fields between
			// computing them and decoding.
			synchronized (bitmapSize)
			{
				updateBitmapDstSize(dstWidth, dstHeight);
				Bitmap bitmap = getPageRaw(bitmapSize.dstScale);
				if (bitmap != null)
				{
					// If source equals target times sample factor, the sampled decode is already
					// the exact size and is used directly.
					if ((bitmapSize.srcWidth == (bitmapSize.dstWidth * bitmapSize.dstScale))
							&& (bitmapSize.srcHeight == (bitmapSize.dstHeight * bitmapSize.dstScale)))
					{
						mBitmap = bitmap;
						success = true;
					}
					else
					{
						try
						{
							mBitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize.dstWidth, bitmapSize.dstHeight, true);
							success = true;
						}
						catch (OutOfMemoryError e)
						{
							Log.e("Out of memory while creating scaled bitmap");
							e.printStackTrace();
							success = false;
						}
						catch (Exception ex)
						{
							Log.e("Exception: " + ex);
							ex.printStackTrace();
							success = false;
						}
						// Recycles the intermediate decode only when scaling produced a separate
						// bitmap.
						if (mBitmap != bitmap)
							bitmap.recycle();
					}

					if (success)
					{
						// Refers to the same object as bitmapSize, not to a snapshot of it.
						cachedBitmapSize = bitmapSize;
					}
				}
			}
		}
		return success;
	}

	private boolean updateThumbnail()
	{
		boolean success = true;
		// Decodes only when no usable thumbnail is cached, for example after resizeThumbnail has
		// recycled it.
		if (thumbnail == null || thumbnail.isRecycled())
		{
			if (updateSrcSize())
			{
				updateThumbnailDstSize();
				Bitmap bitmap = getPageRaw(thumbnailSize.dstScale);
				if (bitmap != null)
				{
					if ((thumbnailSize.srcWidth == (thumbnailSize.dstWidth * thumbnailSize.dstScale))
							&& (thumbnailSize.srcHeight == (thumbnailSize.dstHeight * thumbnailSize.dstScale)))
					{
						thumbnail = bitmap;
					}
					else
					{
						success = false;
						try
						{
							thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailSize.dstWidth, thumbnailSize.dstHeight, true);
							success = true;
						}
						catch (OutOfMemoryError e)
						{
							Log.e("Out of memory while creating scaled bitmap");
							e.printStackTrace();
						}
						catch (Exception ex)
						{
							Log.e("Exception: " + ex);
							ex.printStackTrace();
						}
						if (bitmap != thumbnail)
							bitmap.recycle();
					}
				}
				else
				{
					success = false;
				}
			}
			else
			{
				success = false;
			}
		}
		return success;
	}

	private boolean updateSrcSize()
	{
		boolean success = true;
		// Decodes bounds only once per load; an exception, including one from a missing buffer,
		// reports failure and leaves the sizes null.
		if (bitmapSize == null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			try
			{
				BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length, options);
			}
			catch (Exception e)
			{
				Log.e("Exception while reading size of " + mFilename + ": " + e.toString());
				success = false;
			}
			if (success)
			{
				bitmapSize = new Size();
				bitmapSize.srcWidth = options.outWidth;
				bitmapSize.srcHeight = options.outHeight;

				thumbnailSize = new Size();
				thumbnailSize.srcWidth = options.outWidth;
				thumbnailSize.srcHeight = options.outHeight;
			}
		}
		return success;
	}

	/**
	 * Clears only the target fields, so the next updateBitmap recomputes them without re-reading
	 * the source bounds.
	 */
	public void resetSize()
	{
		if (bitmapSize != null)
		{
			synchronized (bitmapSize)
			{
				bitmapSize.dstWidth = -1;
				bitmapSize.dstHeight = -1;
				bitmapSize.dstScale = 0;
				bitmapSize.fitToScreen = false;
			}
		}
	}
}
