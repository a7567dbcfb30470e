/*
 * Opens issue 100 in the reader through MolReaderTest's helpers, taps a row of its index and
 * builds MOLArticleActivity from the intent the reader started, then checks the article pages, the
 * drawer index, text size, share, print, pin, gallery, the link dialog and the touch lock. Every
 * article test calls open first, because it sets mReader, mIntent, mController and mArticles.
 * After taps, settle advances the main looper in steps and takes screenshots, so animations are
 * over before the assertions run. One test runs the template update task alone against a local
 * server that ends the body early.
 */
package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.R;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.p4p.AvHtmlTemplateUpdateTask;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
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
 * The article view (MOLArticleActivity) of issue 100, opened from the reader's index: the articles as pages of the
 * group's template (stubs/data/templates/article.html), swipe, index, text size, share, print, pin, gallery, links.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MolArticleTest {
    private ContentServer mServer;
    /**
     * Kept so that a test can put the activity through a configuration change.
     */
    private ActivityController<MOLArticleActivity> mController;
    private MOLArticleActivity mArticles;
    private MOLPdfReaderActivity mReader;
    /**
     * The intent the reader started, kept so that the article view's result can be handed back to
     * the reader.
     */
    private Intent mIntent;

    @Before
    public void setUp() throws Exception {
        mServer = Host.startServer(Host.copySampleData());
    }

    @After
    public void tearDown() {
        Host.stopServer(mServer);
    }

    /** the reader's index opens the article at that row (0-2) once the group's template is on the device */
    private void open(int row) throws Exception {
        mReader = MolReaderTest.reader(MolReaderTest.openIssue100()).get();
        // The article pages are built from group 1's article.html, so the test waits until the
        // template file is on the device.
        Host.waitFor("the template", () -> new File(PdfReader.getArticleViewHtmlTemplateDir(1), "article.html").isFile());
        mReader.showIndex();
        ListView index = mReader.findViewById(R.id.pdfIndexListView);
        Host.screenshot(mReader, new File("target/mol-article-test.png"));
        // View, position and id are all the row number, as the list itself would pass them for a
        // tap.
        index.performItemClick(index.getChildAt(row), row, row);
        // Takes the intent the reader started for the tapped row; building the article activity
        // from it gives the activity its issue and article.
        mIntent = shadowOf(mReader).getNextStartedActivity();
        mController = Robolectric.buildActivity(MOLArticleActivity.class, mIntent).setup();
        mArticles = mController.get();
        shot();
    }

    private void shot() {
        // Wraps IOException in IllegalStateException, so settle and the tests can call it without
        // declaring checked exceptions.
        try {
            Host.screenshot(mArticles, new File("target/mol-article-test.png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ViewPager pager() {
        return mArticles.findViewById(R.id.pdfArticleViewPager);
    }

    /** the web view of the article on screen (the pager's primary page) */
    private WebView web() {
        // Only the fragment whose menu is visible counts; null if there is none, and html() then
        // throws.
        for (Fragment f : mArticles.getSupportFragmentManager().getFragments())
            if (f instanceof PdfArticleViewActivity.ArticleFragment && f.isMenuVisible())
                return ((PdfArticleViewActivity.ArticleFragment) f).getArticleWebView();
        return null;
    }

    /** the HTML page the article's web view shows */
    private String html() {
        // The HTML string last given to loadDataWithBaseURL, which is how the pages are loaded
        // instead of by URL.
        return shadowOf(web()).getLastLoadDataWithBaseURL().data;
    }

    /** a tap, and the screen after the animations it starts */
    private void click(int id) {
        mArticles.findViewById(id).performClick();
        settle();
    }

    private void settle() {
        // Eight steps of 100 ms give the main looper 800 ms of time, with a screenshot after each
        // step.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shot();
        }
    }

    @Test
    public void aTemplateCutOffOnTheWayLeavesTheOldOne() throws Exception {
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // Announces a 1000-byte body but writes only 6 bytes and closes, so the client sees
            // the body cut off.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        cut.start();
        try {
            // Group 7's template directory is filled with "old" beforehand, so the test can tell
            // whether the file was replaced.
            File old = new File(PdfReader.getArticleViewHtmlTemplateDir(7), "article.html");
            old.getParentFile().mkdirs();
            Files.writeString(old.toPath(), "old");
            // run() is called directly and finishes on the test thread before the assertion.
            new AvHtmlTemplateUpdateTask(new PdfGroup(new JSONObject().put("id", 7).put("avTemplateUrl",
                    "http://127.0.0.1:" + cut.getAddress().getPort() + "/article.html"))).run();
            assertEquals("old", Files.readString(old.toPath()));
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void theArticlesArePagesOfTheTemplateToSwipeWithIndexTextSizeAndBackToTheirPdfPage() throws Exception {
        open(2);
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(2, pager().getCurrentItem());
        assertTrue(html(), html().contains("<p class=\"resort\">Landkreis</p>") && html().contains("<h1>Kreistag berät über den Haushalt 2027</h1>")
                && html().contains("font-size: 100%"));
        assertEquals("file://" + PdfReader.getArticleViewHtmlTemplateDir(1).getAbsolutePath() + "/", shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(ShadowLog.getLogsForTag("GA").stream().anyMatch(l -> l.msg.equals("screen Lesemodus|Textansicht|Die Harke|2026-12-05|S.2|Kreistag berät über den Haushalt 2027")));

        pager().setCurrentItem(0, false);
        shot();
        assertTrue(html().contains("<h1>Weihnachtsmarkt auf dem Marktplatz eröffnet</h1>"));
        // Moving away from page 2 logs the time spent on the article that was left.
        assertTrue(ShadowLog.getLogsForTag("ArticleTimeTracking").stream().anyMatch(l -> l.msg.contains("id=100-1-haushalt")));

        click(R.id.article_menuButton);
        DrawerLayout drawer = mArticles.findViewById(R.id.articleDrawerLayout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView index = mArticles.findViewById(R.id.articleIndexListView);
        assertEquals("S. 1 · Weihnachtsmarkt auf dem Marktplatz eröffnet\nS. 1 · Glühwein bleibt bei 3,50 Euro\nS. 2 · Kreistag berät über den Haushalt 2027\n",
                Host.texts(index));
        // The drawer's checked row follows the current page, 0 here.
        assertEquals(0, index.getCheckedItemPosition());
        index.performItemClick(index.getChildAt(1), 1, 1);
        settle();
        assertEquals(1, pager().getCurrentItem());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        click(R.id.article_fontSizeButton);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.articleTextSize_fontIncButton).performClick();
        shot();
        // One tap on the increase button raises the size from 100% to 113%.
        assertTrue(html().contains("font-size: 113%"));
        assertTrue(ShadowLog.getLogsForTag("GA").stream().anyMatch(l -> l.msg.equals("event buttonClick|Leseansicht|Font+|Die Harke|2026-12-05")));

        pager().setCurrentItem(2, false);
        mArticles.onBackPressed();
        assertEquals(2, shadowOf(mArticles).getResultCode()); // raw page 1 + 1
        // Handing result code 2 back to the reader moves its pager to index 1.
        shadowOf(mReader).receiveResult(mIntent, 2, null);
        assertEquals(1, ((ViewPager) mReader.findViewById(R.id.pdfViewPager)).getCurrentItem());
    }

    @Test
    public void shareAsksForAMailAppPrintAndPinWork() throws Exception {
        open(0);
        click(R.id.article_shareButton);
        // Without any app for mailto the share shows the NoEmail notice instead of a chooser.
        assertEquals(mArticles.getString(R.string.NoEmail), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        // Registering an activity for the mailto SENDTO intent makes the share find a mail app;
        // the chooser then carries the mail intent in EXTRA_INTENT.
        shadowOf(mArticles.getPackageManager()).addResolveInfoForIntent(mailto, mailApp);
        click(R.id.article_shareButton);
        Intent chooser = shadowOf(mArticles).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail.Compose", mail.getComponent().getClassName());
        assertEquals("Weihnachtsmarkt auf dem Marktplatz eröffnet", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Die Harke vom 05.12.2026, Seite 1"));
        // The first 42 characters are only the provider's prefix, so the file path after it does
        // not matter.
        assertEquals("content://de.die.harke.mobil.fileprovider/", mail.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(0, 42));

        click(R.id.article_printButton); // the page goes to Android's print manager (none here: it logs so)
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);

        click(R.id.article_pinButton);
        Host.waitFor("the pin", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && mArticles.getString(R.string.pdf_bookmark_added).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        // The bookmark is stored under group 1, issue 100 and the article id 100-0-markt.
        assertTrue(CloudBookmarksManager.get().hasAvBookmark(1, 100, "100-0-markt"));
        assertTrue(mArticles.findViewById(R.id.article_pinButton).isActivated());
        // The pin button's active state is expected to survive a configuration change made through
        // the controller.
        mController.configurationChange(new Configuration(mArticles.getResources().getConfiguration()));
        assertTrue(mArticles.findViewById(R.id.article_pinButton).isActivated());
        click(R.id.article_pinButton);
        Host.waitFor("the unpin", () -> !CloudBookmarksManager.get().hasAvBookmark(1, 100, "100-0-markt"));
    }

    @Test
    public void theGalleryGetsTheImagesLinksOpenInADialogAndTouchesInsideLockTheSwipe() throws Exception {
        open(0);
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Calling onPageFinished directly makes the client send its gallery script: one
        // addGalleryImage per image with its caption, then runGallery.
        client.onPageFinished(web(), "about:blank");
        String dir = "file://" + mArticles.getMediaDir().getAbsolutePath();
        assertEquals("javascript:addGalleryImage('" + dir + "/markt.png', 'Der Marktplatz am Abend');\naddGalleryImage('" + dir
                + "/buden.png', '40 Buden laden ein');\nrunGallery();\n", shadowOf(web()).getLastLoadedUrl());

        // True means the app handles the link itself; once the looper is idle it shows a
        // WebViewFragment tagged articleModalDialog.
        assertTrue(client.shouldOverrideUrlLoading(web(), "https://www.harke.de/"));
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment link = (WebViewFragment) mArticles.getSupportFragmentManager().findFragmentByTag("articleModalDialog");
        assertEquals("https://www.harke.de/", link.requireArguments().getString("extraUrl"));

        Object js = shadowOf(web()).getJavascriptInterface("appInterface");
        // Called through reflection, as the page's script would call postMessage; a touchstart
        // makes the pager refuse touches until a touchend arrives.
        js.getClass().getMethod("postMessage", String.class).invoke(js, "{\"name\": \"originalEvent\", \"data\": {\"type\": \"touchstart\"}}");
        long t = SystemClock.uptimeMillis();
        assertFalse(pager().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0)));
        js.getClass().getMethod("postMessage", String.class).invoke(js, "{\"name\": \"originalEvent\", \"data\": {\"type\": \"touchend\"}}");
        assertTrue(pager().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0)));
    }
}
