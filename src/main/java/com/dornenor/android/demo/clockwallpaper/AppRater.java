/*
 * Counts launches in the private "apprater" preferences. Once at least 10 launches have happened
 * and 7 days have passed since the first recorded one, it shows a rating dialog on about one due
 * call in five. The three buttons receive the same editor this method uses: rate and no-thanks set
 * dontshowagain, and remind-later restarts both the count and the clock. The incremented count is
 * committed whether or not a dialog appears.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

public final class AppRater {

	 // Shows "Please rate" dialog if due and increases launch count
	 public static void showRateDialogIfDue(Context context)
	 {
		 
		final Dialog dialog;
		final SharedPreferences.Editor editor;
		final Random rand;
		final int randVal;
		int minLaunches = 10;
		long minDaysLapsed = 7; // days
		long millisecsIn1Day = DateUtils.DAY_IN_MILLIS;
		long millisecsElapsed;	
		long firstLaunch;
		long launchCount;		

		final SharedPreferences sPreferences = context.getSharedPreferences("apprater" , Context.MODE_PRIVATE);

		// Once the stop flag is set, nothing is counted or stored.
		if (sPreferences.getBoolean("dontshowagain", false)) { return ; }
 
		editor = sPreferences.edit();
 
		launchCount = sPreferences.getLong("launch_count", 0) + 1;              // increase launch count.
		editor.putLong("launch_count", launchCount);

		// Get date of first launch
		long ms1stLaunch = sPreferences.getLong("date_firstlaunch", 0);
		// A stored 0 means no first launch has been recorded yet, so the current time starts the
		// waiting period.
		if (ms1stLaunch == 0)
		{
			ms1stLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", ms1stLaunch);
		}
		firstLaunch = ms1stLaunch;
 
		// Wait for enough launches and at least n days before opening
		if (launchCount >= minLaunches)
		{
			millisecsElapsed = System.currentTimeMillis() - firstLaunch;		
			// Seven days is 7 × 86,400,000 = 604,800,000 ms.
			if (millisecsElapsed >= (minDaysLapsed * millisecsIn1Day))
			{
				rand = new Random();
				rand.setSeed(System.currentTimeMillis());
				randVal = rand.nextInt(500);
				// 101 of the 500 possible values (250 to 350 inclusive) pass, so about 20% of due
				// calls show the dialog and the rest wait for a later launch.
				if (randVal <= 350 && randVal >= 250 )
				{
					dialog = new Dialog(context);
					dialog.setTitle(context.getString(R.string.rate) + " Clock Wallpaper");
		 
					LinearLayout ll = new LinearLayout(context);
					ll.setOrientation(LinearLayout.VERTICAL);
		 
					TextView tv = new TextView(context);
					tv.setText(context.getString(R.string.ifyouenjoy) + " Clock Wallpaper" + context.getString(R.string.pleaserate) + "\n" +
							context.getString(R.string.pleasegoogleplus) + "\n" + context.getString(R.string.thanksforsupport));
					tv.setWidth(240);
					tv.setPadding(4, 0, 4, 10);
					ll.addView(tv);
		 
					Button b1 = new Button(context);
					b1.setText(context.getString(R.string.rate) + " Clock Wallpaper");
					b1.setOnClickListener(new RateClickListener(editor, context, dialog));
					ll.addView(b1);
		 
					Button b2 = new Button(context);
					b2.setText(R.string.remindlater);
					b2.setOnClickListener(new RemindLaterClickListener(editor, dialog));
					ll.addView(b2);
		 
					Button b3 = new Button(context);
					b3.setText(R.string.nothanks);
					b3.setOnClickListener(new NoThanksClickListener(editor, dialog));
					ll.addView(b3);
		 
					dialog.setContentView(ll);        
					dialog.show();        
				}
			}
		 }
		 // show does not block, so this commit saves the new count and first-launch date before
		 // any button is pressed.
		 editor.commit();
	}

}
