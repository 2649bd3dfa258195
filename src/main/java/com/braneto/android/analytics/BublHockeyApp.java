/*
 * Wires the app to HockeyApp: crash reports are registered to upload without asking, and in-app
 * update checks run only on builds that are not app-store builds. The app ID is chosen by build
 * kind, integration or production.
 */
package com.braneto.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.braneto.android.R;
import com.braneto.android.util.BublHelpers;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

public class BublHockeyApp
{
	/**
	 * Static, so update registration happens at most once per process, even as further activities
	 * call registerForUpdates.
	 */
	private static boolean isUpdateAlreadyShown = false;
	
	public static void checkForCrashes(final Context context)
	{
		CrashManager.register(context, getHockeyAppId(context), new CrashManagerListener() {
			
		    @Override
		    public boolean shouldAutoUploadCrashes() {
		        return true; // To enable autoSending of crash reports
		    }
		}); 
	}
	
	/**
	 * Passing an Activity matters, since UpdateManager shows its update prompt over it.
	 */
	public static void registerForUpdates(final Activity context)
	{
		if ( !BublHelpers.isAppStoreBuild() && !isUpdateAlreadyShown )
		{ 
			isUpdateAlreadyShown = true;
			Log.i ( "BublLog", "Registered for updates!" );
			UpdateManager.register(context, getHockeyAppId(context));
		}
		else
			Log.i ( "BublLog", "Not Registered for updates!" );
	}
	
	public static void unregisterForUpdates()
	{
		// Mirrors the app-store check in registerForUpdates, so unregister is only called where
		// registering was possible.
		if (!BublHelpers.isAppStoreBuild()) UpdateManager.unregister();
	}
	
	private static String getHockeyAppId(Context context)
	{
		if (!BublHelpers.isIntegrationBuild())
		{
			return context.getString(R.string.hockeyapp_id_prod);
		}
		else
		{
			return context.getString(R.string.hockeyapp_id_int);
		}
	}
}
