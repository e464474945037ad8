/*
 * Callback that receives each Event delivered to the listener.
 */
package com.calrilor.safernet.tools.evt;

public interface IEventListener
{
	void onEvent( Event e );
}
