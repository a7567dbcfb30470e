/*
 * Provides a single shared service that lists the main JSON's in-app messages and filters out the
 * ones already shown. Shown ids are kept as a string set in the preferences. getPendingMessages
 * compares each message's id with that set, and setMessageShown adds an id to it.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.MainJSON;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * In-app messages from the server's main JSON; remembers in the preferences which ones were shown.
 */
public class InappMsgService
{
	private static final String PREF_SHOWN_IDS = "prefInappMsgShownIds";

	private static InappMsgService sInstance;

	public static boolean isEnabled()
	{
		return C.INAPP_MESSAGE_DIALOG_LAYOUT != 0;
	}

	public static synchronized InappMsgService get()
	{
		if (sInstance == null)
			sInstance = new InappMsgService();
		return sInstance;
	}

	/** @return a new list of all messages of the current main JSON */
	public List<InappMessage> getAllMessages()
	{
		ArrayList<InappMessage> messages = new ArrayList<InappMessage>();
		AppState state = App.get().getState();
		MainJSON mainJSON = state != null ? state.getMainJSON() : null;
		// Gives an empty list when there is no state, no main JSON or no "inappMessages" array;
		// entries that are not objects are skipped.
		JSONArray array = mainJSON != null ? mainJSON.getInappMessages() : null;
		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.optJSONObject(i);
				if (json != null)
					messages.add(new InappMessage(json));
			}
		}
		return messages;
	}

	/** @return a new list of the messages not shown yet */
	public List<InappMessage> getPendingMessages()
	{
		Set<String> shownIds = getShownIds();
		ArrayList<InappMessage> pending = new ArrayList<InappMessage>();
		for (InappMessage message : getAllMessages())
		{
			// Ids are stored as strings because the preferences keep a string set; id 7 is stored
			// as "7".
			if (!shownIds.contains(Integer.toString(message.getId())))
				pending.add(message);
		}
		return pending;
	}

	public void setMessageShown(InappMessage message)
	{
		Set<String> shownIds = getShownIds();
		// add returns false for an id already present, so repeated calls do not write the
		// preferences.
		if (shownIds.add(Integer.toString(message.getId())))
			App.editPreferences().putStringSet(PREF_SHOWN_IDS, shownIds).commit();
	}

	private Set<String> getShownIds()
	{
		// A copy, so that changes do not touch the set held by the preferences; setMessageShown
		// stores the changed copy anew.
		return new HashSet<String>(App.getPreferences().getStringSet(PREF_SHOWN_IDS, new HashSet<String>()));
	}
}
