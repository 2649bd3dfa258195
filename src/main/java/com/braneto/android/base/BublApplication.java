/*
 * Application singleton that sets up process-wide services at startup: an ANR watchdog, the
 * default Realm configuration, Crashlytics and a Google Analytics tracker. During startup it also
 * prunes stale transfer records. It then registers itself for activity lifecycle callbacks so it
 * can expose whichever activity is currently in the foreground.
 */
package com.braneto.android.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.braneto.android.R;
import com.braneto.android.model.TransferInProgress;
import com.braneto.android.model.TransferStatus;
import com.crashlytics.android.Crashlytics;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public class BublApplication extends Application implements Application.ActivityLifecycleCallbacks
{

	private static BublApplication application;
	/**
	 * Passed to the Realm builder, which uses it when checking a stored database against the
	 * current model classes.
	 */
	private static final long	REALM_SCHEMA_VERSION 	= 0;	
	private Tracker				googleTracker;
	
	public static BublApplication getInstance()
	{
		return application;
	}

	@Override
	public void onCreate()
	{
		// Set before super.onCreate so that getInstance already returns this object during any
		// work that super.onCreate triggers.
		application = this;
		super.onCreate();
		
		// Milliseconds the main thread may be blocked before the watchdog reports an ANR.
		int ANRLogDelay 		= 15000;
		
		new ANRWatchDog(ANRLogDelay).setANRListener(new ANRWatchDog.ANRListener() {

            @Override
            public void onAppNotResponding(ANRError error) {
                //Log the error to HockeyApp and Crashlytics
                error.printStackTrace();
                // The error is sent to both HockeyApp and Crashlytics, so a hang shows up in
                // either dashboard.
                ExceptionHandler.saveException(error, new CrashManagerListener() {});
                Crashlytics.logException(error);
            }

        }).start();
		
		//Drop transfers that are neither ready nor processing
		RealmConfiguration realmConfiguration 	= new RealmConfiguration.Builder(this).schemaVersion(REALM_SCHEMA_VERSION).build();
		// Later Realm.getDefaultInstance calls elsewhere open this same configuration.
		Realm.setDefaultConfiguration(realmConfiguration);
		Realm realm 							= Realm.getDefaultInstance();
		// Keeps only records whose status is READY or PROCESSING; all others, from an earlier run,
		// are deleted.
		RealmResults<TransferInProgress> 	realmEntries 	= realm.where(TransferInProgress.class).notEqualTo("statusString", TransferStatus.READY.name()).notEqualTo( "statusString", TransferStatus.PROCESSING.name() ).findAll();
		// Realm only allows deletes inside a write transaction, so beginTransaction must come
		// before deleteAllFromRealm.
		realm.beginTransaction();
		realmEntries.deleteAllFromRealm();
		realm.commitTransaction();
		// Closes this startup instance; later code opens its own instance from the default
		// configuration.
		realm.close();
		
		initializeAnalytics();
		registerActivityLifecycleCallbacks( this );
	}

	private void initializeAnalytics()
	{
		Fabric.with(this, new Crashlytics());
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
		// Built once from the XML tracker config and shared through getDefaultTracker.
		googleTracker 					= googleAnalytics.newTracker(R.xml.global_tracker);
	}
	
	public Tracker getDefaultTracker()
	{
		return googleTracker;
	}
	
	/**
	 * Null when no activity of this app is started or resumed.
	 */
	private Activity mCurrentActivity = null;
    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
	
    @Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) 
	{
		// Only cleared if it is still this activity. On A to B the order is A paused, B started, B
		// resumed, A stopped, so A's pause and stop leave B in place.
		if ( mCurrentActivity == activity ) { mCurrentActivity = null ; }
	}

	@Override
	public void onActivityResumed(Activity activity) 
	{
		mCurrentActivity = activity;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) 
	{
	}

	@Override
	public void onActivityStarted(Activity activity) 
	{
		mCurrentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) 
	{
		if ( mCurrentActivity == activity ) { mCurrentActivity = null ; }
	}
}
