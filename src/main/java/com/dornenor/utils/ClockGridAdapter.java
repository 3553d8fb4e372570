/*
 * Feeds the picker dialog's grid six clock previews, one per style, each rendered on demand by one
 * shared renderer. Each cell restyles that renderer, which releases its images, so every preview
 * decodes its own image set afresh.
 */
package com.dornenor.utils;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dornenor.android.demo.clockwallpaper.R;

import java.util.Date;

public final class ClockGridAdapter extends BaseAdapter {
            
	final ClockPickerDialog owner;
	/**
	 * Assigned by the dialog before the grid is attached; getView uses it without a null check.
	 */
	public ClockFaceRenderer renderer = null;
    private int lastPosition = -1;

    public ClockGridAdapter(ClockPickerDialog dlg) {
    	this.owner = dlg;
    }

    /**
     * Six cells, where the position doubles as the style number 0–5.
     */
    @Override public final int getCount() { return 6; }

    @Override public final Object getItem(int position) { return null; }

    @Override public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageview;
        if (convertView == null) {
            LayoutInflater inflater = this.owner.dialog.getLayoutInflater();
            imageview = (ImageView) inflater.inflate(R.layout.item_grid_clockimage, parent, false);
        } else {
        	// If position 0 follows position 0 with a recycled view, that view is returned as is
        	// and no re-render happens.
        	if ((position==0)&&(lastPosition==0)) {
        		return convertView;
        		}
            imageview = (ImageView) convertView;
        }        
        lastPosition = position;
        int width = imageview.getWidth();
        int height = imageview.getHeight();
        // Before layout the view reports zero size, so a 204-pixel square is rendered, which
        // selects the smallest image set.
        if ((width == 0) || (height == 0)) {
        	width = 204;
        	height = 204;
        	}
        renderer.setStyle(position);
        renderer.releaseBitmaps();
		Bitmap bitmap = renderer.render(new Date(), width, height);
        imageview.setImageBitmap(bitmap);
        return imageview;
    }

}
