package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdftest.PdfTestActivity;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.sun.net.httpserver.HttpServer;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * PdfReaderActivity the way a person reaches it: the PDF test program downloads an
 * issue from the content server stand-in, a tap (or the long-press dialog, or P4PActivity's openers) starts the
 * reader with the opener's intent. Grid cells, newest first: 102, 101, 201, 100, 103, 501.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderActivityTest
{
	private File mData;
	private ContentServer mServer;
	private PdfTestActivity mArchive;
	private GridView mGrid;

	@Before
	public void setUp() throws IOException
	{
		// the sample data is a copy, so tests may add issues and rename folders in it
		mData = Host.copySampleData();
		// issue 201: single pages with a double page (the third) among them
		writeIssue(201, 595, 595, 1190, 595, 595, 595);
		mServer = Host.startServer(mData);
		mArchive = Robolectric.buildActivity(PdfTestActivity.class).setup().get();
		mGrid = mArchive.findViewById(R.id.archGridView);
		Host.waitFor("the archive grid", () -> mGrid.getAdapter() != null && mGrid.getChildCount() == 6);
	}

	@After
	public void tearDown()
	{
		// cancels page downloads so that none of them carries over into the next test
		PdfPPDService.requestCancelAllTasks(RuntimeEnvironment.getApplication());
		Host.stopServer(mServer);
	}

	private void tap(int position)
	{
		// the position doubles as the item id
		mGrid.performItemClick(mGrid.getChildAt(position), position, position);
		Host.waitFor("the grid to redraw", () -> mGrid.getChildCount() == 6);
	}

	private static PdfDocument doc(int id)
	{
		return App.get().getState().getPdfPlaces().findDocumentById(id);
	}

	private void download(int position, int id)
	{
		tap(position);
		Host.waitFor("the download of " + id, () -> App.get().getZipDirForDoc(doc(id)).getStatus() == 3 && Host.downloadsIdle());
	}

	private Intent started()
	{
		return shadowOf(mArchive).getNextStartedActivity();
	}

	/** the reader the intent starts, once its pages are in the pager */
	private static ActivityController<PdfReaderActivity> reader(Intent intent)
	{
		// setup runs the lifecycle up to resume; the pages reach the pager asynchronously
		ActivityController<PdfReaderActivity> c = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
		ViewPager pager = pager(c.get());
		Host.waitFor("the pages", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
		return c;
	}

	/** a tap on a downloaded issue opens it */
	private ActivityController<PdfReaderActivity> open(int position)
	{
		tap(position);
		return reader(started());
	}

	private static void close(ActivityController<PdfReaderActivity> c)
	{
		c.get().layoutCloseReader(null);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	private static ViewPager pager(PdfReaderActivity r)
	{
		return r.findViewById(R.id.pdfViewPager);
	}

	/** the raw pages of each view page */
	private static String pages(PdfReaderActivity r)
	{
		// the reader's view page count has to match the pager adapter's
		assertEquals(r.getViewablePageCount(), pager(r).getAdapter().getCount());
		List<String> pages = new ArrayList<>();
		for (int i = 0; i < r.getViewablePageCount(); i++)
			pages.add(Arrays.toString(r.getViewPage(i).getRawPageIdx()));
		return pages.toString();
	}

	private static void swipe(PdfReaderActivity r, int position)
	{
		pager(r).setCurrentItem(position);
		// idle runs the page-change work posted to the main looper
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shot(PdfReaderActivity r, File png)
	{
		try
		{
			return Host.screenshot(r, png);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** the screen once the page on it is drawn (a rendered page is white where the reader's background is not) */
	private static Bitmap drawn(PdfReaderActivity r) throws IOException
	{
		File png = File.createTempFile("reader", ".png");
		Bitmap[] shot = new Bitmap[1];
		Host.waitFor("the rendered page", () -> (shot[0] = shot(r, png)).getPixel(540, 1400) == Color.WHITE);
		return shot[0];
	}

	private static void tapPage(PdfReaderActivity r)
	{
		View pager = pager(r);
		float x = pager.getWidth() / 2f;
		float y = pager.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// idling past the double-tap timeout makes the down/up pair count as a confirmed single
		// tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
	}

	// a tap opens the issue's PDF with PDFCore, one page per view page in portrait, the page drawn; the
	// next issue opened, after closing or after the system destroyed the reader, shows its own pages
	@Test
	public void aTapOpensTheIssuesPdfAndEachIssueShowsItsOwnPages() throws Exception
	{
		download(1, 101);
		ActivityController<PdfReaderActivity> c = open(1);
		assertTrue(PdfReaderActivity.getLib() instanceof PDFCore);
		// three raw pages, each on its own view page in portrait
		assertEquals("[[0], [1], [2]]", pages(c.get()));
		Bitmap page101 = drawn(c.get());
		close(c);

		download(3, 100);
		c = open(3);
		assertEquals("[[0], [1]]", pages(c.get()));
		// the other issue draws a different page
		assertFalse(drawn(c.get()).sameAs(page101));

		// the system destroys the reader in the background (no exit): the next issue opened stays open
		c.pause().stop().destroy();
		c = open(1);
		assertFalse(c.get().isFinishing());
		assertEquals("[[0], [1], [2]]", pages(c.get()));
		// the same issue draws the same pixels again
		assertTrue(drawn(c.get()).sameAs(page101));
		close(c);
	}

	// a PDF missing when the reader starts, or one that does not load, finishes the reader
	@Test
	public void aMissingOrBrokenPdfFinishesTheReader() throws Exception
	{
		download(1, 101);
		tap(1);
		Intent intent = started();
		File pdf = new File(intent.getStringExtra("PDF_PATH"));

		assertTrue(pdf.delete());
		// a missing file finishes the reader during setup; a broken one finishes it only once the
		// asynchronous load fails
		assertTrue(Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get().isFinishing());

		Files.write(pdf.toPath(), "%PDF-1.4 broken".getBytes(StandardCharsets.US_ASCII));
		PdfReaderActivity r = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
		Host.waitFor("the load failure", r::isFinishing);
		assertNull(PdfReaderActivity.getLib());
	}

	/** an issue zip whose PDF has pages of these widths (height 842 points) */
	private void writeIssue(int id, float... widths) throws IOException
	{
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mData, "issues/" + id + ".zip")));
				PDDocument pdf = new PDDocument())
		{
			for (float w : widths)
				pdf.addPage(new PDPage(new PDRectangle(w, 842)));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			pdf.save(bytes);
			// the PDF goes into issues/<id>.zip as the entry <id>.pdf
			zip.putNextEntry(new ZipEntry(id + ".pdf"));
			zip.write(bytes.toByteArray());
		}
	}

	// in landscape, single pages pair up in spreads while the first, the last and double pages stand alone;
	// with the landscape-50-zoom flag (the long-press dialog's, which starts as the group's) there are none
	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsSpreadsUnlessTheLandscape50ZoomFlag() throws Exception
	{
		download(2, 201);
		ActivityController<PdfReaderActivity> c = open(2);
		assertFalse(c.get().isPortrait());
		// 0 (first) and 1 (whose neighbour 2 is a double page) stand alone, as does double page 2;
		// singles 3 and 4 pair up; 5 is last
		assertEquals("[[0], [1], [2], [3, 4], [5]]", pages(c.get()));
		close(c);

		assertTrue(mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, mGrid.getChildAt(2), 2, 2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView options = dialog.getListView();
		// list item 1 is the landscape-50-zoom option
		options.performItemClick(options.getChildAt(1), 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		c = reader(started());
		// with the flag, every page is a view page of its own
		assertEquals("[[0], [1], [2], [3], [4], [5]]", pages(c.get()));
		close(c);
	}

	// a last read page set while the cloud takes the one before it goes up with the next synchronisation
	@Test
	public void lastReadPageSetDuringAnUploadGoesUpNext() throws IOException
	{
		List<String> puts = new ArrayList<>();
		HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cloud.createContext("/", exchange ->
		{
			boolean put = exchange.getRequestMethod().equals("PUT");
			// the page is set during the first PUT, i.e. while that upload is under way
			if (put && puts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) && puts.size() == 1)
				CloudBookmarksManager.get().setLastReadPage(101, 2);
			// -1: an empty body; any request other than a PUT gets 404
			exchange.sendResponseHeaders(put ? 200 : 404, -1);
			exchange.close();
		});
		cloud.start();
		try
		{
			App.editPreferences().putString("serverUrl", "http://127.0.0.1:" + cloud.getAddress().getPort() + "/").commit();
			CloudBookmarksManager.get().setLastReadPage(101, 1);
			CloudBookmarksManager.get().synchronize();
			// the second synchronisation must carry the page that was set during the first upload
			CloudBookmarksManager.get().synchronize();
			Host.waitFor("the second upload", () -> puts.size() == 2);
			// the body is the failure message; "101":2 is the page set mid-upload
			assertTrue(puts.get(1), puts.get(1).contains("\"101\":2"));
		}
		finally
		{
			cloud.stop(0);
		}
	}

	/** the last read raw page of the issue in the content server's cloud for this app, -1 if none */
	private int cloudLastRead(int issueId)
	{
		try (InputStream in = new URL(mServer.getBaseUrl() + "cloud/" + Settings.get().getAppId()).openStream())
		{
			// -1 also on errors, so waitFor keeps polling until the cloud has the page
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("lastRead").optInt(String.valueOf(issueId), -1);
		}
		catch (IOException | JSONException e)
		{
			return -1;
		}
	}

	// the reader starts at the opener's logical or raw page; the last read page is kept (locally, or in the
	// cloud bookmarks) and the next open for the last read page starts there
	@Test
	public void startsAtTheOpenersPageAndTheNextOpenAtTheLastReadPage() throws Exception
	{
		download(1, 101);
		PdfDocument doc = doc(101);
		// starts at logical page 1
		assertTrue(mArchive.openPdf(doc, 1, false));
		ActivityController<PdfReaderActivity> c = reader(started());
		assertEquals(1, pager(c.get()).getCurrentItem());
		assertArrayEquals(new int[] { 1 }, c.get().getCurrLogicalPageIdx());
		swipe(c.get(), 2);
		// the swipe alone records raw page 2 as the last read page
		assertEquals(2, PdfReader.get().getLastReadPageIdx(101, -1));
		close(c);
		// -1 starts at the last read page
		assertTrue(mArchive.openPdf(doc, -1, false));
		c = reader(started());
		assertEquals(2, pager(c.get()).getCurrentItem());
		close(c);

		// from here on, the last read page also goes to the cloud bookmarks
		C.USES_CLOUD_BOOKMARKS = true;
		assertTrue(mArchive.preparePdfOpener(doc, 2, true, false).open());
		c = reader(started());
		assertEquals(2, pager(c.get()).getCurrentItem());
		swipe(c.get(), 1);
		close(c);
		Host.waitFor("the last read page in the cloud", () -> cloudLastRead(101) == 1);
		assertTrue(mArchive.openPdf(doc, -1, false));
		Intent intent = started();
		// the opener resolves the cloud's last read page into the raw start page before the reader
		// starts
		assertEquals(1, intent.getIntExtra("PDF_START_RAW_PAGE_IDX", -1));
		c = reader(intent);
		assertEquals(1, pager(c.get()).getCurrentItem());
		close(c);
	}

	// a page-by-page issue opens with PPDCore; a swipe selects the page and asks PdfPPDService for it
	// and the next one, whose files come into the issue folder while the bar shows the progress
	@Test
	public void aPageByPageIssueDownloadsTheSwipedToPageAndTheNext() throws Exception
	{
		File serverPages = new File(mData, "issues/103");
		File away = new File(mData, "issues/103.away");
		download(4, 103);
		// with the page folder moved away, the server fails the first page requests
		assertTrue(serverPages.renameTo(away));
		ActivityController<PdfReaderActivity> c = open(4);
		PdfReaderActivity r = c.get();
		assertTrue(PdfReaderActivity.getLib() instanceof PPDCore);
		assertEquals("[[0], [1], [2], [3]]", pages(r));
		File dir = r.getPdfDir();
		PdfPPDService.IssueDownload issue = PdfPPDService.mIssues.get(dir.getAbsolutePath());
		// a null task means the failed requests are over, so the swipe starts a fresh request
		Host.waitFor("the server to fail the first pages", () -> {
			synchronized (issue)
			{
				return issue.mTask == null;
			}
		});

		assertTrue(away.renameTo(serverPages));
		swipe(r, 1);
		assertArrayEquals(new int[] { 1 }, r.getCurrRawPageIdx());
		View bar = r.findViewById(R.id.pdfReaderInclPPDBar);
		TextView progress = bar.findViewById(R.id.ppdProgressTextView);
		// page files are numbered from 1: raw page 1 is 2.pdf, the next page is 3.pdf
		Host.waitFor("pages 2 and 3", () -> "3 / 4".contentEquals(progress.getText()));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(new File(dir, "2.pdf").exists());
		assertTrue(new File(dir, "3.pdf").exists());
		// the page the server failed is not fetched again, and no page beyond the next one is
		// asked for
		assertFalse(new File(dir, "1.pdf").exists());
		assertFalse(new File(dir, "4.pdf").exists());
		close(c);
	}

	// a tap on the page or the overlay's handlers show and hide the overlay; the back key closes the overlay,
	// then the reader
	@Test
	public void theOverlayTogglesAndTheBackKeyClosesItThenTheReader()
	{
		download(1, 101);
		ActivityController<PdfReaderActivity> c = open(1);
		PdfReaderActivity r = c.get();
		View overlay = r.findViewById(R.id.pdfReaderOverlayViewContainer);
		tapPage(r);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// a second tap on the page hides the overlay again
		tapPage(r);
		assertEquals(View.GONE, overlay.getVisibility());
		r.layoutShowOverlay(null);
		assertTrue(r.isOverlayShown());
		r.layoutHideOverlay(null);
		assertFalse(r.isOverlayShown());

		r.layoutShowOverlay(null);
		// the first back closes only the overlay
		r.onBackPressed();
		assertFalse(r.isOverlayShown());
		assertFalse(r.isFinishing());
		r.onBackPressed();
		assertTrue(r.isFinishing());
		// finishing the reader also clears the static lib
		assertNull(PdfReaderActivity.getLib());
		c.pause().stop().destroy();
	}

	// the page and the overlay survive recreation; a preview asks to buy on its last page
	@Test
	public void thePositionSurvivesRecreationAndAPreviewAsksOnItsLastPage()
	{
		download(1, 101);
		ActivityController<PdfReaderActivity> c = open(1);
		swipe(c.get(), 2);
		c.get().layoutShowOverlay(null);
		// recreation has to restore page 2 and the shown overlay from saved state
		c.recreate();
		PdfReaderActivity r = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager(r).getCurrentItem());
		assertArrayEquals(new int[] { 2 }, r.getCurrLogicalPageIdx());
		assertTrue(r.isOverlayShown());
		close(c);

		PdfDocument doc = doc(101);
		App.get().getPreviewZipDirForDoc(doc).download(true);
		Host.waitFor("the preview", () -> App.get().getPreviewZipDirForDoc(doc).getStatus() == 3 && Host.downloadsIdle());
		assertTrue(mArchive.preparePdfOpener(doc, 0, true).open());
		c = reader(started());
		r = c.get();
		swipe(r, 1);
		// before the last page, no dialog is shown
		assertNull(r.mPreviewModeDialog);
		swipe(r, 2);
		// reaching raw page 2, the preview's last page, opens the buy dialog
		AlertDialog dialog = (AlertDialog) r.mPreviewModeDialog;
		assertTrue(dialog.isShowing());
		assertEquals(r.getString(R.string.pdfPreviewModePopupTitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the positive button finishes the reader
		assertTrue(r.isFinishing());
		c.pause().stop().destroy();
	}
}
