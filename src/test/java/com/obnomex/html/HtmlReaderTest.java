/*
 * Drives the HTML reader under Robolectric against a local content server that serves a fresh copy
 * of the sample data for each test. Each test starts the kiosk screen and gets issue 501 bought
 * and downloaded (issue 502 too, after add502 has added it to the data). It then builds
 * SimpleHtmlReaderActivity from the intent the app launched and checks pager adapters, page URLs,
 * dialogs and tracking logs. Asynchronous work (downloads, pager filling, WebView loads) is always
 * awaited with Host.waitFor before asserting. reader and url are package-visible so other reader
 * tests can reuse them.
 */
package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.KioskTest;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The HTML reader from the DH app: issue 501 (Themen Special, pages 1-3, sub-pages 1_1 and 1_2, page by page) opens
 * from the archive; nested pagers, back and close; the page-by-page download; a preview; a jump to another issue,
 * the tracking and a cloud bookmark.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderTest
{
	/**
	 * Per-test copy of the sample data; the server serves this folder, so edits made here by
	 * add502 reach the app.
	 */
	private File mData;
	private ContentServer mServer;

	@Before
	public void setUp() throws Exception
	{
		// The server is started on the copy, so a test may rewrite main.json or issue folders
		// without affecting the other tests.
		mData = Host.copySampleData();
		mServer = Host.startServer(mData);
	}

	@After
	public void tearDown()
	{
		// Queued download tasks are cancelled before the server goes away, so none of them keeps
		// running into the next test.
		PdfPPDService.requestCancelAllTasks(RuntimeEnvironment.getApplication());
		Host.stopServer(mServer);
	}

	/**
	 * Reads the app state on every call, so it only works after KioskTest.start has loaded the
	 * state, and then it also finds 502 once add502 has run.
	 */
	private static PdfDocument doc(int id)
	{
		return App.get().getState().getPdfPlaces().findDocumentById(id);
	}

	/** the issue is bought (the store's part) and downloaded as a tap on it does */
	private static void buyAndDownload(MainActivity activity, int id)
	{
		// The purchase is finalized directly with transaction id "t"+id, so the issue counts as
		// owned. The click with -1 and null then takes the tap's path, which downloads instead of
		// showing the buy dialog. The wait ends when the issue's zip status reads 3 and no
		// download is running.
		App.get().finalizePurchaseSuccess(new PurchaseTag(doc(id).getSinglePurchaseProduct(), doc(id), null), "t" + id, true);
		activity.onDocumentClicked(doc(id), -1, null);
		Host.waitFor("the download", () -> App.get().getZipDirForDoc(doc(id)).getStatus() == 3 && Host.downloadsIdle());
	}

	private static Intent started()
	{
		// Each call consumes the next queued started intent, so calls must match the app's
		// launches one for one; a second call with no new launch returns null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** the reader the intent starts, once its pages are in the pager */
	static SimpleHtmlReaderActivity reader(Intent intent)
	{
		// Fails fast when the app picked a reader class other than the HTML reader.
		assertEquals(SimpleHtmlReaderActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume. The pages are filled in
		// later, so the wait holds until an adapter is set and the pager has a child view.
		SimpleHtmlReaderActivity r = Robolectric.buildActivity(SimpleHtmlReaderActivity.class, intent).setup().get();
		Host.waitFor("the pages", () -> r.mPager.getAdapter() != null && r.mPager.getChildCount() > 0);
		return r;
	}

	static String url(SimpleHtmlReaderActivity r, int position)
	{
		// mViews gets a WebView only once the adapter has instantiated that position, so the wait
		// comes first; the URL is the last one the shadow WebView loaded.
		Host.waitFor("page " + position, () -> r.getCurrentHtmlPagerAdapter().mViews.get(position) != null);
		return shadowOf(r.getCurrentHtmlPagerAdapter().mViews.get(position)).getLastLoadedUrl();
	}

	/** a tap on a link in the page on screen */
	private static boolean tapLink(SimpleHtmlReaderActivity r, String page)
	{
		// Called only for its wait, so the current page's WebView exists before it is fetched.
		url(r, r.mPager.getCurrentItem());
		WebView view = r.getCurrentHtmlPagerAdapter().mViews.get(r.mPager.getCurrentItem());
		// The link is a file URI resolved against the issue's root folder, e.g. "1_2.html" names
		// that file beside the pages and "../102/102.pdf" a file in a sibling folder. The result
		// is the client's answer: true means the reader handled the link itself.
		String link = Uri.fromFile(new File(r.mHtmlRootDirFile, page)).toString();
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
	}

	// a tap in the archive's Themen Special opens the issue at its first page, the next time at the last read one
	@Test
	public void aTapInTheArchiveOpensTheIssueThenAtItsLastReadPage() throws Exception
	{
		MainActivity activity = KioskTest.start();
		// Bought up front, so the first tap below downloads the issue and the second one opens it.
		App.get().finalizePurchaseSuccess(new PurchaseTag(doc(501).getSinglePurchaseProduct(), doc(501), null), "t1", true);
		activity.findViewById(com.obnomex.epaper.R.id.main_menuButton).performClick();
		activity.findViewById(com.obnomex.epaper.R.id.menu_themenSpecialButton).performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		RecyclerView list = activity.findViewById(com.obnomex.epaper.R.id.archive_archiveRecyclerView);
		Host.waitFor("the archive", () -> list.findViewHolderForAdapterPosition(0) != null);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		Host.waitFor("the download", () -> App.get().getZipDirForDoc(doc(501)).getStatus() == 3 && Host.downloadsIdle());
		list.findViewHolderForAdapterPosition(0).itemView.performClick();

		SimpleHtmlReaderActivity r = reader(started());
		assertEquals("Die Harke Themen Special", ((TextView) r.findViewById(R.id.htmlTitle)).getText().toString());
		assertEquals(3, r.mPager.getAdapter().getCount());
		assertEquals(0, r.mPager.getCurrentItem());
		assertTrue(url(r, 0).endsWith("/501/1.html"));
		// Leaving the reader on page 3 before closing is what lets the reopening check the
		// remembered page.
		r.mPager.setCurrentItem(2);
		r.findViewById(R.id.htmlCloseButton).performClick();
		assertTrue(r.isFinishing());

		activity.onDocumentClicked(doc(501), -1, null);
		r = reader(started());
		assertEquals(2, r.mPager.getCurrentItem());
		assertTrue(url(r, 2).endsWith("/501/3.html"));

		// Group 99 and issue 999 are not in the data, so the reader finishes right away.
		Intent unknown = new Intent(r.getIntent()).putExtra(HtmlReaderActivity.EXTRA_HTML_GROUP_ID, 99).putExtra(HtmlReaderActivity.EXTRA_HTML_ISSUE_ID, 999);
		assertTrue(Robolectric.buildActivity(SimpleHtmlReaderActivity.class, unknown).setup().get().isFinishing());
	}

	// a link to a sub-page opens the nested pager, a link to a page of the level selects it; back steps out
	@Test
	public void linksDrillIntoSubPagesAndBackStepsOut() throws Exception
	{
		MainActivity activity = KioskTest.start();
		buyAndDownload(activity, 501);
		activity.onDocumentClicked(doc(501), -1, null);
		SimpleHtmlReaderActivity r = reader(started());
		HtmlPagerAdapter main = r.getCurrentHtmlPagerAdapter();
		// The link to another issue's PDF is not taken over by the client.
		assertFalse(tapLink(r, "../102/102.pdf"));
		// A sub-page link swaps in a nested adapter of the two sub-pages 1_1 and 1_2, with the
		// tapped one (index 1) selected.
		assertTrue(tapLink(r, "1_2.html"));
		assertNotSame(main, r.getCurrentHtmlPagerAdapter());
		assertEquals(2, r.mPager.getAdapter().getCount());
		assertEquals(1, r.mPager.getCurrentItem());
		assertTrue(url(r, 1).endsWith("/501/1_2.html"));

		// Back restores the very same main adapter at the page that held the link.
		r.findViewById(R.id.htmlBackButton).performClick();
		assertSame(main, r.getCurrentHtmlPagerAdapter());
		assertEquals(0, r.mPager.getCurrentItem());
		r.mPager.setCurrentItem(2);
		// A link to a page of the current level only selects it (position 0) and opens no nested
		// level.
		assertTrue(tapLink(r, "1.html"));
		assertEquals(0, r.mPager.getCurrentItem());
		// At the top level back has nothing left to pop, so it closes the reader.
		r.findViewById(R.id.htmlBackButton).performClick();
		assertTrue(r.isFinishing());
	}

	// missing pages of a page-by-page issue download while it is read, the next page ahead
	@Test
	public void missingPagesDownloadWhileReading() throws Exception
	{
		MainActivity activity = KioskTest.start();
		buyAndDownload(activity, 501);
		File dir = App.get().getZipDirForDoc(doc(501)).getDir();
		// With pages 2 and 3 gone the issue is incomplete, which puts the reader in page-by-page
		// mode.
		Files.delete(new File(dir, "2.html").toPath());
		Files.delete(new File(dir, "3.html").toPath());
		activity.onDocumentClicked(doc(501), -1, null);
		SimpleHtmlReaderActivity r = reader(started());
		assertTrue(r.isPPDMode());
		Host.waitFor("page 2", () -> url(r, 1).endsWith("/501/2.html"));
		Host.waitFor("page 3", () -> new File(dir, "3.html").isFile());
		// Deleting page 3 again and moving to page 2 shows that the page after the current one is
		// fetched.
		Files.delete(new File(dir, "3.html").toPath());
		r.mPager.setCurrentItem(1);
		Host.waitFor("the next page", () -> new File(dir, "3.html").isFile());
	}

	// a preview shows the group's preview pages and asks on the last one: no thanks stays, buy leaves
	@Test
	public void aPreviewAsksOnItsLastPage() throws Exception
	{
		MainActivity activity = KioskTest.start();
		// Only the preview package is downloaded; openReader with true opens it at page 0.
		App.get().getPreviewZipDirForDoc(doc(501)).download(true);
		Host.waitFor("the preview", () -> App.get().getPreviewZipDirForDoc(doc(501)).getStatus() == 3 && Host.downloadsIdle());
		assertTrue(activity.openReader(doc(501), 0, true));
		SimpleHtmlReaderActivity r = reader(started());
		assertEquals(2, r.mPager.getAdapter().getCount());
		AlertDialog dialog = r.getPreviewModeDialog();
		assertFalse(dialog.isShowing());
		r.mPager.setCurrentItem(1);
		assertTrue(dialog.isShowing());
		assertEquals(r.getString(R.string.htmlPreviewModePopupTitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the click handlers posted to the main looper run before the dialog state is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// "No thanks" closes the dialog and keeps the reader open; leaving the last page and
		// returning asks again.
		assertFalse(dialog.isShowing() || r.isFinishing());
		r.mPager.setCurrentItem(0);
		r.mPager.setCurrentItem(1);
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(r.isFinishing());
	}

	/** issue 502 of the Themen Special, a copy of 501; fields: more of its JSON */
	private void add502(String fields) throws Exception
	{
		// fields is pasted inside the new JSON object after its last member, so it must be empty
		// or start with a comma, e.g. ", \"flagPageByPage\": true". This must run before
		// KioskTest.start so that the state loads issue 502.
		File mainJson = new File(mData, "main.json");
		JSONObject main = new JSONObject(new String(Files.readAllBytes(mainJson.toPath()), "UTF-8"));
		main.getJSONArray("documents").put(new JSONObject("{\"id\": 502, \"groupId\": 5, \"productId\": \"dh.issue.502\", \"releaseDate\": \"2026-12-02\", \"type\": \"html\"" + fields + "}"));
		Files.write(mainJson.toPath(), main.toString().getBytes("UTF-8"));
		Files.copy(new File(mData, "issues/501.zip").toPath(), new File(mData, "issues/502.zip").toPath());
		// Files.copy on a directory creates only an empty directory, hence the loop below copies
		// the three pages one by one.
		Files.copy(new File(mData, "issues/501").toPath(), new File(mData, "issues/502").toPath());
		for (String page : new String[] { "1.html", "2.html", "3.html" })
			Files.copy(new File(mData, "issues/501/" + page).toPath(), new File(mData, "issues/502/" + page).toPath());
	}

	// a cloud bookmark opens its page; a jump shows another issue (tracked, with its own back stack)
	@Test
	public void aCloudBookmarkOpensItsPageAndAJumpShowsAnotherIssue() throws Exception
	{
		add502("");
		MainActivity activity = KioskTest.start();
		buyAndDownload(activity, 501);
		buyAndDownload(activity, 502);
		// Drops earlier logs, so the tracking count below covers only this test's reader.
		ShadowLog.clear();

		// rawPageIdx 2 makes the reader open at pager position 2.
		assertTrue(activity.openReader(new CloudBookmark(new JSONObject().put("issueId", 501).put("rawPageIdx", 2))));
		SimpleHtmlReaderActivity r = reader(started());
		assertEquals(2, r.mPager.getCurrentItem());
		r.mPager.setCurrentItem(0);
		// Entering a sub-page first gives the old issue a back stack that the jump must not keep.
		assertTrue(tapLink(r, "1_1.html"));

		// Issue 999 of group 5 does not exist, so the jump is refused.
		assertFalse(r.jumpToDocument(5, 999, r.mHtmlRootDirPath, null, "?"));
		assertTrue(r.jumpToDocument(doc(502)));
		Host.waitFor("the jump", () -> r.mPager.getAdapter() != null && url(r, 0).endsWith("/502/1.html"));
		assertEquals(0, r.mPager.getCurrentItem());
		// Two tracking entries since the clear; the second one is the jump to page 0 of 502.
		assertEquals(2, ShadowLog.getLogsForTag("P4PTracking").size());
		assertTrue(ShadowLog.getLogsForTag("P4PTracking").get(1).msg.contains("issue=502 group=5 page=0 kind=html"));
		// Back after the jump closes the reader instead of returning to 501's sub-page.
		r.findViewById(R.id.htmlBackButton).performClick();
		assertTrue(r.isFinishing());
	}

	// a jump while reading downloads the new issue's missing pages and keeps no mirror template of the old one
	@Test
	public void aJumpDownloadsTheNewIssuesMissingPages() throws Exception
	{
		add502(", \"flagPageByPage\": true");
		MainActivity activity = KioskTest.start();
		buyAndDownload(activity, 501);
		buyAndDownload(activity, 502);
		File dir = App.get().getZipDirForDoc(doc(502)).getDir();
		Files.delete(new File(dir, "2.html").toPath());
		Files.delete(new File(dir, "3.html").toPath());
		activity.onDocumentClicked(doc(501), -1, null);
		// The intent carries 501's download URL template before the reader is built, so the jump
		// below can be checked to drop it.
		SimpleHtmlReaderActivity r = reader(started().putExtra("ppdAkamaiUrlTemplate", doc(501).getPdfZipPPDUrlTemplate()));
		assertTrue(r.jumpToDocument(doc(502)));
		assertFalse(r.getIntent().hasExtra("ppdAkamaiUrlTemplate"));
		// 502 is page by page with pages 2 and 3 removed, so after the jump its missing pages are
		// fetched.
		Host.waitFor("page 2", () -> r.mPager.getAdapter() != null && url(r, 1).endsWith("/502/2.html"));
		Host.waitFor("page 3", () -> new File(dir, "3.html").isFile());
	}
}
