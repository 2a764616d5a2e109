/*
 * Builds row background bitmaps from drawable slices laid out in a 640-pixel-wide source space: a
 * top slice, a vertically tiled repeat slice, a bottom slice and a shadow aligned to the bottom
 * edge. The composite is drawn at source size first and then scaled by screen width divided by
 * 640, so the size constants here are in source pixels. The home/away image always uses 24
 * repeats, while the event image derives the repeat count from a target height in screen pixels.
 * The no-games header is scaled on its own to screen width, with no compositing.
 */
package com.selvevio.hssn.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selvevio.hssn.R;

public class ScoresRowImageHelper {

	/**
	 * Width of the slice drawables in source pixels; both the composite width and the scale factor
	 * derive from it.
	 */
	private static final int SOURCE_WIDTH = 640;
	
	/**
	 * Heights in source pixels; the composite height is TOP + n * REPEATER + BOTTOM for n repeats.
	 */
	private static final int TOP_SECTION_HEIGHT = 92;
	private static final int REPEATER_HEIGHT = 7;
	private static final int BOTTOM_SECTION_HEIGHT = 30;
	
	private static final String TAG = "ScoresRowImageHelper";
	
	public static Bitmap getHomeAwayBackgroundImage(Context context) {
		// 24 repeats give a source height of 92 + 168 + 30 = 290 before scaling.
		return getBackgroundImage(context, 24);
	}
	
	public static Bitmap getEventBackgroundImage(Context context, int parentHeight) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float f = (float) metrics.widthPixels / SOURCE_WIDTH;
		
		// first, compute the size of the repeater section
		int numberRepeatedSections = (int) (parentHeight / f / REPEATER_HEIGHT);
		
		// Converts parentHeight back to source pixels and truncates. On a 1280-pixel-wide screen f
		// = 2, so parentHeight 700 gives 700 / 2 / 7 = 50 repeats and a final image of 1280 x 944.
		// Only the repeat section is sized from parentHeight; the top and bottom sections add to
		// it.
		return getBackgroundImage(context, numberRepeatedSections);
	}
	
	private static Bitmap getBackgroundImage(Context context, int numberOfRepeatSections) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float f = (float) metrics.widthPixels / SOURCE_WIDTH;
		
		int topAndRepeaterHeight = TOP_SECTION_HEIGHT + numberOfRepeatSections * REPEATER_HEIGHT;
		
		// next, create the bitmap
		int totalHeight = topAndRepeaterHeight + BOTTOM_SECTION_HEIGHT;
		Bitmap bg; 
		// Catching Throwable lets an OutOfMemoryError on the 32-bit config fall back to the
		// smaller 16-bit configs. The last RGB_565 attempt is not caught, so its failure reaches
		// the caller.
		try {
			bg = Bitmap.createBitmap(SOURCE_WIDTH, 
					totalHeight, Bitmap.Config.ARGB_8888);
		} catch (Throwable th) {
			Log.w(TAG, "Failed to create row box image at ARGB_8888, falling back to ARGB_4444", th);
			try {
				bg = Bitmap.createBitmap(SOURCE_WIDTH, 
						totalHeight, Bitmap.Config.ARGB_4444);
			} catch (Throwable el) {
				Log.w(TAG, "Failed to create row box image at ARGB_4444, falling back to RGB_565", el);
				bg = Bitmap.createBitmap(SOURCE_WIDTH, 
						totalHeight, Bitmap.Config.RGB_565);
			}
		}
		
		Canvas g = new Canvas(bg);
		
		// top
		Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.scores_top_section);
		// The slices are placed by the source constants, so each decoded slice must have the
		// matching size for the sections to join without gaps.
		g.drawBitmap(bmp, 0, 0, null);
		
		// repeater section
		drawRepeatSection(r, g, TOP_SECTION_HEIGHT, numberOfRepeatSections);
		
		// bottom section
		bmp = BitmapFactory.decodeResource(r, R.drawable.scores_bottom_section);
		// The bottom slice starts just below the last repeat, at y = 92 + n * 7.
		g.drawBitmap(bmp, 0, topAndRepeaterHeight, null);
		
		bmp = BitmapFactory.decodeResource(r, R.drawable.scores_bottom_shadow);
		// The shadow is drawn last and aligned to the canvas bottom, so it overlaps what lies
		// above the bottom edge rather than extending the image.
		g.drawBitmap(bmp, 0, bg.getHeight() - bmp.getHeight(), null);		

		// Adding 0.5 before the int cast rounds to nearest, e.g. 640 * 1.6875 = 1080.
		int width = (int) (SOURCE_WIDTH * f + 0.5f);
		int height = (int) (totalHeight * f + 0.5f);
		
		// With filtering off, the resize uses nearest-neighbour sampling.
		return Bitmap.createScaledBitmap(bg, width, height, false);
	}
	
	public static Bitmap getNoGamesCellHeaderImage(Context context) {
		Resources r = context.getResources();
		Bitmap source = BitmapFactory.decodeResource(r, R.drawable.no_games_header);
		
		int imgWidth = source.getWidth();
		int imgHeight = source.getHeight();
		
		// scale the header to the screen width
		DisplayMetrics metrics = r.getDisplayMetrics();
		// The factor maps the header's own width to the screen width. A 640 x 100 header on a
		// 1080-pixel screen gives f = 1.6875 and a 1080 x 169 result after rounding.
		float f = (float) metrics.widthPixels / imgWidth;
		
		Matrix scaleMatrix = new Matrix();
	    scaleMatrix.setScale(f, f);
	    
	    // create the bitmap
	    int newWidth = (int) (imgWidth * f + 0.5f);
	    int newHeight = (int) (imgHeight * f + 0.5f);
	    Bitmap scaledBackground = Bitmap.createBitmap(
	    		newWidth, newHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(scaledBackground);
	    canvas.drawBitmap(source, scaleMatrix, null);
	    
	    return scaledBackground;		
	}
	
	private static void drawRepeatSection(Resources r, Canvas g, int heightBelow, 
			int repeatMultiple) {
		
		Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.scores_repeat_section);
		BitmapDrawable drawable = new BitmapDrawable(r, bmp);
		// REPEAT tiles the slice vertically only, so the bounds take the slice's own width.
		drawable.setTileModeY(Shader.TileMode.REPEAT);
		// The tiled height uses the decoded tile height, while the caller places the bottom slice
		// by REPEATER_HEIGHT, so the two must agree.
		int drawHeight = bmp.getHeight() * repeatMultiple;
		drawable.setBounds(0, heightBelow, bmp.getWidth(), heightBelow + drawHeight);
		drawable.draw(g);
	}
}
