/*
 * Runs a single TCP listener on a background engine thread and hands each accepted socket to a
 * ProxyConnection on a cached thread pool. start stops any current instance before replacing it,
 * and the static stop and isRunning act on the current instance. Stopping clears the running flag,
 * interrupts the engine and closes the socket so that accept throws. It then shuts the pool down,
 * and each step runs even if an earlier one fails.
 */
package com.calrilor.safernet.tools.proxy;

import com.calrilor.safernet.tools.Utils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ProxyServer
{

	public static boolean isRunning()
	{
		if ( instance == null )
		{
			return false;
		} else {
			return instance._isRunning();
		}
	}

	private boolean _isRunning()
	{
		// True only once the bind has succeeded and before a stop has cleared the flag or
		// interrupted the engine.
		return running && engine.isInterrupted() == false;
	}

	private static ProxyServer instance;

	public static void start( final int port )
	{
		//stop previous instance
		if ( instance != null )
		{
			instance.stopInternal();
		}

		instance = new ProxyServer();
		instance.startInternal( port );
	}

	public static void stop()
	{
		if ( instance != null )
		{
			instance.stopInternal();
		}
	}

	private Thread engine;

	private void startInternal( final int port )
	{
		
		// The pool is created before the engine starts, so handle always finds it set.
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

		engine = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				createServer( port );
			}
		} );

		engine.start();
	
	}

	private void stopInternal()
	{

		runTasks( new ITask()
		{
			@Override
			public void run()
			{
				running = false;
				engine.interrupt();
			}
		}, new ITask()
		{
			@Override
			public void run() throws Exception
			{
				server.close();
			}
		}, new ITask()
		{
			@Override
			public void run()
			{
				executor.shutdownNow();
			}
		} );
	
	}

	/**
	 * Runs each task in order and logs any exception instead of stopping. If stop comes before the
	 * bind, server.close fails on the null field and is logged, and shutdownNow still runs.
	 */
	private void runTasks( ITask... tasks )
	{
		if ( tasks != null )
			for ( ITask t : tasks )
				try {
					t.run();
				} catch ( Exception e ) {
					Utils.log( "ERR", e );
				}
	}

	private interface ITask
	{
		void run() throws Exception;
	}

	private ThreadPoolExecutor executor;

	private ServerSocket server;

	private boolean running = false;

	/**
	 * Any exception ends the loop with nothing logged, including the one accept throws once stop
	 * closes the socket.
	 */
	private void createServer( int port )
	{
		try {
			{

				server = new ServerSocket( port );
				// A stop that came before the bind has interrupted this thread: the socket is
				// closed at once and the loop does not run.
				running = !engine.isInterrupted();
				if ( running == false ) server.close();

				while ( running == true ) {
					Socket socket = server.accept();
					handle( socket );
				}

			}

		} catch ( Exception t ) {
		}

	}

	private void handle( Socket socket )
	{
		ProxyConnection connection = new ProxyConnection( socket );
		executor.execute( connection );
	}

}
