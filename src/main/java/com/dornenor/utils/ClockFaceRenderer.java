/*
 * Draws an analog clock face into a new bitmap: a dial image, then hour, minute and second hand
 * images rotated about the centre, a central ring, and an optional outlined label near the bottom.
 * Source images are picked by style (0–5; other values fall back to the style-0 set) and by the
 * larger target side, decoded with downsampling when memory is short, and cached in fields until
 * releaseBitmaps or setStyle drops them. Callers set context before rendering; render then reuses
 * the cached images on every later call.
 */
package com.dornenor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dornenor.android.demo.clockwallpaper.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ClockFaceRenderer {
			
	/**
	 * Must be set before the first render, because image loading reads resources through it. With
	 * a null context every load fails and render returns null.
	 */
	public Context context = null;
	/**
	 * Drawn along the bottom when non-empty; must not be null, since render reads its length.
	 */
	public String label = "";
	
	/**
	 * Cached source images, decoded lazily by render and kept until releaseBitmaps; renderedFace
	 * is the last frame returned.
	 */
	private Bitmap baseBitmap = null;
	private Bitmap renderedFace = null;
	private Bitmap hourHand = null;
	private Bitmap minuteHand = null;
	private Bitmap secondHand = null;
	private Bitmap centralRing = null;	
	
	/**
	 * Selects the image set, and values outside 0–5 get the style-0 images. Change it only through
	 * setStyle, so cached images of the old style are dropped.
	 */
	private int style = 0;
	/**
	 * Larger side of the last requested output; it picks the image tier.
	 */
	private int size = 680;
	/**
	 * Memory-based reduction: images are decoded so that their larger side is near 680 divided by
	 * this value.
	 */
	public float scale = 1;
	private float textOffsetX = 0;
	public int textColor = Color.LTGRAY;
	
	/**
	 * 99 matches no hour, minute or second, so the time check in render cannot succeed while these
	 * fields hold it.
	 */
	private int lastHour = 99;
	private int lastMinute = 99;
	private int lastSecond = 99;
	
	/**
	 * Stretches the bitmap over the whole canvas, scaling each axis separately: a 204×204 image on
	 * a 300×200 canvas is scaled about 1.47 wide and 0.98 tall.
	 */
	private static void drawScaled (Canvas canvas, Bitmap bitmap, Paint paint) {
		float scaleX = (float) canvas.getWidth() / bitmap.getWidth();
		float scaleY = (float) canvas.getHeight() / bitmap.getHeight();
		Matrix m = new Matrix();
		m.postScale(scaleX, scaleY);
		canvas.drawBitmap(bitmap, m, paint);
		}
	
	/**
	 * Applies the same stretch, then rotates clockwise about the canvas centre. Scaling comes
	 * first so the pivot is in output coordinates; the other order would pivot on a point of the
	 * unscaled image. An angle of 0 draws the image as stored.
	 */
	private static void drawRotated (Canvas canvas, Bitmap bitmap, Paint paint, float angle) {
		float scaleX = (float) canvas.getWidth() / bitmap.getWidth();
		float scaleY = (float) canvas.getHeight() / bitmap.getHeight();
		Matrix m = new Matrix();
		m.postScale(scaleX, scaleY);
		m.postRotate(angle, canvas.getWidth()/2f, canvas.getHeight()/2f);
		canvas.drawBitmap(bitmap, m, paint);
		}
		
	/**
	 * Decodes a drawable, downsampling by a power of two when its larger side exceeds 680/scale;
	 * returns null on any exception.
	 */
	private Bitmap loadScaledBitmap(int id) {
		Bitmap result=null;
		try {
			int inSampleSize = 1;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only pass: reads the dimensions without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(this.context.getResources(), id, options);
			if ((options.outHeight > 680 / this.scale) || (options.outWidth > 680 / this.scale)) { 
				// The sample size is 2 raised to the rounded base-0.5 logarithm of limit divided
				// by side. With scale 2 (limit 340), a 1360-pixel image gives ratio 0.25, log 2
				// and sample size 4, which yields 340 pixels. With scale 1.72, a 680-pixel image
				// gives ratio about 0.58 and log about 0.78, which rounds to 1 for sample size 2.
				// Ratios above about 0.71 round to 0 and leave the image at full size.
				double scale = ((double) (680 / this.scale)) / ((double) Math.max(options.outHeight, options.outWidth));
				double log = Math.log(scale) / Math.log(0.5);
				int roundLog = (int) Math.round(log);
				inSampleSize = (int) Math.pow(2, roundLog);
			}			
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = inSampleSize;
			options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Custom options are passed only when downsampling; otherwise the resource decodes
			// with default options.
			result = BitmapFactory.decodeResource(this.context.getResources(), id, (inSampleSize == 1 ? null : options2));
		}
				    catch (Exception exception) { exception.printStackTrace(); return null; }
		return result;
		}
				
	/**
	 * Returns a new width×height bitmap showing currentTime, or null if the dial image cannot be
	 * loaded. Cached images are reused across calls even when the size moves to another tier; only
	 * releaseBitmaps or setStyle forces a reload.
	 */
	public final Bitmap render(Date currentTime, int width, int height) {
				
		// The larger side picks the tier: above 408 the full images, above 204 the 408 set,
		// otherwise the 204 set. A 300×200 request gives 300 and the 408 set.
		this.size = Math.max(width, height);
						
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(currentTime);
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		// HOUR runs 0–11, with twelve o'clock as 0.
		int hours = calendar.get(Calendar.HOUR);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		int ampm = calendar.get(Calendar.AM_PM);
		// Hour hand position in minute-dial ticks (60 per turn): each hour is 5 ticks, plus one
		// tick per 12 minutes, so 3:50 gives 15 + 4 = 19.
		int hourTicks = hours*5 + minutes/12;
		
		if (	(hours == this.lastHour) && 
				(minutes == this.lastMinute) &&
				(seconds == this.lastSecond)	) {
			return this.renderedFace;
		}
				
		// The previous face is only dereferenced, not recycled: it was returned to a caller, which
		// may still be displaying it.
		if (this.renderedFace != null) {
			this.renderedFace =  null;
		}
	
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		@SuppressWarnings("unused")
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		// Scale resets to 1 on each call, and the memory checks below run only when the dial is
		// not cached. Any image loaded while the dial is cached therefore uses scale 1.
		this.scale = 1;
		if (	(this.baseBitmap == null)) {
			// The checks cascade and the last true one wins. A maxMemory of 20,000,000 passes the
			// 48M, 32M and 24M tests, leaving 2.2. Free memory under 700,000 overrides all of them
			// with 6.8.
			if (maxMemory < 48000000) {
				this.scale=1.72f;
				}
			if (maxMemory < 32000000) {
				this.scale=2;
				}
			if (maxMemory < 24000000) {
				this.scale=2.2f;
				}
			if (maxMemory < 12000000) {
				this.scale=3.4f;
				}
			if (freeMemory < 700000) {
				this.scale=6.8f;
				}
			// Clears any hand or ring images still cached, so every layer is reloaded at the new
			// scale and tier.
			releaseBitmaps();
		}	
				
		if (this.baseBitmap == null) {
			if (this.size > 408) {
				switch (this.style) {
					case 0:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_green); break; 
					case 1:	this.baseBitmap = loadScaledBitmap(R.drawable.clock); break;
					case 2:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_black); break;
					case 3:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_minimalistic); break;
					case 4:	this.baseBitmap = loadScaledBitmap(R.drawable.clockwhite); break;
					case 5:	this.baseBitmap = loadScaledBitmap(R.drawable.clockblackorange); break;
					default: this.baseBitmap = loadScaledBitmap(R.drawable.clock_green); break;
					}
				}
			else
			if (size > 204) {
				switch (style) {
					case 0:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_green_408); break; 
					case 1:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_408); break;
					case 2:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_black_408); break;
					case 3:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_minimalistic_408); break;
					case 4:	this.baseBitmap = loadScaledBitmap(R.drawable.clockwhite_408); break;
					case 5:	this.baseBitmap = loadScaledBitmap(R.drawable.clockblackorange_408); break;
					default: this.baseBitmap = loadScaledBitmap(R.drawable.clock_green_408); break;
					}
				} else {
					switch (style) {
						case 0:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_green_204); break; 
						case 1:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_204); break;
						case 2:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_black_204); break;
						case 3:	this.baseBitmap = loadScaledBitmap(R.drawable.clock_minimalistic_204); break;
						case 4:	this.baseBitmap = loadScaledBitmap(R.drawable.clockwhite_204); break;
						case 5:	this.baseBitmap = loadScaledBitmap(R.drawable.clockblackorange_204); break;
						default: this.baseBitmap = loadScaledBitmap(R.drawable.clock_green_204); break;
						}
					}
		}
						
		// A failed dial load ends rendering before any hands are drawn.
		if (this.baseBitmap == null) {
			return null;
			}	
		
		// Each frame is a new bitmap and every layer is stretched to fill it, so the hands line up
		// with the dial only when their images share its frame and centre.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canv = new Canvas(bmp);
		canv.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// Layers are drawn in the order dial, hour, minute, second, ring. Each later layer covers
		// the earlier ones, leaving the ring over the hand pivots.
		drawScaled(canv, this.baseBitmap, paint);			
			
		if (this.hourHand == null) {
			if (size > 408) {
				switch (this.style) {
					case 0:	this.hourHand = loadScaledBitmap(R.drawable.h_0); break; 
					case 1: this.hourHand = loadScaledBitmap(R.drawable.h_0); break;
					case 2: this.hourHand = loadScaledBitmap(R.drawable.h_0); break;
					case 3: this.hourHand = loadScaledBitmap(R.drawable.h_0); break;
					case 4: this.hourHand = loadScaledBitmap(R.drawable.h_blue); break;
					case 5: this.hourHand = loadScaledBitmap(R.drawable.h_orange); break;
					default: this.hourHand = loadScaledBitmap(R.drawable.h_0); break;
					}
				}
			else
			if (size > 204) {
				switch (this.style) {
					case 0:	this.hourHand = loadScaledBitmap(R.drawable.h_0_408); break; 
					case 1: this.hourHand = loadScaledBitmap(R.drawable.h_0_408); break;
					case 2: this.hourHand = loadScaledBitmap(R.drawable.h_0_408); break;
					case 3: this.hourHand = loadScaledBitmap(R.drawable.h_0_408); break;
					case 4: this.hourHand = loadScaledBitmap(R.drawable.h_blue_408); break;
					case 5: this.hourHand = loadScaledBitmap(R.drawable.h_orange_408); break;
					default: this.hourHand = loadScaledBitmap(R.drawable.h_0_408); break;
					}
				} else {
					switch (this.style) {
						case 0:	this.hourHand = loadScaledBitmap(R.drawable.h_0_204); break; 
						case 1: this.hourHand = loadScaledBitmap(R.drawable.h_0_204); break;
						case 2: this.hourHand = loadScaledBitmap(R.drawable.h_0_204); break;
						case 3: this.hourHand = loadScaledBitmap(R.drawable.h_0_204); break;
						case 4: this.hourHand = loadScaledBitmap(R.drawable.h_blue_204); break;
						case 5: this.hourHand = loadScaledBitmap(R.drawable.h_orange_204); break;
						default: this.hourHand = loadScaledBitmap(R.drawable.h_0_204); break;
						}
					}
		}
		// The integer division adds 1° per 2 minutes within a tick. For example, at 3:50 this is
		// 19*6 + 1 = 115°, the exact angle.
		float hourAngle = hourTicks*6 + (minutes%12)/2;
		drawRotated(canv, this.hourHand, paint, hourAngle);
				
		if (minuteHand == null) {
			if (size > 408) {
				switch (this.style) {
					case 0:	this.minuteHand = loadScaledBitmap(R.drawable.m_0); break;
					case 1: this.minuteHand = loadScaledBitmap(R.drawable.m_0); break;
					case 2: this.minuteHand = loadScaledBitmap(R.drawable.m_0); break;
					case 3: this.minuteHand = loadScaledBitmap(R.drawable.m_0); break;
					case 4: this.minuteHand = loadScaledBitmap(R.drawable.m_blue); break;
					case 5: this.minuteHand = loadScaledBitmap(R.drawable.m_orange); break;
					default: this.minuteHand = loadScaledBitmap(R.drawable.m_0); break;
					}
				}
			else
			if (size > 204) {
				switch (this.style) {
					case 0:	this.minuteHand = loadScaledBitmap(R.drawable.m_0_408); break;
					case 1: this.minuteHand = loadScaledBitmap(R.drawable.m_0_408); break;
					case 2: this.minuteHand = loadScaledBitmap(R.drawable.m_0_408); break;
					case 3: this.minuteHand = loadScaledBitmap(R.drawable.m_0_408); break;
					case 4: this.minuteHand = loadScaledBitmap(R.drawable.m_blue_408); break;
					case 5: this.minuteHand = loadScaledBitmap(R.drawable.m_orange_408); break;
					default: this.minuteHand = loadScaledBitmap(R.drawable.m_0_408); break;
					}
				} else {
					switch (this.style) {
						case 0:	this.minuteHand = loadScaledBitmap(R.drawable.m_0_204); break;
						case 1: this.minuteHand = loadScaledBitmap(R.drawable.m_0_204); break;
						case 2: this.minuteHand = loadScaledBitmap(R.drawable.m_0_204); break;
						case 3: this.minuteHand = loadScaledBitmap(R.drawable.m_0_204); break;
						case 4: this.minuteHand = loadScaledBitmap(R.drawable.m_blue_204); break;
						case 5: this.minuteHand = loadScaledBitmap(R.drawable.m_orange_204); break;
						default: this.minuteHand = loadScaledBitmap(R.drawable.m_0_204); break;
						}
					}
		}
		// Integer division moves the minute hand 1° per 10 seconds: 3:50:25 gives 300 + 2 = 302°.
		float handAngle = minutes*6 + seconds/10;
		drawRotated(canv, this.minuteHand, paint, handAngle);		
		
		if (this.secondHand == null) {
			if (size > 408) {
				switch (this.style) {
					case 0:	this.secondHand = loadScaledBitmap(R.drawable.s_0); break;
					case 1: this.secondHand = loadScaledBitmap(R.drawable.s_0); break;
					case 2: this.secondHand = loadScaledBitmap(R.drawable.s_0); break;
					case 3: this.secondHand = loadScaledBitmap(R.drawable.s_0_red); break; 
					case 4: this.secondHand = loadScaledBitmap(R.drawable.s_blue); break;
					case 5: this.secondHand = loadScaledBitmap(R.drawable.s_orange); break;
					default: this.secondHand = loadScaledBitmap(R.drawable.s_0); break;
					}
				}
			else
			if (size > 204) {
				switch (this.style) {	
					case 0:	this.secondHand = loadScaledBitmap(R.drawable.s_0_408); break;
					case 1: this.secondHand = loadScaledBitmap(R.drawable.s_0_408); break;
					case 2: this.secondHand = loadScaledBitmap(R.drawable.s_0_408); break;
					case 3: this.secondHand = loadScaledBitmap(R.drawable.s_0_red_408); break; 
					case 4: this.secondHand = loadScaledBitmap(R.drawable.s_blue_408); break;
					case 5: this.secondHand = loadScaledBitmap(R.drawable.s_orange_408); break;
					default: this.secondHand = loadScaledBitmap(R.drawable.s_0_408); break;
					}
				} else {
					switch (this.style) {
						case 0:	this.secondHand = loadScaledBitmap(R.drawable.s_0_204); break;
						case 1: this.secondHand = loadScaledBitmap(R.drawable.s_0_204); break;
						case 2: this.secondHand = loadScaledBitmap(R.drawable.s_0_204); break;
						case 3: this.secondHand = loadScaledBitmap(R.drawable.s_0_red_204); break;
						case 4: this.secondHand = loadScaledBitmap(R.drawable.s_blue_204); break;
						case 5: this.secondHand = loadScaledBitmap(R.drawable.s_orange_204); break;
						default: this.secondHand = loadScaledBitmap(R.drawable.s_0_204); break;
						}
					}
		}
		// The second hand jumps 6° per second: 25 s gives 150°.
		handAngle = seconds*6;
		drawRotated(canv, this.secondHand, paint, handAngle);
												
		if (this.centralRing == null) {
			if (size > 408) {
				switch (this.style) {
					case 0:	this.centralRing = loadScaledBitmap(R.drawable.central_ring); break;
					case 1: this.centralRing = loadScaledBitmap(R.drawable.central_ring); break;
					case 2: this.centralRing = loadScaledBitmap(R.drawable.central_ring); break;
					case 3: this.centralRing = loadScaledBitmap(R.drawable.central_ring); break;
					case 4: this.centralRing = loadScaledBitmap(R.drawable.central_ring_blue); break;
					case 5: this.centralRing = loadScaledBitmap(R.drawable.central_ring_orange); break;
					default: this.centralRing = loadScaledBitmap(R.drawable.central_ring); break;
					}
				}
				else
				if (size > 204) {
					switch (this.style) {
						case 0:	this.centralRing = loadScaledBitmap(R.drawable.central_ring_408); break;
						case 1: this.centralRing = loadScaledBitmap(R.drawable.central_ring_408); break;
						case 2: this.centralRing = loadScaledBitmap(R.drawable.central_ring_408); break;
						case 3: this.centralRing = loadScaledBitmap(R.drawable.central_ring_408); break;
						case 4: this.centralRing = loadScaledBitmap(R.drawable.central_ring_blue_408); break;
						case 5: this.centralRing = loadScaledBitmap(R.drawable.central_ring_orange_408); break;
						default: this.centralRing = loadScaledBitmap(R.drawable.central_ring_408); break;
						}
					} else {
						switch (this.style) {
							case 0:	this.centralRing = loadScaledBitmap(R.drawable.central_ring_204); break;
							case 1: this.centralRing = loadScaledBitmap(R.drawable.central_ring_204); break;
							case 2: this.centralRing = loadScaledBitmap(R.drawable.central_ring_204); break;
							case 3: this.centralRing = loadScaledBitmap(R.drawable.central_ring_204); break;
							case 4: this.centralRing = loadScaledBitmap(R.drawable.central_ring_blue_204); break;
							case 5: this.centralRing = loadScaledBitmap(R.drawable.central_ring_orange_204); break;
							default: this.centralRing = loadScaledBitmap(R.drawable.central_ring_204); break;
							}
						}
		}
		drawScaled(canv, this.centralRing, paint);
						
		// The label is measured at size 10 and the size is then scaled linearly. It targets a
		// height of one tenth of the canvas and the full canvas width, and whichever limit is hit
		// first decides the size.
		if (this.label.length() > 0) {
			Rect bounds = new Rect();
			final float referenceTextSize = 10f;
			paint.setTextSize(referenceTextSize);
			paint.getTextBounds(this.label, 0, this.label.length(), bounds);
			final float correctTextHeight = canv.getHeight()/10f;
			float correctTextWidth = canv.getWidth();
			float trueTextWidth = bounds.width();
			float trueTextHeight = bounds.height();
			float calculatedTextWidth = trueTextWidth / trueTextHeight * correctTextHeight;
			float correctTextSize = referenceTextSize;
			// Worked case on a 300×300 canvas with a label measuring 50×8 at size 10: filling the
			// width would make it 300/50×8 = 48 tall, above the 30 target. So the size is 10/8×30
			// = 37.5, the width is 187.5, and the text is centred at x = 56. Otherwise the text
			// fills the width from x = 0 and stays under the target height.
			if (correctTextWidth/trueTextWidth * trueTextHeight > correctTextHeight) {
				this.textOffsetX = (canv.getWidth() - calculatedTextWidth)/2f;
				correctTextSize = referenceTextSize / trueTextHeight * correctTextHeight ;
			} else {
				this.textOffsetX = 0;
				correctTextSize = (referenceTextSize * correctTextWidth / trueTextWidth);
			}
			// The baseline sits at 95% of the canvas height, which is 285 on a 300-pixel canvas.
			drawTextWithOutline (canv, this.label, (int) this.textOffsetX, (int) (canv.getHeight() * 0.95f), correctTextSize, this.textColor);
		}
						
		this.renderedFace = bmp;
		return this.renderedFace;
	}
	
	/**
	 * Recycles every cached source image and clears the fields, so the next render decodes afresh.
	 * The returned frame is only dereferenced, never recycled, because a caller may still display
	 * it.
	 */
	public final void releaseBitmaps() {
		if (this.baseBitmap != null) {
				this.baseBitmap.recycle();
				this.baseBitmap = null;
			}
		if (this.renderedFace != null) {
			this.renderedFace = null;
		}
		if (this.hourHand != null) {
			this.hourHand.recycle();
			this.hourHand = null;
			}
		if (this.minuteHand != null) {
			this.minuteHand.recycle();
			this.minuteHand = null;				
			}
		if (this.secondHand != null) {
			this.secondHand.recycle();
			this.secondHand = null;
			}
		if (this.centralRing != null) {
			this.centralRing.recycle();
			this.centralRing = null;				
		}
		// Hints the VM to collect now, before new images are decoded.
		System.gc();
		this.lastHour=99;
		this.lastMinute=99;
		this.lastSecond=99;
		}
	
	/**
	 * Drops all cached images before switching, so the next render loads the new style's set
	 * instead of reusing the old one.
	 */
	public final void setStyle(int value) {
		releaseBitmaps();
		this.style = value;
		}
	
	/**
	 * Draws the text filled in textColor with a dark grey shadow, then a 1-pixel white stroke on
	 * top. Stroking last keeps the outline visible over the edges of the fill.
	 */
	private void drawTextWithOutline(Canvas canvas, String text, int x, int y, float textSize, int color) {
		Paint outlinePaint = new Paint();
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setTextSize(textSize);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(1f);
		Paint textPaint = new Paint();
		textPaint.setColor(this.textColor);
		textPaint.setAntiAlias(true);
		textPaint.setShadowLayer(3f,2f,2f, Color.DKGRAY);
		textPaint.setTextSize(textSize);
		canvas.drawText(text, x, y, textPaint);		
		canvas.drawText(text, x, y, outlinePaint);
	}

}
