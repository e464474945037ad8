package com.calrilor.safernet.tools.ads;

import com.calrilor.safernet.tools.Utils;

/**
 * Calls onFire repeatedly on a background thread, sleeping delay ms before each call.
 */
public abstract class AdsCheckThread
{

	public void restart()
	{
		stop( "ADS: restarting" );
		start();
	}

	private boolean running = false;

	public boolean isAlive()
	{
		return running;
	}

	private volatile Thread thread;
	/**
	 * The default of 10 seconds, so the first onFire comes 10 s after start.
	 */
	private long delay = 10_000;
	
	
	public void start()
	{

		// When isAdsOn is false, start, stop and changeDelay all return without doing anything.
		if ( isAdsOn() == false ) return;

		thread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				
				// An interrupt during sleep is caught and logged, then the loop sees running is
				// false, or that a restart has replaced this thread, and exits.
				while ( running == true && thread == Thread.currentThread() ) {
					Utils.log( "ADS check running..." );
					try {
						Thread.sleep( delay );
						
						onFire();
						
					} catch ( Exception e ) {
						Utils.log( "ERR-ADS",e );
					}
				}
			}
		} );

		running = true;
		thread.start();
	
	}

	public void stop( String reason )
	{

		if ( isAdsOn() == false ) return;

		Utils.log( "ADS: stopping: " + reason );
		running = false;
		thread.interrupt();
	
	}

	public void changeDelay( long delay )
	{

		if ( isAdsOn() == false ) return;

		// Restarts only on a real change, so the new delay takes effect on the next sleep.
		boolean gotNewDelay = delay != this.delay;

		this.delay = delay;
		
		if ( gotNewDelay == true )
		{
			//restart it
			restart();
		}
	
	}

	public abstract void onFire();

	public boolean isAdsOn()
	{
		return true;
	}

	
}
