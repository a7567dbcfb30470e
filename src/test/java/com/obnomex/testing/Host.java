package com.obnomex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.obnomex.epaper.ArchiveFragment;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.stubs.ContentServer;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part for tests and start commands: the content server stand-in on a copy of the sample data, a clean
 * framework and reader for each test (Robolectric keeps static fields between tests, a process would not), waiting for the
 * app's background work, and what a person sees on the screen.
 */
public class Host
{
	/**
	 * Each call gives a new temporary folder, so a test may edit its copy without touching
	 * stubs/data. The relative path needs the working directory to be the project folder.
	 */
	public static File copySampleData() throws IOException
	{
		Path src = new File("stubs/data").toPath();
		Path dst = Files.createTempDirectory("p4pdata");
		try (Stream<Path> paths = Files.walk(src))
		{
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				// The root itself maps to dst, which createDirectories accepts because it already
				// exists.
				Path target = dst.resolve(src.relativize(p).toString());
				// Files.walk lists a folder before its contents, so the target folder exists
				// before its files are copied.
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		return dst.toFile();
	}

	/** changes the data folder's main.json: each pair of arguments is a text and its replacement */
	public static void editMainJson(File data, String... replacements) throws IOException
	{
		File main = new File(data, "main.json");
		String json = new String(Files.readAllBytes(main.toPath()), StandardCharsets.UTF_8);
		// Pairs are applied in order, so a later pair sees the earlier results. String.replace is
		// literal and replaces every occurrence. An odd count of arguments throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2)
			json = json.replace(replacements[i], replacements[i + 1]);
		Files.write(main.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	/** starts the server on a copy of the sample data and points the app at it */
	public static ContentServer startServer(File data) throws IOException
	{
		// The reset comes first, so the URL is written for this test's storage and singletons.
		resetFramework();
		ContentServer server = ContentServer.start(data, 0);
		// commit rather than apply, so the URL is stored before the test goes on.
		App.editPreferences().putString("serverUrl", server.getBaseUrl()).commit();
		return server;
	}

	/** lets the downloads and cover loads that a test started end (they report to the screen), then stops the server */
	public static void stopServer(ContentServer server)
	{
		// Downloads end first, then the cover loads, then the main looper delivers what both
		// posted. Only then does the server stop, so no running request loses it.
		waitFor("the downloads", Host::downloadsIdle);
		try
		{
			Field thumbs = ThumbsManager.class.getDeclaredField("mExecutor");
			// The empty task must run before get returns. The 20 second limit turns a hang into an
			// IllegalStateException.
			thumbs.setAccessible(true);
			((ExecutorService) thumbs.get(ThumbsManager.get())).submit(() -> { }).get(20, TimeUnit.SECONDS);
		}
		catch (ReflectiveOperationException | InterruptedException | ExecutionException | TimeoutException e)
		{
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/** no download is running: the last one has also archived its issue and reported its end */
	public static boolean downloadsIdle()
	{
		try
		{
			// The fields are found by name, so renaming one of them in the app fails here at run
			// time, not at compile time.
			Field executor = ZipDlManager.class.getDeclaredField("mExecutor");
			executor.setAccessible(true);
			ThreadPoolExecutor downloads = (ThreadPoolExecutor) executor.get(ZipDlManager.get());
			// The queue is checked too, because a task not yet taken by a thread is not counted as
			// active.
			return downloads.getActiveCount() == 0 && downloads.getQueue().isEmpty();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the framework's static state as a new process has it, on a device whose storage is mounted */
	public static void resetFramework()
	{
		// Both the global state and each directory's state are set, so either way of asking sees
		// mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null))
		{
			// getExternalFilesDirs can hold null for a volume that is not available.
			if (dir != null)
				ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
		}
		try
		{
			Field manager = ZipDlManager.class.getDeclaredField("mInstance");
			manager.setAccessible(true);
			Constructor<?> inactive = Class.forName("com.obnomex.util.download.zip.InactiveZipDlManager").getDeclaredConstructor();
			inactive.setAccessible(true);
			manager.set(null, inactive.newInstance());
			Field storage = P4PStorageManager.class.getDeclaredField("mSingleton");
			storage.setAccessible(true);
			storage.set(null, null);
			// Clearing the receivers stops the last test's listeners from getting this test's
			// events.
			Field receivers = EV.class.getDeclaredField("mReceivers");
			receivers.setAccessible(true);
			((Map<?, ?>) receivers.get(null)).clear();
			Field stack = Class.forName("com.obnomex.p4p.P4PActivity").getDeclaredField("mP4PActivityStack");
			stack.setAccessible(true);
			((List<?>) stack.get(null)).clear();
			if (!(RuntimeEnvironment.getApplication() instanceof BaseApp)) // the DH app set its configuration at its start
			{
				C.USES_CLOUD_BOOKMARKS = false;
				C.USES_CLOUD = false;
				C.USES_PAGE_BY_PAGE_PDF = false;
			}
			Field abos = ExternalAbo.class.getDeclaredField("mAbos");
			abos.setAccessible(true);
			((List<?>) abos.get(null)).clear();
			for (String name : new String[] { "mIssuesFilter", "mBeilageFilter", "mSupplementsFilter", "mThemenSpecialFilter" })
			{
				Field filter = ArchiveFragment.class.getDeclaredField(name);
				filter.setAccessible(true);
				filter.set(null, null);
			}
			// PayLib.get() is one instance for the whole run, so its records and the paid answer
			// are reset for each test.
			Field purchases = PayLib.class.getDeclaredField("mPurchases");
			purchases.setAccessible(true);
			((List<?>) purchases.get(PayLib.get())).clear();
			PayLib.get().setAnswerPaid(false);
			for (String name : new String[] { "mState", "mPending" })
			{
				Field field = CloudBookmarksManager.class.getDeclaredField(name);
				field.setAccessible(true);
				// mPending gets an empty array. mState gets an empty state with the three keys.
				// Only this literal can raise the JSONException.
				field.set(CloudBookmarksManager.get(), name.equals("mPending") ? new JSONArray() : new JSONObject("{\"lastRead\": {}, \"bookmarks\": [], \"avBookmarks\": []}"));
			}
			Field lib = PdfReaderActivity.class.getDeclaredField("mPdfLib");
			lib.setAccessible(true);
			// The open file is closed before the field is set to null below. After that it can no
			// longer be reached.
			if (lib.get(null) != null)
				((PdfLib) lib.get(null)).closeFile(true);
			for (String name : new String[] { "mPdfLib", "mPdfMedia", "mTileManager", "mTextSearchController", "mDocBookmarks" })
			{
				Field field = PdfReaderActivity.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
			PopupRatingManager.INSTANCE.onApplicationPause(null); // the rating prompt's counting thread ends, no prompt is up
			for (String name : new String[] { "mIsDialogActive", "mSp", "mFeedbackAppVersion", "mFeedbackAndroidOSVersion",
					"mFeedbackAndroidHardwareName", "mFeedbackAppID", "mFeedbackDeviceID", "mFeedbackStorageRemaining" })
			{
				Field field = PopupRatingManager.class.getDeclaredField(name);
				field.setAccessible(true);
				// Any other name would get false. A field that is not boolean would then throw
				// IllegalArgumentException.
				field.set(PopupRatingManager.INSTANCE, name.equals("mSp") ? null : name.startsWith("mFeedback") ? "" : false);
			}
		}
		catch (ReflectiveOperationException | JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the next start of the process: the framework's statics and the app's state gone, then Application.onCreate */
	public static void restartApp() throws ReflectiveOperationException
	{
		// The framework is reset before App's state is dropped. App.get() stays the same object,
		// and only onCreate runs again.
		resetFramework();
		Field state = App.class.getDeclaredField("mState");
		state.setAccessible(true);
		state.set(App.get(), null);
		App.get().onCreate();
	}

	/** runs the main looper until the condition holds (background work posts to it) */
	public static void waitFor(String what, BooleanSupplier condition)
	{
		// The timeout is 20 seconds. A condition already true returns after one idle.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// The main looper runs what background threads posted. The sleep below gives those
			// threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
		// This delivers what was posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the launcher activity of the manifest whose class name starts with the prefix */
	public static Class<? extends Activity> launcher(String prefix) throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0))
		{
			// This is a prefix match, so "a.Main" also matches "a.MainTablet". The first match in
			// the package manager's order wins.
			if (info.activityInfo.name.startsWith(prefix))
				return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		}
		throw new AssertionError("no launcher " + prefix);
	}

	/** draws the window as the screen would, into a PNG */
	public static Bitmap screenshot(Activity activity, File png) throws IOException
	{
		View root = activity.getWindow().getDecorView();
		// EXACTLY forces 1080 by 1920 pixels, whatever the configured display is.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/** the texts of the visible text views, in layout order */
	public static String texts(View view)
	{
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb)
	{
		// A hidden or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}
}
