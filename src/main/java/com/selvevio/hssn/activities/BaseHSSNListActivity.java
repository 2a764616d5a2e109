/*
 * Abstract base for list screens that hands its lifecycle callbacks, progress calls and advert
 * clicks to one HSSNActivityDelegate, passing itself so the delegate can reach the screen.
 * Subclasses must supply doSetContentView. GamesActivity and EditMyTeamsActivity extend it and
 * also use the delegate directly through the protected field.
 */
package com.selvevio.hssn.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvevio.hssn.R;
import com.selvevio.hssn.widget.AdvertWebView;

public abstract class BaseHSSNListActivity extends ListActivity implements HSSNActivity
{
	private int jigSwitch = 1;
	
	/**
	 * One delegate per activity instance; getDelegate returns this same object.
	 */
	protected HSSNActivityDelegate delegate = new HSSNActivityDelegate() ;
	
	public abstract void doSetContentView() ;
	
	public Activity asActivity()
	{
		return this ;
	}
	
	public void startProgressIndicator()
	{
		delegate.startProgress(this) ;		
	}

	public void stopProgressIndicator()
	{
		delegate.cancelProgressDialog() ;
	}
	
	public void stopLoadingIndicator()
	{
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The delegate's setup runs only after the framework's own onCreate has finished.
		delegate.onCreate(this, savedInstanceState) ;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		delegate.onResume(this) ;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		delegate.onPause(this) ;
	}
		
	@Override
	public void onAdvertSelected(AdvertWebView webView, String url)
	{
		delegate.openExternalBrowser(this, url) ;		
	}
	
	@Override
	public HSSNActivityDelegate getDelegate()
	{
		return delegate ;
	}
	
	public void handleResumeAdvert()
	{
		ListView listView = getListView() ;
		// A null or hidden list, such as a screen showing its empty state, switches the advert to
		// the empty-layout view instead of the one shown with the list.
		if (listView != null && listView.getVisibility() == View.VISIBLE)
			delegate.handleResumeAdvertView(this, R.id.advert_web_view) ;
		else
			delegate.handleResumeAdvertView(this, R.id.advert_web_view_empty) ;
	}
	
	public int getTitleBarLayoutId()
	{
		// Returns -1 unless a subclass overrides it.
		return -1 ;
	}
	
	/**
	 * Toggles fast scroll. When enabled and the list has been measured (width above 0), it also
	 * nudges the list width to force a relayout. jigSwitch alternates between 1 and -1, so one
	 * call narrows the list by a pixel and the next restores it.
	 */
	public void setFastScrollEnabledAndJigWidthIfEnabled(boolean enabledAndJig)
	{
		ListView listView = getListView() ;
		listView.setFastScrollEnabled(enabledAndJig) ;
		
		// getWidth is 0 until the list has been laid out, so no relayout nudge happens before
		// then.
		int width = listView.getWidth() ;
		if (enabledAndJig && width > 0)
		{
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams() ;
			layoutParams.width = width - jigSwitch ;
			listView.setLayoutParams(layoutParams) ;
			jigSwitch = 0 - jigSwitch ;
		}
	}
}
