package com.obnomex.events;

/**
 * Receives the events of {@link EV} on the UI thread.
 */
public interface EvReceiver
{
	/**
	 * @return true to stay registered, false to be unregistered
	 */
	boolean uiEvent(String name, Object data);
}
