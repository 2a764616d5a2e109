/*
 * Contract that lets shared code work with any screen through one type. It exposes views, window,
 * resources, the underlying Activity and the delegate, and it extends the advert listener. Most
 * signatures copy Activity methods, so an Activity subclass already satisfies them.
 */
package com.selvevio.hssn.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;

import com.selvevio.hssn.widget.AdvertWebView;

public interface HSSNActivity extends AdvertWebView.AdvertWebViewListener
{
	public abstract void doSetContentView() ;
	
	public <T extends View> T findViewById(int id) ;
	public Window getWindow() ;
	public Resources getResources() ;
	/**
	 * The list base class implements this by returning itself.
	 */
	public Activity asActivity() ;
	
	public abstract HSSNActivityDelegate getDelegate() ;
	
	public boolean requestWindowFeature (int featureId); 
	public void startProgressIndicator() ;
	public void stopProgressIndicator() ;
	public void stopLoadingIndicator() ;
	public void handleResumeAdvert() ;
	public int getTitleBarLayoutId() ;

}
