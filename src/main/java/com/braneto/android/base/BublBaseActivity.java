/*
 * Base for the app's non-list screens. onCreate colours the status bar, caches the application,
 * applies shared styling, starts the network monitor and sets up storage and camera discovery. It
 * plays a slide-in animation on entry and the matching exit animation in finish.
 * isVerticalTransition picks horizontal or vertical animations for both.
 */
package com.braneto.android.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.braneto.android.R;
import com.braneto.android.camera.CameraDiscoveryService;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.util.NetworkConnectionMonitor;

public abstract class BublBaseActivity extends Activity
{
	protected BublApplication application;
	/**
	 * Read in onCreate and finish, so a subclass must set it before calling super.onCreate for it
	 * to affect the entry animation.
	 */
	public boolean isVerticalTransition = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		//Status bar color
		if(Build.VERSION.SDK_INT >= 21)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.bubl_blue));
		}
		super.onCreate(savedInstanceState);
		
		this.application = BublApplication.getInstance();
		BublBaseStylingHelper.styleActivity(this);
		
		// Every screen built on this base calls this on creation, with null as the second
		// argument.
		NetworkConnectionMonitor.initializeMonitor(this, null);
		
		//Init BublStorage and CameraDiscoveryService
		BublStorage.sharedInit(this);
		CameraDiscoveryService.sharedInstance(this);
		
		if ( !isVerticalTransition )
		{
			// Default: new screen slides in from one side. finish plays the mirror animation.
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
	 * Posts to the UI thread so it can be called from background threads. It uses the application
	 * context, so the toast does not hold this activity.
	 */
	public void toast(final String message)
	{
		this.runOnUiThread(new Runnable() { 
			public void run() { Toast.makeText(BublBaseActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show(); 
		}});
	}
	
	@Override
	public void finish()
	{
		// overridePendingTransition must follow finish to replace the close animation.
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
