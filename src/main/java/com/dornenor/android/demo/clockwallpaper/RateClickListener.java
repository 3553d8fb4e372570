/*
 * Rate button of the rating dialog: it commits dontshowagain = true so the prompt does not come
 * back, opens the store page through an ACTION_VIEW intent on a market URI, then dismisses the
 * dialog.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class RateClickListener
implements View.OnClickListener
{
	final SharedPreferences.Editor editor;
	final Context context;
	final Dialog dialog;
	
RateClickListener(SharedPreferences.Editor editor,Context context,Dialog dialog){
	this.editor = editor;
	this.context = context;
	this.dialog = dialog;
}
@Override
public final void onClick(View v)
{
	if (editor != null) { editor.putBoolean("dontshowagain", true); editor.commit(); }               
	context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.android.demo.clockwallpaper")));
	dialog.dismiss();
}
}
