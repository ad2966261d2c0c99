/*
 * Shares a message or a rated tip to a remote API with OAuth 1.0 signed requests from an Android
 * activity. post and postTip wrap showing a dialog in an empty AsyncTask. While sign-in is needed,
 * that task is queued and authenticate fetches a request token and opens the sign-in page.
 * authenticateCallback then trades the returned verifier for an access token, saves it to the
 * default SharedPreferences and runs the queued tasks. The dialogs' post buttons send a signed
 * POST in the background, and the outcome reaches the HyvesPostListener on the UI thread. The
 * queue and the two volatile flags are shared between the UI thread and background tasks.
 */
package com.ixtafen.share.hyves;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.ixtafen.share.CancelListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HyvesManager {
	private static final String kTag = "XS2Hyves";
	/**
	 * Keys for the access token and secret in the default SharedPreferences; a saved login counts
	 * only when both keys hold a value.
	 */
	private static final String kTokenPreferenceKey = "hyvesToken";
	private static final String kTokenSecretPreferenceKey = "hyvesTokenSecret";
	
	private String _consumerKey;
	private String _consumerSecret;
	
	/**
	 * Sent with the request-token call; the sign-in page sends the browser back to this URL with
	 * the verifier that authenticateCallback reads.
	 */
	private String _callback;
	// Address of the Hyves API and sign-in page (the hyves_base_url setting); the URLs below are paths under it.
	private String _base;
	
	private Activity _activity;
	
	/**
	 * Holds the token and secret used to sign requests. Between authenticate and
	 * authenticateCallback it holds the request token, so the same manager instance must finish
	 * the exchange.
	 */
	private CommonsHttpOAuthConsumer _httpOAuthConsumer;
	private CommonsHttpOAuthProvider _httpOAuthProvider;
	
	// This is a list of actions to perform after authorization
	private List<AsyncTask<Void, Void, Void>> _waitingForAuthentication;
	/**
	 * Volatile because background tasks write these flags while post and postTip read them.
	 */
	private volatile boolean _authenticationNeeded;
	private volatile boolean _authenticationInProgress;

	private HyvesPostListener _postListener;
	private CancelListener _cancelListener;
	
	/**
	 * The methods parameter names the two API methods that kPostUrlFormat and kTipUrlFormat call
	 * through ha_method.
	 */
	private static final String kRequestTokenUrl = "/?expirationtype=infinite&ha_fancylayout=false&ha_fancylayout_format=&ha_method=auth.requesttoken&ha_version=2.0&methods=wwws.create,tips.create&strict_oauth_spec_response=true"; 
	private static final String kAccessTokenUrl = "/?ha_fancylayout=false&ha_format=json&ha_method=auth.accesstoken&ha_version=2.0&strict_oauth_spec_response=true";
	private static final String kAuthorizeUrl = "/mini/api/authorize/";
	
	/**
	 * performPost fills each %@ in order with replaceFirst: the first gets the message and the
	 * second gets where.
	 */
	private static final String kPostUrlFormat = "/?emotion=%@&ha_fancylayout=false&ha_fancylayout_format=&ha_format=json&ha_method=wwws.create&ha_version=2.0&visibility=friends_of_friends&where=%@";
	/**
	 * performTip fills the placeholders in order with title, body, category id and rating.
	 */
	private static final String kTipUrlFormat = "/?title=%@&body=%@&tipcategoryid=%@&rating=%@&ha_fancylayout=false&ha_fancylayout_format=&ha_format=json&ha_method=tips.create&ha_version=2.0&visibility=friends_of_friends";
	
	// Hyves Tip Category IDs
	public static final String kCategoryWebsite = "00be7fa4a7eb16282922bb1236a139cfe3";
	public static final String kCategoryKunst = "002fc55bbcc0a1fd54453dcce487819b17";
	public static final String kCategoryMuziek = "001e2a9aa2532002193c3d784fcee660de";
	public static final String kCategoryRestaurant = "00078346e5093833fc7a3fd5d39aaa2cfd";
	public static final String kCategoryCafeClub = "008f19f3b2b0270acf49bf3462b73deec3";
	public static final String kCategoryReizen = "00d3edc4039fca6b8d4474f25516d01fba";
	public static final String kCategoryWinkels = "005b86015e56ed067436e7c026bffa9eeb";
	public static final String kCategoryFilm = "00827f397547793971cb1f0161c17ad1bd";
	public static final String kCategoryKopie = "0074a86699d9a425dc211eee1ee11fa950";
	public static final String kCategoryBoeken = "0012e0081e552ec633c542ff2b56da55fd";
	public static final String kCategoryGames = "0013723397dcd35eb637c7b16012b2b491";
	public static final String kCategoryOverig = "000ec4f5c5bdb6f17b90ed5dd24ab3b235";
	
	public HyvesManager(Activity activity, String consumerKey, String consumerSecret, String callback){
		_consumerKey = consumerKey;
		_consumerSecret = consumerSecret;
		_activity = activity;
		
		_callback = callback;
		_base = activity.getString(com.ixtafen.weeronline.R.string.hyves_base_url);
		
		_httpOAuthConsumer = new CommonsHttpOAuthConsumer(_consumerKey, _consumerSecret);
		// The three endpoints are paths appended to the base URL; authenticateCallback rebuilds
		// this pair with the same values.
		_httpOAuthProvider = new CommonsHttpOAuthProvider(_base + kRequestTokenUrl, _base + kAccessTokenUrl, _base + kAuthorizeUrl);
		
		_waitingForAuthentication = new ArrayList<AsyncTask<Void,Void,Void>>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		String token = prefs.getString(kTokenPreferenceKey, null);
		String tokenSecret = prefs.getString(kTokenSecretPreferenceKey, null);
		
		Log.d(kTag, "token present: " + (token != null) + " secret present: " + (tokenSecret != null));
		
		// A saved token is reused only when both parts were stored; if either is missing, the
		// first post starts a sign-in.
		if(token != null && tokenSecret != null){
			_httpOAuthConsumer.setTokenWithSecret(token, tokenSecret);
			_authenticationNeeded = false;
		}
		else {
			_authenticationNeeded = true;
		}
	}

	public String getCallback() {
		return _callback;
	}

	/**
	 * Makes the same check as the constructor without needing an instance; it reads the
	 * preferences, not any instance flag.
	 */
	public static boolean isAuthenticationNeeded(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		String token = prefs.getString(kTokenPreferenceKey, null);
		String tokenSecret = prefs.getString(kTokenSecretPreferenceKey, null);
		
		if(token == null || tokenSecret == null){
			return true;
		}
		else {
			return false;
		}
	}

	public static void removeCredentials(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
        
        // Putting null removes the key, so isAuthenticationNeeded returns true afterwards; a
        // manager that already exists keeps its in-memory token.
        prefsEditor.putString(kTokenPreferenceKey, null);
        prefsEditor.putString(kTokenSecretPreferenceKey, null);
        prefsEditor.commit(); 
	}

	public void authenticateCallback(final Uri uri) {
		// A null URI means sign-in did not come back. The flags reset so the next post starts
		// over, and tasks already queued stay queued until a later sign-in succeeds.
		if(uri == null){
			_authenticationNeeded = true;
			_authenticationInProgress = false;
		}
		else {
			Log.d(kTag, "authenticateCallback: " + uri.toString());
		    final String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
		    Log.d(kTag, "Verifier: " + verifier);
		    // The token exchange goes over the network, so it runs off the UI thread; the tasks
		    // waiting for it are started back on the UI thread.
		    new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
				    try{
				    	String token = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_TOKEN);
				    	Log.d(kTag, "OAuth token: " + token);
				    	
				        // Uses the request token that authenticate left in the consumer; on
				        // success the consumer holds the access token and secret.
				        _httpOAuthProvider.retrieveAccessToken(_httpOAuthConsumer, verifier);
				        
				        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
				        
				        prefsEditor.putString(kTokenPreferenceKey, _httpOAuthConsumer.getToken());
				        prefsEditor.putString(kTokenSecretPreferenceKey, _httpOAuthConsumer.getTokenSecret());
				        prefsEditor.commit(); 
				        
						// The flags are cleared before onPostExecute drains the queue, so a post
						// that arrives meanwhile runs directly instead of queueing.
						_authenticationInProgress = false;
						_authenticationNeeded = false;
				        
						
						// Load credentials into consumer and provider
				        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
						
						String storedToken = prefs.getString(kTokenPreferenceKey, null);
						String storedTokenSecret = prefs.getString(kTokenSecretPreferenceKey, null);
						
						// A fresh consumer and provider are built from the stored values, so later
						// signing uses exactly what was saved.
						_httpOAuthConsumer = new CommonsHttpOAuthConsumer(_consumerKey, _consumerSecret);
						_httpOAuthProvider = new CommonsHttpOAuthProvider(_base + kRequestTokenUrl, _base + kAccessTokenUrl, _base + kAuthorizeUrl);
						
						_httpOAuthConsumer.setTokenWithSecret(storedToken, storedTokenSecret);
						
						return true;
				    }
				    catch(OAuthException e){
						Log.e(kTag, "Authentication failed with error: " + e.getMessage());
						authenticationFailed(e);
						return false;
				    }
				}

				@Override
				protected void onPostExecute(Boolean authenticated) {
					// On failure, authenticationFailed has already emptied the queue and reported
					// the error.
					if(!authenticated) return;
					
					synchronized (_waitingForAuthentication) {
						// Runs on the UI thread, so each queued task shows its dialog there.
						for(AsyncTask<Void, Void, Void> t : _waitingForAuthentication){
							t.execute();
						}
						
						// An AsyncTask can be executed only once, and clearing the list keeps a
						// later sign-in from running these tasks again.
						_waitingForAuthentication.clear();
					}
				}
		    }.execute();
		}
	}

	/**
	 * Shows the post dialog at once when a token is held. Otherwise it queues the dialog and
	 * starts sign-in unless one is running. suffix is appended to whatever text the user confirms.
	 */
	public void post(final String message, final String where, final String suffix) {
		Log.d(kTag, "authenticationNeeded: " + _authenticationNeeded + " authenticationInProgress: " + _authenticationInProgress);

		// The empty background step lets onPostExecute show the dialog on the UI thread whenever
		// the task runs, now or after sign-in.
		final AsyncTask<Void, Void, Void> showDialogTask = new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPostExecute(Void result) {
				showPostDialog(message, where, suffix);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		
		if(_authenticationNeeded){
			synchronized (_waitingForAuthentication) {
				_waitingForAuthentication.add(showDialogTask);
			}
			
			// Several posts made during one sign-in all queue, but only the first one starts
			// authenticate.
			if(!_authenticationInProgress){
				authenticate();
			}
		}
		else {
			showDialogTask.execute();
		}
	}
	
	/**
	 * Same flow as post, but for a tip; category is sent as given and rating sets the dialog's
	 * starting rating.
	 */
	public void postTip(final String title, final String body, final String category, final int rating) {
		Log.d(kTag, "authenticationNeeded: " + _authenticationNeeded + " authenticationInProgress: " + _authenticationInProgress);

		final AsyncTask<Void, Void, Void> showDialogTask = new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPostExecute(Void result) {
				showTipDialog(title, body, category, rating);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		
		if(_authenticationNeeded){
			synchronized (_waitingForAuthentication) {
				_waitingForAuthentication.add(showDialogTask);
			}
			
			if(!_authenticationInProgress){
				authenticate();
			}
		}
		else {
			showDialogTask.execute();
		}
	}
	
	public void authenticate() {
		// Set before the network call, so posts made meanwhile only queue.
		_authenticationInProgress = true;

		// The request token is fetched off the UI thread; the sign-in page opens back on it.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					Log.d(kTag, "Trying to authenticate...");

					// Stores the request token in the consumer and returns the sign-in page URL,
					// which carries the token and the callback.
					String authUrl = _httpOAuthProvider.retrieveRequestToken(_httpOAuthConsumer, _callback);
					
					Log.d(kTag, authUrl);
					
					return authUrl;

				} catch (OAuthException e) {
					Log.e(kTag, "Authentification failed with error: " + e.getMessage());
					authenticationFailed(e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authUrl) {
				// null means the request-token call failed and authenticationFailed has already
				// reported it.
				if(authUrl == null) return;
				// The sign-in page opens in another activity; the flow resumes when
				// authenticateCallback receives the redirect URI.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
				_activity.startActivity(intent);
			}
		}.execute();
	}
	
	private void showPostDialog(String message, final String where, final String suffix){
		Log.d(kTag, "Showing Post dialog");

		final HyvesDialog dialog = new HyvesDialog(_activity);
		
		// With a null message, the dialog keeps its layout's default text.
		if(message != null){
			dialog.setMessage(message);
		}
		
		dialog.setOnPostClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read on the UI thread before dismiss, and the network post then runs
				// in the background.
				final String message = dialog.getMessage();
				
				dialog.dismiss();
				
				AsyncTask<Void, Void, Void> createPost = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						// For example, the text Sunny with the suffix " - shared" is posted as
						// "Sunny - shared".
						performPost(message + suffix, where);
						
						return null;
					}
				};
				
				createPost.execute();
			}
		});
		
		dialog.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel listener is optional; the dialog is dismissed either way.
				if(_cancelListener != null)
					_cancelListener.cancelDialog();
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
		
		dialog.show();
	}
	
	private void showTipDialog(String title, String body, final String category, final int rating){
		Log.d(kTag, "Showing Tip dialog");

		final HyvesTipDialog dialog = new HyvesTipDialog(_activity);
		
		// Title, body and rating are applied only together and only when a title is given;
		// otherwise the dialog shows its layout defaults.
		if(title != null) {
			dialog.setTitle(title);
			dialog.setMessage(body);
			dialog.setRating(rating);
		}

		dialog.setOnPostClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				AsyncTask<Void, Void, Void> createTip = new AsyncTask<Void, Void, Void>(){
					
					private String _title;
					private String _message;
					private String _category;
					private String _rating;
					
					@Override
					protected void onPreExecute() {
						_title = dialog.getTitle();
						_message = dialog.getMessage();
						_category = category;
						// The rating travels as text; for example, 4 becomes "4".
						_rating = String.valueOf(dialog.getRating());
					}

					@Override
					protected Void doInBackground(Void... params) {
						performTip(_title, _message, _category, _rating);
						
						return null;
					}
				};
				
				createTip.execute();
			}
		});
		
		dialog.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_cancelListener != null)
					_cancelListener.cancelDialog();
				
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Reads the body in 1024-byte chunks until read returns -1 at the end of the stream, then
	 * joins the chunks into one string.
	 */
	private String getResponseStringFromHttpResponse(HttpResponse response) throws IOException{
		InputStream is = response.getEntity().getContent();
		byte[] buffer = new byte[1024];
		
		StringBuilder sb = new StringBuilder();
		
		int read = 0;
		
		while((read = is.read(buffer)) > 0){
			sb.append(new String(buffer, 0, read));
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns HyvesErrorCode.Unknown when the body is not JSON or has no integer error_code.
	 */
	private int getErrorCodeFromJSONResponse(String response){
		int errorCode = HyvesErrorCode.Unknown;
		
		try{
			JSONObject json = new JSONObject(response);
			errorCode = json.getInt("error_code");
		}
		catch(JSONException e){}
		
		return errorCode;
	}
	
	private void performPost(String message, String where){
		try{
			Log.d(kTag, "Trying to make a post...");
			HttpClient httpClient = new DefaultHttpClient();
			
			// Uri.encode turns % into %25, so an encoded value never contains %@ and the second
			// replaceFirst always fills the where placeholder; for example, "Hi there" becomes
			// Hi%20there.
			String encodedMessage = Uri.encode(message);
			String encodedWhere = Uri.encode(where);
			
			String url = _base + kPostUrlFormat.replaceFirst("%@", encodedMessage).replaceFirst("%@", encodedWhere);
			
			HttpPost httpPost = new HttpPost(url);
			
			// Turns off the Expect: 100-continue handshake, so the request is sent in one step.
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			// Signing adds the OAuth Authorization header and covers the query parameters already
			// in the URL, so the URL must be complete before this call.
			_httpOAuthConsumer.sign(httpPost);
			
			Log.d(kTag, "POST headers: " + Arrays.toString(httpPost.getAllHeaders()));

			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();
			
			String responseText = getResponseStringFromHttpResponse(response);
			
			Log.d(kTag, "API repsonse: " + responseText);
			
			// Releases the connection once the body has been read.
			response.getEntity().consumeContent();

			// Only status 200 counts as success; any other status is reported with the error_code
			// from the body.
			if(statusCode != HttpStatus.SC_OK){
				Log.e(kTag, "" + statusCode + ": " + reason);
				int errorCode = getErrorCodeFromJSONResponse(responseText);
				notifyFailed(new HyvesException(errorCode));
			}
			else {
				notifySucceeded();
			}
		}
		catch(OAuthException e){
			// OAuthException is caught first, so signing errors map to AuthenticationFailed; IO
			// and any other exception become InternalException.
			notifyFailed(new HyvesException(HyvesErrorCode.AuthenticationFailed, e));
		}
		catch(Exception e){
			notifyFailed(new HyvesException(HyvesErrorCode.InternalException, e));
		}
	}
	
	private void performTip(String title, String body, String category, String rating){
		try{
			Log.d(kTag, "Trying to post a tip...");
			HttpClient httpClient = new DefaultHttpClient();
			
			String encodedTitle = Uri.encode(title);
			String encodedBody = Uri.encode(body);
			String encodedCategory = Uri.encode(category);
			String encodedRating  = Uri.encode(rating);

			// Fills title, body, category and rating in that order; for example, the rating "4"
			// ends up as rating=4.
			String url = _base + kTipUrlFormat.replaceFirst("%@", encodedTitle).replaceFirst("%@", encodedBody).replaceFirst("%@", encodedCategory).replaceFirst("%@", encodedRating);
			
			HttpPost httpPost = new HttpPost(url);
			
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			_httpOAuthConsumer.sign(httpPost);
			
			Log.d(kTag, "POST headers " + Arrays.toString(httpPost.getAllHeaders()));

			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();
			
			String responseText = getResponseStringFromHttpResponse(response);
			
			Log.d(kTag, "API repsonse: " + responseText);
			
			response.getEntity().consumeContent();

			if(statusCode != HttpStatus.SC_OK){
				Log.e(kTag, "" + statusCode + ": " + reason);
				int errorCode = getErrorCodeFromJSONResponse(responseText);
				notifyFailed(new HyvesException(errorCode));
			}
			else {
				notifySucceeded();
			}
		}
		catch(OAuthException e){
			notifyFailed(new HyvesException(HyvesErrorCode.AuthenticationFailed, e));
		}
		catch(Exception e){
			notifyFailed(new HyvesException(HyvesErrorCode.InternalException, e));
		}
	}

	public void setPostListener(HyvesPostListener value) {
		_postListener = value;
	}

	public void setCancelListener(CancelListener value) {
		_cancelListener = value;
	}
	
	/**
	 * Both sign-in steps fail alike: a new sign-in is needed, the requests that waited for this
	 * one are dropped, and the listener hears the failure.
	 */
	private void authenticationFailed(OAuthException e){
		_authenticationNeeded = true;
		_authenticationInProgress = false;
		synchronized (_waitingForAuthentication) {
			_waitingForAuthentication.clear();
		}
		// Called from a background task; notifyFailed moves the callback to the UI thread.
		notifyFailed(new HyvesException(HyvesErrorCode.AuthenticationFailed, e));
	}
	
	/**
	 * Prints the stack trace on the calling thread, then reports on the UI thread. The listener is
	 * looked up when the Runnable runs, so it may be unset or replaced in between.
	 */
	private void notifyFailed(final HyvesException e){
		if(e != null)
			e.printStackTrace();
		
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(_postListener != null)
					_postListener.onPostError(e);
			}
		});
	}

	/**
	 * Posts the success callback to the UI thread, because performPost and performTip run in
	 * background tasks.
	 */
	private void notifySucceeded(){
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(_postListener != null)
					_postListener.onPostSuccessfully();
			}
		});
	}
}
