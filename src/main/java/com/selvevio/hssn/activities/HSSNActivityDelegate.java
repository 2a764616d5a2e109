/*
 * Gives each HSSNActivity the same shared behaviour: a custom title bar, a title-bar progress
 * indicator, a submit-score button, an advert view, links to other screens and preset analytics.
 * The owning activity must call onCreate first, because that is where every view field and the
 * cached resources are set. After that, onResume and onPause register and unregister the
 * activity's broadcast receiver. onSizeChanged keeps the title centred by sizing invisible
 * balancer buttons against the visible title buttons. The submit-score listeners build a URL and
 * open it in LocalWebViewActivity.
 */
package com.selvevio.hssn.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvevio.hssn.HSSN;
import com.selvevio.hssn.R;
import com.selvevio.hssn.db.Team;
import com.selvevio.hssn.util.Constants;
import com.selvevio.hssn.widget.AdvertWebView;
import com.selvevio.hssn.widget.OnSizeChangeListener;
import com.selvevio.hssn.widget.ResizeAwareTextView;
import com.omniture.AppMeasurement;

public class HSSNActivityDelegate implements OnSizeChangeListener
{

	/**
	 * Fetched from the application singleton in onCreate, registered in onResume and unregistered
	 * in onPause, so it only receives broadcasts while the activity is in the foreground.
	 */
	private BroadcastReceiver teapotReceiver;
	private ViewGroup titleBarRootLayout;
	private ResizeAwareTextView titleBarTextView;
	private Button leftButton;
	/**
	 * Each balancer sits opposite a title button and is made INVISIBLE with the same text, so it
	 * takes up the same width and keeps the title text centred.
	 */
	private Button leftBalancer;
	private Button rightButton;
	private Button rightBalancer;
	private Resources resources;
	private ViewGroup progressParent;
	private ProgressBar progressBar;
	/**
	 * Counts startProgress calls not yet matched by cancelProgressDialog; the indicator is hidden
	 * only when the count returns to zero, so two overlapping loads keep it visible until both
	 * finish.
	 */
	private int progressRequests = 0;

	/**
	 * This is called when the owning {@link Activity} calls
	 * {@link Activity#onCreate(Bundle)}.
	 * 
	 * @param activity
	 *            the activity owning this delegate.
	 * @param savedInstanceState
	 *            a {@link Bundle} which contains any saved state.
	 */
	public void onCreate(HSSNActivity activity, Bundle savedInstanceState)
	{
		teapotReceiver = HSSN.getInstance().getHSSNActivityReceiver(activity);
		resources = activity.getResources();
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity.doSetContentView();
		int titleBarId = activity.getTitleBarLayoutId();
		// -1 means the activity uses the default title bar layout
		if(titleBarId == -1)
		{
			titleBarId = R.layout.titlebar;
		}

		Window window = activity.getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleBarId);
		// The title views exist only once setFeatureInt has inflated the title layout, so these
		// lookups must come after it.
		titleBarRootLayout = (ViewGroup) activity.findViewById(R.id.title_bar_root_layout);
		titleBarTextView = (ResizeAwareTextView) activity.findViewById(R.id.title_bar_text_view);
		leftButton = (Button) activity.findViewById(R.id.title_bar_left_button);
		rightButton = (Button) activity.findViewById(R.id.title_bar_right_button);
		rightBalancer = (Button) activity.findViewById(R.id.right_title_balancer);
		leftBalancer = (Button) activity.findViewById(R.id.left_title_balancer);
		// Every resize of the title text re-runs onSizeChanged, which adjusts the balancers to
		// match the buttons currently shown.
		titleBarTextView.addSizeChangeListener(this);

		progressParent = (ViewGroup) activity.findViewById(R.id.title_progressbar_parent);
		progressBar = (ProgressBar) activity.findViewById(R.id.title_progressbar);
	}

	/**
	 * This is called when the owning {@link Activity}'s onResume is called.
	 * 
	 * @param activity
	 *            the activity owning this delegate.
	 */

	protected void onResume(HSSNActivity activity)
	{
		HSSN.getInstance().registerHSSNActivityReceiver(teapotReceiver);
	}

	/**
	 * This is called when the owning {@link Activity}'s onPause is called.
	 * 
	 * @param activity
	 *            the activity owning this delegate.
	 */

	protected void onPause(HSSNActivity activity)
	{
		HSSN.getInstance().unregisterReceiver(teapotReceiver);
	}

	/**
	 * @return the titleBarRootLayout
	 */
	public ViewGroup getTitleBarRootLayout()
	{
		return titleBarRootLayout;
	}

	/**
	 * @return the titleBarTextView
	 */
	public TextView getTitleBarTextView()
	{
		return titleBarTextView;
	}

	/**
	 * @return the left button
	 */
	public Button getLeftButton()
	{
		return leftButton;
	}

	/**
	 * @return the right button
	 */
	public Button getRightButton()
	{
		return rightButton;
	}

	public void setTitleText(String titleText)
	{
		// findViewById returns null when the chosen title layout has no such id, and in that case
		// the title is left unchanged.
		if(titleBarTextView != null)
		{
			titleBarTextView.setText(titleText);
		}
	}

	public void setTitleTextById(int titleId)
	{
		if(titleBarTextView != null)
		{
			String title = resources.getString(titleId);
			titleBarTextView.setText(title);
		}
	}

	@Override
	public void onSizeChanged(View view, int w, int h, int oldW, int oldH)
	{
		// With both buttons shown, neither side needs padding. With only one shown, the opposite
		// balancer copies that button's text, for example "Edit", and becomes INVISIBLE so it
		// still takes up the same width. If neither button is shown, the balancers are left as
		// they are.
		if(rightButton.isShown() && leftButton.isShown())
		{
			leftBalancer.setVisibility(View.GONE);
			rightBalancer.setVisibility(View.GONE);
		}
		else if(rightButton.isShown())
		{
			rightBalancer.setVisibility(View.GONE);
			leftBalancer.setVisibility(View.INVISIBLE);
			leftBalancer.setText(rightButton.getText());
		}
		else if(leftButton.isShown())
		{
			leftBalancer.setVisibility(View.GONE);
			rightBalancer.setVisibility(View.INVISIBLE);
			rightBalancer.setText(leftButton.getText());
		}
	}

	public void startProgress(Activity activity)
	{
		// The count is raised on every call, even when the bar is already visible, so that each
		// call needs its own cancelProgressDialog.
		progressRequests++;
		progressParent.setVisibility(View.VISIBLE);
	}

	public void cancelProgressDialog()
	{
		progressRequests--;
		if(progressRequests == 0)
		{
			progressParent.setVisibility(View.GONE);
		}

	}

	private void submitScore(Activity activity, String teamIdString)
	{
		// Passing a non-empty team id adds it as the query, before the fragment, e.g. team 42 adds
		// "?team=42".
		String path = "http://scores.example/m/submit/";
		// A null or empty id adds no query, so only the fixed campaign fragment is appended to the
		// base path.
		if(teamIdString != null && teamIdString.length() > 0)
		{
			path = path + "?team=" + teamIdString;
		}
		path = path + "#cmpid=hssports_app";

		Intent intent = new Intent(activity, LocalWebViewActivity.class);
		intent.putExtra(LocalWebViewActivity.EXTRA_KEY_RESOURCE_URL, path);
		activity.startActivity(intent);
	}

	public void assignSubmitScoreClickListener(final Activity activity, View contentView, Team team)
	{
		Button button = (Button) contentView.findViewById(R.id.submit_score_button);
		// The argument is typed as Button, so this resolves to the (Activity, Button, Team)
		// overload and does not recurse.
		assignSubmitScoreClickListener(activity, button, team);
	}

	public void assignSubmitScoreClickListener(final Activity activity, View contentView)
	{
		Button button = (Button) contentView.findViewById(R.id.submit_score_button);
		assignSubmitScoreClickListener(activity, button, null);
	}

	public void assignSubmitScoreClickListener(final Activity activity)
	{
		Button button = (Button) activity.findViewById(R.id.submit_score_button);
		// The found button is passed in as the content view; View.findViewById matches a view's
		// own id, so the inner lookup returns this same button, with no team.
		assignSubmitScoreClickListener(activity, button);
	}

	public void assignSubmitScoreClickListener(final Activity activity, Button button,
			final Team team)
	{
		if(button != null)
		{
			// When the flag is off, the button is hidden and gets no listener.
			if(Constants.SHOW_SUBMIT_BUTTON)
			{
				// The team id is read once, when the listener is assigned, so each click submits
				// with the id the team had at that moment.
				final Long teamId = (team == null) ? null : team.getTeamId();
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String teamIdString = null;
						if(teamId != null)
						{
							teamIdString = teamId.toString();
						}
						submitScore(activity, teamIdString);
					}
				});
			}
			else
			{
				button.setVisibility(View.GONE);
			}
		}
	}

	public void handleResumeAdvertView(HSSNActivity activity, int advertViewId)
	{
		AdvertWebView advert = (AdvertWebView) activity.findViewById(advertViewId);
		// The activity receives the advert's callbacks, and a new advert is requested on every
		// call.
		advert.setListener(activity);
		advert.requestAdvert();

	}

	public void openExternalBrowser(Activity activity, String urlString)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		activity.startActivity(intent);
	}

	public void openSettings(Activity activity)
	{
		Intent intent = new Intent(activity, SettingsActivity.class);
		activity.startActivity(intent);
	}

	public AppMeasurement getAppMeasurementWithCommonConfiguration(Activity activity, String pageName)
	{
		// Each call builds a new AppMeasurement with the settings shared by all screens; only the
		// page name changes, and it is appended to the fixed page-URL prefix, so "myteams" becomes
		// that prefix followed by "myteams".
		AppMeasurement appMeasurement = new AppMeasurement(activity.getApplication());
		appMeasurement.account = "OMNITURE_REPORT_SUITE_ID";
		appMeasurement.trackingServer = "metrics.example";
		appMeasurement.currencyCode = "USD";
		appMeasurement.pageURL = "http://hssapp.example/" + pageName;
		appMeasurement.prop20 = "news.example";
		appMeasurement.prop41 = "app";

		appMeasurement.debugTracking = Constants.OMNITURE_DEBUG_TRACKING;

		return appMeasurement;
	}

}
