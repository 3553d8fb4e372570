/*
 * Renders a clock wallpaper onto a SurfaceView, one frame per drawFrame call. Each frame locks the
 * surface canvas and decides whether to rebuild the background bitmap through WallpaperGenerator.
 * It then draws that bitmap and either a stacked digital layout (operator name, captions, up to
 * three times, weekday with optional ISO week, large day of month, month, year, battery and wifi)
 * or an analog face from ClockFaceRenderer. Settings live in fields filled by
 * onSharedPreferenceChanged, which the constructor calls once and the preferences object calls on
 * every edit; it also sets needsRedraw so the next frame rebuilds the background. The constructor
 * posts redrawTask to mainActivity.handler, and every drawFrame ends by removing pending copies
 * and posting it again 200 ms later.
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
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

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
 * Registers itself as the preference listener, so every settings edit rereads all fields and
 * forces a background rebuild on the next frame.
 */
final class ClockRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * "minutes" multiplies intervalAmount by 60 and "hours" multiplies it by 3600; any other unit
     * leaves it as seconds. For example, "hours" with 2 gives a threshold of 7200 s.
     */
    private String intervalUnits;
    private int intervalAmount;
    private String folderPath;
    private boolean showWifiSsid;
    private boolean showOperatorName;
    private boolean showBattery;
    private boolean use24Hour;
    private boolean showSeconds;
    private boolean useDarkFont;
    private boolean showDots;
    private boolean hideWhenLocked;
    private boolean solidBackground;
    private String imageUri;
    private boolean showIsoWeek;
    /**
     * "gray" and "oneimage" select drawFrame's single-image branch, and "gray" also makes the
     * generator ignore the custom image; any other value, such as the default "slideshow",
     * rebuilds the background every interval.
     */
    private String backgroundMode;
    private boolean analogClock;
    private int clockIndex;
    private int backgroundColor;
    private int textColor;
    private int strokeColor;
    private int shadowColor;
    private boolean drawShadow;
    private boolean drawOutline;
    private int outlineSize;
    /**
     * Opacities are percentages. drawOutlinedText turns them into 0..255 alpha, and clockOpacity
     * becomes a 0..1 alpha multiplier in the analog color matrix.
     */
    private int textOpacity;
    private int outlineOpacity;
    private int clockOpacity;
    private int fontIndex;
    private String firstCaption;
    private boolean useFirstOffset;
    /**
     * Offsets are in hours. They are made negative when the matching Negative flag is set and are
     * added to the UTC-based instant in drawFrame.
     */
    private int firstOffsetHours;
    private boolean firstOffsetNegative;
    private boolean showSecondTime;
    private String secondCaption;
    private int secondOffsetHours;
    private boolean secondOffsetNegative;
    private boolean showThirdTime;
    private String thirdCaption;
    private int thirdOffsetHours;
    private boolean thirdOffsetNegative;
    final MainActivity mainActivity;

    /**
     * Recomputed at the start of every frame from the external storage state; storageReadable
     * chooses between fillWallpapers and addSingleWallpaper.
     */
    boolean storageReadable = false;
    boolean storageWritable = false;

    /**
     * Timestamp in ms of the last background rebuild. It starts at 0, so the first frame always
     * passes the interval check, and it uses the first-offset time when useFirstOffset is set.
     */
    private long lastDrawTime;
    private long seedTime;
    private Random random = new Random();
    /**
     * Handed to each WallpaperGenerator to fill; index 0 holds the background Bitmap that
     * drawFrame paints.
     */
    private ArrayList images;
    int imageCount;
    /**
     * Copied from the generator's usingFallback. In gray/oneimage mode a timed rebuild happens
     * only while this is true.
     */
    private boolean backgroundIsFallback;
    private final Runnable redrawTask;
    private String layoutMode;
    private String imageMode;
    SimpleDateFormat format24;
    SimpleDateFormat format12;
    SimpleDateFormat format24Spaced;
    SimpleDateFormat format12Spaced;

    private int canvasHeight;
    private int canvasWidth;

    SimpleDateFormat dayOfMonthFormat;
    SimpleDateFormat yearFormat;
    SimpleDateFormat dateFormat;
    /**
     * Status strings are re-read only when the refresh interval has elapsed, not on every frame.
     */
    private String wifiText = "";
    private String operatorName = "";
    private String batteryText = "";
    private boolean clockStarted;
    private Typeface typeface;
    private boolean keyguardLocked;
    private Bitmap cachedBitmap;
    private float lastWidth;
    private float lastHeight;
    /**
     * Drawn at (100,100) instead of the background when there is no bitmap at index 0 or the
     * previous frame ended in an exception.
     */
    private String noImagesText;
    /**
     * Set by every preference change and cleared only after a rebuild that reached fillWallpapers,
     * or after the empty-list fallback. While it stays true, every frame retries the rebuild.
     */
    private boolean needsRedraw;
    /**
     * Created lazily on the first analog frame; onSharedPreferenceChanged restyles it once it
     * exists.
     */
    private ClockFaceRenderer clockFaceRenderer;
    /**
     * Shared by the background and analog drawing; drawFrame resets its color, filter and size at
     * the start of each frame.
     */
    private final Paint textPaint;
    private SurfaceView surfaceView;

    private SharedPreferences preferences;
    private Context context;
    /**
     * Used as the bitmap's vertical offset, as the generator's bottomOffset and as the spacing
     * unit between text rows.
     */
    private int lineSpacing;
    private FontLoader fontProvider;
    private String pendingText;
    SimpleDateFormat format24WithSeconds;
    SimpleDateFormat format24WithSecondsSpaced;
    SimpleDateFormat format12WithSeconds;
    SimpleDateFormat format12WithSecondsSpaced;
    /**
     * Holds the message of the last exception caught in drawFrame; it is cleared only when a frame
     * completes.
     */
    private String errorMessage;


    /**
     * Picks one of eight formats from showSeconds, use24Hour and the blinking-dots flag.
     */
    private String formatTime(Date d) {
        // Milliseconds within the current second, for example 500 for 12:34:56.500.
        long millis = d.getTime() % 1000;

        // With showDots, separators become spaces from 150 to 850 ms of each second, so colons
        // show only near second boundaries. For example, 12:34:56.500 prints "12 34 56" and
        // 12:34:56.900 prints "12:34:56".
        boolean overlaySpace = (millis <= 850 && millis >= 150) && showDots;


        if (showSeconds) {
            if (overlaySpace) {
                return use24Hour ? format24WithSecondsSpaced.format(d)
                        : format12WithSecondsSpaced.format(d);
            }
            return use24Hour ? format24WithSeconds.format(d)
                    : format12WithSeconds.format(d);
        } else {
            if (overlaySpace) {
                return use24Hour ? format24Spaced.format(d)
                        : format12Spaced.format(d);
            }
            return use24Hour ? format24.format(d)
                    : format12.format(d);
        }
    }

    /** Draws the clock wallpaper onto the given surface and schedules periodic redraws. */
    ClockRenderer(MainActivity mainActivity,
                         Context context,
                         SurfaceView surfaceView) {
        // Formats are built once and reused every frame; they use the default locale and time
        // zone, and "a" appends the AM/PM marker.
        redrawTask = new RedrawTask(this);
        this.format24WithSeconds = new SimpleDateFormat("HH:mm:ss");
        this.format24WithSecondsSpaced = new SimpleDateFormat("HH mm ss");
        this.format24 = new SimpleDateFormat("HH:mm");
        this.format24Spaced = new SimpleDateFormat("HH mm");
        this.format12WithSeconds = new SimpleDateFormat("hh:mm:ss a");
        this.format12WithSecondsSpaced = new SimpleDateFormat("hh mm ss a");
        this.format12 = new SimpleDateFormat("hh:mm a");
        this.format12Spaced = new SimpleDateFormat("hh mm a");
        this.dateFormat = new SimpleDateFormat("dd MMM yyyy");
        this.dayOfMonthFormat = new SimpleDateFormat("dd");
        this.yearFormat = new SimpleDateFormat("yyyy");
        this.surfaceView = surfaceView;
        this.mainActivity = mainActivity;
        this.textPaint = new Paint();
        this.lastWidth = -1;
        this.lastHeight = -1;
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        this.fontProvider = null;
        this.typeface = null;
        this.pendingText = "";
        this.cachedBitmap = null;
        this.context = null;
        this.images = null;
        this.errorMessage = "";
        this.imageCount = 1;
        // Most of these defaults are overwritten by the onSharedPreferenceChanged call at the end
        // of the constructor. Fields it doesn't read, such as imageCount, imageMode, lineSpacing
        // and noImagesText, keep them.
        this.use24Hour = false;
        this.showSeconds = false;
        this.useDarkFont = false;
        this.showDots = false;
        this.clockStarted = false;
        this.solidBackground = true;
        this.showIsoWeek = false;
        this.showOperatorName = true;
        this.showWifiSsid = true;
        this.showBattery = true;
        this.hideWhenLocked = true;
        this.needsRedraw = true;
        this.imageUri = "";
        this.backgroundMode = "gray";
        this.layoutMode = "one";
        this.imageMode = "one";
        this.lineSpacing = 0;
        this.keyguardLocked = false;
        this.backgroundIsFallback = false;
        this.noImagesText = "no images found";
        this.clockFaceRenderer = null;
        this.operatorName = "";
        this.wifiText = "";
        this.batteryText = "";
        this.folderPath = "";
        this.firstCaption = "";
        this.useFirstOffset = false;
        this.firstOffsetHours = 0;
        this.firstOffsetNegative = false;
        this.showSecondTime = false;
        this.secondCaption = "";
        this.secondOffsetHours = 0;
        this.secondOffsetNegative = false;
        this.showThirdTime = false;
        this.thirdCaption = "";
        this.thirdOffsetHours = 0;
        this.thirdOffsetNegative = false;
        this.analogClock = false;
        this.fontIndex = 0;
        // Colors are ARGB ints; for example, 0xb4141414 has alpha 0xb4.
        this.backgroundColor = 0xff777777;
        this.textColor = 0xb4141414;
        this.strokeColor = 0xb4141414;
        this.shadowColor = 0xff101010;
        this.outlineOpacity = 100;
        this.textOpacity = 50;
        this.clockOpacity = 100;
        this.drawShadow = false;
        this.drawOutline = false;
        this.outlineSize = 1;
        this.typeface = null;
        this.clockIndex = 0;

        this.surfaceView = surfaceView;
        this.context = context;
        // Must be created before the listener call below, because onSharedPreferenceChanged
        // immediately replaces typeface through fontProvider.loadTypeface.
        fontProvider = new FontLoader(context);
        typeface =
                Typeface.create(Typeface.MONOSPACE,
                        Typeface.BOLD);
        Paint p = textPaint;


        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        // Seeds random with the elapsed realtime at construction.
        seedTime = SystemClock.elapsedRealtime();
        random.setSeed(seedTime);
        lastDrawTime = 0L;
        // All settings come from this private preferences file, which the listener below keeps in
        // sync.
        preferences = mainActivity.getSharedPreferences("makarovsoftwarefsclockwallpapersettings", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // A null key works because the listener ignores the key and rereads every setting, which
        // loads the initial state.
        onSharedPreferenceChanged(preferences, null);
        // Schedules the first frame 200 ms after construction.
        mainActivity.handler.postDelayed(redrawTask, 200L);
    }

    /**
     * Clears the previous list before replacing it with a new empty list of capacity n. Afterwards
     * images is never null, and the caller lets a WallpaperGenerator fill it.
     */
    private void resetImageList(int n) {
        if (images != null) {
            images.clear();
        }
        images = new ArrayList(n);
    }

    /**
     * Draws one frame: status refresh, background rebuild decision, background paint, then the
     * digital or analog clock. It always reschedules itself, even when the canvas is unavailable
     * or drawing throws.
     */
    final void drawFrame() {
        SurfaceHolder holder = surfaceView.getHolder();
        // Requests a 32-bit surface with alpha before every lock, so the bitmap and translucent
        // text keep their full color depth.
        holder.setFormat(PixelFormat.RGBA_8888);
        Canvas canvas = null;
        try {
            // lockCanvas returns null while the surface isn't ready; the frame is then skipped but
            // still rescheduled below.
            canvas = holder.lockCanvas();
            if (canvas != null) {
                // Cached for drawOutlinedText's portrait check and for centering text
                // horizontally.
                canvasWidth = canvas.getWidth();
                canvasHeight = canvas.getHeight();
                // Mounted means read and write, mounted read-only means read only, and any other
                // state means neither.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    storageWritable = true;
                    storageReadable = true;
                } else {
                    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        storageReadable = true;
                        storageWritable = false;
                    } else {
                        storageWritable = false;
                        storageReadable = false;
                    }
                }
                Date now = new Date();
                long nowMs = now.getTime();
                // Offset of the default zone, including daylight saving, at this instant.
                int tzOffset = TimeZone.getDefault().getOffset(now.getTime());
                // Subtracting the local offset and adding N hours makes the local-zone formatter
                // show UTC+N. For example, at 14:00 in UTC+2, an offset of 5 gives 14:00 − 2h + 5h
                // = 17:00. The product is int arithmetic, which holds for offsets up to about ±596
                // hours.
                long secondMs = nowMs - tzOffset + secondOffsetHours * 60 * 60 * 1000;
                long thirdMs = nowMs - tzOffset + thirdOffsetHours * 60 * 60 * 1000;
                Date secondDate = new Date(secondMs);
                Date thirdDate = new Date(thirdMs);
                // With a custom first offset, now itself is shifted, which moves the date lines
                // and also the interval comparison against lastDrawTime.
                if (useFirstOffset) {
                    now = new Date(nowMs - tzOffset + firstOffsetHours * 60 * 60 * 1000);
                }
                long nowValue = now.getTime();
                // Whole seconds since the last background rebuild.
                long delta = (nowValue - lastDrawTime) / 1000L;
                // Refresh interval in seconds: "minutes" multiplies by 60, "hours" by 3600; with
                // units "minutes" and amount 1 the threshold is 60. lastDrawTime starts at 0, so
                // the first frame always exceeds it.
                int seconds = intervalAmount * (intervalUnits.equals("minutes") ? 60 : 1);
                long threshold = seconds * (intervalUnits.equals("hours") ? 3600 : 1);

                KeyguardManager km = (KeyguardManager) mainActivity.getSystemService(Context.KEYGUARD_SERVICE);
                // Read on every frame, so hiding the clock follows the lock state without waiting
                // for the interval.
                keyguardLocked = (km != null) && km.inKeyguardRestrictedInputMode();
                // Each status source sits in its own try, so a failing service leaves that string
                // unchanged without blocking the others. In gray/oneimage mode lastDrawTime
                // advances only when that branch rebuilds, so once the interval has passed these
                // are re-read on each frame until then.
                if (delta >= threshold) {
                    try {
                        TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                        String op = tm.getNetworkOperatorName();
                        operatorName = op == null ? "" : op;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        WifiManager wm = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE);
                        String ssid = wm.getConnectionInfo().getSSID();
                        wifiText = "wifi:" + (ssid == null ? "" : ssid);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // Uses the battery level kept by mainActivity; this only formats it, for
                        // example "bat:57%".
                        batteryText = "bat:" + mainActivity.batteryLevel + "%";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Guarantees a non-null list before the isEmpty and get(0) checks below.
                if (images == null) {
                    resetImageList(1);
                }

                // With unreadable storage and no bitmap yet, it builds a single generated
                // wallpaper without touching lastDrawTime or needsRedraw.
                if (!storageReadable && (images.isEmpty() || images.get(0) == null)) {
                    imageMode = "one";
                    imageCount = 1;
                    resetImageList(imageCount);
                    WallpaperGenerator gen = new WallpaperGenerator(context, images, imageCount);
                    gen.bucketIds = folderPath;
                    gen.bottomOffset = lineSpacing;
                    gen.singleImageMode = true;
                    gen.ignoreCustomImage = backgroundMode.equals("gray");
                    gen.customImageUri = imageUri;
                    gen.backgroundColor = backgroundColor;
                    gen.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), imageMode);
                } else if (backgroundMode.equals("oneimage") || backgroundMode.equals("gray")) {
                    // Reads as (interval elapsed AND backgroundIsFallback) OR needsRedraw. In these
                    // modes, a timed reload happens only while the last generator reported
                    // usingFallback.
                    if ((nowValue - lastDrawTime) / 1000L >= threshold && backgroundIsFallback || needsRedraw) {
                        // Rebuilds a single background; it runs on a preference change or when the
                        // timed reload applies to a fallback image.
                        imageMode = "one";
                        imageCount = 1;
                        resetImageList(imageCount);
                        WallpaperGenerator gen = new WallpaperGenerator(context, images, imageCount);
                        gen.bucketIds = folderPath;
                        gen.bottomOffset = lineSpacing;
                        gen.singleImageMode = true;
                        gen.ignoreCustomImage = backgroundMode.equals("gray");
                        gen.backgroundColor = backgroundColor;
                        gen.customImageUri = imageUri;
                        // needsRedraw is cleared only after a fillWallpapers attempt. When storage
                        // is unreadable it stays true, so each frame retries until storage becomes
                        // readable.
                        if (storageReadable) {
                            gen.fillWallpapers(canvas.getWidth(), canvas.getHeight(), imageMode);
                            needsRedraw = false;
                            backgroundIsFallback = gen.usingFallback;
                        } else {
                            gen.bucketIds = folderPath;
                            gen.bottomOffset = lineSpacing;
                            gen.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), imageMode);
                        }
                        // If fillWallpapers produced nothing, a generated single wallpaper fills
                        // the slot so index 0 exists.
                        if (images.size() == 0) {
                            gen.bucketIds = folderPath;
                            gen.bottomOffset = lineSpacing;
                            gen.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), imageMode);
                        }
                        lastDrawTime = nowValue;
                    }
                } else if ((nowValue - lastDrawTime) / 1000L >= threshold || needsRedraw) {
                    imageMode = "one";
                    imageCount = 1;
                    resetImageList(imageCount);
                    WallpaperGenerator gen = new WallpaperGenerator(context, images, imageCount);
                    gen.bucketIds = folderPath;
                    gen.bottomOffset = lineSpacing;
                    gen.singleImageMode = false;
                    gen.ignoreCustomImage = backgroundMode.equals("gray");
                    gen.backgroundColor = backgroundColor;
                    gen.customImageUri = imageUri;
                    if (storageReadable) {
                        gen.fillWallpapers(canvas.getWidth(), canvas.getHeight(), imageMode);
                        needsRedraw = false;
                        backgroundIsFallback = gen.usingFallback;
                    }
                    lastDrawTime = nowValue;
                }

                // Last resort for an empty list: it generates a plain wallpaper ignoring the
                // custom image. backgroundIsFallback takes usingFallback as it stands before
                // addSingleWallpaper runs.
                if (images.size() == 0) {
                    WallpaperGenerator gen = new WallpaperGenerator(context, images, imageCount);
                    gen.bucketIds = folderPath;
                    gen.bottomOffset = lineSpacing;
                    gen.singleImageMode = true;
                    gen.ignoreCustomImage = true;
                    gen.backgroundColor = backgroundColor;
                    gen.customImageUri = imageUri;
                    needsRedraw = false;
                    backgroundIsFallback = gen.usingFallback;
                    gen.addSingleWallpaper(canvas.getWidth(), canvas.getHeight(), imageMode);
                }

                // Paired with the restore at the end of the frame, so canvas state changes don't
                // leak into later frames.
                canvas.save();
                // Clears the previous frame before the background bitmap is drawn.
                canvas.drawColor(Color.BLACK);

                // Resets the shared paint, since the analog branch leaves a color filter on it.
                Paint p = textPaint;
                p.setColor(Color.WHITE);
                p.setColorFilter(null);
                p.setAntiAlias(true);
                p.setTextSize(15.0f);
                p.setTypeface(typeface);
                // Any exception caught at the end of drawFrame stores its message in errorMessage.
                // Until a frame completes and clears it, noImagesText is drawn in place of the
                // bitmap.
                String err = errorMessage == null ? "" : errorMessage;

                if (images == null) {
                    resetImageList(1);
                }
                // If the list is still empty, get(0) throws. The catch stores the message, and the
                // next frame draws noImagesText.
                if (imageMode.equals("one") && images != null) {
                    if (images.get(0) != null && err.length() == 0) {
                        canvas.drawBitmap((Bitmap) images.get(0), 0.0f, lineSpacing, p);
                    } else {
                        canvas.drawText(noImagesText, 100.0f, 100.0f, p);
                    }
                }
                // While locked with hideWhenLocked, only the background is shown.
                if (keyguardLocked && hideWhenLocked) {
                    // skipping drawing clock details
                } else if (!analogClock) {
                    p.setTextSize(20.0f);
                    // Displayed times use the blinking separators; timeStrFull always has colons
                    // and is only used for bounds.
                    String timeStr = formatTime(now);
                    String time2Str = formatTime(secondDate);
                    String time3Str = formatTime(thirdDate);
                    String timeStrFull = showSeconds
                            ? (use24Hour ? format24WithSeconds.format(now) : format12WithSeconds.format(now))
                            : (use24Hour ? format24.format(now) : format12.format(now));
                    Rect tmpBounds = new Rect();
                    Rect captionBounds = new Rect();
                    // Both widths are measured at size 20. Text width scales linearly with size,
                    // so size k·w/refTextWidth makes an "00:00:00"-wide string k/20 of the canvas
                    // width. For example, at w=1080 and refTextWidth=120, captions get size
                    // 8·1080/120 = 72.
                    float timeWidthFull = p.measureText(timeStr);
                    float refTextWidth = p.measureText("00:00:00");
                    float w = canvas.getWidth();
                    float h = canvas.getHeight();
                    p.setTextSize(20.0f * w / refTextWidth);
                    // Layout starts 15% down the canvas plus 1.2 line spacings, for example 288 px
                    // on a 1920 px tall canvas with zero spacing.
                    int yCursor = (int) (h * 0.15f + lineSpacing * 1.2f);
                    // Sizes the time so its string spans the full canvas width. For example, a 60
                    // px width at size 20 on a 1080 px canvas gives size 360.
                    float timeTextSize = (20.0f * w) / timeWidthFull;
                    p.setTextSize(timeTextSize);
                    p.getTextBounds(timeStrFull, 0, timeStrFull.length() - 1, tmpBounds);
                    // Centered caption: x = (canvasWidth − measured width) / 2, with the baseline
                    // at the cursor plus the text height.
                    if (showOperatorName && operatorName.length() > 0) {
                        if (operatorName.length() == 0) {
                            operatorName = " ";
                        }
                        p.setTextSize(8.0f * w / refTextWidth);
                        p.getTextBounds(operatorName, 0, operatorName.length() - 1, captionBounds);
                        float measured = p.measureText(operatorName);
                        drawOutlinedText(operatorName, 8.0f * w / refTextWidth, canvas, (int) ((canvasWidth - measured) / 2.0f), yCursor + captionBounds.height());
                    }
                    if (firstCaption.length() != 0) {
                        // Each row advances the cursor by the previous row's bounds height plus
                        // lineSpacing / 2.5.
                        yCursor = (int) (yCursor + (captionBounds.height() + lineSpacing / 2.5f));
                        p.setTextSize(8.0f * w / refTextWidth);
                        p.getTextBounds(firstCaption, 0, firstCaption.length() - 1, captionBounds);
                        float measured = p.measureText(firstCaption);
                        drawOutlinedText(firstCaption, 8.0f * w / refTextWidth, canvas, (int) ((canvasWidth - measured) / 2.0f), yCursor + captionBounds.height());
                    }
                    // If neither the operator name nor the first caption was drawn, captionBounds
                    // is still empty. The cursor then advances only by lineSpacing / 2.5.
                    yCursor = (int) (yCursor + (captionBounds.height() + lineSpacing / 2.5f));
                    timeTextSize = (20.0f * w) / timeWidthFull;
                    p.setTextSize(timeTextSize);
                    p.getTextBounds(timeStr, 0, timeStr.length() - 1, tmpBounds);
                    float measured = p.measureText(timeStr);
                    // The main time is drawn centered; tmpBounds now holds its height for the next
                    // row's advance.
                    drawOutlinedText(timeStr, 20.0f * w / timeWidthFull, canvas, (int) ((canvasWidth - measured) / 2.0f), yCursor + tmpBounds.height());
                    // Optional second zone: an optional caption row, then a time row at the same
                    // size as the main time.
                    if (showSecondTime) {
                        if (secondCaption.length() != 0) {
                            yCursor = (int) (yCursor + (tmpBounds.height() + lineSpacing / 2.5f));
                            p.setTextSize(8.0f * w / refTextWidth);
                            p.getTextBounds(secondCaption, 0, secondCaption.length() - 1, tmpBounds);
                            measured = p.measureText(secondCaption);
                            drawOutlinedText(secondCaption, 8.0f * w / refTextWidth, canvas, (int) ((canvasWidth - measured) / 2.0f), yCursor + tmpBounds.height());
                        }
                        yCursor = (int) (yCursor + (tmpBounds.height() + lineSpacing / 2.5f));
                        p.setTextSize(20.0f * w / timeWidthFull);
                        p.getTextBounds(time2Str, 0, time2Str.length() - 1, tmpBounds);
                        measured = p.measureText(time2Str);
                        drawOutlinedText(time2Str, 20.0f * w / timeWidthFull, canvas, (int) ((canvasWidth - measured) / 2.0f), yCursor + tmpBounds.height());
                    }
                    // Third zone follows the same pattern, continuing from whatever row was drawn
                    // last.
                    if (showThirdTime) {
                        if (thirdCaption.length() != 0) {
                            yCursor = (int) (yCursor + (tmpBounds.height() + lineSpacing / 2.5f));
                            p.setTextSize(8.0f * w / refTextWidth);
                            p.getTextBounds(thirdCaption, 0, thirdCaption.length() - 1, tmpBounds);
                            measured = p.measureText(thirdCaption);
                            drawOutlinedText(thirdCaption, 8.0f * w / refTextWidth, canvas, (int) ((canvasWidth - measured) / 2.0f), yCursor + tmpBounds.height());
                        }
                        yCursor = (int) (yCursor + (tmpBounds.height() + lineSpacing / 2.5f));
                        p.setTextSize(20.0f * w / timeWidthFull);
                        p.getTextBounds(time3Str, 0, time3Str.length() - 1, tmpBounds);
                        measured = p.measureText(time3Str);
                        drawOutlinedText(time3Str, 20.0f * w / timeWidthFull, canvas, (int) ((canvasWidth - measured) / 2.0f), yCursor + tmpBounds.height());
                    }
                    // Weekday and month come from localized string resources, read through a
                    // calendar in the default zone.
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTime(now);
                    gc.setFirstDayOfWeek(Calendar.SUNDAY);
                    String dayOfWeek = "";
                    switch (gc.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            dayOfWeek = mainActivity.getString(R.string.Sunday);
                            break;
                        case Calendar.MONDAY:
                            dayOfWeek = mainActivity.getString(R.string.Monday);
                            break;
                        case Calendar.TUESDAY:
                            dayOfWeek = mainActivity.getString(R.string.Tuesday);
                            break;
                        case Calendar.WEDNESDAY:
                            dayOfWeek = mainActivity.getString(R.string.Wednesday);
                            break;
                        case Calendar.THURSDAY:
                            dayOfWeek = mainActivity.getString(R.string.Thursday);
                            break;
                        case Calendar.FRIDAY:
                            dayOfWeek = mainActivity.getString(R.string.Friday);
                            break;
                        case Calendar.SATURDAY:
                            dayOfWeek = mainActivity.getString(R.string.Saturday);
                            break;
                    }
                    gc.setMinimalDaysInFirstWeek(4);
                    gc.setFirstDayOfWeek(Calendar.MONDAY);
                    // Time.getWeekNumber gives the ISO 8601 week for these millis.
                    Time isoWeekTime = new Time();
                    isoWeekTime.set(gc.getTimeInMillis());
                    if (showIsoWeek) {
                        dayOfWeek = dayOfWeek + ", W" + isoWeekTime.getWeekNumber();
                    }
                    yCursor = (int) (yCursor + (tmpBounds.height() + lineSpacing / 2.5f));
                    float localScale = 12.0f * w / refTextWidth;
                    p.setTextSize(localScale);
                    // Shrink the weekday line if it would not fit the screen width
                    float dayRefWidth;
                    // If the weekday at caption size is wider than the canvas, it is re-measured
                    // at size 12 and that width becomes the reference. Size 10·w/dayRefWidth then
                    // makes it 10/12 of the width, about 83%.
                    if (p.measureText(dayOfWeek) > w) {
                        p.setTextSize(12.0f);
                        dayRefWidth = p.measureText(dayOfWeek);
                    } else {
                        dayRefWidth = refTextWidth;
                    }
                    p.setTextSize(10.0f * w / dayRefWidth);
                    p.getTextBounds(dayOfWeek, 0, dayOfWeek.length() - 1, tmpBounds);
                    float dowWidth = p.measureText(dayOfWeek);
                    drawOutlinedText(dayOfWeek, 10.0f * w / dayRefWidth, canvas, (int) ((canvasWidth - dowWidth) / 2.0f), yCursor + tmpBounds.height());
                    String dayOfMonth = dayOfMonthFormat.format(now);
                    // Baseline for the large date block sits below the weekday row by 1.2 times
                    // its height plus half a line spacing.
                    int bigDateBaseline = (int) (yCursor + (tmpBounds.height() * 1.2f + lineSpacing / 2.0f));
                    p.setTextSize(26.0f * w / refTextWidth);
                    p.getTextBounds(dayOfMonth, 0, dayOfMonth.length() - 1, tmpBounds);
                    int dayOfMonthX = 8;
                    // Day of month is drawn at 2.6 times the caption reference, left-aligned 8 px
                    // from the edge.
                    drawOutlinedText(dayOfMonth, 26.0f * w / refTextWidth, canvas, dayOfMonthX, bigDateBaseline + tmpBounds.height());
                    GregorianCalendar monthCalendar = new GregorianCalendar();
                    monthCalendar.setTime(now);
                    monthCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
                    String monthName = "";
                    switch (monthCalendar.get(Calendar.MONTH)) {
                        case Calendar.JANUARY:
                            monthName = mainActivity.getString(R.string.January);
                            break;
                        case Calendar.FEBRUARY:
                            monthName = mainActivity.getString(R.string.February);
                            break;
                        case Calendar.MARCH:
                            monthName = mainActivity.getString(R.string.March);
                            break;
                        case Calendar.APRIL:
                            monthName = mainActivity.getString(R.string.April);
                            break;
                        case Calendar.MAY:
                            monthName = mainActivity.getString(R.string.May);
                            break;
                        case Calendar.JUNE:
                            monthName = mainActivity.getString(R.string.June);
                            break;
                        case Calendar.JULY:
                            monthName = mainActivity.getString(R.string.July);
                            break;
                        case Calendar.AUGUST:
                            monthName = mainActivity.getString(R.string.August);
                            break;
                        case Calendar.SEPTEMBER:
                            monthName = mainActivity.getString(R.string.September);
                            break;
                        case Calendar.OCTOBER:
                            monthName = mainActivity.getString(R.string.October);
                            break;
                        case Calendar.NOVEMBER:
                            monthName = mainActivity.getString(R.string.November);
                            break;
                        case Calendar.DECEMBER:
                            monthName = mainActivity.getString(R.string.December);
                            break;
                        default:
                            monthName = "?month?";
                            break;
                    }
                    // Month is right-aligned 8 px from the edge. tmpBounds still holds the
                    // day-of-month bounds, so the month sits near its vertical middle.
                    p.setTextSize(10.0f * w / refTextWidth);
                    float monthWidth = p.measureText(monthName);
                    drawOutlinedText(monthName, 10.0f * w / refTextWidth, canvas, (int) (canvasWidth - monthWidth - 8.0f), bigDateBaseline + (int) (tmpBounds.height() / 2.3f));
                    String yearText = yearFormat.format(now);
                    p.setTextSize(10.0f * w / refTextWidth);
                    float yearWidth = p.measureText(yearText);
                    // Year is right-aligned, with its baseline level with the bottom of the day of
                    // month.
                    drawOutlinedText(yearText, 10.0f * w / refTextWidth, canvas, (int) (canvasWidth - yearWidth - 8.0f), bigDateBaseline + tmpBounds.height());
                    // Status rows go one day-of-month height plus a third of the spacing below the
                    // large date block.
                    int smallDateBaseline = (int) (bigDateBaseline + (tmpBounds.height() + lineSpacing / 3.0f));
                    if (showBattery) {
                        p.setTextSize((7.0f * w) / refTextWidth);
                        p.getTextBounds(batteryText, 0, batteryText.length() - 1, tmpBounds);
                        float batteryWidth = p.measureText(batteryText);
                        drawOutlinedText(batteryText, 7.0f * w / refTextWidth, canvas, (int) (canvasWidth - batteryWidth - 8.0f), smallDateBaseline + tmpBounds.height());
                    }
                    // Wifi text is left-aligned under the day of month; unlike the other rows, its
                    // bounds cover the whole string.
                    if (showWifiSsid) {
                        p.setTextSize(6.0f * w / refTextWidth);
                        p.getTextBounds(wifiText, 0, wifiText.length(), tmpBounds);
                        drawOutlinedText(wifiText, 6.0f * w / refTextWidth, canvas, dayOfMonthX, smallDateBaseline + tmpBounds.height());
                    }
                } else {
                    // The renderer is created once with the current style; later style changes go
                    // through onSharedPreferenceChanged.
                    if (clockFaceRenderer == null) {
                        clockFaceRenderer = new ClockFaceRenderer();
                        clockFaceRenderer.setStyle(clockIndex);
                        clockFaceRenderer.context = context;
                    }
                    int clockSize = canvas.getHeight();
                    if (clockSize > canvas.getWidth()) {
                        clockSize = canvas.getWidth();
                    }
                    // The face is 85% of the shorter side, for example 918 px on a 1080×1920
                    // canvas.
                    clockSize = (int) (clockSize * 0.85);

                    Bitmap clockBmp =
                            clockFaceRenderer.render(now, clockSize, clockSize);
                    // Identity 4×5 color matrix in row-major order; index 18 is the alpha-to-alpha
                    // factor.
                    ColorMatrix cm =
                            new ColorMatrix(new float[]{1f, 0f, 0f, 0f,
                                    0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f,
                                    0f, 0f, 0f, 1f, 0f});
                    // getArray exposes the matrix's own array, so this scales the bitmap's alpha:
                    // 100 gives 1.0 and 50 gives 0.5.
                    cm.getArray()[18] = 0.01f * clockOpacity;
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    // Portrait: centered horizontally, with a top margin equal to the side margin
                    // plus lineSpacing. Landscape: centered in the height left below lineSpacing.
                    if (canvas.getWidth() < canvas.getHeight()) {
                        int margin = (canvas.getWidth() - clockSize) / 2;

                        canvas.drawBitmap(clockBmp, margin, margin + lineSpacing, p);
                    } else {
                        canvas.drawBitmap(clockBmp, (canvas.getWidth() - clockSize) / 2, (canvas.getHeight() - clockSize - lineSpacing) / 2 + lineSpacing, p);
                    }
                }

                canvas.restore();
                // Reached only when the whole frame drew without an exception, so the next frame
                // shows the background again.
                errorMessage = "";
            }
        } catch (Exception e) {
            // The message may be null; the err line above maps that to empty, so the background is
            // still drawn.
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        finally {
            if (canvas != null) {
                // Posting in finally releases a locked canvas even after an exception.
                holder.unlockCanvasAndPost(canvas);
            }
        }
        // Removing first keeps at most one pending redraw, so the cadence stays at one frame per
        // 200 ms however often drawFrame is called.
        mainActivity.handler.removeCallbacks(redrawTask);
        mainActivity.handler.postDelayed(redrawTask, 200L);
    }

    /**
     * Draws text at (x, y) with the user's fill color, opacity and optional shadow, then strokes
     * the outline over the fill when enabled. Both paints use the current typeface.
     */
    private void drawOutlinedText(String text, float fontSize, Canvas canvas, int x, int y) {
        Paint outline = new Paint();
        // Percent to alpha: 100 gives 255 and 70 gives (int)178.5 = 178. setAlpha then overrides
        // the color's own alpha.
        int outlineAlpha = (int) ((outlineOpacity / 100.0f) * 255);
        outline.setColor(strokeColor);
        outline.setAlpha(outlineAlpha);
        outline.setAntiAlias(true);
        outline.setTextSize(fontSize);
        outline.setTypeface(typeface);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(outlineSize);

        Paint fillPaint = new Paint();
        int fillAlpha = (int) ((textOpacity / 100.0f) * 255);
        fillPaint.setColor(textColor);
        fillPaint.setAlpha(fillAlpha);
        fillPaint.setAntiAlias(true);
        if (drawShadow) {
            fillPaint.setShadowLayer(3.0f, 2.0f, 2.0f, shadowColor);
        }
        fillPaint.setTextSize(fontSize);
        fillPaint.setTypeface(typeface);

        // In portrait, shift the text down by 75px
        int yOffset = (canvasWidth >= canvasHeight) ? 0 : 75;

        // Fill is drawn first so the optional stroke lands on top of it.
        canvas.drawText(text, x, y + yOffset, fillPaint);
        if (drawOutline) {
            canvas.drawText(text, x, y + yOffset, outline);
        }
    }

    /**
     * SharedPreferences change listener
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The defaults give a 60-second refresh interval.
        intervalUnits =
                prefs.getString("slideshowwallpaper_Units", "minutes");
        intervalAmount =
                prefs.getInt("slideshowwallpaper_AnimationInterval", 1);
        showWifiSsid = prefs.getBoolean("pref_showWiFiSSID", true);
        showOperatorName = prefs.getBoolean("pref_showOperatorName", true);
        showBattery = prefs.getBoolean("pref_showBattery", true);
        use24Hour = prefs.getBoolean("clockwallpaper_use24h", true);
        showSeconds = prefs.getBoolean("clockwallpaper_Showseconds", false);
        useDarkFont = prefs.getBoolean("clockwallpaper_useDarkFont", false);
        showDots = prefs.getBoolean("clockwallpaper_showDots", false);
        hideWhenLocked = prefs.getBoolean("hideWhenLocked", true);
        solidBackground = prefs.getBoolean("clockwallpaper_solidBackground", false);
        imageUri = prefs.getString("clockwallpaper_imageURI", "");
        showIsoWeek = prefs.getBoolean("clockwallpaper_showIsoWeek", true);
        backgroundMode = prefs.getString("clockwallpaper_BackGrounds", "slideshow");
        folderPath = prefs.getString("pref_folders", "");
        needsRedraw = true;
        this.analogClock = prefs.getBoolean("pref_AnalogClock", false);
        backgroundColor = prefs.getInt("pref_BackgroundColor", 0xff777777);
        textColor = prefs.getInt("pref_TextColor", 0xff141eef);
        strokeColor = prefs.getInt("pref_StrokeColor", 0xffbababa);
        shadowColor = prefs.getInt("pref_ShadowColor", 0xff101010);
        // Keeps only the shadow's RGB and forces full alpha, whatever alpha was stored.
        shadowColor =
                Color.argb(
                        0xFF,
                        Color.red(shadowColor),
                        Color.green(shadowColor),
                        Color.blue(shadowColor));
        drawShadow = prefs.getBoolean("pref_DrawShadow", true);
        drawOutline = prefs.getBoolean("pref_DrawOutline", false);
        outlineSize = prefs.getInt("pref_OutlineSize", 1);
        textOpacity = prefs.getInt("pref_TextOpacity", 70);
        outlineOpacity = prefs.getInt("pref_OutlineOpacity", 100);
        clockOpacity = prefs.getInt("pref_ClockOpacity", 100);
        fontIndex = prefs.getInt("pref_FontIndex", 1);
        // Reloads the typeface for every change, replacing the monospace bold default set in the
        // constructor.
        typeface = fontProvider.loadTypeface(fontIndex);
        clockIndex = prefs.getInt("pref_ClockIndex", 0);

        // Apply the new clock style to an existing clock face
        if (clockFaceRenderer != null) {
            // An existing face drops its cached bitmaps before taking the new style; a face
            // created later gets the style when it is constructed.
            clockFaceRenderer.releaseBitmaps();
            clockFaceRenderer.setStyle(clockIndex);
        }

        needsRedraw = true;
        firstCaption = prefs.getString("pref_firstTimeCaption", "");
        useFirstOffset = prefs.getBoolean("pref_CustomOffsetForFirstTime", false);
        firstOffsetHours = prefs.getInt("pref_FirstTimeOffset", 0);
        firstOffsetNegative = prefs.getBoolean("pref_NegativeOffsetForFirstTime", false);
        // The flag forces the sign negative: a stored 3 with the flag gives −3, and a stored −3
        // without it stays −3.
        if (firstOffsetNegative) {
            firstOffsetHours = Math.abs(firstOffsetHours) * -1;
        }
        showSecondTime = prefs.getBoolean("pref_ShowSecondTime", false);
        secondCaption = prefs.getString("pref_secondTimeCaption", "");
        secondOffsetHours = prefs.getInt("pref_SecondTimeOffset", 0);
        secondOffsetNegative = prefs.getBoolean("pref_NegativeOffsetForSecondTime", false);
        // Same sign rule as the first offset.
        if (secondOffsetNegative) {
            secondOffsetHours = Math.abs(secondOffsetHours) * -1;
        }
        showThirdTime = prefs.getBoolean("pref_ShowThirdTime", false);
        thirdCaption = prefs.getString("pref_thirdTimeCaption", "");
        thirdOffsetHours = prefs.getInt("pref_ThirdTimeOffset", 0);
        thirdOffsetNegative = prefs.getBoolean("pref_NegativeOffsetForThirdTime", false);
        // Same sign rule again, for the third time.
        if (thirdOffsetNegative) {
            thirdOffsetHours = Math.abs(thirdOffsetHours) * -1;
        }
    }
}
