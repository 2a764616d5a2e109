/*
 * Shows an advert in a WebView. When attached, it loads an HTML template from a raw resource and
 * configures the view. It also installs handlers that reveal the view once a page finishes, pass
 * clicked links to the listener instead of following them, and swallow drag gestures. When an
 * advert response arrives, it is written to a script file in app storage, and a page built from
 * the template, which references that file, is loaded with the storage directory as base URL. An
 * error response hides the view.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RealMediaAdvertWebView extends AdvertWebView {

    private static final String TAG = "RealMediaAdvertWebView";

    /**
     * Fallback used if the raw template cannot be read. Its only placeholder is %3$s, the script
     * file name, so String.format ignores the width and height arguments.
     */
    private String template = "<html><body><script language=\"JavaScript\" type=\"text/javascript\" src=\"%3$s\"></script></body></html>";

    /**
     * @see android.webkit.WebView#WebView(android.content.Context)
     */
    public RealMediaAdvertWebView(Context context) {
        super(context);
    }

    /**
     * @see android.webkit.WebView#WebView(android.content.Context, android.util.AttributeSet)
     */
    public RealMediaAdvertWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @see android.webkit.WebView#WebView(android.content.Context, android.util.AttributeSet, int)
     */
    public RealMediaAdvertWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Read in the RealMedia html template.
        try {
            StringBuilder templateBuilder = new StringBuilder();
            InputStream raw = getResources().openRawResource(R.raw.realmedia_template);
            // readLine drops line terminators, so the template is joined into a single line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(raw, "UTF8"));
            String line;
            while ((line = reader.readLine()) != null) {
                templateBuilder.append(line);
            }
            reader.close();
            template = templateBuilder.toString();
        }
        catch (Throwable t) {
            Log.w(TAG, "Failed to read in RealMedia html template.", t);
        }

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // An initial scale of 100 shows the page at 100 percent, not zoomed to fit.
        setInitialScale(100);

        WebSettings webSettings = this.getSettings();
        // JavaScript is needed to run the advert script, while file URLs still may not reach other
        // file or cross-origin content.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The view becomes visible only after a page has finished loading;
                // handleErrorResponse is what hides it.
                setVisibility(VISIBLE);
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (listener != null) {
                    AdvertWebViewListener myListener = listener.get();
                    if (myListener != null) {
                        myListener.onAdvertSelected(RealMediaAdvertWebView.this, url);
                    }
                }
                // Returning true stops the WebView from navigating. The URL goes to the listener
                // when its reference still resolves, and is dropped otherwise.
                return true;
            }
        });

        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming move events keeps the advert from being scrolled by dragging; taps and
                // other actions still reach the WebView.
                return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    protected void handleSuccessResponse(String response) {
        // Retrieve various display metrics values
        try {
            HSSN hssn = HSSN.getInstance();
            Context context = hssn.getApplicationContext();
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            String width = metrics.widthPixels + "";
            // On a screen 1080 pixels wide with a scaledDensity of 2.0, these are "1080" and
            // "104.0"; the height is a float string because scaledDensity is a float.
            String height = (52 * metrics.scaledDensity) + "";

            // Write the advert content to a file
            String fileName = "real_media_advert.js";
            File directory = this.getContext().getFilesDir();
            File file = new File(directory, fileName);
            // Every response overwrites the same file in the app's files directory.
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(response);
            bw.flush();
            fw.flush();
            bw.close();
            fw.close();

            // Using the files-directory URL as the base lets the relative file name in the
            // template's script src resolve to the file just written.
            String dataUrl = directory.toURI().toURL().toExternalForm();
            String html = String.format(template, width, height, fileName);
            this.loadDataWithBaseURL(dataUrl, html, "text/html", "UTF-8", null);
        }
        catch (Exception e) {
            // Any failure is only logged, and the view keeps its current visibility.
            Log.w(TAG, "Failed to handle an advert response", e);
        }
    }

    protected void handleErrorResponse(int status, String errorMessage) {
        // Hiding the view keeps a failed advert from taking up space in the layout.
        super.handleErrorResponse(status, errorMessage);
        this.setVisibility(GONE);
    }

}
