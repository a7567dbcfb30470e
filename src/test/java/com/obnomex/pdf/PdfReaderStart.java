package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command of the PDF reader (README): the PDF test program as a person uses it, with the content server
 * stand-in on its default port: tap issue 101 (download), tap it again (open); the reader that the tap starts shows
 * its first page. Writes target/pdfreader-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderStart
{
	private static Bitmap shot(Activity activity, File png)
	{
		try
		{
			return Host.screenshot(activity, png);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void start() throws Exception
	{
		// Resets the framework, so the program starts as in a new process.
		Host.resetFramework();
		// Port 8480 is the server's default port; stubs/data is served in place, not copied as
		// Host.copySampleData does.
		ContentServer server = ContentServer.start(new File("stubs/data"), 8480);
		try
		{
			Activity archive = Robolectric.buildActivity(Host.launcher("com.obnomex.pdftest")).setup().get();
			GridView grid = archive.findViewById(R.id.archGridView);
			// This waits for every cell the adapter has, not for a fixed count.
			Host.waitFor("the archive grid", () -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
			grid.performItemClick(grid.getChildAt(1), 1, 1);
			// The status is polled through the document, not the grid, so the second tap comes
			// only after the download ends.
			Host.waitFor("the download", () -> App.get().getZipDirForDoc(App.get().getState().getPdfPlaces().findDocumentById(101)).getStatus() == 3 && Host.downloadsIdle());
			grid.performItemClick(grid.getChildAt(1), 1, 1);

			Activity reader = Robolectric.buildActivity(PdfReaderActivity.class, shadowOf(archive).getNextStartedActivity()).setup().get();
			ViewPager pager = reader.findViewById(R.id.pdfViewPager);
			Host.waitFor("the pages", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
			File png = new File("target/pdfreader-start.png");
			// drawing asks for the page's tile, which is rendered in the background: the page shows white once it is there
			Host.waitFor("the rendered page", () -> shot(reader, png).getPixel(540, 1400) == Color.WHITE);
			System.out.println("== PDF reader: " + pager.getAdapter().getCount() + " pages; texts on the screen ==\n" + Host.texts(reader.getWindow().getDecorView()));
			// Issue 101 has three pages.
			assertEquals(3, pager.getAdapter().getCount());
		}
		finally
		{
			server.stop();
		}
	}
}
