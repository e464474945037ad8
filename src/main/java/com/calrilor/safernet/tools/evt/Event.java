/*
 * An event that carries only its fixed type: logout or no network.
 */
package com.calrilor.safernet.tools.evt;

public class Event
{

	public enum Type
	{
		LOGOUT, NONETWORK
	}
	
	public Event( Type type )
	{
		this.type = type;
	}
	
	public final Type type;

}
