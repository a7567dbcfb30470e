/*
 * Walks the DH reader through the steps a person takes. setUp starts the content server on a fresh
 * copy of the sample data. openIssue100 marks issue 100 as bought, picks it in the Kiosk's date
 * popup, waits for its download and returns the intent that the second cover tap starts. reader
 * builds the activity from that intent and waits until its pager has pages. The tests then click
 * the reader's buttons, drawer and overlays, and check the started intents, dialogs, log lines and
 * view state, some of them across a recreation. Both static helpers are also used by the other
 * reader tests in this package and need the server from setUp to be running.
 */
package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.KioskTest;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The DH app's PDF reader (MOLPdfReaderActivity) on issue 100, opened as a person does it: the Kiosk's date popup picks
 * the issue, a tap downloads it, the next tap opens it. Its articles (media.json) are on pages 1 and 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MolReaderTest {
    /**
     * Started in setUp and stopped in tearDown, so each test downloads from its own copy of the
     * sample data.
     */
    private ContentServer mServer;
    /**
     * Kept so tests can recreate the reader; after a recreation the activity must be read from it
     * again.
     */
    private ActivityController<MOLPdfReaderActivity> mController;
    private MOLPdfReaderActivity mReader;

    @Before
    public void setUp() throws Exception {
        mServer = Host.startServer(Host.copySampleData());
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    /**
     * Resolves the id through the app's state on every call, so callers get whatever object that
     * state holds at that moment.
     */
    static PdfDocument doc(int id) {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    /** the Kiosk's date popup picks issue 100 (bought), a tap downloads it, the next opens it: the reader's intent */
    static Intent openIssue100() throws Exception {
        MainActivity main = KioskTest.start();
        // Records a successful purchase of issue 100's single-issue product before any click, so
        // the issue counts as bought when its cover is tapped.
        App.get().finalizePurchaseSuccess(new PurchaseTag(doc(100).getSinglePurchaseProduct(), doc(100), null), "t1", true);
        main.findViewById(R.id.kiosk_mainCover_dateButton).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 1 of the date popup's list is the pick that selects issue 100 here.
        shadowOf((ListView) popup.findViewById(R.id.kiosk_calendar_listView)).performItemClick(1);
        main.findViewById(R.id.item_cover).performClick();
        // Both the download queue and the issue's zip status (3) must settle before the second
        // tap, which then opens the issue instead of downloading it.
        Host.waitFor("the download", () -> Host.downloadsIdle() && App.get().getZipDirForDoc(doc(100)).getStatus() == 3);
        main.findViewById(R.id.item_cover).performClick();
        // Robolectric records a started activity instead of launching it, so the reader's intent
        // is taken from the application's shadow and returned unstarted.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** the reader the intent starts, once its pages are there */
    static ActivityController<MOLPdfReaderActivity> reader(Intent intent) {
        // setup() runs the activity up to resumed; the pages show up later, so the wait polls
        // until the pager has an adapter and at least one child view.
        ActivityController<MOLPdfReaderActivity> c = Robolectric.buildActivity(MOLPdfReaderActivity.class, intent).setup();
        ViewPager pager = c.get().findViewById(R.id.pdfViewPager);
        Host.waitFor("the pages", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
        return c;
    }

    private void open() throws Exception {
        mController = reader(openIssue100());
        mReader = mController.get();
    }

    private void shot() {
        try {
            Host.screenshot(mReader, new File("target/mol-reader-test.png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the drawer's animation runs to its end */
    private void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shot();
        }
    }

    private void recreate() {
        // A recreation, as on a rotation, replaces the activity object, so mReader is refreshed
        // before any view is looked up again.
        mController.recreate();
        mReader = mController.get();
        settle();
    }

    private View view(int id) {
        return mReader.findViewById(id);
    }

    private static boolean logged(String tag, String msg) {
        // ShadowLog collects android.util.Log calls made during the test; this matches a substring
        // of any message under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(msg));
    }

    @Test
    public void theReaderShowsTheIssueAndItsIndexOpensAnArticleWithTheReadersProperties() throws Exception {
        open();
        // Two pages, matching the articles in media.json on pages 1 and 2.
        assertEquals(2, ((ViewPager) view(R.id.pdfViewPager)).getAdapter().getCount());
        for (int id : new int[] {R.id.pdf_menuButton, R.id.pdf_thumbsButton, R.id.pdf_shareButton, R.id.pdf_printButton})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        // The first screen view is logged under the GA tag with the group name, the issue's date
        // and page 1.
        assertTrue(logged("GA", "screen Lesemodus|Seitenansicht|Die Harke|2026-12-05|S.1"));

        shot();
        view(R.id.pdf_menuButton).performClick();
        settle();
        DrawerLayout drawer = (DrawerLayout) view(R.id.pdfDrawerLayout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView index = (ListView) view(R.id.pdfIndexListView);
        // Each page header is followed by its articles, so page 1's articles sit at positions 1
        // and 2 and page 2's header at 3.
        assertEquals("Seite 1 · Nienburg\nWeihnachtsmarkt auf dem Marktplatz eröffnet\nGlühwein bleibt bei 3,50 Euro\n"
                + "Seite 2 · Landkreis\nKreistag berät über den Haushalt 2027\n", Host.texts(index));
        // Position 2 is the second article of page 1, not a header; the click starts
        // MOLArticleActivity with the extras checked below.
        index.performItemClick(index.getChildAt(2), 2, 2);
        Intent article = shadowOf(mReader).getNextStartedActivity();
        assertEquals(MOLArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Die Harke", article.getStringExtra(MOLPdfReaderActivity.EXTRA_GROUP_NAME));
        assertEquals("allItems", article.getStringExtra("CustomSetOfArticles"));
        assertEquals(100, article.getIntExtra("PDF_ISSUE_ID", 0));
        assertNotNull(article.getStringExtra("pdfAVCustomTemplatePath"));
        // The drawer closes after the article is picked; settle lets its animation end before the
        // check.
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // Back finishes the reader and sets pop_in as the enter transition.
        mReader.onBackPressed();
        assertTrue(mReader.isFinishing());
        assertEquals(R.anim.pop_in, shadowOf(mReader).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void theThumbnailsShowPageSectionBookmarkAndCurrentPageAndATapGoesToThePage() throws Exception {
        open();
        // Bookmarks the current page, page 1, which is why the first thumbnail shows its bookmark
        // icon and the second one does not.
        view(R.id.pdfOverlayBookmarkBtn).performClick();
        AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mReader.getString(R.string.pdf_bookmark_added), shadowOf(added).getMessage().toString());
        added.dismiss();
        view(R.id.pdf_thumbsButton).performClick();
        assertTrue(mReader.isOverlayShown());
        shot();
        RecyclerView thumbs = (RecyclerView) view(R.id.pdf_thumbsRecyclerView);
        assertEquals(2, thumbs.getChildCount());
        assertEquals("Titelseite\n", Host.texts(thumbs.getChildAt(0)));
        assertEquals("Landkreis\nS. 2\n", Host.texts(thumbs.getChildAt(1)));
        assertEquals(View.VISIBLE, thumbs.getChildAt(0).findViewById(R.id.pdfOThumbBookmark).getVisibility());
        assertEquals(View.INVISIBLE, thumbs.getChildAt(1).findViewById(R.id.pdfOThumbBookmark).getVisibility());
        thumbs.getChildAt(1).findViewById(R.id.pdfOThumbSinglePageImage).performClick();
        // The page change is posted to the main looper, so it must run before the pager's current
        // item (1, the second page) is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) view(R.id.pdfViewPager)).getCurrentItem());
        assertFalse(mReader.isOverlayShown());
    }

    @Test
    public void shareSendsThePageByMailOrStartsACutPrintPrintsAndSearchAndIndexOutlastARecreation() throws Exception {
        open();
        // The share popup's full-page button leads to a chooser; the mail intent sits inside it as
        // EXTRA_INTENT.
        view(R.id.pdf_shareButton).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.pdfShare_fullPageButton).performClick();
        Host.waitFor("the mail", () -> shadowOf(mReader).peekNextStartedActivity() != null);
        Intent mail = shadowOf(mReader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", mail.getType());
        // The subject names page 1 as "S. 1", while the file name below carries the zero-based
        // index _0.
        assertEquals("Die Harke: Die Harke vom 05.12.2026, S. 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri page = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(page.toString(), page.toString().startsWith("content://de.die.harke.mobil.pdfmedia/") && page.toString().endsWith("Die-Harke_05-12-2026_0.jpg"));
        // The popup is opened again for the second choice, the rectangle cut, which switches the
        // reader into cut mode.
        view(R.id.pdf_shareButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pdfShare_rectCutButton).performClick();
        assertTrue(mReader.isCutModeActive());

        view(R.id.pdf_printButton).performClick();
        assertEquals(mReader.getString(R.string.printGeneratingPage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The generating dialog stays up until the page is rendered for printing, so the wait ends
        // when it is no longer showing.
        Host.waitFor("the print job", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(logged("PrintManager", "Feature android.software.print not available")); // Android's print manager got it

        view(R.id.pdf_thumbsButton).performClick();
        view(R.id.pdfOverlaySearchBtn).performClick();
        ((TextView) view(R.id.pdfSearchEditText)).setText("Kreistag");
        // "Kreistag" occurs once in the issue, in page 2's article, so the count reads "1
        // Treffer".
        Host.waitFor("the hits", () -> ((TextView) view(R.id.pdfSearchHitCountText)).getText().toString().equals("1 Treffer"));
        // The first recreation checks that the open search cloud and its query are restored.
        recreate();
        assertEquals(View.VISIBLE, view(R.id.pdfSearchCloud).getVisibility());
        assertEquals("Kreistag", ((TextView) view(R.id.pdfSearchEditText)).getText().toString());
        view(R.id.pdf_menuButton).performClick();
        settle();
        // The second recreation, with the drawer open, checks that the drawer comes back open.
        recreate();
        assertTrue(((DrawerLayout) view(R.id.pdfDrawerLayout)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void anArticleIdOpensItsArticleWhenTheIssueIsLoadedEachTimeOnce() throws Exception {
        MainActivity main = KioskTest.start();
        App.get().finalizePurchaseSuccess(new PurchaseTag(doc(100).getSinglePurchaseProduct(), doc(100), null), "t1", true);
        // The article is queued before the download starts, so the finished download starts the
        // reader by itself; the wait polls for that started activity, not for a status.
        BaseApp.get().setupAutoOpenArticle(doc(100), "100-1-haushalt"); // e.g. from a push message
        App.get().downloadDoc(doc(100));
        Host.waitFor("the reader", () -> Host.downloadsIdle() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The first id comes from the queued auto-open, the next two from
        // MainActivity.openArticle; "x" matches no article, so no article activity may start.
        for (String id : new String[] {"100-1-haushalt", "100-0-gluehwein", "x"}) {
            if (!id.equals("100-1-haushalt"))
                main.openArticle(doc(100), id, null);
            mReader = reader(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // article, or null for "x".
            Intent article = shadowOf(mReader).getNextStartedActivity();
            if (id.equals("x")) {
                assertNull(article);
            } else {
                assertEquals(MOLArticleActivity.class.getName(), article.getComponent().getClassName());
                assertEquals(id, Robolectric.buildActivity(MOLArticleActivity.class, article).setup().get().getCurrentArticle().getArticleStringId());
            }
            // The loading view ends gone in every case, including the unknown id.
            assertEquals(View.GONE, view(R.id.pdfLoadingView).getVisibility());
        }
    }
}
