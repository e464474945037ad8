/*
 * Keeps one shared instance, created on the first start. Each later start calls stopInternal on it
 * before startInternal, which launches a new thread every time.
 */
package com.calrilor.safernet.tools.proxy;

public class ProxyServer4
{

	private static ProxyServer4 instance;

	public static void stop()
	{
		if ( instance != null ) instance.stopInternal();
	
	}

	public static boolean isRunning()
	{
		return instance != null && instance.isRunningInternal();
	}

	public static void start( int i )
	{
		if ( instance == null ) {
			instance = new ProxyServer4();
		} else {
			instance.stopInternal();
		}

		instance.startInternal( i );

	

	}

	private void stopInternal()
	{

	}

	private boolean isRunningInternal()
	{
		return false;
	}

	public void startInternal( int i )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
			}
		} ).start();

	
	}

}
