/*
 * Click handler for the dialog's cancel button that does nothing, so no selection is reported.
 */
package com.dornenor.utils;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {

	final ClockPickerDialog owner;
	
	NegativeClickListener(ClockPickerDialog d)
	{
		this.owner = d;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) { }
	
}
