/*
 * Postpones the rating prompt by resetting launch_count to 0 and date_firstlaunch to now, so
 * AppRater again needs 10 launches and 7 days.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class RemindLaterClickListener
implements View.OnClickListener
{
	final SharedPreferences.Editor editor;
	final Dialog dialog;
	
RemindLaterClickListener(SharedPreferences.Editor editor,Dialog dialog){
	this.editor = editor;
	this.dialog = dialog;
}
@Override
public final void onClick(View v)
{
	if (editor != null) { editor.putLong("date_firstlaunch", System.currentTimeMillis()); editor.putLong("launch_count", 0); editor.commit(); }               
	dialog.dismiss();
}
}
