/*
 * Callback told whether the request with a given code was granted.
 */
package com.calrilor.safernet.tools.loc;

public interface ILocRequestListener
{
	void onGranted( int requestCode );
	void onNotGranted( int requestCode );
}
