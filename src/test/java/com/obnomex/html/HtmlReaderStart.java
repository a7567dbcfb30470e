package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.KioskTest;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command of the HTML reader (README): the DH app with the content server stand-in on its default port; the
 * menu's "Themen Special", a tap on issue 501 and the buy dialog's single-issue button buy it (the store stand-in
 * answers paid), the next tap downloads it, the next opens it. Writes target/html-reader.png of its first page and
 * prints the texts and the page shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlReaderStart
{
	@Test
	public void start() throws Exception
	{
		Host.resetFramework();
		ContentServer server = ContentServer.start(new File("stubs/data"), 8480);
		try
		{
			PayLib.get().setAnswerPaid(true);
			MainActivity main = KioskTest.start();
			main.findViewById(R.id.main_menuButton).performClick();
			main.findViewById(R.id.menu_themenSpecialButton).performClick();
			main.getSupportFragmentManager().executePendingTransactions();
			RecyclerView list = main.findViewById(R.id.archive_archiveRecyclerView);
			Host.waitFor("the archive", () -> list.findViewHolderForAdapterPosition(0) != null);
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			Host.waitFor("the buy dialog", () -> buyButton(main) != null && buyButton(main).isEnabled());
			buyButton(main).performClick();
			Host.waitFor("the purchase", () -> main.getSupportFragmentManager().findFragmentByTag("buy") == null);
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			Host.waitFor("the download", () -> App.get().getZipDirForDoc(App.get().getState().getPdfPlaces().findDocumentById(501)).getStatus() == 3
					&& Host.downloadsIdle() && main.getSupportFragmentManager().findFragmentByTag("buy") == null);
			list.findViewHolderForAdapterPosition(0).itemView.performClick();

			SimpleHtmlReaderActivity reader = HtmlReaderTest.reader(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			String page = HtmlReaderTest.url(reader, 0);
			Host.screenshot(reader, new File("target/html-reader.png"));
			System.out.println("== HTML reader: " + reader.mPager.getAdapter().getCount() + " pages; texts on the screen ==\n"
					+ Host.texts(reader.getWindow().getDecorView()) + "page shown: " + page);
			assertEquals(0, reader.mPager.getCurrentItem());
		}
		finally
		{
			PdfPPDService.requestCancelAllTasks(RuntimeEnvironment.getApplication());
			server.stop();
		}
	}

	private static View buyButton(MainActivity main)
	{
		Fragment buy = main.getSupportFragmentManager().findFragmentByTag("buy");
		return buy != null && buy.getView() != null ? buy.requireView().findViewById(R.id.buy_singleIssueButton) : null;
	}
}
