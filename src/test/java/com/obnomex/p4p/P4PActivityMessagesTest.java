package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.stubs.ContentServer;
import com.obnomex.testing.Host;
import com.obnomex.uilib.InAppMessageDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * P4PActivity's message dialogs (notes A-core §1, J12/J13) with the messages of the sample data's main JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class P4PActivityMessagesTest
{
	private ContentServer mServer;
	private P4PActivity mActivity;

	@Before
	public void setUp() throws IOException
	{
		mServer = Host.startServer(Host.copySampleData());
		P4PActivityTest.loadState();
		mActivity = Robolectric.buildActivity(P4PActivity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		Host.stopServer(mServer);
	}

	/** the texts of the message dialogs that are showing, one string each */
	private List<String> shownDialogs()
	{
		Host.waitFor("the dialogs", () -> true);
		List<String> texts = new ArrayList<>();
		for (Fragment f : mActivity.getSupportFragmentManager().getFragments())
		{
			if (f instanceof InAppMessageDialogFragment && ((InAppMessageDialogFragment) f).getDialog().isShowing())
				texts.add(Host.texts(f.getView()));
		}
		return texts;
	}

	// J12 (slip S1, mended): the hello dialog, in its own layout, shows the new messages (on the first start the
	// welcome instead of the normal one); the update message is shown once, the end-of-life one only to subscribers of
	// an ending title
	@Test
	public void newHelloMessagesAreShownOnce()
	{
		mActivity.layoutShowNewHelloMessages(null);
		List<String> shown = shownDialogs();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).startsWith("Willkommen\nSchön, dass Sie da sind!"));
		assertTrue(shown.get(0).contains("Neu in dieser Version"));
		assertFalse(shown.get(0).contains("nicht mehr unterstützt"));

		((InAppMessageDialogFragment) mActivity.getSupportFragmentManager().getFragments().get(0)).dismiss();
		mActivity.layoutShowNewHelloMessages(null);
		shown = shownDialogs();
		assertEquals(1, shown.size());
		assertFalse(shown.get(0).contains("Neu in dieser Version"));
	}

	// J13: the pending in-app messages are shown, and then no longer pending
	@Test
	public void pendingInappMessagesAreShownOnce()
	{
		assertEquals(1, InappMsgService.get().getPendingMessages().size());
		mActivity.layoutShowNewInappMessages(null);
		List<String> shown = shownDialogs();
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).startsWith("Mitteilungen\nWartungsarbeiten\nIn der Nacht zum Mittwoch"));
		assertTrue(InappMsgService.get().getPendingMessages().isEmpty());

		mActivity.layoutShowNewInappMessages(null);
		assertTrue(shownDialogs().isEmpty());
	}
}
