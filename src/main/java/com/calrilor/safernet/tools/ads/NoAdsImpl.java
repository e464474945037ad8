/*
 * An Ads whose support always returns false and whose show ignores the listener it is given.
 */
package com.calrilor.safernet.tools.ads;

import android.content.Context;

public class NoAdsImpl extends Ads
{

	public static NoAdsImpl _of( Context context )
	{
		return new NoAdsImpl();
	}

	@Override
	public boolean support()
	{
		return false;
	}

	@Override
	public void show( IAdsListener l )
	{
	}

}
