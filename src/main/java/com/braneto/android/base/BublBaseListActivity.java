/*
 * Base for list screens, with the same setup as BublBaseActivity: application reference, styling,
 * network monitor and camera discovery. Entry and exit animations are chosen by
 * isVerticalTransition.
 */
package com.braneto.android.base;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.Toast;

import com.braneto.android.R;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.util.NetworkConnectionMonitor;

public abstract class BublBaseListActivity extends ListActivity
{
	protected BublApplication application;
	public boolean isVerticalTransition = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.application = BublApplication.getInstance();
		BublBaseStylingHelper.styleActivity(this);
		NetworkConnectionMonitor.initializeMonitor(this, null);

		CameraDiscoveryService.sharedInstance(this);
		
		// Forced to true here, so list screens always enter sliding up and, in finish, leave
		// sliding down. Whatever a subclass sets before super.onCreate is overwritten.
		isVerticalTransition = true;
		if ( !isVerticalTransition )
		{
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		else
		{
			overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);	
		}
	}
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * Posts the toast to the UI thread so worker threads may call it.
	 */
	protected void toast(final String message)
	{
		this.runOnUiThread(new Runnable() { 
			public void run() { Toast.makeText(BublBaseListActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show(); 
		}});
	}
	
	@Override
	public void finish()
	{
		// The exit animation must be set after super.finish to override the default.
		super.finish(); 
		
		if ( !isVerticalTransition )
		{
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
		else
		{
			overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_down);	
		}
	}
}
