/*
 * Wraps Twitter access for an activity: browser-based OAuth login, restoring a session from stored
 * tokens, posting text through an edit dialog, uploading a bitmap, and reading the user's name,
 * id, friends and profile image. login fetches a request token in the background and opens the
 * authorize page. getTokensWithVerifier then trades a verifier for access tokens, builds the
 * shared _twitter client and returns the tokens to the caller. The TwitterAccessKey and
 * TwitterSecretKey preferences are read by isSessionValid and getTwitterUser and reset by logout.
 * Post results and login-URL failures reach the PostListener on the UI thread.
 */
package com.ixtafen.share.twitter;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.ixtafen.share.CancelListener;
import com.ixtafen.share.PostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.CursorSupport;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterManager {
	private String _consumerKey;
	private String _consumerSecret;
	private String _callback;
	private Activity _activity;
	/**
	 * Request code passed to startActivityForResult when the authorize page is opened, so the
	 * activity can match the result.
	 */
	public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 1;
	/**
	 * Set in login's background task. getTokensWithVerifier needs this provider and the consumer
	 * from the same login, because the request token is held in them.
	 */
	private OAuthProvider _httpOAuthProvider;
	private CommonsHttpOAuthConsumer _httpOAuthConsumer;
	/**
	 * Shared client. It is null until getTokensWithVerifier or loginWithStoredAcces runs, and
	 * again after clean. The three getTwitterUser* methods check for null, while
	 * getImageProfileUrl and the tweet path need it to be set already.
	 */
	private Twitter _twitter;
	/**
	 * A dialog's system cancel uses the value captured when that dialog was built, while its
	 * cancel button reads this field at click time.
	 */
	public CancelListener _cancelListener;

	public TwitterManager(Activity activity,String conKey,String conSecret,String callbackUrl) {
		_consumerKey = conKey;
		_consumerSecret = conSecret;
		_callback = callbackUrl;
		_activity = activity;
	}

	public String getCallback() {
		return _callback;
	}

	public void setOnTwittPostListener(PostListener listener) {
		_twitterListener = listener;
	}

	public void setOnTwitterLoginListener(LoginTwitterListener listener) {
		_loginListener = listener;
	}

	public void login() throws NetworkErrorException, OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException,
			OAuthCommunicationException {
		// Connectivity is checked synchronously before anything is created, so an offline caller
		// gets an exception rather than a listener callback.
		if (!isOnline(_activity)) {
			throw new NetworkErrorException();
		}
		// Each login makes a fresh consumer, which drops any earlier request token.
		_httpOAuthConsumer = new CommonsHttpOAuthConsumer(_consumerKey,
				_consumerSecret);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			String authUrl;
			// Reported if retrieval ends without an exception yet returns no URL.
			String error = "auth url is null";

			@Override
			protected Void doInBackground(Void... params) {
				// Every OAuth endpoint is the twitter_base_url resource followed by its /oauth
				// path.
				String base = _activity.getString(com.ixtafen.weeronline.R.string.twitter_base_url);
				_httpOAuthProvider = new DefaultOAuthProvider(
						base + "/oauth/request_token",
						base + "/oauth/access_token",
						base + "/oauth/authorize");
				try {
					// A network call on the worker thread. It returns the authorize URL with the
					// callback attached and stores the request token in the consumer for the later
					// access-token step.
					authUrl = _httpOAuthProvider.retrieveRequestToken(
							_httpOAuthConsumer, _callback);
				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
					error = e.toString();
				} catch (OAuthNotAuthorizedException e) {
					error = e.toString();
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					error = e.toString();
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					error = e.toString();
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// authUrl stays null when any retrieval exception was caught. That failure is
				// reported here, once and on the UI thread.
				if (authUrl != null) {
					int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK;
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
					i.setFlags(flags);
					_activity.startActivityForResult(i, AUTHORIZE_ACTIVITY_RESULT_CODE);
				} else  {
					if (_twitterListener != null)
						_twitterListener.onPostError(error);
				}
				super.onPostExecute(result);
			}

		};
		task.execute();
	}

	/**
	 * Drops the client and the activity. login, post, loginWithStoredAcces and the configuration
	 * builders all use _activity, so this belongs at the end of the manager's use.
	 */
	public void clean() {
		_twitter = null;
		_activity = null;
	}

	/**
	 * No request is made here, so the login listener fires once the client is built; the server
	 * first checks the tokens on the next API call.
	 */
	public void loginWithStoredAcces(String accesKey, String secretKey)
			throws NetworkErrorException {

		if (!isOnline(_activity)) {
			throw new NetworkErrorException();
		}
		AccessToken accessToken = new AccessToken(accesKey, secretKey);

		_twitter = new TwitterFactory(restConfiguration()).getInstance();
		_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
		_twitter.setOAuthAccessToken(accessToken);

		if (_loginListener != null) {
			_loginListener.onLoginTwitter();
		}
	}

	/** The REST address from the twitter_base_url setting. */
	private Configuration restConfiguration() {
		// REST calls go to the base URL followed by /1.1/.
		return new ConfigurationBuilder().setRestBaseURL(_activity.getString(com.ixtafen.weeronline.R.string.twitter_base_url) + "/1.1/").build();
	}

	public boolean isSessionValid(Context ctx) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The literal string "null" marks "no token". It is written by logout and is also the
		// default for a missing key. The comparison ignores case, so "NULL" counts as no session
		// too, and any other pair of values counts as a session.
		String acces = settings.getString("TwitterAccessKey", "null");
		String secret = settings.getString("TwitterSecretKey", "null");
		if (acces.equalsIgnoreCase("null") || secret.equalsIgnoreCase("null")) {
			return false;
		}
		return true;
	}

	public void logout(Context ctx) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edi = prefs.edit();
		// Writes the marker instead of removing the keys. _twitter is left set, so getTwitterUser
		// still uses a live client until clean runs.
		edi.putString("TwitterAccessKey", "null");
		edi.putString("TwitterSecretKey", "null");
		// commit writes synchronously, so isSessionValid sees the logout as soon as this returns.
		edi.commit();
	}

	/**
	 * Must follow a login whose request-token step succeeded. Both the access-token exchange and
	 * the client setup run on the calling thread.
	 */
	public String[] getTokensWithVerifier(String verifier)
			throws OAuthMessageSignerException, OAuthNotAuthorizedException,
			OAuthExpectationFailedException, OAuthCommunicationException {
		_httpOAuthProvider.retrieveAccessToken(_httpOAuthConsumer, verifier);

		AccessToken accessToken = new AccessToken(
				_httpOAuthConsumer.getToken(),
				_httpOAuthConsumer.getTokenSecret());

		_twitter = new TwitterFactory(restConfiguration()).getInstance();
		_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
		_twitter.setOAuthAccessToken(accessToken);
		// Index 0 holds the access token and index 1 its secret, the same order
		// loginWithStoredAcces takes.
		return new String[] { accessToken.getToken(), accessToken.getTokenSecret() };
	}

	/**
	 * Only checks connectivity and shows the dialog. The tweet is sent later, from the dialog's
	 * button, through the existing _twitter client.
	 */
	public void post(String initialMessage) throws NetworkErrorException {
		if (!isOnline(_activity)) {
			throw new NetworkErrorException();
		}
		showPostDialog(initialMessage);
	}

	public String getImageProfileUrl() throws IllegalStateException, TwitterException {
		// Makes two API calls on the calling thread, one for the id and one for the user record.
		User user = _twitter.showUser(_twitter.getId());
		return user.getOriginalProfileImageURL();
	}

	public void setOnCancelListener(CancelListener listener) {
		_cancelListener = listener;
	}

	private void showPostDialog(String message) {

		final TwitterDialog dialog = new TwitterDialog(_activity,_cancelListener);
		if (message != null) {
			dialog.setMessage(message);
		}
		dialog.setTweetOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = dialog.getMessage();
				// Empty text leaves the dialog open and sends nothing. Only text with at least one
				// character dismisses the dialog and starts the post.
				if (message != null && message.length() > 0) {

					dialog.dismiss();
					AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

						String error;

						@Override
						protected Boolean doInBackground(Void... params) {
							boolean res = true;
							try {
								// Runs on a worker thread. Any exception becomes the error string
								// handed to onPostError in onPostExecute.
								_twitter.updateStatus(message);
							} catch (Exception e) {
								Log.e("ShareKit", "error posting: " + e);
								res = false;
								error = e.toString();
							}
							return res;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result) {
								if (_twitterListener != null) {
									_twitterListener.onPostSuccesfully();
								}
							} else {
								if (_twitterListener != null) {
									_twitterListener.onPostError(error);
								}
							}
							super.onPostExecute(result);
						}
					};
					task.execute();
				}
			}
		});

		dialog.setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the dialog's cancel callback, so the listener is called
				// here directly. A system cancel reaches it through the dialog instead.
				dialog.dismiss();
				if (_cancelListener != null) {
					_cancelListener.cancelDialog();
				}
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
	 * Returns true when the active network is connected or connecting. It returns false when there
	 * is no ConnectivityManager or no active network.
	 */
	public boolean isOnline(Context context) {
		boolean res = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null) {
			res = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return res;
	}

	/*
	 * returns the screen name of the twitter user or null if it can't be retrieved
	 */
	public String getTwitterUser(Context ctx) {
		String screenName = null;
		// A live client takes priority. If it fails, the result is null and the stored tokens are
		// not tried.
		if (_twitter != null) {
			try {
				screenName = _twitter.getScreenName();
			} catch (IllegalStateException e) {

			} catch (TwitterException e) {

			}
		} else if (isSessionValid(ctx)) {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			String acces = settings.getString("TwitterAccessKey", "null");
			String secret = settings.getString("TwitterSecretKey", "null");

			try {
				// Without a live client, this falls back to the stored tokens, if any, and leaves
				// _twitter set for later calls. Any failure returns null.
				loginWithStoredAcces(acces, secret);
				screenName = _twitter.getScreenName();
			} catch (NetworkErrorException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return screenName;
	}

	public long[] getTwitterUserFriends() {
		long[] friendIds = null;
		if (_twitter != null) {
			try {
				// Reads only the first page of ids, starting from CursorSupport.START. Any failure
				// returns null.
				friendIds = _twitter.getFriendsIDs(CursorSupport.START).getIDs();
			} catch (IllegalStateException e) {

			} catch (TwitterException e) {

			} catch (Exception e) {

			}
		}
		return friendIds;
	}

	public long getTwitterUserID() {
		// -1 means there is no client or the id lookup failed.
		long userId = -1;
		if (_twitter != null) {
			try {
				userId = _twitter.getId();
			} catch (IllegalStateException e) {

			} catch (TwitterException e) {

			}
		}
		return userId;
	}

	public LoginTwitterListener _loginListener;

	/**
	 * In this class only onLoginTwitter is called, from loginWithStoredAcces. A failed login URL
	 * is reported through PostListener.onPostError instead.
	 */
	public static interface LoginTwitterListener {
		public abstract void onLoginTwitter();

		public abstract void onLoginError();
	}

	public PostListener _twitterListener;

	/**
	 * Builds its own configuration from the given tokens instead of using _twitter, so no prior
	 * login is needed. The bitmap is encoded fully in memory on the calling thread before the
	 * upload starts.
	 */
	public void postPicture(Bitmap bm,final String status,String accesKey,String secretKey) {
		Configuration conf = new ConfigurationBuilder()
		  .setRestBaseURL(_activity.getString(com.ixtafen.weeronline.R.string.twitter_base_url) + "/1.1/")
		  .setOAuthConsumerKey(_consumerKey)
		  .setOAuthConsumerSecret(_consumerSecret)
		  .setOAuthAccessToken(accesKey)
		  .setOAuthAccessTokenSecret(secretKey)
		  .build();
		final ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITTER);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final ByteArrayInputStream bis = new ByteArrayInputStream(stream.toByteArray());
		// The upload goes over the network, so it runs off the UI thread; the listener is called
		// back on it.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// The millisecond suffix gives each upload a distinct name.
					upload.upload("file"+System.currentTimeMillis(),bis,status);
					return null;
				} catch (TwitterException e) {
					e.printStackTrace();
					return e.toString();
				}
			}

			@Override
			protected void onPostExecute(String error) {
				if (_twitterListener != null) {
					if (error == null) {
						_twitterListener.onPostSuccesfully();
					} else {
						_twitterListener.onPostError(error);
					}
				}
			}
		}.execute();
	}

}
