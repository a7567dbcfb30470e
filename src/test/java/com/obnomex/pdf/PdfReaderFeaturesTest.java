package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdftest.PdfTestActivity;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a person does with the reader in the PDF test program (tap an issue to download it, tap again to open it
 * in the reader): bookmarks (local and cloud), rich media on issue 102's pages, full-text search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class PdfReaderFeaturesTest
{
	private ContentServer mServer;
	private PdfTestActivity mArchive;
	private GridView mGrid;
	private ActivityController<PdfReaderActivity> mController;
	private PdfReaderActivity mReader;
	private ViewPager mPager;

	/** the cloud bookmarks singleton as a new process has it (nothing kept, nothing queued) */
	@Before
	public void setUp() throws Exception
	{
		mServer = Host.startServer(Host.copySampleData());
		mArchive = Robolectric.buildActivity(PdfTestActivity.class).setup().get();
		mGrid = mArchive.findViewById(R.id.archGridView);
		// Waiting for all six cells lets download() and open() reach any issue by its position
		// with getChildAt.
		Host.waitFor("the archive grid", () -> mGrid.getAdapter() != null && mGrid.getChildCount() == 6);
	}

	@After
	public void tearDown()
	{
		Host.stopServer(mServer);
	}

	/** taps the grid cell (issues newest first: 102, 101, 201, 100, 103, 501) until the issue is on the device */
	private ZipDir download(int position, int docId)
	{
		// The folder is looked up by document id, so the wait below does not depend on the grid's
		// views.
		ZipDir zipDir = App.get().getZipDirForDoc(App.get().getState().getPdfPlaces().findDocumentById(docId));
		mGrid.performItemClick(mGrid.getChildAt(position), position, position);
		// The cell count is part of the wait so that the next tap on the grid finds all six cells
		// laid out again.
		Host.waitFor("the download of " + docId, () -> zipDir.getStatus() == 3 && Host.downloadsIdle() && mGrid.getChildCount() == 6);
		return zipDir;
	}

	/** taps the downloaded issue's cell and starts the reader the tap asks for */
	private void open(int position)
	{
		mGrid.performItemClick(mGrid.getChildAt(position), position, position);
		// The tap does not run the reader; the archive's shadow records the intent, and the reader
		// is built from it with the same extras a real start would get.
		mController = Robolectric.buildActivity(PdfReaderActivity.class, shadowOf(mArchive).getNextStartedActivity()).setup();
		mReader = mController.get();
		mPager = mReader.findViewById(R.id.pdfViewPager);
		// A page view must be attached before touch() can read the current page's view.
		Host.waitFor("the pages", () -> mPager.getAdapter() != null && mPager.getChildCount() > 0);
	}

	/** the overlay's close button, and the reader gone */
	private void close()
	{
		mReader.findViewById(R.id.pdfOverlayCloseBtn).performClick();
		assertTrue(mReader.isFinishing());
		// The controller is taken through pause, stop and destroy so that a later open() starts a
		// new activity, as after a restart.
		mController.pause().stop().destroy();
	}

	/** the screen drawn at 1080x1920 (lays the reader out at that size) */
	private Bitmap shot()
	{
		try
		{
			return Host.screenshot(mReader, new File("target/pdfreader-features.png"));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void swipeTo(int viewPage)
	{
		// There is no smooth scroll, so the page changes at once; idling runs what the page change
		// posted on the main looper.
		mPager.setCurrentItem(viewPage, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A finger on the page on screen from (fx, fy) to (tx, ty), in fractions of the page: a tap, or a drag; the time
	 * a tap takes to count as a single tap passes.
	 */
	private void touch(float fx, float fy, float tx, float ty)
	{
		// Lays the reader out first, so the view's width and height used below are set.
		shot();
		View view = mReader.mAdapter.primaryFragment.getView();
		PdfRawPage p = mReader.getCurrentViewPage().getPage1();
		// The page is fitted inside the view with its aspect ratio kept and centred, so (left,
		// top) is the page's corner on screen and the fractions map onto the drawn page rather
		// than the whole view.
		float scale = Math.min(view.getWidth() / p.getWidth(), view.getHeight() / p.getHeight());
		float w = p.getWidth() * scale;
		float h = p.getHeight() * scale;
		float left = (view.getWidth() - w) / 2;
		float top = (view.getHeight() - h) / 2;
		// All three events share the down time t, as the events of one gesture must.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + fx * w, top + fy * h, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, left + tx * w, top + ty * h, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, left + tx * w, top + ty * h, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void tap(float fx, float fy)
	{
		touch(fx, fy, fx, fy);
	}

	/** rect mode, then a drag over the upper left part of the drawn page */
	private void cutOut()
	{
		// The pixel (540, 1400) lies on the drawn page at 1080x1920 and turns white only once the
		// tile is rendered, so the drag covers a real picture.
		Host.waitFor("the drawn page", () -> shot().getPixel(540, 1400) == Color.WHITE);
		// The drag cuts only when rect mode started, so that result is asserted.
		assertTrue(mReader.initCutRectMode());
		touch(0.1f, 0.1f, 0.6f, 0.4f);
	}

	private static boolean showsMessage(Dialog dialog, int msg)
	{
		// The resolved string is compared with the shadow's message; dismissed dialogs and dialogs
		// that are not AlertDialogs never match.
		return dialog instanceof AlertDialog && dialog.isShowing()
				&& dialog.getContext().getString(msg).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
	}

	@Test
	public void aBookmarkWhosePictureFailsEndsAtTheFirstFailure()
	{
		download(1, 101);
		open(1);
		PdfReaderActivity.SetBookmarkTask task = mReader.new SetBookmarkTask(new int[0], null);
		task.onPdfTileFileReady(null, 0, 0);
		task.onPdfTileFileReady(new File("p2.png"), 10, 10);
	}

	/** a picture in the bookmarks folder */
	private static Bitmap picture(String name) throws IOException
	{
		byte[] png = Files.readAllBytes(new File(App.get().getFilesDir(), "bookmarks/" + name).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	private String[] bookmarkFiles()
	{
		// Called only after a bookmark was saved; list() returns null when the folder does not
		// exist.
		String[] names = new File(App.get().getFilesDir(), "bookmarks").list();
		// Both names start with the same prefix, so once sorted the cut-out ("c1_...") comes
		// before the page picture ("p1.png").
		Arrays.sort(names);
		return names;
	}

	@Test
	public void bookmarkButtonAndCutOutKeepLocalBookmarksWithTheirPicturesAcrossARestart() throws IOException
	{
		download(1, 101);
		open(1);
		// Every picture name in the bookmarks folder starts with this prefix.
		String prefix = mReader.getPdfBookmarksPreffix();
		View button = mReader.findViewById(R.id.pdfOverlayBookmarkBtn);
		swipeTo(1);
		// The tap shows the overlay that holds the bookmark button.
		tap(0.5f, 0.5f);
		button.performClick();
		// The picture is made behind a progress dialog, so that dialog is taken right after the
		// click and its closing marks the end.
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.waitFor("the bookmark's picture", () -> !progress.isShowing());
		assertTrue(mReader.hasBookmark(new int[] { 1 }));
		assertTrue(button.isActivated());
		// The page bookmark's picture is scaled to mPdfPageBookmarkWidth.
		assertEquals(mReader.mPdfPageBookmarkWidth, picture(prefix + "p1.png").getWidth());

		cutOut();
		Host.waitFor("the dialog", () -> showsMessage(ShadowDialog.getLatestDialog(), R.string.pdf_bookmark_added));
		ShadowDialog.getLatestDialog().dismiss();
		String[] files = bookmarkFiles();
		// There is one picture for page 1 and one for the cut-out.
		assertEquals(2, files.length);
		assertTrue(files[0], files[0].matches(prefix + "c1_\\d+\\.png"));
		assertTrue(picture(files[0]).getHeight() > 0);

		// Closing and reopening shows that the bookmarks are read back from the folder rather than
		// kept in the activity.
		close();
		open(1);
		swipeTo(1);
		assertTrue(mReader.hasBookmark(new int[] { 1 }));
		assertFalse(mReader.hasBookmark(new int[] { 0 }));
		button = mReader.findViewById(R.id.pdfOverlayBookmarkBtn);
		assertTrue(button.isActivated());
		button.performClick();
		assertFalse(mReader.hasBookmark(new int[] { 1 }));
		// Removing the page bookmark deletes its picture but keeps the cut-out's file.
		assertArrayEquals(new String[] { files[0] }, bookmarkFiles());
	}

	@Test
	public void bookmarksThatCannotBeSavedNeitherBlockTheReaderNorReportSuccess() throws IOException
	{
		download(1, 101);
		// the bookmarks folder can't be made
		assertTrue(new File(App.get().getFilesDir(), "bookmarks").createNewFile());
		open(1);
		tap(0.5f, 0.5f);
		mReader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.waitFor("the progress to go", () -> !progress.isShowing());
		// No swipe came first, so the tap and the button acted on page 0.
		assertFalse(mReader.hasBookmark(new int[] { 0 }));

		cutOut();
		// This waits until no progress dialog is showing. The latest dialog may then be that
		// dismissed progress dialog, which showsMessage rejects.
		Host.waitFor("the cut-out's task", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(showsMessage(ShadowDialog.getLatestDialog(), R.string.pdf_bookmark_added));
	}

	/** the cloud bookmarks of the app's App-ID on the content server (after a PUT of json if not null) */
	private JSONArray cloud(String json)
	{
		try
		{
			// There is one document per App-ID, so a PUT here acts like a second device of the
			// same App-ID.
			HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseUrl() + "cloud/" + Settings.get().getAppId()).openConnection();
			if (json != null)
			{
				c.setRequestMethod("PUT");
				c.setDoOutput(true);
				c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode also sends the PUT body. Any answer but 200 counts as no bookmarks.
			if (c.getResponseCode() != 200)
				return new JSONArray();
			try (InputStream in = c.getInputStream())
			{
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("bookmarks");
			}
		}
		catch (IOException | JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the cloud's bookmarks as "issueId/rawPageIdx" ("+cut" for a cut-out), in their order */
	private String cloudBookmarks()
	{
		JSONArray bookmarks = cloud(null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bookmarks.length(); i++)
		{
			JSONObject b = bookmarks.optJSONObject(i);
			// optInt gives 0 for a missing field, so an entry without rawPageIdx reads as page 0.
			sb.append(b.optInt("issueId")).append('/').append(b.optInt("rawPageIdx")).append(b.has("cutOut") ? "+cut " : " ");
		}
		// trim drops the trailing space; an empty cloud gives "".
		return sb.toString().trim();
	}

	@Test
	public void withCloudBookmarksTheBookmarksAreSyncedWithTheContentServer() throws Exception
	{
		// Set before the reader is opened.
		C.USES_CLOUD_BOOKMARKS = true;
		// a bookmark set on another device of the same App-ID
		cloud("{\"lastRead\": {}, \"bookmarks\": [{\"issueId\": 101, \"groupId\": 1, \"releaseDate\": 0, \"rawPageIdx\": 2}]}");
		download(1, 101);
		open(1);
		tap(0.5f, 0.5f);
		mReader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		// The new bookmark comes after the one already in the cloud, so the order is 101/2, then
		// 101/0.
		Host.waitFor("the cloud", () -> cloudBookmarks().equals("101/2 101/0"));
		// Page 2 was bookmarked only in the cloud, so it reaches the reader only through the sync.
		Host.waitFor("the synced bookmarks", () -> mReader.hasBookmark(new int[] { 2 }));
		assertTrue(mReader.hasBookmark(new int[] { 0 }));

		cutOut();
		Host.waitFor("the dialog", () -> showsMessage(ShadowDialog.getLatestDialog(), R.string.pdf_bookmark_added));
		Host.waitFor("the cut-out in the cloud", () -> cloudBookmarks().equals("101/2 101/0 101/0+cut"));
		// Index 2 is the cut-out; its picture travels as Base64 PNG text inside the JSON.
		byte[] png = Base64.decode(cloud(null).getJSONObject(2).getString("cutOut"), Base64.DEFAULT);
		assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth() > 0);

		mReader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		// Removing the page bookmark of page 0 leaves the cut-out of the same page in the cloud.
		Host.waitFor("the removal in the cloud", () -> cloudBookmarks().equals("101/2 101/0+cut"));
		assertFalse(mReader.hasBookmark(new int[] { 0 }));
	}

	@Test
	public void tapsOnRichMediaJumpStartTheHtml5BoxAndHandVideoPicturesAndWebPagesToOtherApps() throws Exception
	{
		ZipDir issue = download(0, 102);
		// an article on page 1, below the video
		File mediaJson = new File(issue.getDir(), "media.json");
		// media.json is changed after the download and before open(), so the reader loads the
		// added entry.
		JSONObject media = new JSONObject(new String(Files.readAllBytes(mediaJson.toPath()), StandardCharsets.UTF_8));
		// The rect holds fractions of the page, as touch() uses them: 0.55 to 0.7 covers the tap
		// at y 0.62 further down.
		media.getJSONObject("pages").getJSONArray("1").put(new JSONObject("{\"type\": \"articleJson\", \"rect\": [0.0941, 0.55, 0.9059, 0.7], "
				+ "\"id\": \"102-1-artikel\", \"content\": {\"title\": \"Schüler pflanzen 500 Bäume\"}}"));
		Files.write(mediaJson.toPath(), media.toString().getBytes(StandardCharsets.UTF_8));
		open(0);

		// page 0: the link to logical page 3
		tap(0.5f, 0.928f);
		assertArrayEquals(new int[] { 3 }, mReader.getCurrLogicalPageIdx());
		// page 3: the viewable (left) goes to a picture viewer, the Brightcove video (right) to the browser
		tap(0.3f, 0.37f);
		Intent viewable = shadowOf(mReader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewable.getAction());
		// The picture is handed over as a content URI; querying it checks that its name and size
		// match the issue's file.
		try (Cursor file = mReader.getContentResolver().query(viewable.getData(), null, null, null, null))
		{
			assertTrue(file.moveToFirst());
			assertEquals("wetterkarte.png", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(new File(issue.getDir(), "wetterkarte.png").length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
		tap(0.7f, 0.37f);
		assertEquals("https://video.example.org/harke/wetter", shadowOf(mReader).getNextStartedActivity().getDataString());

		// page 1: the video goes to the player the user picks; the article opens nothing (no article view), the tap shows the overlay
		swipeTo(1);
		tap(0.5f, 0.37f);
		Intent chooser = shadowOf(mReader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(mReader.getString(R.string.pdf_pick_video_player), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://video.example.org/harke/baumpflanzaktion.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
		// A tap that starts media does not show the overlay.
		assertFalse(mReader.isOverlayShown());
		tap(0.5f, 0.62f);
		assertNull(shadowOf(mReader).getNextStartedActivity());
		assertTrue(mReader.isOverlayShown());

		// page 2: the HTML5 box (started on its own when the page comes, and by a tap) shows umfrage.html
		swipeTo(2);
		// The swipe alone starts the HTML5 activity; that intent is taken off first, so the next
		// one is the tap's.
		assertEquals(PdfHTML5Activity.class.getName(), shadowOf(mReader).getNextStartedActivity().getComponent().getClassName());
		tap(0.5f, 0.37f);
		Intent html5 = shadowOf(mReader).getNextStartedActivity();
		assertEquals(PdfHTML5Activity.class.getName(), html5.getComponent().getClassName());
		// The HTML5 activity is built from the tap's intent to read the URL its WebView loaded.
		WebView web = Robolectric.buildActivity(PdfHTML5Activity.class, html5).setup().get().findViewById(R.id.pdfHtml5WebView);
		assertEquals("file://" + new File(issue.getDir(), "umfrage.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
	}

	/** the overlay's search with the phrase; waits for the finished results and lays them out */
	private ListView search(String phrase)
	{
		tap(0.5f, 0.5f);
		mReader.findViewById(R.id.pdfOverlaySearchBtn).performClick();
		assertEquals(View.VISIBLE, mReader.findViewById(R.id.pdfSearchCloud).getVisibility());
		((EditText) mReader.findViewById(R.id.pdfSearchEditText)).setText(phrase);
		ListView results = mReader.findViewById(R.id.pdfSearchResultsList);
		// Results appear while the search runs; the wait holds until the last item is not null.
		Host.waitFor("the results", () -> results.getCount() > 0 && results.getAdapter().getItem(results.getCount() - 1) != null);
		// Laying out the list gives it a child 0 for performItemClick.
		shot();
		return results;
	}

	@Test
	public void searchUsesTheServerWordIndexElseThePdfTextAndATapOnAHitGoesToItsPage()
	{
		download(0, 102);
		open(0);
		ListView results = search("rathaus");
		// the word index holds the page's words in lower case
		assertEquals(1, results.getCount());
		String hit = Host.texts(results);
		assertTrue(hit, hit.startsWith("S. 3: ") && hit.contains("rathaus") && !hit.contains("Rathaus"));
		results.performItemClick(results.getChildAt(0), 0, 0);
		// Result labels count pages from 1 and the pager from 0, so "S. 3" is item 2, and "S. 2"
		// below is item 1.
		assertEquals(2, mPager.getCurrentItem());
		assertEquals(View.GONE, mReader.findViewById(R.id.pdfSearchCloud).getVisibility());
		close();

		// Issue 101's hit keeps the PDF text's own case, unlike the lower-case word index above.
		download(1, 101);
		open(1);
		results = search("Buslinie");
		assertEquals(1, results.getCount());
		hit = Host.texts(results);
		assertTrue(hit, hit.startsWith("S. 2: ") && hit.contains("Neue Buslinie verbindet die Dörfer"));
		results.performItemClick(results.getChildAt(0), 0, 0);
		assertEquals(1, mPager.getCurrentItem());
	}
}
