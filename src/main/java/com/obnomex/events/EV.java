package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * App-wide event bus: events are strings with a data object, delivered on the UI thread to the receivers registered
 * for them when the event is delivered. A receiver stays registered while its uiEvent returns true.
 */
public class EV
{
	private static final Map<String, Set<EvReceiver>> mReceivers = new LinkedHashMap<>();

	public static synchronized void register(String name, EvReceiver receiver)
	{
		Set<EvReceiver> set = mReceivers.get(name);
		if (set == null)
		{
			set = new LinkedHashSet<>();
			mReceivers.put(name, set);
		}
		set.add(receiver);
	}

	public static synchronized void unregister(String name, EvReceiver receiver)
	{
		Set<EvReceiver> set = mReceivers.get(name);
		if (set != null)
			set.remove(receiver);
	}

	public static void post(final String name, final Object data)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				deliver(name, data);
			}
		});
	}

	static void deliver(String name, Object data)
	{
		ArrayList<EvReceiver> receivers;
		synchronized (EV.class)
		{
			Set<EvReceiver> set = mReceivers.get(name);
			if (set == null)
				return;
			receivers = new ArrayList<>(set);
		}
		for (EvReceiver receiver : receivers)
		{
			if (!receiver.uiEvent(name, data))
				unregister(name, receiver);
		}
	}
}
