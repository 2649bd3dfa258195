package com.braneto.android.base;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.braneto.android.R;

/**
 * Gives every activity the app's action bar: bubl_blue, the colour of the status bar, with no app
 * icon. Activities without an action bar are left as they are.
 */
public class BublBaseStylingHelper
{
	public static void styleActivity(Activity activity)
	{
		ActionBar actionBar = activity.getActionBar();
		if (actionBar == null)
		{
			return;
		}
		actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.bubl_blue)));
		actionBar.setDisplayShowHomeEnabled(false);
	}
}
