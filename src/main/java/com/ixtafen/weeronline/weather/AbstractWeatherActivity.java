/*
 * Base screen for weather views: it builds a header layout showing the current city and country,
 * and it shares forecasts to Facebook and Twitter. onCreate creates both share managers and wires
 * toast feedback to their results. showShareDialog builds the share text from the calling screen's
 * name and a location, then hands it to Facebook or to shareTwitter. When no stored Twitter keys
 * exist, shareTwitter starts a login and keeps the text in haveToPost and textToPost. onNewIntent
 * later exchanges the redirect's verifier for keys, stores them, and posts that text. onDestroy
 * calls clean on both managers and drops them.
 */
package com.ixtafen.weeronline.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.share.CancelListener;
import com.ixtafen.share.PostListener;
import com.ixtafen.share.facebook.FacebookManager;
import com.ixtafen.share.twitter.TwitterManager;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.WeerOnlineDataStorage;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

import java.net.URLEncoder;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class AbstractWeatherActivity extends AbstractActivity {

    protected static final int FORTNIGHT_REPORT = 1;
    /**
     * Set by getLayout and by subclasses that build their own header; each screen gives it its own
     * artwork and click action.
     */
    protected ImageButton mFortnightButton;

	/**
	 * Given to TwitterManager as its callback when a screen is created; onNewIntent handles intent
	 * data that starts with that screen's callback.
	 */
	public static String CALLBACK_URL = "weeronline://ixtafen" ;
	FacebookManager facebookManager;
	/**
	 * Set by shareTwitter when a login has to happen first, and read in onNewIntent once the keys
	 * are stored.
	 */
	private boolean haveToPost;
	private String textToPost;
	private TwitterManager twitterManager;
	/**
	 * Read when building the twelve-hour share text to look up a weather description. Being
	 * static, it is shared by every screen instance.
	 */
	public static String sWeatherId;
	
	/**
	 * Inflates res with no parent, fills the city and country headers from sCurrentLocation in
	 * upper case, and gives the top button the 14-day artwork. The layout must contain the city,
	 * country and topbar_button ids. Callers attach the button's click action themselves.
	 */
	protected View getLayout(int res) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View rootView = layoutInflater.inflate(res, null);
		
		// Set City
		TextView cityName = (TextView) rootView.findViewById(R.id.city);
		// fromHtml decodes entities before upper-casing, so an entity such as "&amp;" is not
		// turned into an undecodable "&AMP;". sCurrentLocation must be non-null here.
		cityName.setText(Html.fromHtml(sCurrentLocation.getCityName()).toString().toUpperCase());
		
		// Set country
		TextView countryName = (TextView) rootView.findViewById(R.id.country);
		countryName.setText(Html.fromHtml(sCurrentLocation.getCountryName()).toString().toUpperCase());
		
		// Buttons
		mFortnightButton = (ImageButton) rootView.findViewById(R.id.topbar_button);
		mFortnightButton.setBackgroundResource(R.drawable.button_14_days);
		
		return rootView;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    	// Only request code 0 is passed to the Facebook manager; results with any other code are
    	// ignored here.
    	switch(requestCode) {
    	case 0:  
    		if(facebookManager != null) 
    			facebookManager.authorizeCallback(requestCode, resultCode, result);
    		break;
		}
    }
    
    /**
     * Both managers are built here, so every subclass has them by the time its own onCreate code
     * runs after super.
     */
    public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebookManager = new FacebookManager(this, AbstractWeatherActivity.this.getString(R.string.facebook_app_id));
		facebookManager.setOnUpdateStatusListener(new PostListener() {
			
			@Override
			public void onPostSuccesfully() {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_post_successful), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPostError(String error) { 
				// Errors may come from the managers' background threads; the toast needs the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_post_unsuccessful), Toast.LENGTH_SHORT).show(); 
					}
				});
			}
		});
		facebookManager.setCancelListener(new CancelListener() {  
			
			@Override
			public void cancelDialog() { 
			}
		});
	 
		// The callback given here is the prefix that onNewIntent matches to recognise the Twitter
		// redirect.
		twitterManager = new TwitterManager(this,
				AbstractWeatherActivity.this
						.getString(R.string.twitter_consumer_key),
				AbstractWeatherActivity.this
						.getString(R.string.twitter_consumer_secret), CALLBACK_URL);
		twitterManager.setOnTwittPostListener(new PostListener() {

			@Override
			public void onPostError(String error) {
				runOnUiThread(new Runnable() {
					public void run() {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.twitter_tweet_unsuccessful),
						Toast.LENGTH_SHORT).show();
					}
				});

			}

			@Override
			public void onPostSuccesfully() {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.twitter_tweet_successful),
						Toast.LENGTH_SHORT).show();

			}
		});

		twitterManager.setOnCancelListener(new CancelListener() {

			@Override
			public void cancelDialog() {
			}
		});

	};
	
	  @Override
	 protected void onDestroy() {
		  // The null checks let onDestroy run safely even if onCreate failed before creating a
		  // manager. Setting both fields to null afterwards makes the null checks in
		  // onActivityResult, onNewIntent and the share paths skip them.
		  if(facebookManager!=null) 
		  		facebookManager.clean();
		  if(twitterManager!=null) 
	  		twitterManager.clean();
		  
	    facebookManager= null;
	    twitterManager = null;
	    System.gc();
		  
	    super.onDestroy();
	  }
	  
	  @Override
		protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		 
			// The outer catch logs any unexpected failure, so a malformed intent cannot crash the
			// screen.
			try {
			boolean error = false;
			if (twitterManager != null) {
				// Only intents whose data URI starts with this screen's callback are treated as the
				// Twitter redirect. Anything else passes through untouched.
				Uri uri = intent.getData();
				if (uri != null
						&& uri.toString().startsWith(twitterManager.getCallback())) {
					String oauthVerifier = uri
							.getQueryParameter("oauth_verifier");
					// A redirect without an oauth_verifier parameter counts as a failed tweet;
					// only a toast is shown.
					if (oauthVerifier == null)
						 
						Toast.makeText(this,
								this.getString(R.string.twitter_tweet_unsuccessful), Toast.LENGTH_LONG).show();
					else {
						try {
						 
							

							// Index 0 holds the access key and index 1 the secret. Both are stored
							// under the preference names that shareTwitter reads back.
							String[] tokens = twitterManager
									.getTokensWithVerifier(oauthVerifier);
							
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(this);
		
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("TwitterAccessKey", tokens[0]);
							editor.putString("TwitterSecretKey", tokens[1]);
							editor.commit();
		 
							// Posts the text that shareTwitter held back while the login was in
							// progress.
							if (haveToPost) {
								try {
									twitterManager.post(textToPost);
								} catch (Exception e) {
									Log.e("WEERONLINE", "Twitter post failed: "
											+ e.getMessage());
									error = true;
									 
								}
							}

						}  catch (OAuthMessageSignerException e) {
							Log.e("WEERONLINE", "Twitter post failed: "
									+ e.getMessage());
							e.printStackTrace();
							error = true;
						} catch (OAuthNotAuthorizedException e) {
							Log.e("WEERONLINE", "Twitter post failed: "
									+ e.getMessage());
							e.printStackTrace();
							error = true;
						} catch (OAuthExpectationFailedException e) {
							Log.e("WEERONLINE", "Twitter post failed: "
									+ e.getMessage());
							e.printStackTrace();
							error = true;
						} catch (OAuthCommunicationException e) {
							Log.e("WEERONLINE", "Twitter post failed: "
									+ e.getMessage());
							e.printStackTrace();
							error = true;
						}
						
						// Every failure in this block, whether in the token exchange or in the
						// post, ends in this single toast.
						if (error)
							 
							Toast.makeText(this,
									this.getString(R.string.twitter_tweet_unsuccessful), Toast.LENGTH_LONG).show();
					}

				}

			}
			 
	
			} catch (Exception e) {
				Log.e("WEERONLINE", "Twitter intent failed: "
						+ e.getMessage());
				
			}
		
			
		  
	  }
	  
	  /**
	   * activity is a screen name. Only "TwelveHourForecastActivity" and "FullReportActivity"
	   * build text. For any other name, Facebook gets the default title, no URL and an empty
	   * description.
	   */
	  protected void showShareDialog(final String activity, final LocationModel location) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

		 
			View view = View.inflate(this, R.layout.share_dialog, null);
		 
			builder.setView(view);
		 
			
			Button btnShareFB;
			Button btnShareTwitter;
		 
			Button btnCancel; 
			// The dialog is created before the buttons are wired, so each click listener can
			// dismiss it.
			final Dialog dialog = builder.create();
			btnShareFB = (Button) view.findViewById(R.id.btn_share_facebook); 
			btnShareFB.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					dialog.dismiss();

					MeasurementHelper.logFlurry("Facebook.com");
					if( facebookManager != null )
					{
						String url = null;
						String description = "";
						String title = getResources().getString(R.string.facebook_share_image);
						String image_url = "";

						if(activity.equals("TwelveHourForecastActivity"))

						{
							String weatherDescription = WeerOnlineDataStorage.getInstance(AbstractWeatherActivity.this)
									.getShareWeatherDescription(sWeatherId);

							title = getResources().getString(R.string.the_weather_in) + " " + location.getCityName();
							description = String.format(getResources().getString(R.string.share_description),
												new String[]{weatherDescription, location.getCityName()});

							// The whole path is encoded as one string, so its slashes become %2F
							// and spaces become "+". For example, "A/B C/D/1" turns into
							// "A%2FB+C%2FD%2F1" before it is appended to the site address.
							final String city = URLEncoder.encode(location.getContinentName()+"/"+location.getCountryName()+"/"+location.getCityName()+"/"+location.getCityID());
			 				url = "http://www.weeronline.nl/" + city;

						}
						else if(activity.equals("FullReportActivity"))
						{

							url = location.getURL();
							title = location.getTitle()+" in "+location.getCountryName();
							description = location.getSummary();
							Log.e("WEERONLINE", "showShareDialog(): " + url);
						}

						// The image argument is always empty on both paths built above.
						facebookManager.postText(title, url, "", image_url, description);

						 
					}
					 
				}
			});
		 
			btnShareTwitter = (Button) view.findViewById(R.id.btn_share_twitter);
			btnShareTwitter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MeasurementHelper.logFlurry("Twitter.com");
					dialog.dismiss();

					String intro =  null;
					if(activity.equals("TwelveHourForecastActivity"))
					{
						String weatherDescription = WeerOnlineDataStorage.getInstance(AbstractWeatherActivity.this)
								.getShareWeatherDescription(sWeatherId);

						final String city = URLEncoder.encode(location.getContinentName()+"/"+location.getCountryName()+"/"+location.getCityName()+"/"+location.getCityID());
						String url = "http://www.weeronline.nl/" + city;
	 				
						// When no description is stored for sWeatherId, the tweet is just the
						// forecast URL.
						if (weatherDescription!=null && weatherDescription.length()>0)
							 intro = "Het is vandaag "+weatherDescription.toLowerCase()+" in "+location.getCityName() + ", "+url;
						else
							intro = url;
					}
					else if(activity.equals("FullReportActivity"))
					{
						String url;
						url = location.getURL();
						intro = location.getTitle() + " in " + location.getCountryName() + ", "+ url;
						Log.e("WEERONLINE", "showShareDialog(): " + intro);
					}

					// Decodes HTML entities that may appear in city names or titles before the
					// text is tweeted.
					intro = Html.fromHtml(intro).toString();
					shareTwitter(intro);

				}
			});
		 
			btnCancel = (Button) view.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
				}
			});
			 
			dialog.show();

		}
	  
	  
	  /**
	   * Posts at once when both keys are stored. Otherwise it starts a login and leaves the post
	   * to onNewIntent. Any exception is only logged, and the user sees no message.
	   */
	  void shareTwitter(String text)
		{
			
			
			try{
			
				if (twitterManager!=null)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String accessKey = prefs.getString("TwitterAccessKey", "null");
					String secretKey = prefs.getString("TwitterSecretKey", "null");
					
					if (!accessKey.equalsIgnoreCase("null") && !secretKey.equalsIgnoreCase("null")) {
						twitterManager.loginWithStoredAcces(accessKey, secretKey);	
 						twitterManager.post(text);
					} else 
					{ 
						
						// need to login
						twitterManager.login();
						haveToPost = true;
						textToPost = text;
					}
					 
				}
 
			} catch(Exception e)
			{
				Log.e("WEERONLINE", "twitter failed login: "+e.getMessage());
			}
			 
			  		
		}

}
