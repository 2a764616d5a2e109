/*
 * Shows the splash layout for about one second on a background thread and then replaces itself
 * with MyTeamsActivity. Meanwhile the main thread starts a model refresh and records an app-open
 * event with Parse.
 */
package com.selvevio.hssn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.model.ModelManager;
import com.parse.ParseAnalytics;

public class SplashActivity extends Activity
{
	private static final String TAG = "SplashActivity";
	
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);

	    Thread splashThread = new Thread()
	    {
	        public void run() 
	        {
	        	
	            try 
	            {
	                int waited = 0;
	                // Ten sleeps of 100 ms each bring waited to 1000, so the loop ends after
	                // roughly one second.
	                while (waited < 1000) 
	                {
	                    sleep(100);
	                    waited += 100;
	                }
	            } 
	            catch (InterruptedException e) 
	            {
	                // Interrupted early: still move on to the teams screen
	            } 
	            finally
	            {
	                // finish() precedes startActivity, so going back from the teams screen does
	                // not return to the splash.
	                finish();
		            Intent intent = new Intent(SplashActivity.this, MyTeamsActivity.class);
		            startActivity(intent);
	            }
	        }
	    };
	    splashThread.start();
		HSSN hssn = HSSN.getInstance();
		ModelManager modelManager = hssn.getModelManager();
		modelManager.refreshModels();
		ParseAnalytics.trackAppOpenedInBackground(null);
	}
}
