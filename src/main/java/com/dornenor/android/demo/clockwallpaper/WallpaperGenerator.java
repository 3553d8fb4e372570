/*
 * Produces wallpaper bitmaps and appends them to the list passed to the constructor.
 * fillWallpapers asks loadBitmap for count pictures or, in single-image mode, asks
 * loadOrCreateBitmap for one. loadBitmap gets candidates from pickRandomPath, which draws either
 * from the static imagePaths list or from a media-store query filtered by bucketIds. decodeSampled
 * then reads each image's header and subsamples it by a power of two chosen from screen size and
 * heap. Each picture is optionally rotated, center-cropped to the target aspect and scaled;
 * usedIndexes and failedIndexes, cleared per batch, stop a batch from repeating or retrying a
 * media-store position.
 */
package com.dornenor.android.demo.clockwallpaper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

// WallpaperGenerator loads and resizes pictures from the media store or a custom image and generates plain ones
// Can read from Android built-in folders.

public final class WallpaperGenerator 
{
	private Bitmap cachedBitmap;
	private String currentPath;
	/**
	 * Media-store cursor position of the picture being loaded; it is -1 while the path came from
	 * imagePaths.
	 */
	private int currentIndex;
	private Context context;
	private Random random;
	/**
	 * Positions already turned into a wallpaper in the current batch; findFreeIndex skips them.
	 */
	private HashSet usedIndexes;
	/**
	 * Positions whose decode failed; the load loops stop once this set holds more than imageTotal
	 * entries.
	 */
	private HashSet failedIndexes;
	private int count;
	/**
	 * Image count of the first media-store query in a batch; 0 means not yet known, which also
	 * removes the retry limit in the load loops.
	 */
	private int imageTotal;
	private String packageName;

	/**
	 * Receives every produced bitmap, including null results from loadBitmap.
	 */
	private ArrayList output;
	
	public int screenWidth;
	public int screenHeight;
	private boolean storageReadable;
	private boolean storageWritable;
	public boolean usingFallback;	
	public boolean ignoreCustomImage;
	public String customImageUri;
	public boolean singleImageMode;	
	/**
	 * Semicolon-separated bucket ids for queryImages; pickRandomPath clears it when the filtered
	 * query throws or finds nothing, and later calls then query all images.
	 */
	public String bucketIds;
	private long startTime;
	public boolean randomizeOrder;
	private Bitmap currentBitmap;
	public boolean includeAllMedia;
	public boolean selectFromList;
	/**
	 * List paths already returned by this instance; the set is not cleared in this class, so once
	 * every list path has been returned the list supplies nothing more.
	 */
	private HashSet shownPaths;
	public String prefix;
	public static HashSet sharedSet;
	public static ArrayList sharedList;
	/**
	 * Shared by all instances; pickRandomPath draws from it when selectFromList is set.
	 */
	public static ArrayList imagePaths;
	public static boolean initialized;
	public static boolean globalFlag;
	public static int counter;
	public int backgroundColor; 
	public int bottomOffset;
	public boolean autoRotate;
	public boolean useExif;
	/**
	 * Fixed rotation applied before cropping; loadBitmap also requires applyRotation, while
	 * loadOrCreateBitmap applies it without that check.
	 */
	public int rotationDegrees;
	public boolean applyRotation;
	HashMap valueMap = new HashMap();
	
	static {
		globalFlag = false;
		counter = 0;
		initialized = false;
	}
	
	HttpClient httpClient;

/**
 * c sets how many pictures each fillWallpapers call produces; 0 makes that call do nothing.
 */
public WallpaperGenerator(Context mContext,ArrayList out,int c)
{
	context = mContext;
	output = out;
	cachedBitmap = null;
	imageTotal = 0;
	failedIndexes = new HashSet();
	usedIndexes = new HashSet();
	currentIndex = 0;
	currentBitmap = null;
	currentPath = "";
	count = c;
	startTime = SystemClock.elapsedRealtime();
	random = new Random();
	random.setSeed(startTime);
	
	usingFallback = false;
	ignoreCustomImage = false;
	customImageUri = "";
	singleImageMode = false;
	bucketIds = "";
	randomizeOrder = false;
	storageReadable = false;
	storageWritable = false;
	includeAllMedia = true;
	shownPaths = new HashSet();
	selectFromList = false;
	prefix = "";
	bottomOffset = 0;
	autoRotate = false;
	useExif = false;
	rotationDegrees = 0;
	applyRotation = false;
	backgroundColor = 0xFF777777;	
	packageName = "";
	screenWidth = 0;
	screenHeight = 0;
	// Only the first instance creates the static collections, so all later instances share them.
	if (sharedList == null) { sharedList = new ArrayList(); }
	if (imagePaths == null) { imagePaths = new ArrayList(); }
	if (sharedSet == null) { sharedSet = new HashSet(); }
	
	// The client speaks HTTP/1.1 with a UTF-8 content charset and has only an https scheme on port
	// 443 registered.
	BasicHttpParams httpParams = new BasicHttpParams();

	HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

	SchemeRegistry schemeRegistry = new SchemeRegistry();
	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

	httpClient = new DefaultHttpClient(cm, httpParams);

}

/**
 * Walks forward from idx, wrapping to 0 at imageTotal, past used or failed positions, and gives up
 * with -1 after imageTotal steps. With imageTotal 5, position 3 used and 4 failed, a start at 3
 * moves to 4, wraps to 0 and returns 0. With imageTotal 0 it returns -1 at once.
 */
private int findFreeIndex(int idx)
{
	int i,res;
	res = -1;
	i = 0;
	// idx : where to start looking for : a random index to start from ; search forward ; cyclic

	while ((failedIndexes.contains(idx) || usedIndexes.contains(idx)) && i < imageTotal) 
	{ 
		i++; 
		idx++; 
		if (idx == imageTotal) { idx = 0; }; 
	}
	if (i < imageTotal) { res = idx; }
	return res;
}

/**
 * A bounds-only pass reads the header size, then a second stream is decoded with inSampleSize set
 * to a power of two. Paths that contain this app's package name after their first character are
 * opened as files; all others go through the resolver. An empty path, or an I/O failure, gives
 * null.
 */
private Bitmap decodeSampled(ContentResolver mResolver, Uri path)
{
	int w;
	int h;
	float scaleFactor;
	float scaleFactorH;
	float scaleFactorW;
	float scaleFactorLow;
	float scaleFactorHigh;
	int scale;
	int scaleExponentBase;
	Runtime rt;
	long maxMemory;
	long freeMemory;
	String fpath;
	InputStream input;
	InputStream input2;

	
	scaleFactor = 1.0f;
	scaleFactorH = 1.0f;
	scaleFactorW = 1.0f;
	scaleFactorLow = 0.3f;
	scaleFactorHigh = 1.0f;
	rt = Runtime.getRuntime();
	maxMemory = rt.maxMemory(); // max available
	freeMemory = rt.freeMemory(); // free in the current heap
	
	if (screenWidth > 1000 || screenHeight > 1000) { scaleFactorHigh = 2.0f; }
	// These checks run from the largest limit to the smallest, so the last one that holds wins and
	// also cancels the large-screen doubling; a 20,000,000-byte max heap ends at 0.5, a 600 px
	// target.
	if (maxMemory < 48000000) { scaleFactorH = 0.8f; scaleFactorHigh = 1.0f; }
	if (maxMemory < 32000000) { scaleFactorH = 0.6f; scaleFactorHigh = 1.0f; }
	if (maxMemory < 24000000) { scaleFactorH = 0.5f; scaleFactorHigh = 1.0f; }
	if (maxMemory < 16000000) { scaleFactorH = 0.4f; scaleFactorHigh = 1.0f; }
	if (maxMemory < 8000000) { scaleFactorH = 0.3f; scaleFactorHigh = 1.0f; }
	// Low free space in the current heap overrides the max-heap choice: under 4,500,000 bytes
	// gives 0.3, and under 1,000,000 gives 0.2.
	if (freeMemory < 4500000) { scaleFactorH = scaleFactorLow; scaleFactorHigh = 1.0f; }
	if (freeMemory < 1000000) { scaleFactorH = 0.2f; scaleFactorHigh = 1.0f; }
	scaleFactor = scaleFactorH * scaleFactorW * scaleFactorHigh;
	
	Bitmap bitmapHead = null;
	w = 0;
	h = 0;		
	
		try 
		{
			BitmapFactory.Options options;
			BitmapFactory.Options opts;
			
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;			
			input = null;
			fpath = path.getPath();
			if (fpath.length() == 0) { return null; }
			if (fpath.indexOf(getPackageNameCached()) > 0) { input = new FileInputStream(fpath); }
			else { input = mResolver.openInputStream(path); }
			
			bitmapHead = BitmapFactory.decodeStream(input, null, opts);
			// The first stream has been read by the header pass, so the full decode opens a new
			// one.
			if (input != null) { input.close(); }
			
			// opts.outHeight and opts.outWidth - dimensions of the original image as declared in its header
			// opts have been filled by decoder
			
			h = opts.outHeight;
			w = opts.outWidth;	
				
			// decide on scale factor

			scale = 1;
			if (h > (1200.0f * scaleFactor) || w > (1200.0f * scaleFactor)) 
			{
				// The exponent is log2(longest side / target), rounded to nearest: a 4000 px side
				// against 1200 gives log2(3.33) ≈ 1.74, rounded to 2, so the sample size is 4 and
				// the result is 1000 px. Rounding down can leave the result above target.
				scaleExponentBase = (int)Math.round(Math.log((1200.0f * scaleFactor) / (double)Math.max(h, w)) / Math.log(0.5));
				scale = (int)Math.pow(2, scaleExponentBase);
			}
	
			// decode and sample the bitmap using the scale factor
	
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;						
			input2 = null;
			if (fpath.indexOf(getPackageNameCached()) > 0) { input2 = new FileInputStream(fpath); }
			else { input2 = mResolver.openInputStream(path); }		
			bitmapHead = BitmapFactory.decodeStream(input2, null, options);	// loads the scaled-down bitmap into a RAM buffer		
			if (input2 == null) { return bitmapHead; }
			try { input2.close(); } catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
		} catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
	
	return bitmapHead;
}

/**
 * Picks the next candidate: an unseen imagePaths entry when list selection is on, otherwise a
 * content URI for a random media-store position not yet used or failed in this batch. A failed
 * query, or running out of candidates, returns an empty string, which ends loadBitmap's loop.
 */
private String pickRandomPath()
{
	String resPath;
	int i;
	int i0;
	int imageCount;
	Cursor cursor;
	boolean prevPath;
	ArrayList newList;
	
	i = 0;
	i0 = 0;
	resPath = "";
	// A path from the list has no media-store index.
	currentIndex = -1;
	
	i = random.nextInt(100);
    if (selectFromList && !imagePaths.isEmpty())
    {
    	i = random.nextInt(imagePaths.size());
    	resPath = (String)imagePaths.get(i);
    	// A repeat is not redrawn blindly; the pick is redone among unseen paths, so 5 paths with
    	// 2 already shown leave 3 candidates.
    	prevPath = shownPaths.contains(resPath);
    	if (!prevPath) { shownPaths.add(resPath); return resPath; }
    	else
    	{
    		newList = new ArrayList();
    		newList.addAll(imagePaths);
    		newList.removeAll(shownPaths);
    		if (newList.size() > 0) 
    		{
    			i = random.nextInt(newList.size());
    			resPath = (String)newList.get(i);
    			shownPaths.add(resPath);
    			return resPath;
    		}
    	}
    }
        
    resPath = "";
	
    // With selectFromList on and includeAllMedia off, a used-up list skips the query and returns
    // the empty result.
    if (includeAllMedia || !selectFromList)
    {	
		try 
		{ 
			cursor = queryImages();
			if (cursor == null) { return ""; }
		} 
		catch (Exception e) 
		{
			cursor = null;
			try 
			{ 
				// The cleared filter makes later calls query all images; this call still returns
				// an empty string.
				bucketIds = "";
				cursor = queryImages();
				closeCursor(cursor);
			} 
			catch (Exception e2) { e2.printStackTrace(); return ""; } 
			e.printStackTrace(); 
			closeCursor(cursor);
			return ""; 
		}
		imageCount = cursor.getCount();
		if (imageCount == 0) 
		{ 
			// nothing in the selected folders: query all images
			try 
			{ 
				bucketIds = "";
				closeCursor(cursor);
				cursor = queryImages(); 
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				closeCursor(cursor);
				return ""; 
			} 
		}
		
		// Set from the pre-requery count once per batch and kept until fillWallpapers resets it;
		// it sizes the cycle in findFreeIndex.
		if (imageTotal == 0) { imageTotal = imageCount; }
		try { imageCount = cursor.getCount(); } catch (Exception e) {  e.printStackTrace(); closeCursor(cursor); return ""; } 
		if (imageCount == 0) { closeCursor(cursor); return ""; } 
		
		i0 = random.nextInt(imageCount); 	// find a random image that has never been used (in failedIndexes list ; too big to use)
		if (failedIndexes.contains(i0) || usedIndexes.contains(i0)) 
		{ 
			i0 = findFreeIndex(i0);
		}
		currentIndex = i0;
		if (i0 == -1) { closeCursor(cursor); return ""; }					
		
		resPath = "";
		// Column 0 is _ID, the only column queryImages projects; appending it to the external
		// images URI gives that picture's content URI.
		if (cursor.moveToPosition(i0)) { resPath = cursor.getString(0); closeCursor(cursor); }				
		closeCursor(cursor);
		resPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + resPath;
    }
	
	return resPath;
}

/**
 * Any exception from close is printed and dropped; a null cursor raises NullPointerException
 * inside the try and ends the same way.
 */
private static void closeCursor(Cursor arg) 
{ 
	try 
	{ 
		arg.close(); 
	} 
	catch (Exception e) 
	{ 
		e.printStackTrace(); 
	}
}

/**
 * Queries external images for _ID only. Each id in bucketIds becomes one BUCKET_ID condition
 * joined by "or", so "12;34" yields two placeholders with arguments 12 and 34. An empty bucketIds
 * passes no condition and no argument array. Returns null when context is null.
 */
private Cursor queryImages()
{
	String[] bucketIdsList;
	String filter;
	HashSet<String> bucketIdsSet;
	Iterator iter;
	Cursor cursor;
	Uri contentUri;
	ArrayList<String> filterArgs;
	
	cursor = null;
	bucketIdsList = bucketIds.split(";");
	bucketIdsSet = new HashSet<String>(Arrays.asList(bucketIdsList));
	iter = Arrays.asList(bucketIdsList).iterator();
	contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	String[] contentProjection = { MediaStore.Images.ImageColumns._ID };
	String sep = "";
	filter = "";
	filterArgs = new ArrayList<String>();
	if (bucketIds.length() > 0) 
	{ 
		while (iter.hasNext()) 
		{
			filter += sep + (MediaStore.Images.ImageColumns.BUCKET_ID + " = ?");
			filterArgs.add((String)iter.next());
			sep = " or ";
		}
	}
	if (context != null) { cursor = context.getContentResolver().query(contentUri, contentProjection, filter, filterArgs.isEmpty() ? null : filterArgs.toArray(new String[0]), null); }
	
	return cursor;
}


private Bitmap loadOrCreateBitmap(int width, int height, String layout)
{
/*
 * 	Loads the custom image if one is set and storage is readable,
 *  otherwise creates a plain bitmap in the background color.
 */
	Bitmap res;
	int ch;
	int cw;
	double chd;
	double cwd;	
	String state;
	Matrix matrix;
	res = null;
	double h2d;
	double w2d;
	double wd;
	double hd;
	String sizeInfo;

	currentBitmap = null;
	
	// The body runs at most once: it returns the plain bitmap, ends holding a decoded one, or
	// breaks.
	while (currentBitmap == null && (failedIndexes.size() <= imageTotal || imageTotal == 0))
	{
	try 
	{ 			
		// check all conditions

		state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			storageReadable = true;
			storageWritable = true;
		}

		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			storageReadable = true;
			storageWritable = false;
		}			
		else 
		{
			storageReadable = false;
			storageWritable = false;
		}

		if (!storageReadable) { usingFallback = true; }

		// The plain bitmap is the full width by height filled with backgroundColor, regardless of
		// layout, and is returned as an immutable copy.
		if (ignoreCustomImage || customImageUri.length() == 0 || !storageReadable) 
		{ 
			currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(currentBitmap);
            mCanvas.drawColor(backgroundColor);
			res = currentBitmap.copy(Bitmap.Config.ARGB_8888, false);
			return res; 
		}
		
		currentBitmap = decodeSampled(context.getContentResolver(), Uri.parse(customImageUri));
		usingFallback = currentBitmap == null;
	}
	catch (Exception e) { e.printStackTrace(); }
	
	// retrying the same image cannot succeed
	if (currentBitmap == null) { failedIndexes.add(currentIndex); break; }
	}
	
	if (currentBitmap != null && currentBitmap.getHeight() != 0 && currentBitmap.getWidth() != 0)
	{	
		usedIndexes.add(currentIndex);

		w2d = 0;
		h2d = 0;
		
		if (rotationDegrees != 0)
		{
			if (currentBitmap != null) { h2d = currentBitmap.getHeight(); w2d = currentBitmap.getWidth(); }	
			matrix = new Matrix();
			matrix.postRotate(rotationDegrees);
			currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, (int)w2d, (int)h2d, matrix, true);
		}
		
		wd = 0;
		hd = 0;
		sizeInfo = "";
		// Original image size and the desired size
		if (currentBitmap != null) { h2d = currentBitmap.getHeight(); w2d = currentBitmap.getWidth(); hd = height; wd = width; sizeInfo = w2d + "x" + h2d + " to " + wd + "x" + hd; }
		
		// for two wallpapers / four wallpapers		
		if (layout.equals("two")) { hd = hd / 2.0; }
		// "four" halves both sides for one cell of a 2×2 grid, while "two" above halves only the
		// height.
		if (layout.equals("four")) { hd = hd / 2.0; wd = wd / 2.0; }
				
		cw = 0;
		ch = 0;
		cwd = 1.0;
		chd = 1.0;
		
		// crop size with the target aspect ratio
		if (hd != 0 && wd != 0)
		{ 
			// The crop keeps the full source side that is relatively shorter and trims the other
			// side to the target ratio. For example, a 3000×2000 source with a 1080×1920 target
			// gives cwd 2.78 > chd 1.04. The crop is therefore 1125×2000, taken from x 937, and
			// then scaled by 0.96 on both axes.
			cwd = w2d / wd;
			chd = h2d / hd;
			if (cwd > chd) { ch = (int)h2d; cw = (int)(h2d / hd * wd); }
			else { ch = (int)(w2d / wd * hd); cw = (int)w2d; }
		}
		sizeInfo = sizeInfo + ", " + cw + "x" + ch + " w" + cwd + "h" + chd;
		
		matrix = new Matrix();
		
		// A crop that rounds to zero, or a target with a zero side, gives null instead of a
		// bitmap.
		if (cw > 0 && ch > 0) { matrix.postScale((float)wd / cw, (float)hd / ch); res = Bitmap.createBitmap(currentBitmap, (int)((w2d - cw)/2.0), (int)((h2d - ch)/2.0), cw, ch, matrix, true); }
		else { res = null; }		
		
		currentBitmap = null;
	}
	
	return res;
}

private String getPackageNameCached() 
{
	if (packageName.length() != 0) { return packageName; }
	if (context != null) { packageName = context.getPackageName(); }
	return packageName;
}

private Bitmap loadBitmap(int width, int height, String layout)
{
/*
 * 	Picks random pictures until one can be decoded,
 *  then rotates it and scales it to the screen.
 */
	Bitmap res;
	int ch;
	int cw;
	double cwd;	
	double chd;	
	Matrix matrix;
	res = null;
	double h2d;
	double w2d;
	double wd;
	double hd;
	String sizeInfo;
	
	currentBitmap = null;
	
	// Draws again after each failed decode until more than imageTotal positions have failed, with
	// no limit while imageTotal is 0; the breaks below end the loop earlier when no candidate is
	// left.
	while (currentBitmap == null && (failedIndexes.size() <= imageTotal || imageTotal == 0))
	{
		try 
		{
			currentPath = pickRandomPath(); 
		} 
		catch (Exception e) { e.printStackTrace(); }
		try 
		{
			currentBitmap = decodeSampled(context.getContentResolver(), Uri.parse(currentPath));
		}
		catch (Exception e) { e.printStackTrace(); }
		
		// List paths carry currentIndex -1, so all of their failures fall into one entry.
		if (currentBitmap == null) { failedIndexes.add(currentIndex); }
		// In list-only mode the loop ends once every list path has been shown.
		if (currentBitmap == null && selectFromList && !includeAllMedia && shownPaths.size() >= imagePaths.size()) { break; }
		// no picture left to try
		if (currentBitmap == null && currentPath.length() == 0) { break; }
	}

	if (currentBitmap != null && currentBitmap.getHeight() != 0 && currentBitmap.getWidth() != 0)
	{	
		usedIndexes.add(currentIndex);

		w2d = 0;
		h2d = 0;
		
		if (rotationDegrees != 0 && applyRotation)
		{
			if (currentBitmap != null) { h2d = currentBitmap.getHeight(); w2d = currentBitmap.getWidth(); }	
			matrix = new Matrix();
			matrix.postRotate(rotationDegrees);
			currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, (int)w2d, (int)h2d, matrix, true);
		}
		
		int exif;
		boolean doRotate;
		
		exif = 0;
		
		doRotate = false;
		
		// bottomOffset is taken off the target height, so 1920 with an offset of 96 gives 1824.
		hd = height - bottomOffset;
		wd = width;
		h2d = currentBitmap.getHeight();
		w2d = currentBitmap.getWidth();
		
		if (autoRotate)
		{
			if (useExif)
			{
				try
				{
					ExifInterface exifInterface = new ExifInterface(currentPath);
					int orient = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					if (orient == ExifInterface.ORIENTATION_ROTATE_180) { exif = 180; }
					if (orient == ExifInterface.ORIENTATION_ROTATE_90) { exif = 90; }
					if (orient == ExifInterface.ORIENTATION_ROTATE_270) { exif = 270; }
				}
				catch (IOException e) { e.printStackTrace(); }
				catch (Exception e) { e.printStackTrace(); }
			}
			
			// An image whose orientation differs from the screen's is turned 270 degrees; one
			// that matches is left as is. doRotate is only ever set together with exif = 270.
			if (wd > hd) 
			{ 
				// A square picture counts as portrait: it is turned on a landscape target and left
				// alone on a portrait or square one.
				if (w2d > h2d) { doRotate = false; } 
				else { exif = 270; doRotate = true; }
			}
			else 
			{ 
				if (w2d > h2d) { exif = 270; doRotate = true; } 
				else { doRotate = false; }
			}
			
		}
		
		if (doRotate) 
		{
			// The sizes are read again because the fixed rotation above may have swapped them.
			if (currentBitmap != null) { h2d = currentBitmap.getHeight(); w2d = currentBitmap.getWidth(); hd = height - bottomOffset; wd = width; }
			matrix = new Matrix();
			matrix.postRotate(exif);
			currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, (int)w2d, (int)h2d, matrix, true);
		}
		
		sizeInfo = "";
		// Original image size and the desired size
		if (currentBitmap != null) { h2d = currentBitmap.getHeight(); w2d = currentBitmap.getWidth(); hd = height - bottomOffset; wd = width; sizeInfo = w2d + "x" + h2d + " to " + wd + "x" + hd; }
		
		// for two wallpapers / four wallpapers		
		if (layout.equals("two")) { if (wd > hd) { wd = wd / 2.0; } else { hd = hd / 2.0; } }
		// "two" above halves the longer target side, so 1080×1920 becomes 1080×960; "four" halves
		// both sides.
		if (layout.equals("four")) { hd = hd / 2.0; wd = wd / 2.0; }
				
		cw = 0;
		ch = 0;
		cwd = 1.0;
		chd = 1.0;
		
		// crop size with the target aspect ratio
		if (hd != 0 && wd != 0)
		{ 
			cwd = w2d / wd;
			chd = h2d / hd;
			if (cwd > chd) { ch = (int)h2d; cw = (int)(h2d / hd * wd); }
			else { ch = (int)(w2d / wd * hd); cw = (int)w2d; }
		}
		sizeInfo = sizeInfo + ", " + cw + "x" + ch + " w" + cwd + "h" + chd;
		
		matrix = new Matrix();
		
		if (cw > 0 && ch > 0) { matrix.postScale((float)wd / cw, (float)hd / ch); res = Bitmap.createBitmap(currentBitmap, (int)((w2d - cw)/2.0), (int)((h2d - ch)/2.0), cw, ch, matrix, true); }
		else { res = null; }		
		
		currentBitmap = null;
	}
	
	return res;	

}

/**
 * Resets the per-batch sets and imageTotal, so a call may reuse pictures from earlier calls but
 * not repeat one within itself. Normal mode appends count results from loadBitmap, null ones
 * included; an exception skips its slot, so output may gain fewer than count entries. Single-image
 * mode appends one result whatever the nonzero count.
 */
public final void fillWallpapers(int width, int height, String layout) 
{
	int i;

	if (count == 0) { return; }
	
	i = 0;

	failedIndexes.clear();
	usedIndexes.clear();
	imageTotal = 0;
	cachedBitmap = null;

	if (!singleImageMode)
	{
		while (i < count)
		{			
			try
			{
				output.add(loadBitmap(width, height, layout));
			} catch (Exception e) { e.printStackTrace(); }
			i++;
		}
	}
	else
	{
		try
		{
			output.add(loadOrCreateBitmap(width, height, layout));
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	System.gc();
}

/**
 * Appends one custom or plain bitmap without resetting the per-batch sets or imageTotal.
 */
public final void addSingleWallpaper(int width, int height, String layout)
{	
	try
	{
		output.add(loadOrCreateBitmap(width, height, layout));
	} catch (Exception e) { e.printStackTrace(); }	

}
}
