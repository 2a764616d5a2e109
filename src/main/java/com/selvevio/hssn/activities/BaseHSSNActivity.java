package com.selvevio.hssn.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selvevio.hssn.R;
import com.selvevio.hssn.widget.AdvertWebView;

/**
 * Activity base that forwards create, resume and pause to a shared delegate, after the platform's
 * own handling.
 */
public abstract class BaseHSSNActivity extends Activity 
implements HSSNActivity {
	/**
	 * Created with the instance, so it is available before onCreate and in every subclass's
	 * onCreate.
	 */
	protected HSSNActivityDelegate delegate = new HSSNActivityDelegate();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		delegate.onCreate(this, savedInstanceState);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		delegate.onResume(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		delegate.onPause(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAdvertSelected(AdvertWebView advertWebView, String selectedUrl) {
		delegate.openExternalBrowser(this, selectedUrl);
	}
	
	/**
	 * {@inheritDoc}
	 * This internal implementation returns -1 to indicate that the title bar does not have a layout
	 */
	@Override
	public int getTitleBarLayoutId() {
		return -1;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Activity asActivity() {
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startProgressIndicator() {
		delegate.startProgress(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopProgressIndicator() {
		// Only closes the progress dialog. Screens with an inline loading text hide it in
		// stopLoadingIndicator instead.
		delegate.cancelProgressDialog();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HSSNActivityDelegate getDelegate() {
		return delegate;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleResumeAdvert() {
		delegate.handleResumeAdvertView(this, R.id.advert_web_view);
	}
	
	/**
	 * {@inheritDoc}
	 * the default implementation of this method does nothing
	 */
	@Override
	public void stopLoadingIndicator() {	
		
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract void doSetContentView();
}
