/*
 * Builds the app's model from the server's group and issue arrays. Groups are indexed by id and
 * linked to their parents, then each issue is attached to its group. Every group's issue list is
 * filled in one pass, sorted so that its latest issue comes last. Groups keep the JSON order in
 * getGroups and getLatestDocs.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The groups and issues of the server's main JSON.
 */
public class PdfPlaces
{
	protected final Map<Integer, PdfGroup> mGroups = new LinkedHashMap<>();
	protected final List<PdfDocument> mDocuments = new ArrayList<>();

	public PdfPlaces(JSONArray groups, JSONArray documents)
	{
		for (int i = 0; groups != null && i < groups.length(); i++)
		{
			PdfGroup group = new PdfGroup(groups.optJSONObject(i));
			// A duplicate id replaces the earlier group but keeps its position in the map.
			mGroups.put(group.getId(), group);
		}
		for (PdfGroup group : mGroups.values())
			group.mParent = mGroups.get(group.mParentId);
		for (int i = 0; documents != null && i < documents.length(); i++)
		{
			JSONObject json = documents.optJSONObject(i);
			PdfGroup group = mGroups.get(json.optInt("groupId"));
			// Issues of an unknown group are dropped from both lists.
			if (group != null)
				mDocuments.add(new PdfDocument(json, group));
		}
		List<PdfDocument> sorted = new ArrayList<>(mDocuments);
		// RELEASE_DATE_COMPARATOR puts the newest first, so its reverse puts the oldest first. For
		// example, 2020-01-01 comes before 2020-02-01, so getLatestDoc's lastElement is the
		// newest. The sort is stable, so equal dates keep JSON order.
		Collections.sort(sorted, Collections.reverseOrder(PdfDocument.RELEASE_DATE_COMPARATOR));
		for (PdfDocument doc : sorted)
			doc.getGroup().mDocuments.add(doc);
	}

	/** the newest issue of each group that has issues */
	public List<PdfDocument> getLatestDocs()
	{
		List<PdfDocument> latest = new ArrayList<>();
		for (PdfGroup group : mGroups.values())
		{
			if (group.getLatestDoc() != null)
				latest.add(group.getLatestDoc());
		}
		return latest;
	}

	public List<PdfDocument> getDocuments()
	{
		return mDocuments;
	}

	public Collection<PdfGroup> getGroups()
	{
		return mGroups.values();
	}

	public PdfGroup findGroupById(int groupId)
	{
		return mGroups.get(groupId);
	}

	/** the group if it is at its end of life, else null */
	public PdfGroup findEolGroupById(int groupId)
	{
		PdfGroup group = mGroups.get(groupId);
		return group != null && group.isEol() ? group : null;
	}

	/** null for an unknown id */
	public PdfDocument findDocumentById(int docId)
	{
		// A linear scan in JSON order, so a duplicate id yields the first issue.
		for (PdfDocument doc : mDocuments)
		{
			if (doc.getId() == docId)
				return doc;
		}
		return null;
	}
}
