/*
 * Shows the URL passed in an intent extra in a JavaScript-enabled, zoomable WebView, with back,
 * forward and refresh controls. The title starts as the optional title extra and is replaced by
 * each loaded page's own title. The back and forward arrows are drawn at runtime as triangle
 * bitmaps in an enabled and a disabled colour. After every page finishes, the arrows and their
 * click listeners are reset to match the WebView's history. While a page loads, the refresh button
 * is swapped for a progress bar.
 */
package com.selvevio.hssn.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvevio.hssn.R;

public class LocalWebViewActivity extends BaseHSSNActivity
{
	/**
	 * Key for the URL to load; the extra is read once in onCreate.
	 */
	public static final String EXTRA_KEY_RESOURCE_URL = "com.selvevio.pressrun.activities.LocalWebViewActivity.RESOURCE_URL";
	/**
	 * Optional title shown until the first page finishes; when it is missing, an empty title is
	 * shown instead.
	 */
	public static final String EXTRA_KEY_VIEW_TITLE = "com.selvevio.pressrun.activities.LocalWebViewActivity.VIEW_TITLE";
	private Bitmap backEnabled;
	private Bitmap backDisabled;
	private Bitmap forwardEnabled;
	private Bitmap forwardDisabled;
	private static final int enabledColor = Color.parseColor("#ffffffff");
	/**
	 * Disabled arrows use a partly transparent colour, so they look dimmed next to the white
	 * enabled ones.
	 */
	private static final int disabledColor = Color.parseColor("#aaaaaaaa");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The views found below exist only once super.onCreate has set the content view, so all
		// lookups come after it.
		super.onCreate(savedInstanceState);
		final WebView webView = (WebView) this.findViewById(R.id.local_web_view_web_view);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		final ImageView refreshView = (ImageView) findViewById(R.id.refresh_button);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.nav_bar_progress);

		try
		{
			Intent myIntent = getIntent();
			String url = myIntent.getStringExtra(EXTRA_KEY_RESOURCE_URL);

			webView.loadUrl(url);
			String viewTitle = myIntent.getStringExtra(EXTRA_KEY_VIEW_TITLE);
			if(viewTitle == null)
			{
				viewTitle = "";
			}
			delegate.setTitleText(viewTitle);
		}
		catch(Exception e)
		{
			// Any failure while reading the extras or starting the load is rethrown unchecked, so
			// the activity fails at creation and does not show a blank page.
			throw new RuntimeException("Failed to load local resource", e);
		}

		// All four arrow bitmaps are drawn once per creation and swapped in as navigation state
		// changes.
		backEnabled = getButtonBitmap(enabledColor, true);
		backDisabled = getButtonBitmap(disabledColor, true);
		forwardEnabled = getButtonBitmap(enabledColor, false);
		forwardDisabled = getButtonBitmap(disabledColor, false);

		final ImageView backImage = (ImageView) findViewById(R.id.back_button);
		// A newly created WebView has no history, so both arrows start disabled and have no
		// listener.
		backImage.setImageBitmap(backDisabled);
		final ImageView forwardImage = (ImageView) findViewById(R.id.forward_button);
		forwardImage.setImageBitmap(forwardDisabled);

		WebViewClient webViewClient = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links stay inside this WebView. The refresh button is hidden and the progress
				// bar shown until onPageFinished swaps them back.
				refreshView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				String viewTitle = view.getTitle();
				delegate.setTitleText(viewTitle);
				refreshView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				// Listeners are rebuilt after each page based on current history; clearing a
				// listener with null makes a disabled arrow ignore taps.
				if(webView.canGoBack())
				{
					backImage.setImageBitmap(backEnabled);
					backImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							webView.goBack();
						}
					});
				}
				else
				{
					backImage.setImageBitmap(backDisabled);
					backImage.setOnClickListener(null);
				}

				if(webView.canGoForward())
				{
					forwardImage.setImageBitmap(forwardEnabled);
					forwardImage.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							webView.goForward();
						}
					});
				}
				else
				{
					forwardImage.setImageBitmap(forwardDisabled);
					forwardImage.setOnClickListener(null);
				}
			}

		};

		webView.setWebViewClient(webViewClient);
		refreshView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				webView.reload();
			}
		});
	}

	@Override
	public void doSetContentView()
	{
		this.setContentView(R.layout.local_web_view);
	}

	/**
	 * Draws a filled triangle arrow for the navigation buttons.
	 * 
	 * @param color
	 *            the fill color of the arrow
	 * @param left
	 *            true for a left-pointing (back) arrow, false for a
	 *            right-pointing (forward) arrow
	 */
	protected Bitmap getButtonBitmap(int color, boolean left)
	{
		Resources r = getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();

		// Converts 12 dp and 24 dp to pixels, rounding by adding 0.5 before the int casts
		// truncate. At density 2.0, px2 is 24.5 and px4 is 48.5, giving 24 and 48.
		float px2 = 12 * metrics.density + 0.5f;
		float px4 = 24 * metrics.density + 0.5f;

		int startX;
		int startY = 0;
		int middleX;
		int middleY = (int) px2;
		int endX;
		int endY = (int) px4;

		// At density 2.0 the back arrow runs (24,0) to (0,24) to (24,48) and the forward arrow
		// runs (0,0) to (24,24) to (0,48); both fill only the left half of the 48x48 bitmap.
		if(left)
		{
			startX = (int) px2;
			middleX = 0;
			endX = (int) px2;
		}
		else
		{
			startX = 0;
			middleX = (int) px2;
			endX = 0;
		}

		// Define a few objects we'll need
		Path path = new Path();
		path.moveTo(startX, startY);
		path.lineTo(middleX, middleY);
		path.lineTo(endX, endY);
		path.close();

		Paint p = new Paint();
		p.setColor(color);
		p.setStyle(Paint.Style.FILL);

		// Create the bitmap
		Bitmap bitmap = Bitmap.createBitmap((int) px4, (int) px4, Bitmap.Config.ARGB_8888);

		// Declare the canvas
		Canvas c = new Canvas(bitmap);

		// draw the path (triangle) onto the bitmap
		c.drawPath(path, p);
		return bitmap;
	}
}
