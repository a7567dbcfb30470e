package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cover thumbnails: a memory cache, then a disk cache in the app's cache dir (keyed by url and version), else
 * downloaded over HTTP. Loading runs in the background; the listener is told on the UI thread.
 */
public class ThumbsManager
{
	public static final String TAG = "ThumbsManager";
	public static final int ERROR_DOWNLOAD = -1;
	public static final int ERROR_DECODE = -2;
	/** limits of a thumb: its file (larger ones are not downloaded) and its bitmap in memory (scaled down to fit); 0 = none */
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 0;
	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 0;

	private static ThumbsManager mInstance;

	private final LruCache<String, Bitmap> mMemCache;
	private final File mCacheDir;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final OkHttpClient mHttp = new OkHttpClient();

	public static synchronized ThumbsManager get()
	{
		if (mInstance == null)
			mInstance = new ThumbsManager();
		return mInstance;
	}

	private ThumbsManager()
	{
		mCacheDir = new File(App.get().getCacheDir(), "thumbs");
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemCache = new LruCache<String, Bitmap>(maxKb)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				return bitmap.getByteCount() / 1024 + 1;
			}
		};
	}

	/**
	 * @return at once a thumb whose bitmap is set if it is in memory; otherwise it is loaded in the background and
	 * the listener is told on the UI thread
	 */
	public Thumb getThumb(final String url, String versionKey, final ThumbListener listener)
	{
		final String key = url + "#" + versionKey;
		final Thumb thumb = new Thumb();
		thumb.mBitmap = mMemCache.get(key);
		if (thumb.mBitmap != null)
			return thumb;

		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final int error = load(url, key, thumb);
				mUiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (thumb.mBitmap != null)
							listener.thumbAvailable(thumb);
						else
							listener.thumbError(thumb, error);
					}
				});
			}
		});
		return thumb;
	}

	/**
	 * Shows an image (a URL, or the path of a local file) in the view as soon as it is there, while the fragment is
	 * added; the listener hears of it as with getThumb.
	 */
	public void loadImage(final Fragment fragment, String url, String versionKey, final ImageView view, final ThumbListener listener)
	{
		Thumb thumb = getThumb(url, versionKey, new ThumbListener()
		{
			@Override
			public void thumbError(Thumb thumb, int errorCode)
			{
				listener.thumbError(thumb, errorCode);
			}

			@Override
			public boolean thumbAvailable(Thumb thumb)
			{
				if (fragment.isAdded())
					view.setImageBitmap(thumb.getBitmap());
				return listener.thumbAvailable(thumb);
			}
		});
		if (thumb.getBitmap() != null)
			view.setImageBitmap(thumb.getBitmap());
	}

	/**
	 * Drops the memory cache.
	 */
	public void clear()
	{
		mMemCache.evictAll();
	}

	/**
	 * @return 0, or the error code
	 */
	private int load(String url, String key, Thumb thumb)
	{
		Bitmap bmp = mMemCache.get(key);
		if (bmp == null)
		{
			File file = url.startsWith("/") ? new File(url) : new File(mCacheDir, md5(key));
			if (file.exists())
				bmp = decodeFile(file);
			if (bmp == null && url.startsWith("/"))
				return ERROR_DECODE;
			if (bmp == null)
			{
				int error = download(url, file);
				if (error != 0)
					return error;
				bmp = decodeFile(file);
				if (bmp == null)
				{
					file.delete();
					return ERROR_DECODE;
				}
			}
			int maxBytes = DEFAULT_MAX_RAM_PER_BITMAP_KB * 1024;
			if (maxBytes > 0 && bmp.getByteCount() > maxBytes)
			{
				double scale = Math.sqrt((double) maxBytes / bmp.getByteCount());
				bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)), Math.max(1, (int) (bmp.getHeight() * scale)), true);
			}
			mMemCache.put(key, bmp);
		}
		thumb.mBitmap = bmp;
		return 0;
	}

	private static Bitmap decodeFile(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * @return 0, the HTTP status code of a failed request, or ERROR_DOWNLOAD
	 */
	private int download(String url, File file)
	{
		File tmp = new File(mCacheDir, file.getName() + ".tmp");
		try
		{
			mCacheDir.mkdirs();
			Request request = new Request.Builder().url(url).build();
			try (Response response = mHttp.newCall(request).execute())
			{
				if (!response.isSuccessful())
					return response.code();
				long maxBytes = DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB * 1024L;
				if (maxBytes > 0 && response.body().contentLength() > maxBytes)
					return ERROR_DOWNLOAD;
				try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp))
				{
					byte[] buf = new byte[16 * 1024];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
				}
			}
			if (!tmp.renameTo(file))
				throw new IOException("cannot rename " + tmp);
			return 0;
		}
		catch (Exception e)
		{
			Log.w(TAG, "download of " + url + " failed: " + e);
			tmp.delete();
			return ERROR_DOWNLOAD;
		}
	}

	private static String md5(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
