/*
 * Runs a live wallpaper that paints a background image and then either a digital clock (up to
 * three times, with captions, weekday, day, month, year, battery and Wi-Fi text) or an analog
 * clock face from ClockFaceRenderer. The constructor loads every preference through
 * onSharedPreferenceChanged and registers for later changes, so the preference fields are shared
 * state that redraw reads on each frame. redraw locks the surface canvas and rebuilds the bitmap
 * list through WallpaperGenerator when its refresh interval has elapsed or needsRedraw is set. It
 * then draws the text or the clock, posts the canvas, and reposts redrawTask on the service
 * handler after 200 ms while visible is true. The surface, visibility and offset callbacks either
 * trigger redraw or remove the pending task.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dornenor.utils.ClockFaceRenderer;
import com.dornenor.utils.FontLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Custom wallpaper engine to handle the details of a dynamic wallpaper.
 */
final class ClockWallpaperEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Recomputed from the external storage state at the start of each frame; mediaReadable decides
	 * whether WallpaperGenerator.fillWallpapers may be called or only addSingleWallpaper.
	 */
	boolean mediaReadable=false;
	boolean mediaWritable=false;
	
    private Random random = new Random();
    /**
     * With animationInterval this gives the refresh period in seconds for the background and the
     * operator, Wi-Fi and battery texts; both are loaded in onSharedPreferenceChanged.
     */
    private String timeUnit;
    private int animationInterval;

    // We reference the service, so we can get access to the handler and the system services
    final ClockWallpaperService service;
    /**
     * These formatter instances are shared, and SimpleDateFormat is not thread-safe, so all
     * formatting must stay on one thread. HH runs 0–23 and hh runs 1–12. Each blink format equals
     * its time format with spaces in place of colons.
     */
    SimpleDateFormat
   timeFormat24Sec            =  	new SimpleDateFormat("HH:mm:ss")
  ,timeFormat12Sec            =  	new SimpleDateFormat("hh:mm:ss a")
  ,timeFormat24               =  	new SimpleDateFormat("HH:mm")
  ,timeFormat12               =  	new SimpleDateFormat("hh:mm a")
  
  ,blinkFormat24Sec         =  	new SimpleDateFormat("HH mm ss")
  ,blinkFormat12Sec         =  	new SimpleDateFormat("hh mm ss a")
  ,blinkFormat24            =  	new SimpleDateFormat("HH mm")
  ,blinkFormat12            =  	new SimpleDateFormat("hh mm a")
  
  ,dateFormat               = new SimpleDateFormat("dd MMM yyyy")
  ,dayFormat  				  = new SimpleDateFormat("dd")
  ,yearFormat  				  = new SimpleDateFormat("yyyy")
  ;
    
    /**
     * Shared across frames and used mostly for measuring; drawOutlinedText builds its own paints,
     * so the size left on this paint only affects measurements and the background bitmap draw.
     */
    private final Paint paint = new Paint();

    /**
     * The last time the background was refreshed.
     */
    private long lastDrawTime;
    private float lastTextScale = -1;
    private float lastSizeScale = -1;

    // The surface width and height:
    private int surfaceWidth=0, surfaceHeight=0;

	// Preference values:
	private int topOffset=0;
	/**
	 * Set to 0, 1 or 2 for low, medium or high density in onSurfaceChanged; other densities leave
	 * it unchanged.
	 */
	private int densityIndex=0;
    private boolean use24Hour = false;
    private boolean showSeconds = false;
    
    private boolean darkFont = false;
    private boolean showDots = false;
    
    private boolean solidBackground = true;
    
    private boolean showIsoWeek = false;
    private boolean showOperatorName = true;
	private boolean showWifiName = true;
	private boolean showBattery = true;
	private boolean hideWhenLocked = true;
	/**
	 * Mirrors isVisible() at the start of redraw; rescheduling depends on visible, not on this
	 * flag.
	 */
	private boolean visibleFlag = false;
	/**
	 * Refreshed on each frame from KeyguardManager; together with hideWhenLocked it hides all
	 * clock drawing while the lock screen is up.
	 */
	private boolean keyguardLocked=false;

	/**
	 * Copied from WallpaperGenerator.usingFallback; in single-image mode the background is rebuilt
	 * each interval only while this is true, so a loaded custom image is not reloaded on a timer.
	 */
	private boolean backgroundIsFallback=false;

    /**
     * Set by every preference change and surface change to force a background rebuild on the next
     * frame; cleared only after a fill runs, so an unreadable storage state keeps the retry
     * pending.
     */
    private boolean needsRedraw=true;

    private String lastText = "";

    private Bitmap 
  cachedBitmap = null
  ;

    /**
     * A non-empty value makes the background step print noImagesMessage instead of drawing bitmap
     * 0; a frame that finishes without an exception resets it to "".
     */
    private String errorMessage = "";
    private String noImagesMessage = "no images found";
    private String operatorName = "";
	private String wifiName = "";
	private String batteryText = "";
	private String folderPath = "";
	private String imageUri = "";
    /**
     * Filled by WallpaperGenerator, which receives this list in its constructor; only element 0 is
     * drawn as the background.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    int slideCount = 1;

    /**
     * "gray" and "oneimage" take the single-image path; any other value, such as the preference
     * default "slideshow", takes the interval-driven slideshow path.
     */
    private String
    backgroundType = "gray"
    , slideshowMode = "one"
    , folders = "one"
    ;

	/**
	 * When non-empty this caption is drawn centered above the main time.
	 */
	private String firstTimeCaption = "";
	/**
	 * When true the main time is shown at UTC plus firstTimeOffset hours instead of in the
	 * device's zone.
	 */
	private boolean customFirstOffset = false;
	private int firstTimeOffset = 0;
	private boolean negativeFirstOffset = false;
	
	private boolean 
  showSecondTime = false
  
  ,showThirdTime=false
  
  ;
	private String secondTimeCaption = "";
	private String thirdTimeCaption = "";
	
	/**
	 * Whole-hour offsets from UTC for the extra clocks; the negative flags below make them
	 * negative in onSharedPreferenceChanged.
	 */
	private int 
  secondTimeOffset = 0
  
  ,thirdTimeOffset=0
  
  ;
	private boolean 
  negativeSecondOffset = false
  
  ,negativeThirdOffset=false
  
  ;
    private float xOffset;
    /**
     * Written by onVisibilityChanged and onSurfaceDestroyed; redraw reposts itself only while this
     * is true.
     */
    private boolean visible;
    
    private boolean analogClock=false;
	/**
	 * Created lazily on the first analog frame and given its style; a preference change releases
	 * its bitmaps and reapplies the style.
	 */
	private ClockFaceRenderer clockFaceRenderer = null;
	
	/**
	 * Colors are ARGB ints; the opacities are percentages turned into 0–255 alpha in
	 * drawOutlinedText (70 gives 178) and into a matrix factor for the analog clock. The
	 * constructor's preference load replaces these starting values.
	 */
	private int 
  fontIndex = 0
  
  ,backgroundColor = 0xFF777777
  ,textColor = 0xB4FAFAFA
  ,strokeColor = 0xB4141414
  ,outlineColor = 0xB4141414
  ,shadowColor = 0xFF101010
  ,outlineOpacity = 100
  ,textOpacity = 50
  ,clockOpacity = 100
  
  ;
  
	/**
	 * Turn on the text shadow layer and the stroke drawn over each text item.
	 */
	private boolean 
  drawShadow = false
  
  ,drawOutline = false
  
  ;
  /**
   * Stroke width in pixels for the outline paint.
   */
  private int outlineSize = 1;
  /**
   * Replaced by FontLoader.loadTypeface on each preference change; used by every text paint.
   */
  private Typeface typeface = null;
private FontLoader fontLoader=null;

private int clockIndex = 0;

  /**
   * Helper to reschedule ourselves to draw, based on the current preferences.
   */
  private final Runnable redrawTask = new TaskRunner(this);private ClockWallpaperService appContext=null;

  private long seedTime;
  /**
   * Custom wallpaper engine to handle the details of a dynamic wallpaper.
   */
  ClockWallpaperEngine(ClockWallpaperService service, ClockWallpaperService appContext){
    // Engine is an inner class of WallpaperService, so its superclass constructor needs the
    // enclosing service instance, given through this qualified super call.
    service.super();
    this.service = service;
    this.appContext=appContext;
    // The FontLoader has to exist before onSharedPreferenceChanged runs at the end of the
    // constructor, because that method calls loadTypeface.
    this.fontLoader=new FontLoader(appContext);
    this.typeface=Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
      
    paint.setColor(Color.WHITE);
    paint.setAntiAlias(true);

    seedTime = SystemClock.elapsedRealtime();
random.setSeed(seedTime);
// With lastDrawTime at zero, the first frame finds the interval elapsed, so the status texts and
// the slideshow background are loaded right away.
lastDrawTime = 0L;

    // Initialize the plugin by initializing state from prefs

    this.prefs = service.getSharedPreferences("makarovsoftwareclockwallpapersettings", Context.MODE_PRIVATE);
    this.prefs.registerOnSharedPreferenceChangeListener(this);
    // A null key is fine because the handler ignores the key and rereads every preference, which
    // gives the fields their starting values.
    this.onSharedPreferenceChanged(this.prefs, null);
  }

/**
 * Format a Date object into a time string using the preference appropriately.
 */
private String formatTime(Date now) {
    // Picks one of eight formatters from three flags: blink phase, showSeconds and use24Hour.
    String ret;
    // Blink the delimiters: spaces for the middle part of each second
    int ms = (int) (now.getTime() % 1000);
    // The colon-free formats are used for the 150–850 ms middle of each second, so colons show for
    // the other 30%; e.g. at 500 ms past a second a 24-hour clock with seconds shows "12 00 00",
    // at 100 ms "12:00:00".
    if(ms <= 850 && ms >= 150&&showDots) {
      if(this.showSeconds) {
				ret = this.use24Hour
	      	? this.blinkFormat24Sec.format(now)
	  		: this.blinkFormat12Sec.format(now)
	  		;
      } else {
				ret = this.use24Hour
	      	? this.blinkFormat24.format(now)
	  		: this.blinkFormat12.format(now)
	  		;
      }
    } else {
      if(this.showSeconds) {
				ret = this.use24Hour
	      	? this.timeFormat24Sec.format(now) 
	  		: this.timeFormat12Sec.format(now)
	  		;
      } else {
				ret = this.use24Hour
	      	? this.timeFormat24.format(now) 
	  		: this.timeFormat12.format(now)
	  		;
      }
    }
    return ret;
}

  // Local methods...
  private SharedPreferences prefs;
  
  /**
   * The new list is empty; size only sets its initial capacity, so entries come solely from
   * WallpaperGenerator.
   */
  private void resizeBitmapList(int size){
  	if(this.bitmaps!=null){
  		this.bitmaps.clear();
  	}
  	this.bitmaps=new ArrayList<Bitmap>(size);
  }

/**
 * Builds fresh fill and stroke paints on each call from the color, opacity, typeface and shadow
 * fields, then draws the text at baseline (x, y) at the given size.
 */
private void drawOutlinedText(String text,float textSize,Canvas canvas,int x,int y){
		Paint outlinePaint=new Paint()
			,textPaint=new Paint()
			;
		
		// Percent to alpha with truncation: 100 gives 255, 50 gives 127.
		final int outlineAlpha=(int)((float)outlineOpacity/100*255);
		
		outlinePaint.setColor(this.strokeColor);
		outlinePaint.setAlpha(outlineAlpha);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setTextSize(textSize);
		outlinePaint.setTypeface(this.typeface);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(this.outlineSize);
		
		final int textAlpha=(int)(this.textOpacity/100f*255f);
		textPaint.setColor(textColor);
		textPaint.setAlpha(textAlpha);
		textPaint.setAntiAlias(true);
		
		// Shadow with radius 3 offset 2 px right and down, in shadowColor, which is forced opaque
		// when preferences load.
		if(this.drawShadow){
			textPaint.setShadowLayer(3, 2,2, this.shadowColor);	
		}
		
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(this.typeface);
		
		//draw
		canvas.drawText(text, x, y, textPaint);
		
		//Draw outline
		if(this.drawOutline){
			// The stroke is drawn after the fill so the outline lies on top of the glyph edges.
			canvas.drawText(text, x, y, outlinePaint);
		}
}
  
  /**
   * Draw the background, time, and date.
   */
  final void redraw() {
  	// One frame: refresh state flags, compute the times, refresh the background if due, draw
  	// background and clock, post the canvas, then reschedule.
  	SurfaceHolder holder=this.getSurfaceHolder();
  	if(this.isVisible()){
  		this.visibleFlag=true;
  	}else{
  		this.visibleFlag=false;
  	}
  	
    Canvas 
  canvas = null
  ;
    // lockCanvas can return null when no surface is available; the frame is then skipped and the
    // finally block posts nothing.
    try {
      canvas = holder.lockCanvas();
      
      if (canvas != null) {
    	  String state = Environment.getExternalStorageState();

    	  if (Environment.MEDIA_MOUNTED.equals(state)) {
    	      // We can read and write the media
    	      this.mediaWritable = true;
    	      this.mediaReadable=true;
    	  } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	      // We can only read the media
    		  this.mediaReadable=true;
    	      this.mediaWritable = false;
    	  } else {
    	      // Something else is wrong. It may be one of many other states, but all we need
    	      //  to know is we can neither read nor write
    	      this.mediaReadable = false;
    	      this.mediaWritable = false;
    	  }    	  
    	  
        // now1 is the main time; now2 and now3 are built below for the second and third clocks.
        Date now1 = new Date()
      , now2
      , now3
      ;
        long now1Hour=now1.getTime()
        ,now2Hour=now1.getTime()
        ,now3Hour=now1.getTime()
        ;
        
      	// The zone offset (including daylight saving) is subtracted so that formatting in the
      	// local zone shows UTC plus the chosen hours. Example: device at UTC+2 and
      	// secondTimeOffset -5: the millis lose 2 h and then 5 h, and formatting adds back 2 h,
      	// giving the UTC−5 wall time.
      	int offset  = TimeZone.getDefault().getOffset(
    	now1.getTime());
      	now2Hour-=offset;
      	now3Hour-=offset;
      	// Hours to milliseconds in int arithmetic; 5 hours gives 18,000,000.
      	now2Hour+=this.secondTimeOffset*60*60*1000;
      	now3Hour+=this.thirdTimeOffset*60*60*1000;
      	
      	now2=new Date(now2Hour);
      	now3=new Date(now3Hour);
      	
        // Same shift for the main time when a custom offset is chosen; otherwise now1 stays in the
        // local zone.
        if(this.customFirstOffset){
        	now1Hour=now1.getTime();
        	now1Hour-=offset;
        	now1Hour+=this.firstTimeOffset*60*60*1000;
        	now1=new Date(now1Hour);
        }
        
        // This possibly shifted instant is what the interval checks compare against lastDrawTime
        // and what gets stored back into it.
        long nowTime=now1.getTime();
        
        // Refresh interval in seconds
        // Interval in seconds. "minutes" multiplies by 60, "hours" by 3600, and any other unit
        // counts as seconds. Example: 5 with "minutes" gives 300.
        int updateInterval = 
      	this.animationInterval * (this.timeUnit.equals("minutes")?60:1);
        
        updateInterval *= this.timeUnit.equals("hours")?3600:1;
        
          KeyguardManager keyguardManager
      	= (KeyguardManager)this.service.getSystemService(Context.KEYGUARD_SERVICE);
        
        if(keyguardManager!=null){
      	  // True while the keyguard restricts input; a missing service counts as unlocked.
      	  this.keyguardLocked=keyguardManager.inKeyguardRestrictedInputMode();
        }else{
      	  this.keyguardLocked=false;
        }
      	
      	// Refresh the operator, wifi and battery texts once per interval:
      	if( ((nowTime-this.lastDrawTime)/1000 >= updateInterval)){
              // Each status lookup has its own try block, so a failure in one leaves its previous
              // text in place without stopping the others.
              try{
              	TelephonyManager telephonyManager = (TelephonyManager)this.service.getSystemService(Context.TELEPHONY_SERVICE);
  	
              	String name = telephonyManager.getNetworkOperatorName();
              	if(name!=null){
              		this.operatorName = name;
              	}else{
              		this.operatorName = "";
              	}
              }catch(Exception E){
              	E.printStackTrace();
              }
  
  						try {
  							WifiManager wifiManager = (WifiManager) this.service
  									.getSystemService(Context.WIFI_SERVICE);
  		
  							String ssid = wifiManager.getConnectionInfo().getSSID();
  		
  							if (ssid == null)
  								ssid = "";
  							// The text shown is "wifi:" followed by the SSID, or just "wifi:" when
  							// there is none.
  							this.wifiName = "wifi:" + ssid;
  						} catch (Exception E) {
  							E.printStackTrace();
  						}
  
  						try {
  							// Reads the service's batteryLevel field; a level of 57 shows as
  							// "bat:57%".
  							this.batteryText = "bat:" + this.service.batteryLevel + "%";
  
  						} catch (Exception E) {
  							E.printStackTrace();
  						}
        }
        
        if(this.bitmaps==null){
          resizeBitmapList(1);
        }
          
        // With unreadable storage and no bitmap yet, a single wallpaper is built through
        // addSingleWallpaper, which this branch uses instead of a storage scan; it repeats on each
        // frame until bitmap 0 exists.
        if(!this.mediaReadable&&
      		  (
      			  this.bitmaps.isEmpty()||
      			  this.bitmaps.get(0) == null)) {
          this.slideshowMode = "one";

          this.slideCount = 1;
          this.resizeBitmapList(this.slideCount);
          WallpaperGenerator wg = new WallpaperGenerator(this.appContext, this.bitmaps, this.slideCount);
          wg.bucketIds = this.folderPath;
          wg.bottomOffset=this.topOffset;
          
          wg.singleImageMode=true;
          
          // "gray" tells the generator to skip the custom image URI.
          wg.ignoreCustomImage = this.backgroundType.equals("gray");
          wg.customImageUri = this.imageUri;
          
          wg.backgroundColor=this.backgroundColor;
          wg.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), this.slideshowMode);
        } else if (!this.backgroundType.equals("oneimage")&&!this.backgroundType.equals("gray")) {
          	// Slideshow: pick a new background once per interval
          	if (((nowTime-this.lastDrawTime)/1000 >= updateInterval)||this.needsRedraw) {
          	    // Slideshow path: each interval, or after a preference or surface change, a new
          	    // one-bitmap list is filled from the chosen folders.
          	    this.slideshowMode = "one";
          	    this.slideCount = 1;
          	    this.resizeBitmapList(this.slideCount);
          	    WallpaperGenerator wg = new WallpaperGenerator(this.appContext, this.bitmaps, this.slideCount);
          	    wg.bucketIds = this.folderPath;
                wg.bottomOffset=this.topOffset;
                wg.singleImageMode=false;
                
          	    wg.ignoreCustomImage = this.backgroundType.equals("gray");
          	    wg.backgroundColor=this.backgroundColor;
          	    wg.customImageUri = this.imageUri;
          	    
          	    // fillWallpapers runs only with readable storage; otherwise the list stays empty
          	    // and the size check below adds a single wallpaper, with needsRedraw left set for
          	    // a retry.
          	    if(this.mediaReadable){
          	    	wg.fillWallpapers(canvas.getWidth(), canvas.getHeight(), this.slideshowMode);
          	    	this.needsRedraw=false;
          	    	this.backgroundIsFallback=wg.usingFallback;
          	    }
          	    
          	    // Stored even when storage was unreadable, so the next attempt waits a full
          	    // interval unless needsRedraw is still set.
          	    lastDrawTime = nowTime;
          	}
            } else if ((((nowTime-this.lastDrawTime)/1000 >= updateInterval)&&this.backgroundIsFallback)||this.needsRedraw) {
              // Single-image path for "gray" and "oneimage": rebuild when forced, or when the
              // interval elapsed while the current image is the fallback.
              this.slideshowMode = "one";
              this.slideCount = 1;
              this.resizeBitmapList(this.slideCount);
              WallpaperGenerator wg = new WallpaperGenerator(this.appContext, this.bitmaps, this.slideCount);
              wg.bucketIds = this.folderPath;
              wg.bottomOffset=this.topOffset;
              wg.singleImageMode=true;
              
              wg.ignoreCustomImage = this.backgroundType.equals("gray");
              wg.backgroundColor=this.backgroundColor;
              wg.customImageUri = this.imageUri;
        		  if(this.mediaReadable){
              		wg.fillWallpapers(canvas.getWidth(), canvas.getHeight(), this.slideshowMode);
              		
              		this.needsRedraw=false;
              		this.backgroundIsFallback=wg.usingFallback;
              	}else{
              		// Without readable storage only the single-wallpaper builder is used.
              		wg.bucketIds = this.folderPath;
                    wg.bottomOffset=this.topOffset;
              		wg.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), this.slideshowMode);
              	}
              
              // If filling produced no bitmap, a single wallpaper is added so bitmap 0 exists
              // before drawing.
              if(this.bitmaps.size()==0){
                  wg.bucketIds = this.folderPath;
                  wg.bottomOffset=this.topOffset;
            	  wg.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), this.slideshowMode);
              }
              lastDrawTime = nowTime;
          }
          
          // Final guard for any path that left the list empty: a single wallpaper with the custom
          // image ignored.
          if(this.bitmaps.size()==0){
            WallpaperGenerator wg = new WallpaperGenerator(this.appContext, this.bitmaps, this.slideCount);
            wg.bucketIds = this.folderPath;
            wg.bottomOffset=this.topOffset;
            
            wg.singleImageMode=true;
            
            wg.ignoreCustomImage = true;
            wg.backgroundColor=this.backgroundColor;
            wg.customImageUri = this.imageUri;
            
          	this.needsRedraw=false;
          	this.backgroundIsFallback=wg.usingFallback;
            wg.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), this.slideshowMode);
          }
          
          // Draw the background:
          canvas.save();

          // Black shows wherever the background bitmap does not reach, such as the band above
          // topOffset.
          canvas.drawColor(Color.BLACK);

          paint.setColor(Color.WHITE);
          // Size 15 and the cleared filter apply to the bitmap draw and to the noImagesMessage
          // text below.
          paint.setColorFilter(null);
          paint.setAntiAlias(true);
          paint.setTextSize(15);
          paint.setTypeface(typeface);
          
          // getMessage can return null, so this keeps the length check below from failing.
          if(this.errorMessage==null){
        	  this.errorMessage="";
          }
          
          if(this.bitmaps==null){
        	  resizeBitmapList(1);
          }
          
          // The background bitmap is drawn shifted down by topOffset; a pending error message
          // replaces it with noImagesMessage at (100, 100).
          if(this.slideshowMode.equals("one")&&this.bitmaps!=null){
          	if(this.bitmaps.get(0)!=null&&this.errorMessage.length()==0){
          		canvas.drawBitmap(this.bitmaps.get(0), 0, this.topOffset, paint);
          	}else{
          		canvas.drawText(this.noImagesMessage, 100, 100, paint);
          	}
          }
          
          // Skipped only when the keyguard is up and hideWhenLocked is set, leaving just the
          // background on the lock screen.
          if (!this.keyguardLocked||!this.hideWhenLocked) {
						// Draw the text:

          if(!this.analogClock){
        	    paint.setTextSize(20);
        	    
          // time2 and time3 are formatted on each frame even when the extra clocks are hidden.
          String 
        	time = formatTime(now1)
          ,time2 = formatTime(now2)
          ,time3=formatTime(now3)
        		  ;
    		// The colon form of the main time, free of the blink spaces, used only to measure
    		// bounds.
    		String
  	          verboseTime
    		          =	
    					this.showSeconds?(this.use24Hour
			    			        	      	? this.timeFormat24Sec.format(now1) 
			    			        	  		: this.timeFormat12Sec.format(now1))
    			          :	(this.use24Hour
    			        	      	? this.timeFormat24.format(now1) 
    			        	  		: this.timeFormat12.format(now1))
    		          ;
          
        	// Captions and date lines are sized as multiples of width/templateWidth, so they scale
        	// with canvas width alone, while each time line is sized by 20*width/textWidth to span
        	// the full width. Example: "12:34" measuring 60 px at size 20 on a 480 px canvas gets
        	// size 160 and spans 480 px.
        	String timeTemplate = "00:00:00";

        	Rect 
      boundsmain = new Rect()
            ,captionBounds = new Rect()
            ;

          float 
          textWidth = paint.measureText(time) 
	  	  ,templateWidth = paint.measureText(timeTemplate)
	  	  ;
          
  			      		  float width=canvas.getWidth();
  			      		  
  			      		  	// A size of s*width/templateWidth gives text at s/20 of the scale
  			      		  	// that makes "00:00:00" span the canvas. Example: a 480 px canvas and
  			      		  	// a 120 px template give size 80 for s = 20.
  			      		  	paint.setTextSize((20)*width/templateWidth);
  			    		  // Text starts a little below the top offset; topOffset 38 gives y = 45.
  			    		  int y=(int)(this.topOffset*1.2f);
                  
                  paint.setTextSize((20)*width/textWidth);
                  
                  	paint.getTextBounds(verboseTime,0,verboseTime.length()-1, boundsmain);
                  	
                  	// The operator line is drawn only when enabled and a name is known.
                  	if(this.showOperatorName&&this.operatorName.length()>0){

                     if(this.operatorName.length()==0){
                      	this.operatorName=" ";
                      }

                      float operatorTextSize=8;
                      
                      paint.setTextSize(operatorTextSize*width/templateWidth);

                      paint.getTextBounds(this.operatorName,0,this.operatorName.length()
                      		-1, captionBounds);
                      final float operatorWidth=paint.measureText(this.operatorName);

                      // Centered on the surface width recorded in onSurfaceChanged; a 200 px line
                      // on a 480 px surface starts at x = 140.
                      final int operatorX=(int)((surfaceWidth-operatorWidth)/2);
                      
                      // The baseline sits one text height below y, so the text's top lands near y.
                      drawOutlinedText(this.operatorName, operatorTextSize*width/templateWidth, canvas, operatorX, y+captionBounds.height());
                }  			    		    
                  
                  if(this.firstTimeCaption.length()!=0){

  			    		  // Each line advances y by the previous line's height plus topOffset/2.5,
  			    		  // e.g. 15 px of gap when topOffset is 38.
  			    		  y=(int)(y+(captionBounds.height()+this.topOffset/2.5f));
                      
                      String caption = this.firstTimeCaption;
                      
                      paint.setTextSize((8)*width/templateWidth);

                      paint.getTextBounds(caption,0,caption.length()-1, captionBounds);
                      
                      final float captionWidth=paint.measureText(caption);
                      
                      final int captionX=(int)((surfaceWidth-captionWidth)/2);
                      
                      drawOutlinedText(caption, (8)*width/templateWidth, canvas, captionX, y+captionBounds.height());
                  }
                  
                  // captionBounds still holds the last caption or operator bounds; if neither was
                  // drawn it is empty, and y advances only by the gap.
                  y=(int)(y+(captionBounds.height()+this.topOffset/2.5f));
                  
                  paint.setTextSize((20)*width/textWidth);
                  paint.getTextBounds(time,0,time.length()-1, boundsmain);
                  
                  final float timeWidth=paint.measureText(time);
                  
                  final int timeX=(int)((surfaceWidth-timeWidth)/2);
                  
                  // boundsmain now holds the main time's bounds, and the next advance uses that
                  // height.
                  drawOutlinedText(time, (20)*width/textWidth, canvas, timeX, y+boundsmain.height());
                  
                  if(this.showSecondTime){
                  if(this.secondTimeCaption.length()!=0){

                  		y=(int)(y+(boundsmain.height()+this.topOffset/2.5f));
                            
                            String caption = this.secondTimeCaption;
                            
                            paint.setTextSize((8)*width/templateWidth);

                            // The caption's bounds are written into boundsmain, so the following
                            // time line advances by the caption height.
                            paint.getTextBounds(caption,0,caption.length()-1, boundsmain);
                            
                            final float captionWidth=paint.measureText(caption);
                            
                            final int captionX=(int)((surfaceWidth-captionWidth)/2);
                            
                            drawOutlinedText(caption, (8)*width/templateWidth, canvas, captionX, y+boundsmain.height());
                  }
                  }
                  
                  // The second time line has the same full-width sizing as the main time, measured
                  // on its own string.
                  if(this.showSecondTime){
                  y=(int)(y+(boundsmain.height()+this.topOffset/2.5f));
                  
                  paint.setTextSize((20)*width/textWidth);
                  paint.getTextBounds(time2,0,time2.length()-1, boundsmain);
                  
                  final float time2Width=paint.measureText(time2);
                  
                  final int time2X=(int)((surfaceWidth-time2Width)/2);
                  
                  drawOutlinedText(time2, (20)*width/textWidth, canvas, time2X, y+boundsmain.height());
                  }
                  
                  // Third clock: caption then time, in the same way as the second clock.
                  if(this.showThirdTime){
                      if(this.thirdTimeCaption.length()!=0){

                      		y=(int)(y+(boundsmain.height()+this.topOffset/2.5f));
                                
                                String caption = this.thirdTimeCaption;
                                
                                paint.setTextSize((8)*width/templateWidth);

                                paint.getTextBounds(caption,0,caption.length()-1, boundsmain);
                                
                                final float captionWidth=paint.measureText(caption);
                                
                                final int captionX=(int)((surfaceWidth-captionWidth)/2);
                                
                                drawOutlinedText(caption, (8)*width/templateWidth, canvas, captionX, y+boundsmain.height());
                      }
                      }
                      
                      if(this.showThirdTime){
                      y=(int)(y+(boundsmain.height()+this.topOffset/2.5f));
                      
                      paint.setTextSize((20)*width/textWidth);
                      paint.getTextBounds(time3,0,time3.length()-1, boundsmain);
                      
                      final float time3Width=paint.measureText(time3);
                      
                      final int time3X=(int)((surfaceWidth-time3Width)/2);
                      
                      drawOutlinedText(time3, (20)*width/textWidth, canvas, time3X, y+boundsmain.height());
                      }
                  
                  // Date and weekday finder.
        		final Calendar cal = new GregorianCalendar();

        		// The weekday is taken from the main time, including its custom offset.
        		cal.setTime(now1);
        		
                // The first day of the week does not change the DAY_OF_WEEK value read below.
                cal.setFirstDayOfWeek(Calendar.SUNDAY);

                String result="";

        		// Weekday names come from string resources, so they follow the app's localization.
        		switch(cal.get(Calendar.DAY_OF_WEEK)){
        		case Calendar.SUNDAY:
        			result = this.service.getString(R.string.Sunday);
        			break;
        		case Calendar.MONDAY:
        			result = this.service.getString(R.string.Monday);
        			break;
        		case Calendar.TUESDAY:
        			result  = this.service.getString(R.string.Tuesday);
        			break;
        		case Calendar.WEDNESDAY:
        			result  = this.service.getString(R.string.Wednesday);
        			break;
        		case Calendar.THURSDAY:
        			result = this.service.getString(R.string.Thursday);
        			break;
        		case Calendar.FRIDAY:
        			result = this.service.getString(R.string.Friday);
        			break;
        		case Calendar.SATURDAY:
        			result = this.service.getString(R.string.Saturday);
        			break;
        		default:
        			result="";
        			break;
        		}        
        		
        		  // ISO week numbering
        		  cal.setMinimalDaysInFirstWeek(4);

                  // These Calendar settings do not feed into the week number; cal only supplies
                  // the millis passed to Time below.
                  cal.setFirstDayOfWeek(Calendar.MONDAY);
              	
              	Time

              			isoWeekTime
              	=new Time();

              	// Time.getWeekNumber returns the ISO 8601 week number for this instant, read in
              	// Time's default zone.
              	isoWeekTime.set(cal.getTimeInMillis());
        		
              	if(this.showIsoWeek){
              		// Appended to the weekday, e.g. ", W7" after the day name.
              		result+=", W"+isoWeekTime.getWeekNumber();
              	}
              	
        		y=(int)(y+(boundsmain.height()+this.topOffset/2.5f));
              	
              	paint.setTextSize((12)*width/templateWidth);

                // Tests whether the weekday line at 12 template units would be wider than the
                // canvas.
                boolean oversizedText = paint.measureText(
                		result)>width;

                float 
                		weekdayScaleWidth=templateWidth      		
                ;
                
                // Oversized lines are measured at a plain size of 12, so size 10*width/that makes
                // them span 10/12 of the width. Example: 100 px at size 12 on a 480 px canvas
                // gives size 48 and a 400 px line.
                if(oversizedText){
                	paint.setTextSize(12);

                	weekdayScaleWidth=paint
                			.measureText(result)
                			;
                }
                
                	  paint.setTextSize((10)*width/weekdayScaleWidth);

                paint.getTextBounds(result,0,result.length()-1, boundsmain);
                
                final float linewidth=paint
              		  .measureText(result);

                final float weekdayX=(surfaceWidth-linewidth)/2;
                
                drawOutlinedText(result, (10)*width/weekdayScaleWidth, canvas, (int)weekdayX, y+boundsmain.height());

                // Two-digit day of month from the main time.
                result = this.dayFormat.format(now1);

        		// The gap before the large day number is bigger: 1.2 times the previous height
        		// plus half the top offset.
        		y=(int)(y+(boundsmain.height()*1.2f+this.topOffset/2.0f));
                
                paint.setTextSize((26)*width/templateWidth);
                paint.getTextBounds(result,0,result.length()-1, boundsmain);
                
                // The day number is left-aligned 8 px from the edge at 26 template units, the
                // largest date element.
                drawOutlinedText(result, (26)*width/templateWidth, canvas, 8, y+boundsmain.height());
                
                final Calendar monthCalendar = new GregorianCalendar();
                
                monthCalendar.setTime(now1);
                
                monthCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                
                // Localized month name from string resources; an unexpected value prints
                // "?month?".
                switch(monthCalendar.get(Calendar.MONTH)){
        		case Calendar.JANUARY:
        			result = this.service.getString(R.string.January);
        			break;
        		case Calendar.FEBRUARY:
        			result = this.service.getString(R.string.February);
        			break;
        		case Calendar.MARCH:
        			result  = this.service.getString(R.string.March);
        			break;
        		case Calendar.APRIL:
        			result  = this.service.getString(R.string.April);
        			break;
        		case Calendar.MAY:
        			result = this.service.getString(R.string.May);
        			break;
        		case Calendar.JUNE:
        			result = this.service.getString(R.string.June);
        			break;
        		case Calendar.JULY:
        			result = this.service.getString(R.string.July);
        			break;
        		case Calendar.AUGUST:
        			result = this.service.getString(R.string.August);
        			break;
        		case Calendar.SEPTEMBER:
        			result = this.service.getString(R.string.September);
        			break;
        		case Calendar.OCTOBER:
        			result = this.service.getString(R.string.October);
        			break;
        		case Calendar.NOVEMBER:
        			result = this.service.getString(R.string.November);
        			break;
        		case Calendar.DECEMBER:
        			result = this.service.getString(R.string.December);
        			break;
        		default:
        			result="?month?";
        			break;
        		}
                
                paint.setTextSize((10)*width/templateWidth);

                float monthTextWidth=paint.measureText(result);

                // Right-aligned with an 8 px margin, on the same row as the day number.
                final float monthAlignX=surfaceWidth-monthTextWidth-8;
                
              	final float monthTextSize= 10;

              	// boundsmain still holds the day number's bounds, so this baseline at height/2.3
              	// puts the month in the upper part of that row, and the year below ends at the
              	// day's baseline.
              	drawOutlinedText(result, monthTextSize*width/templateWidth, canvas, (int)monthAlignX
              			, y+(int)(boundsmain.height()/2.3f)
              			);
                
                result = this.yearFormat.format(now1);
                
              	final float yearTextSize= 10;
              	
              	paint.setTextSize((yearTextSize)*width/templateWidth);

                float yearFormatWidth=paint.measureText(result);
                
                final float yearX=surfaceWidth-yearFormatWidth-8;
                
                drawOutlinedText(result, yearTextSize*width/templateWidth, canvas, (int)yearX, y+boundsmain.height());
 
                // The battery and Wi-Fi row sits one day-number height plus a third of topOffset
                // below the date row.
                final int statusY=(int)(y+(boundsmain.height()+(this.topOffset/3.0f)));
                
                if(this.showBattery){
                paint.setTextSize((7)*width/templateWidth);

                paint.getTextBounds(this.batteryText,0,this.batteryText.length()-1, boundsmain);
                
                 textWidth=paint.measureText(this.batteryText);
                 
                // Battery text is right-aligned with an 8 px margin, using textWidth measured at 7
                // units.
                drawOutlinedText(this.batteryText
                		, (7)*width/templateWidth, canvas, (int)(surfaceWidth-textWidth-8), statusY+boundsmain.height());
                }
                
                if(this.showWifiName){
                	paint.setTextSize((6)*width/templateWidth);

                paint.getTextBounds(this.wifiName,0,this.wifiName.length(), boundsmain);
                
                // Wi-Fi text is left-aligned at x = 8 at 6 template units.
                drawOutlinedText(this.wifiName
                		, (6)*width/templateWidth, canvas, 8, statusY+boundsmain.height());
                }
          
          }else{
            	// Draw analog clock

            	if(this.clockFaceRenderer==null){
            		// The renderer is built on the first analog frame and gets the stored style
            		// and the application context.
            		clockFaceRenderer=new ClockFaceRenderer();
            		this.clockFaceRenderer.setStyle(this.clockIndex);
            		this.clockFaceRenderer.context=this.appContext;
            	}
            	// The clock is a square sized from the shorter canvas side.
            	int w=canvas.getHeight();
            	
            	if(canvas.getHeight()>canvas.getWidth()){
            		w=canvas.getWidth();
            	}
            	
            	final double reduceFactor=0.85;
            	
            	// Shrinks the square to 85%: a 480×800 canvas gives 408 px.
            	w*=reduceFactor;

            	Bitmap bm = this.clockFaceRenderer.render(now1, w, w);
            	
            	// An identity 4x5 color matrix; only its alpha factor is changed below.
            	ColorMatrix m=new ColorMatrix(new float[]{
            			 1,0,0,0,0
            			 ,0,1,0,0,0
            			 ,0,0,1,0,0
            			 ,0,0,0,1,0
            	});
            	
            	// Alpha scale taken from the clock opacity preference
            	m.getArray()[18]=0.01f*this.clockOpacity;
            	
            	// The filter stays on the shared paint until the next frame clears it before the
            	// background is drawn. Element 18 of the 4x5 matrix is the alpha row's alpha
            	// factor: clockOpacity 50 gives 0.5.
            	paint.setColorFilter(new ColorMatrixColorFilter(m));
            	
            	if(canvas.getWidth()<canvas.getHeight()){
            		// Portrait: the top margin equals the side margin plus topOffset; on a 480 px
            		// wide canvas with w = 408 both margins are 36. Landscape: centered vertically
            		// in the space below topOffset.
            		canvas.drawBitmap(bm, (canvas.getWidth()-w)/2, (canvas.getWidth()-w)/2+this.topOffset, paint);
            	}else{
            		canvas.drawBitmap(bm, (canvas.getWidth()-w)/2, ((canvas.getHeight()-w-this.topOffset)/2)+this.topOffset, paint);
            	}
            }
					}

          canvas.restore();
          // Reached only when the frame drew without an exception, so the background bitmap is
          // drawn again on the next frame.
          this.errorMessage = "";
        }
      } catch (Exception e){
      	// The message blocks the background draw until a frame completes and clears it. getMessage
      	// can return null, which the check before the background draw turns back into "".
      	errorMessage =e.getMessage();
      	e.printStackTrace();
      } finally {
        if (canvas != null) {
          // Don't leave the surface in an inconsistent state
          holder.unlockCanvasAndPost(canvas);
        }
      }
      
    // Intentionally reschedule at a fixed interval, regardless of how long we take to
    // draw.
    this.service.handler.removeCallbacks(this.redrawTask);
    // About five frames a second while visible, enough to sample the blink window; when hidden the
    // task is removed and nothing is posted.
    if (this.visible) {
      this.service.handler.postDelayed(this.redrawTask, 200);
    }
  }
  
  @Override
  public final void onCreate(SurfaceHolder surfaceHolder) {
    super.onCreate(surfaceHolder);

    try {
      // RGBA_8888 gives the surface an alpha channel for the translucent text and clock.
      surfaceHolder.setFormat(PixelFormat.RGBA_8888);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // Enable touch events
    setTouchEventsEnabled(true);
  }
  
  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Stops preference callbacks and any pending frame once the engine is gone.
    this.prefs.unregisterOnSharedPreferenceChangeListener(this);
    this.service.handler.removeCallbacks(this.redrawTask);
  }
  
  @Override
  public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
      int yPixelOffset) {
    // Each home-screen scroll step triggers an immediate frame; the offset is stored but plays no
    // part in drawing.
    this.xOffset = xOffset;
    this.redraw();
  }
 
  @Override
  public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Load up the preferences, so we don't have to reload them all the
    // time:
    this.timeUnit = prefs.getString("slideshowwallpaper_Units", "minutes");
    // Interval count paired with the unit above; defaults give one minute.
    this.animationInterval = prefs.getInt("slideshowwallpaper_AnimationInterval", 1);
    
    this.showWifiName=prefs.getBoolean("pref_showWiFiSSID", true);
    this.showOperatorName=prefs.getBoolean("pref_showOperatorName", true);
    this.showBattery=prefs.getBoolean("pref_showBattery", true);
    this.use24Hour = prefs.getBoolean("clockwallpaper_use24h", true);
    this.showSeconds = prefs.getBoolean("clockwallpaper_Showseconds", false);
    
    this.darkFont = prefs.getBoolean("clockwallpaper_useDarkFont", false);
    this.showDots = prefs.getBoolean("clockwallpaper_showDots", false);
    
    this.hideWhenLocked=prefs.getBoolean("hideWhenLocked", true);
    
    this.solidBackground = prefs.getBoolean("clockwallpaper_solidBackground", false);
    this.imageUri = prefs.getString("clockwallpaper_imageURI", "");
    this.showIsoWeek = prefs.getBoolean("clockwallpaper_showIsoWeek", true);
    this.backgroundType = prefs.getString("clockwallpaper_BackGrounds", "slideshow");
    
    this.folderPath=prefs.getString("pref_folders", "");
    
    // Any preference change forces the background to be rebuilt on the next frame.
    this.needsRedraw=true;

    this.analogClock=prefs.getBoolean("pref_AnalogClock",false);
    	
		this.backgroundColor=prefs.getInt("pref_BackgroundColor", 0xFF777777);
		// These defaults apply only when the keys were never saved and replace the field
		// initializers.
		this.textColor=prefs.getInt("pref_TextColor", 0xFF141EEF);
		this.strokeColor=prefs.getInt("pref_StrokeColor", 0xFFBABABA);
		
		this.shadowColor=prefs.getInt("pref_ShadowColor", 0xFF101010);
		// The shadow keeps the chosen RGB but gets full alpha.
		this.shadowColor = Color
				.argb(0xFF, Color.red(this.shadowColor)
						, Color.green(this.shadowColor)
						, Color.blue(this.shadowColor));
		
		this.drawShadow=prefs.getBoolean("pref_DrawShadow", true);
		this.drawOutline=prefs.getBoolean("pref_DrawOutline", false);
		this.outlineSize=prefs.getInt("pref_OutlineSize", 1);
		
		this.textOpacity=prefs.getInt("pref_TextOpacity", 70);
		this.outlineOpacity=prefs.getInt("pref_OutlineOpacity", 100);
		this.clockOpacity=prefs.getInt("pref_ClockOpacity", 100);
		
		this.fontIndex=prefs.getInt("pref_FontIndex", 1);
		// The typeface is reloaded on every preference change, whichever key changed.
		this.typeface=this.fontLoader.loadTypeface(this.fontIndex);

		this.clockIndex=prefs.getInt("pref_ClockIndex", 0);
		// An existing renderer drops its cached bitmaps and takes the new style; if none exists
		// yet, clockIndex is applied when it is created.
		if(clockFaceRenderer!=null){
			clockFaceRenderer.releaseBitmaps();
			clockFaceRenderer.setStyle(this.clockIndex);
		}

    this.needsRedraw=true;
		
		this.firstTimeCaption=prefs.getString("pref_firstTimeCaption", "");
		
		this.customFirstOffset=prefs.getBoolean("pref_CustomOffsetForFirstTime", false);
		this.firstTimeOffset=prefs.getInt("pref_FirstTimeOffset", 0);
		this.negativeFirstOffset=prefs.getBoolean("pref_NegativeOffsetForFirstTime", false);
		
		// The sign comes only from the flag: 3 or −3 with the flag set both become −3.
		if(this.negativeFirstOffset){
			this.firstTimeOffset=Math.abs(this.firstTimeOffset)*-1;
		}
		
		this.showSecondTime=prefs.getBoolean("pref_ShowSecondTime", false);
		this.secondTimeCaption=prefs.getString("pref_secondTimeCaption", "");
		
		this.secondTimeOffset=prefs.getInt("pref_SecondTimeOffset", 0);
		this.negativeSecondOffset=prefs.getBoolean("pref_NegativeOffsetForSecondTime", false);
		
		if(this.negativeSecondOffset){
			this.secondTimeOffset=Math.abs(this.secondTimeOffset)*-1;
		}

		this.showThirdTime=prefs.getBoolean("pref_ShowThirdTime", false);
		this.thirdTimeCaption=prefs.getString("pref_thirdTimeCaption", "");
		
		this.thirdTimeOffset=prefs.getInt("pref_ThirdTimeOffset", 0);
		this.negativeThirdOffset=prefs.getBoolean("pref_NegativeOffsetForThirdTime", false);
		
		if(this.negativeThirdOffset){
			this.thirdTimeOffset=Math.abs(this.thirdTimeOffset)*-1;
		}
  }
  
  @Override
  public final void onSurfaceChanged(SurfaceHolder holder, int format, int width,
  int height) {
    super.onSurfaceChanged(holder, format, width, height);
    	try {
	        holder.setFormat(PixelFormat.RGBA_8888);
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
    
    // Text centering and right alignment use these dimensions rather than the canvas size.
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    
    DisplayMetrics dm=new DisplayMetrics();
    
    WindowManager windowManager=(WindowManager)this.service.getSystemService(Context.WINDOW_SERVICE);
    
    windowManager.getDefaultDisplay().getMetrics(dm);
    
    // Top offset by density: low 19 px, medium 25, high 38, any other density 25.
    int density = dm.densityDpi;
    
    int offset;
    
    switch(density){
    default:
    	offset=25;
    	break;
    case DisplayMetrics.DENSITY_MEDIUM:
    {
    	this.densityIndex=1;
    	offset=25;
    }
    	break;
    case DisplayMetrics.DENSITY_HIGH:
    {
    	this.densityIndex=2;
    	offset=38;
    }
    	break;
    case DisplayMetrics.DENSITY_LOW:
    {
    	this.densityIndex=0;
    	offset=19;
    }
    	break;
    }

    // On API levels from HONEYCOMB through HONEYCOMB_MR2 the offset is dropped to 0.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB&&Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB_MR2){
    	offset=0;
    }
    
    // topOffset shifts the background bitmap, spaces the text lines and positions the analog
    // clock.
    this.topOffset=offset;
    
    this.needsRedraw=true;
    
    // A new size forces a background rebuild and draws at once.
    this.redraw();
    }
  
  @Override
  public final void onSurfaceCreated(SurfaceHolder holder) {
    super.onSurfaceCreated(holder);
      try {
          holder.setFormat(PixelFormat.RGBA_8888);
        } catch (Exception e) {
          e.printStackTrace();
        }
  }
  
  @Override
  public final void onSurfaceDestroyed(SurfaceHolder holder) {
    super.onSurfaceDestroyed(holder);
    // Clearing visible keeps an in-flight redraw from reposting itself on a destroyed surface.
    this.visible = false;
    
    this.service.handler.removeCallbacks(this.redrawTask);
  }
  
  @Override
  public final void onVisibilityChanged(boolean visible) {
    this.visible = visible;
    try {
      if (visible) {
        this.redraw();
      } else {
        this.service.handler.removeCallbacks(this.redrawTask);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Posted in both cases; when hidden this one frame runs with visible false and so does not
    // repost itself.
    this.service.handler.postDelayed(this.redrawTask, 40);
  }

}
