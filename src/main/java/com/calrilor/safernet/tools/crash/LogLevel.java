/*
 * Log levels, each with a one-letter code that toString returns and that log lines use as a
 * prefix.
 */
package com.calrilor.safernet.tools.crash;

public enum LogLevel
{

	DEBUG( "D" ), ERROR( "E" ), VERBOSE( "V" ), INFO( "I" );

	LogLevel( String val )
	{
		value = val;
	}

	String value = "";

	@Override
	public String toString()
	{
		return value;
	}

}
