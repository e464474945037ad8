/*
 * Defines the ad facade and its callback and lifecycle interfaces. of always returns a NoAdsImpl.
 * Callers check support before calling show. hide, addAction, initSdk and the lifecycle binding do
 * nothing here unless a subclass overrides them.
 */
package com.calrilor.safernet.tools.ads;

import android.app.Activity;
import android.content.Context;

import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.tools.Space;

public abstract class Ads
{

	public static Ads of( Context context )
	{

		Integer step = 0;

		// A failed read is caught and leaves step at 0, and a null result is set to 0 just below.
		try {
			step = Space.storage.read( context, "ads.step.dt", Integer.class );
		} catch ( Exception e ) {
		}

		if ( step == null )
			step = 0;

		return NoAdsImpl._of( context );
	}

	public void initSdk()
	{
	}

	public interface IAdsBinder
	{
		void onAds( Ads ads );
	}

	public interface IAdsListener
	{
		void onLoaded();

		void onCloseAdMod( long delta );

		void onShown();
	}

	public abstract boolean support();

	public abstract void show( IAdsListener l );

	public interface IAdsActivityLifeCycleBinding
	{
		void onDestroy( Activity act );

		void onResume( Activity act );

		void onStop( Activity act );

		void onPause( Activity act );
	}

	/**
	 * Each call returns a new binding whose four callbacks do nothing; a subclass can override
	 * this to react to activity lifecycle events.
	 */
	public IAdsActivityLifeCycleBinding getAdsActivityLifeCycleBinding()
	{
		return new IAdsActivityLifeCycleBinding()
		{
			@Override
			public void onDestroy( Activity activity )
			{

			}

			@Override
			public void onPause( Activity activity )
			{

			}

			@Override
			public void onResume( Activity activity )
			{

			}

			@Override
			public void onStop( Activity activity )
			{

			}
		};
	}

	public void hide()
	{

	}

	public void addAction( ActiveProfileFragment.IAction action )
	{

	}


}
