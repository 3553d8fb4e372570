/*
 * Cancel listener for the picker dialog that does nothing, so cancelling reports no selection.
 */
package com.dornenor.utils;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	final ClockPickerDialog owner;
	
	DialogCancelListener(ClockPickerDialog d) {
		this.owner = d;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) { }

}
