package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Renders whole pages (thumbnails, pages fitted to a size, files) through PdfReaderActivity.getLib() on one
 * background thread, and keeps the rendered tiles in a memory cache bounded by maxAllTilesBytes; a single tile
 * never exceeds maxSingleTileBytes (it is scaled down).
 */
public class PdfTileManager
{
	public static class Tile
	{
		protected final int mRawPageIdx;
		protected final Bitmap mBitmap;
		protected final boolean mFullPage;

		protected Tile(int rawPageIdx, Bitmap bitmap, boolean fullPage)
		{
			mRawPageIdx = rawPageIdx;
			mBitmap = bitmap;
			mFullPage = fullPage;
		}

		/** null if the page could not be rendered (e.g. not downloaded yet) */
		public Bitmap getBitmap()
		{
			return mBitmap;
		}

		public int getRawPageIdx()
		{
			return mRawPageIdx;
		}

		/** the whole page at the size asked for (not scaled down to the single-tile memory limit) */
		public boolean isFullPage()
		{
			return mFullPage;
		}
	}

	protected final int mMaxSingleTileBytes;
	protected final LruCache<String, Tile> mCache;
	protected final Map<String, List<PdfTileListener>> mPending = new HashMap<>();
	protected final LinkedBlockingDeque<Runnable> mQueue = new LinkedBlockingDeque<>();
	protected Thread mWorker;

	/** pdfDir: the issue folder (tiles are kept in memory only) */
	public PdfTileManager(File pdfDir, int maxAllTilesBytes, int maxSingleTileBytes)
	{
		mMaxSingleTileBytes = maxSingleTileBytes;
		mCache = new LruCache<String, Tile>(maxAllTilesBytes)
		{
			@Override
			protected int sizeOf(String key, Tile tile)
			{
				return tile.mBitmap.getByteCount();
			}
		};
	}

	/** the page as a thumbnail of the reader's thumb size; a cached tile at once, else null and the listener later */
	public Tile requestThumbTile(int rawPageIdx, PdfTileListener listener)
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		boolean isDouble = PdfReaderActivity.getLib().getPage(rawPageIdx).isDoublePage();
		int width = isDouble ? reader.getPdfDoublePageThumbWidth() : reader.getPdfPageThumbWidth();
		return requestFitPageTile(rawPageIdx, false, true, width, reader.getPdfPageThumbHeight(), listener);
	}

	/**
	 * The whole page rendered into width x height (keepAspect: fitted inside it). A cached tile is returned at once
	 * (the listener is not called); else null, and the listener (may be null) gets the tile from the render thread.
	 * priority: rendered before the requests already waiting.
	 */
	public Tile requestFitPageTile(final int rawPageIdx, boolean priority, boolean keepAspect, int width, int height, PdfTileListener listener)
	{
		if (keepAspect)
		{
			PdfRawPage page = PdfReaderActivity.getLib().getPage(rawPageIdx);
			float scale = Math.min(width / page.getWidth(), height / page.getHeight());
			width = Math.max(1, Math.round(page.getWidth() * scale));
			height = Math.max(1, Math.round(page.getHeight() * scale));
		}

		boolean fullPage = true;
		if ((long) width * height * 4 > mMaxSingleTileBytes)
		{
			double scale = Math.sqrt(mMaxSingleTileBytes / (width * height * 4.0));
			width = Math.max(1, (int) (width * scale));
			height = Math.max(1, (int) (height * scale));
			fullPage = false;
		}

		final String key = rawPageIdx + ":" + width + "x" + height;
		final int w = width;
		final int h = height;
		final boolean full = fullPage;
		synchronized (mPending)
		{
			Tile tile = mCache.get(key);
			if (tile != null)
				return tile;

			List<PdfTileListener> listeners = mPending.get(key);
			if (listeners == null)
			{
				listeners = new ArrayList<>();
				mPending.put(key, listeners);
				enqueue(priority, new Runnable()
				{
					@Override
					public void run()
					{
						Tile tile = new Tile(rawPageIdx, render(rawPageIdx, w, h), full);
						List<PdfTileListener> done;
						synchronized (mPending)
						{
							if (tile.mBitmap != null)
								mCache.put(key, tile);
							done = mPending.remove(key);
						}
						for (PdfTileListener l : done)
							l.onTileAvailable(tile, full);
					}
				});
			}
			if (listener != null && !listeners.contains(listener))
				listeners.add(listener);
		}
		return null;
	}

	/** renders the page into width x height and writes it to file; the listener gets file, or null on failure */
	public void requestRenderToFile(final int rawPageIdx, final int width, final int height, final File file, final Bitmap.CompressFormat format,
			final int quality, final PdfTileFileListener listener)
	{
		enqueue(true, new Runnable()
		{
			@Override
			public void run()
			{
				boolean written = false;
				Bitmap bitmap = render(rawPageIdx, width, height);
				if (bitmap != null)
				{
					try (OutputStream out = new FileOutputStream(file))
					{
						written = bitmap.compress(format, quality, out);
					}
					catch (Throwable t)
					{
					}
				}
				listener.onPdfTileFileReady(written ? file : null, width, height);
			}
		});
	}

	/** queues the thumbnails of all pages */
	public void requestPreRenderAllThumbs()
	{
		for (int i = 0; i < PdfReaderActivity.getLib().getPageCount(); ++i)
			requestThumbTile(i, null);
	}

	protected Bitmap render(int rawPageIdx, int width, int height)
	{
		PdfLib lib = PdfReaderActivity.getLib();
		return lib == null ? null : lib.renderPage(rawPageIdx, width, height);
	}

	protected synchronized void enqueue(boolean priority, Runnable job)
	{
		if (priority)
			mQueue.addFirst(job);
		else
			mQueue.addLast(job);

		if (mWorker == null)
		{
			mWorker = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (true)
					{
						try
						{
							mQueue.takeFirst().run();
						}
						catch (InterruptedException e)
						{
							return;
						}
						catch (Throwable t)
						{
						}
					}
				}
			}, "PdfTileManager");
			mWorker.setDaemon(true);
			mWorker.start();
		}
	}
}
