package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.GridView;

import com.obnomex.p4plib.R;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command of the PDF test program (README): the content server stand-in on its default port with the sample
 * data, then the program's launcher activity as Android starts it; writes target/pdftest-start.png and prints the
 * texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTestProgramStart
{
	@Test
	public void start() throws Exception
	{
		Host.resetFramework();
		ContentServer server = ContentServer.start(new File("stubs/data"), 8480);
		try
		{
			// The launcher activity is looked up from the package, as Android would start it, not
			// named as a class.
			Activity activity = Robolectric.buildActivity(Host.launcher("com.obnomex.pdftest")).setup().get();
			GridView grid = activity.findViewById(R.id.archGridView);
			// One cell is enough for the screenshot; the count below is taken from the adapter,
			// which holds all issues even when fewer cells are laid out.
			Host.waitFor("the archive grid", () -> grid.getAdapter() != null && grid.getChildCount() > 0);
			Host.screenshot(activity, new File("target/pdftest-start.png"));
			System.out.println("== PDF test program: texts on the screen ==\n" + Host.texts(activity.getWindow().getDecorView()));
			assertEquals(6, grid.getAdapter().getCount());
		}
		finally
		{
			server.stop();
		}
	}
}
