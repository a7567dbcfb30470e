package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.util.thumbs.ThumbsManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.List;

/**
 * The issues on the device (downloaded and not deleted), kept in a JSON file: for each issue its data and the
 * server's change date of the downloaded copy.
 */
public class ArchiveModel
{
	protected final File mFile;
	protected JSONObject mDocs = new JSONObject();

	public ArchiveModel(File file)
	{
		mFile = file;
		try
		{
			// An unreadable or malformed file starts the archive empty, and the next save
			// overwrites it.
			if (file.exists())
				mDocs = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e)
		{
			mDocs = new JSONObject();
		}
	}

	protected synchronized void save()
	{
		// Writes to a ".part" file and then renames it, so a failed write leaves the previous file
		// in place.
		File part = new File(mFile.getPath() + ".part");
		try (FileOutputStream out = new FileOutputStream(part))
		{
			out.write(mDocs.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			// On a write error the file keeps its old state while memory holds the new one.
			return;
		}
		part.renameTo(mFile);
	}

	public synchronized void addDocument(PdfDocument doc)
	{
		try
		{
			// Keyed by the issue id as a string. "update" is the server's change date of the PDF
			// in milliseconds. If building the entry throws, the old entry stays, but the file is
			// still saved.
			mDocs.put(Integer.toString(doc.getId()), new JSONObject().put("doc", doc.toJSONObject()).put("update", doc.getPdfUpdate().getTime()));
		}
		catch (JSONException e)
		{
		}
		save();
	}

	public synchronized void removeDocument(PdfDocument doc)
	{
		mDocs.remove(Integer.toString(doc.getId()));
		save();
	}

	/** the issue on the device with that id, null if there is none or its group is not known */
	public synchronized PdfDocument getDocument(int issueId)
	{
		JSONObject archived = mDocs.optJSONObject(Integer.toString(issueId));
		PdfPlaces places = App.get().getState() != null ? App.get().getState().getPdfPlaces() : null;
		PdfGroup group = archived != null && places != null ? places.findGroupById(archived.optJSONObject("doc").optInt("groupId")) : null;
		return group != null ? new PdfDocument(archived.optJSONObject("doc"), group) : null;
	}

	/** drops the cached cover thumbnails */
	public void destroyAllCache()
	{
		ThumbsManager.get().clear();
	}

	/**
	 * The start-page issues merged with the issues on the device, each with its archive state, newest first.
	 * @param onlyWithAccess keep only issues on the device or that the user has access to
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(List<? extends PdfDocument> startPageDocs, boolean onlyWithAccess, AboModel abo)
	{
		List<PdfDocumentArchived> docs = new ArrayList<>();
		// A copy, so start-page issues can be taken out. What remains are the issues that are only
		// on the device.
		Map<String, JSONObject> onlyArchived = new HashMap<>();
		for (Iterator<String> it = mDocs.keys(); it.hasNext(); )
		{
			String key = it.next();
			onlyArchived.put(key, mDocs.optJSONObject(key));
		}
		for (PdfDocument doc : startPageDocs)
		{
			JSONObject archived = onlyArchived.remove(Integer.toString(doc.getId()));
			// Issues on the device are always kept, whatever the access. The date is null for
			// issues that are not downloaded.
			if (!onlyWithAccess || archived != null || abo.hasDocAccess(doc))
				docs.add(new PdfDocumentArchived(doc, archived != null ? new Date(archived.optLong("update")) : null));
		}
		PdfPlaces places = App.get().getState() != null ? App.get().getState().getPdfPlaces() : null;
		// Without app state, the device-only issues are left out. Issues whose group is not known
		// are also dropped.
		for (Iterator<JSONObject> it = onlyArchived.values().iterator(); places != null && it.hasNext(); )
		{
			JSONObject archived = it.next();
			JSONObject json = archived.optJSONObject("doc");
			PdfGroup group = places.findGroupById(json.optInt("groupId"));
			if (group != null)
				docs.add(new PdfDocumentArchived(new PdfDocument(json, group), new Date(archived.optLong("update"))));
		}
		Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
		return docs;
	}

	/**
	 * A group's issues merged with its issues on the device, newest first.
	 * @param withArchived also the group's issues on the device that the server no longer lists
	 * @param abo null: all issues; else only those on the device or that the user has access to
	 */
	public synchronized List<PdfDocument> getDocumentsMerged(PdfGroup group, List<? extends PdfDocument> docs, boolean withArchived, AboModel abo)
	{
		List<Integer> listed = new ArrayList<>();
		for (PdfDocument doc : docs)
			listed.add(doc.getId());
		List<PdfDocument> merged = new ArrayList<>();
		// Passing an abo is what turns on the access filter.
		for (PdfDocument doc : getDocumentsMerged(docs, abo != null, abo))
		{
			// Without withArchived, only ids in the given list stay, even when other issues of the
			// group are on the device.
			if (doc.getGroupId() == group.getId() && (withArchived || listed.contains(doc.getId())))
				merged.add(doc);
		}
		return merged;
	}
}
