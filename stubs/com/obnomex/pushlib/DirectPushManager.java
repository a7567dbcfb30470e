package com.obnomex.pushlib;

import android.content.Intent;
import android.os.Bundle;

import com.obnomex.p4p.App;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the push library's DirectPushManager and its push service: the service keeps this install's channel
 * subscriptions in memory, and a message it sends reaches the app's receiver as the broadcast ACTION_PUSH.
 */
public class DirectPushManager
{
	/** the broadcast of a push message to the app; its data are the string extras */
	public static final String ACTION_PUSH = "com.obnomex.pushlib.PUSH";

	private static DirectPushManager mInstance;

	private final App mApp;
	private final Map<String, Channel> mChannels = new HashMap<>();
	/** the service's record of the channels this install subscribed to */
	private final Set<String> mSubscribed = new HashSet<>();

	/** a push channel and whether the app wants to be subscribed to it */
	public static class Channel
	{
		private final String mId;
		private boolean mSubscribed;

		Channel(String id)
		{
			mId = id;
		}

		public void setSubscribed(boolean subscribed)
		{
			mSubscribed = subscribed;
		}
	}

	private DirectPushManager(App app)
	{
		mApp = app;
	}

	/** the manager of the running app (a new install has no subscriptions); null before the app exists */
	public static synchronized DirectPushManager get()
	{
		if (App.get() == null)
			return null;
		if (mInstance == null || mInstance.mApp != App.get())
			mInstance = new DirectPushManager(App.get());
		return mInstance;
	}

	public synchronized Channel getChannel(String channelId)
	{
		Channel channel = mChannels.get(channelId);
		if (channel == null)
		{
			channel = new Channel(channelId);
			mChannels.put(channelId, channel);
		}
		return channel;
	}

	/** sends the channel's subscription to the push service at once */
	public synchronized void directSubscribeToChannel(Channel channel)
	{
		if (channel.mSubscribed)
			mSubscribed.add(channel.mId);
		else
			mSubscribed.remove(channel.mId);
	}

	public synchronized boolean isSubscribed(String channelId)
	{
		return mSubscribed.contains(channelId);
	}

	/**
	 * The push service sends a message to this install (channelId null) or to a channel's subscribers.
	 * @return true if it was delivered to the app
	 */
	public boolean send(String channelId, Map<String, String> data)
	{
		if (channelId != null && !isSubscribed(channelId))
			return false;
		Intent intent = new Intent(ACTION_PUSH).setPackage(mApp.getPackageName());
		for (Map.Entry<String, String> entry : data.entrySet())
			intent.putExtra(entry.getKey(), entry.getValue());
		mApp.sendBroadcast(intent);
		return true;
	}

	/** the data of a push message broadcast */
	public static Map<String, String> getData(Intent intent)
	{
		Map<String, String> data = new HashMap<>();
		Bundle extras = intent.getExtras();
		for (String key : extras != null ? extras.keySet() : new HashSet<String>())
			data.put(key, extras.getString(key));
		return data;
	}
}
