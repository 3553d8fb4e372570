/*
 * Decline button of the rating dialog: it commits dontshowagain = true, which makes
 * showRateDialogIfDue return at once on every later call, then closes the dialog.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class NoThanksClickListener
implements View.OnClickListener
{
	final SharedPreferences.Editor editor;
	final Dialog dialog;
	
NoThanksClickListener(SharedPreferences.Editor editor,Dialog dialog){
	this.editor = editor;
	this.dialog = dialog;
}
@Override
public final void onClick(View v)
{
	if (editor != null) { editor.putBoolean("dontshowagain", true); editor.commit(); }               
	dialog.dismiss();
}
}
