/*
 * Keeps one shared instance. start stops that instance's server if there is one, then builds and
 * starts a new server for port i on a fresh thread. isRunning asks the current server whether it
 * is alive.
 */
package com.calrilor.safernet.tools.proxy;

import com.calrilor.safernet.tools.Utils;

public class ProxyServer2
{

	private static ProxyServer2 instance;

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
			instance = new ProxyServer2();
		} else {
			instance.stopInternal();
		}

		instance.startInternal( i );

	
	}

	private void stopInternal()
	{
		if ( httpd != null ) httpd.stop();
	}

	private boolean isRunningInternal()
	{
		return httpd != null && httpd.isAlive();
	}

	public void startInternal( int i )
	{

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				_start( i );
			}
		} ).start();

	
	}

	private void _start( int i )
	{

		// The stop in start ran on the caller's thread, and this one runs on the worker just
		// before httpd is replaced.
		if ( httpd != null ) {
			httpd.stop();
		}

		httpd = new NanoHTTPD( i )
		{
		};

		// If starting fails, the error is logged and the new object stays in httpd, so isRunning
		// asks it.
		try {
			httpd.start();
		} catch ( Exception e ) {
			Utils.log( "ERR-start httpd", e );
		}

	
	}

	private abstract class NanoHTTPD
	{

		NanoHTTPD( int i )
		{

		}

		void start()
		{

		}

		void stop()
		{

		}

		boolean isAlive()
		{
			return false;
		}

	}

	private NanoHTTPD httpd = null;

}
