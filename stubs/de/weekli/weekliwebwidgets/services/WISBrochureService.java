package de.weekli.weekliwebwidgets.services;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.weekli.weekliwebwidgets.services.WISDefinitions.ProductType;

/**
 * Stand-in for the Weekli web-widget SDK: the widget of Weekli brochures ("Prospekte"), the page weekli/brochures.html,
 * and the brochures stored offline.
 */
public class WISBrochureService
{
	private static final WISBrochureService mInstance = new WISBrochureService();

	public static WISBrochureService getInstance()
	{
		return mInstance;
	}

	/** @return the brochures stored offline (WISWeekliService.saveOffline), newest first */
	public List<WISBrochureDocument> offlineDocuments(Context context)
	{
		List<WISBrochureDocument> docs = new ArrayList<>();
		for (File dir : WISWeekliService.offlineFolders(context, ProductType.WISProductTypeBrochure))
		{
			try
			{
				docs.add(new WISBrochureDocument(WISWeekliService.readDocument(dir), dir));
			}
			catch (Exception e)
			{
				Log.w("WISBrochureService", "unreadable offline document " + dir + ": " + e);
			}
		}
		Collections.sort(docs, (a, b) -> a.getValidFrom().equals(b.getValidFrom()) ? b.getId() - a.getId() : b.getValidFrom().compareTo(a.getValidFrom()));
		return docs;
	}

	public void removeOfflineDocument(Context context, int id)
	{
		WISWeekliService.removeOffline(context, ProductType.WISProductTypeBrochure, id);
	}

	public WISWeekliService.Widget widget()
	{
		return new WISWeekliService.Widget("brochures.html");
	}
}
