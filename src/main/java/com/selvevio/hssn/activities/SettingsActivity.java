/*
 * Shows the settings screen: a push-notification checkbox whose state is read from and written
 * through ParseManager, plus About and Terms rows that open fixed pages in an external browser
 * through the shared delegate. Turning notifications on subscribes using the current user's team
 * IDs taken from the app's ModelManager, and turning them off unsubscribes. After creation the
 * screen reports a "settings" page view to analytics.
 */
package com.selvevio.hssn.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.model.ModelManager;
import com.selvevio.hssn.notification.ParseManager;
import com.omniture.AppMeasurement;

public class SettingsActivity extends BaseHSSNActivity 
{
	private static final String TERMS_URL = "http://www.publisher.example/mobile-device/app/terms-and-conditions/?hssn";
	private static final String ABOUT_URL = "http://www.publisher.example/mobile-device/app/about/?hssn";


    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        boolean pushEnabled = ParseManager.isPushNotificationEnabled();
        final CheckBox pushNotificationsCheckBox = (CheckBox) findViewById(R.id.settings_notifications_checkbox);
        // The initial checked state is set before the listener is attached, so restoring it does
        // not fire a save or a subscribe call.
        pushNotificationsCheckBox.setChecked(pushEnabled);
        pushNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// The choice is stored first, whichever way it went, and then the subscription is
				// changed to match.
				ParseManager.saveNotificationState(isChecked);
				if (isChecked)
				{
					HSSN hssn = HSSN.getInstance();
					ModelManager modelManager = hssn.getModelManager();
					// Subscribes with the team IDs as they are at the moment of the tap.
					ParseManager.enablePushNotification(modelManager.getMyTeamIds());
				}
				else
				{
					ParseManager.disablePushNotification();
				}
			}
        });

        delegate.setTitleTextById(R.string.settings);
        
        ViewGroup aboutGroup = (ViewGroup) findViewById(R.id.settings_about_button);
        aboutGroup.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				delegate.openExternalBrowser(SettingsActivity.this, ABOUT_URL);
			}
		});
        
        ViewGroup termsGroup = (ViewGroup) findViewById(R.id.settings_terms_button);
        termsGroup.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				delegate.openExternalBrowser(SettingsActivity.this, TERMS_URL);
			}
		});
    }

    protected void onPostCreate(Bundle savedInstanceState)
    {
		super.onPostCreate(savedInstanceState);
		
		AppMeasurement appMeasurement = delegate.getAppMeasurementWithCommonConfiguration(this, "settings");
		try
		{
			// Any Throwable from tracking is only logged, so an analytics failure cannot stop the
			// screen from opening.
			appMeasurement.track();
		}
		catch (Throwable t)
		{
			Log.w("Omniture", "A problem occurred in Omniture", t);
		}
    }
    
	@Override
	public void doSetContentView() 
	{
		setContentView(R.layout.settings_view);
	}
}
