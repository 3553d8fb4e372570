/*
 * Handles the OK button by passing the dialog's current selection to its listener.
 */
package com.dornenor.utils;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {

	final ClockPickerDialog owner;
	
	PositiveClickListener(ClockPickerDialog d) {
		this.owner = d;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// With a null listener, OK just closes the dialog.
		if (this.owner.listener != null) {				
			this.owner.listener.onClockSelected(this.owner.getSelected());
		}
	}

}
