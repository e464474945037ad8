/*
 * Forwards static crash-reporting calls to one private driver that wraps Firebase Crashlytics.
 * changeState must be called first: it initializes FirebaseApp from the context, fetches the
 * Crashlytics instance and turns collection on or off. Until then, the field the forwarding
 * methods use is null. setUserName has no effect, and crash throws a RuntimeException carrying the
 * message instead of going through Crashlytics.
 */
package com.calrilor.safernet.tools.crash;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics
{

	private interface CrashlyticDriver
	{
		void setUserIdentifier( String name );

		void setUserName( String name );

		void setString( String key, String value );

		void log( String message );

		void log( LogLevel level, String tag, String message );

		void logException( Throwable throwable );

		void crash( String message );

		void changeState( boolean on, Context context );

	}

	/**
	 * This is the one driver every static method forwards to, and it is set once when the class
	 * loads.
	 */
	private static CrashlyticDriver impl = new FirebaseCrashlyticsDriverImpl();

	private static class FirebaseCrashlyticsDriverImpl
		implements
			CrashlyticDriver
	{

		@Override
		public void setUserIdentifier( String name )
		{
			crashlytics.setUserId( name );
		}

		@Override
		public void setUserName( String name )
		{
		}

		@Override
		public void setString( String key, String value )
		{
			crashlytics.setCustomKey( key, value );
		}

		@Override
		public void log( String message )
		{
			crashlytics.log( message );
		}

		@Override
		public void logException( Throwable throwable )
		{
			crashlytics.recordException( throwable );
		}

		@Override
		public void crash( String message )
		{
			throw new RuntimeException( message );
		}

		@Override
		public void changeState( boolean on, Context context )
		{
			// The FirebaseApp is initialized before getInstance, because Crashlytics looks up the
			// default app and cannot be fetched without one.
			FirebaseApp.initializeApp( context );
			crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCrashlyticsCollectionEnabled( on );
		}

		FirebaseCrashlytics crashlytics = null;

		@Override
		public void log( LogLevel level, String tag, String message )
		{
			// Builds the level letter, a slash, the tag, a colon and the message. For example,
			// ERROR with tag Net and message down is logged as E/Net: down.
			crashlytics.log( level.value + "/" + tag + ": " + message );
		}

	}

	public static void changeState( boolean on, Context context )
	{
		impl.changeState( on, context );
	}

	public static void setUserIdentifier( String name )
	{
		impl.setUserIdentifier( name );
	}

	public static void setUserName( String name )
	{
		impl.setUserName( name );
	}

	public static void setString( String key, String value )
	{
		impl.setString( key, value );
	}

	public static void log( String message )
	{
		impl.log( message );
	}

	public static void log( LogLevel level, String tag, String message )
	{
		impl.log( level, tag, message );
	}

	public static void logException( Throwable throwable )
	{
		impl.logException( throwable );
	}

	public static void crash( String message )
	{
		impl.crash( message );
	}

}
