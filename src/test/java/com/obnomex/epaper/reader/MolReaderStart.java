package com.obnomex.epaper.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Html;
import android.widget.ListView;

import com.obnomex.epaper.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command of the DH app's reader (README): the content server stand-in on its default port with the sample
 * data, the app as Android starts it; the Kiosk's date popup picks issue 100 (bought), a tap downloads it, the next
 * opens it in MOLPdfReaderActivity with its index drawer open (target/mol-reader.png); the index opens its first
 * article in MOLArticleActivity (target/mol-article.png, its index open; the page's text is printed, Robolectric's
 * WebView draws none).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MolReaderStart {
    private static Bitmap shot(Activity activity, String png) {
        try {
            return Host.screenshot(activity, new File("target", png));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the drawer opens (its animation runs) and the page is drawn */
    private static void drawer(Activity activity, String png) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shot(activity, png);
        }
        System.out.println("== " + png + ": texts on the screen ==\n" + Host.texts(activity.getWindow().getDecorView()));
    }

    @Test
    public void start() throws Exception {
        Host.resetFramework();
        ContentServer server = ContentServer.start(new File("stubs/data"), 8480);
        try {
            MOLPdfReaderActivity reader = MolReaderTest.reader(MolReaderTest.openIssue100()).get();
            Host.waitFor("the rendered page", () -> shot(reader, "mol-reader.png").getPixel(900, 1700) == Color.WHITE);
            reader.showIndex();
            drawer(reader, "mol-reader.png");

            Host.waitFor("the template", () -> new File(PdfReader.getArticleViewHtmlTemplateDir(1), "article.html").isFile());
            ListView index = reader.findViewById(R.id.pdfIndexListView);
            index.performItemClick(index.getChildAt(0), 0, 0);
            MOLArticleActivity article = Robolectric.buildActivity(MOLArticleActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
            article.showIndex();
            drawer(article, "mol-article.png");
            String html = article.getArticleJsonLoader().getCachedArticleByUniqueId(article.getCurrentArticle().getUniqueKey()).getHtml(false);
            System.out.println("== the article's page ==\n" + Html.fromHtml(html.replaceAll("(?is)<head>.*?</head>|<img[^>]*>", "")).toString().trim());
        } finally {
            server.stop();
        }
    }
}
