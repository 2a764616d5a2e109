/*
 * Web view that fetches an advert through the app-wide advertising manager and passes the download
 * result to one of two overridable hooks. An HTTP 200 result sends its data to the success hook,
 * and any other status sends the code and message to the error hook. Both hooks do nothing here,
 * so a subclass must override them to show anything. The listener is stored weakly.
 */
package com.selvevio.hssn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.util.AdvertisingManager;
import com.selvevio.hssn.util.DownloadResults;

import java.lang.ref.WeakReference;

public class AdvertWebView extends WebView {

  /**
   * Held weakly so this view does not keep the listener alive; get() returns null once the
   * listener has been collected.
   */
  protected WeakReference<AdvertWebViewListener> listener;

  public AdvertWebView(Context context) {
    super(context);
  }

  public AdvertWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdvertWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setListener(AdvertWebViewListener listener) {
    this.listener = new WeakReference<AdvertWebViewListener>(listener);
  }

  public void requestAdvert() {
    AdvertisingManager advertisingManager = HSSN.getInstance().getAdvertisingManager();
    advertisingManager.advertRequest(new AdvertisingManager.AdvertisingManagerCallback() {
      @Override
      public void onPostExecute(DownloadResults<String> downloadResults) {
        // Only exactly 200 counts as success; a 204 or 304, for instance, goes to the error hook.
        if (downloadResults.getStatusCode() == 200) {
          AdvertWebView.this.handleSuccessResponse(downloadResults.getData());
        } else {
          AdvertWebView.this.handleErrorResponse(downloadResults.getStatusCode(), downloadResults.getStatusMessage());
        }
      }
    });
  }

  protected void handleSuccessResponse(String data) {
    // Implement this in a subclass if you need to
  }


  protected void handleErrorResponse(int statusCode, String statusMessage) {
    // Implement this in a subclass if you need to

  }

  public interface AdvertWebViewListener {
    void onAdvertSelected(AdvertWebView advertWebView, String anchorTarget);
  }
}
