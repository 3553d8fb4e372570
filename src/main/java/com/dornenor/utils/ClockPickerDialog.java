/*
 * Builds an unshown dialog with a grid of clock styles and a larger preview of the chosen one.
 * Tapping a cell updates selected and the preview; OK passes selected to the listener, while
 * Cancel and cancelling report nothing.
 */
package com.dornenor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dornenor.android.demo.clockwallpaper.R;

import java.util.Date;

public final class ClockPickerDialog {
	
	final AlertDialog dialog;

		ClockGridAdapter adapter;
		/**
		 * Starts at currentClock, so pressing OK without tapping reports the current style.
		 */
		int selected = 0;
		private int initialSelected = 0;
		int previewSize = 150;

		final OnClockSelectedListener listener;
		
		public ClockPickerDialog(final Context context, final int currentClock, final OnClockSelectedListener listener) {
			
			this.listener = listener;
			
			selected = currentClock;
			
			dialog = (
					new AlertDialog.Builder(context)
							.setPositiveButton(android.R.string.ok, new PositiveClickListener(this))
							.setNegativeButton(android.R.string.cancel, new NegativeClickListener(this))							
							.setOnCancelListener(new DialogCancelListener(this))
						).create();
			final View layout = LayoutInflater.from(context).inflate(R.layout.ac_clock_grid, null);
			
			final GridView grid = layout.findViewById(R.id.gridview);
			adapter = new ClockGridAdapter(this);
			// The grid gets its own renderer, separate from the preview renderers, so restyling
			// grid cells leaves the preview untouched.
			adapter.renderer  = new ClockFaceRenderer();
			adapter.renderer.context = context;

			initialSelected = currentClock;
			final ImageView currentView = layout.findViewById(R.id.selectedImageView);
			
			ClockFaceRenderer cfr = new ClockFaceRenderer();
			cfr.context = context;
			cfr.setStyle(currentClock);						
			// At 300×300 the preview uses the 408 image tier, since 300 is above 204 and not above
			// 408.
			final Bitmap bitmap = cfr.render(new Date(), 300, 300);	
			currentView.setImageBitmap(bitmap);
			
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new GridItemClickListener(this, context, currentView));
			
			dialog.setView(layout, 0,0,0,0);
		}
		public final int getSelected() { return selected; }
	
}
