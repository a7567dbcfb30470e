package de.weekli.weekliwebwidgets.services;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.weekli.weekliwebwidgets.services.WISDefinitions.ProductType;

/**
 * Stand-in for the Weekli web-widget SDK: the widget of Weekli publications ("Beilagen"), the page
 * weekli/publications.html, and the publications stored offline.
 */
public class WISPublicationService
{
	private static final WISPublicationService mInstance = new WISPublicationService();

	public static WISPublicationService getInstance()
	{
		return mInstance;
	}

	/** @return the publications stored offline (WISWeekliService.saveOffline), newest first */
	public List<WISPublicationDocument> offlineDocuments(Context context)
	{
		List<WISPublicationDocument> docs = new ArrayList<>();
		for (File dir : WISWeekliService.offlineFolders(context, ProductType.WISProductTypePublication))
		{
			try
			{
				docs.add(new WISPublicationDocument(WISWeekliService.readDocument(dir), dir));
			}
			catch (Exception e)
			{
				Log.w("WISPublicationService", "unreadable offline document " + dir + ": " + e);
			}
		}
		Collections.sort(docs, (a, b) -> a.getOnlineFrom().equals(b.getOnlineFrom()) ? b.getId() - a.getId() : b.getOnlineFrom().compareTo(a.getOnlineFrom()));
		return docs;
	}

	public void removeOfflineDocument(Context context, int id)
	{
		WISWeekliService.removeOffline(context, ProductType.WISProductTypePublication, id);
	}

	public WISWeekliService.Widget widget()
	{
		return new WISWeekliService.Widget("publications.html");
	}
}
