package com.obnomex.p4p.cloud;

/**
 * Creates the app's CloudManager.
 */
public class CloudManagerFactory
{
	public CloudManager create()
	{
		return new CloudManager();
	}
}
