/*
 * Handles a tap on a grid cell by recording its position as the dialog's selected style and
 * redrawing the large preview in that style.
 */
package com.dornenor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.Date;

final class GridItemClickListener implements AdapterView.OnItemClickListener {

	final ClockPickerDialog owner;
	final Context context;
	final ImageView imageView;
	
	GridItemClickListener(ClockPickerDialog dlg, Context context, ImageView view) {
		owner = dlg;
		this.context = context;
		this.imageView = view;
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id)
	{
		this.owner.selected = position;
		// A fresh renderer per tap shares no cached images with earlier ones, and 300×300 matches
		// the size of the dialog's initial preview.
		ClockFaceRenderer cfr = new ClockFaceRenderer();
		cfr.context = this.context;
		cfr.setStyle(this.owner.selected);				
		Bitmap bitmap = cfr.render(new Date(), 300, 300);
		this.imageView.setImageBitmap(bitmap);
	}
	
}
