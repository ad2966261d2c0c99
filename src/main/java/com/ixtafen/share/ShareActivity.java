package com.ixtafen.share;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.ixtafen.share.facebook.FacebookManager;
import com.ixtafen.share.hyves.HyvesManager;
import com.ixtafen.share.hyves.HyvesPostListener;
import com.ixtafen.share.twitter.TwitterManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.TwitterException;

/**
 * Base activity that holds optional Facebook, Twitter and Hyves managers. Each manager exists only
 * after its setter has been called and is dropped in onDestroy. Twitter and Hyves OAuth redirects
 * come back through onNewIntent. Each is routed by comparing the URI scheme with that manager's
 * callback.
 */
public class ShareActivity extends Activity{
	
	private FacebookManager _facebookManager;
	private TwitterManager _twitterManager;
	private HyvesManager _hyvesManager;
	
	private boolean _haveToPost;
	private boolean _haveToPostPicture;
	private String _textToPost;
	private Bitmap _bitmapToPost;
	
	private TwitterManager.LoginTwitterListener _twitterLoginListener;
	
	
	/**
	 * These keys live in the app's default SharedPreferences, so every activity in the app shares
	 * them.
	 */
	private static final String kTwitterAccessKey = "TwitterAccessKey";
	private static final String kTwitterSecretKey = "TwitterSecretKey";
	
	//marco para saber si se volvio de aplicacion de twitter
	private boolean _twitterOnResult;
	
//======================================================================================
// METODOS NATIVOS DE LA ACTIVIDAD
//======================================================================================
	
	/**
	 * Maneja el retorno del login de Facebook y de la aplicacion de Twitter
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 0 is the Facebook login result and 1 is the Twitter app result.
		switch (requestCode) {
		case FacebookManager.AUTHORIZE_ACTIVITY_RESULT_CODE:
			//pasa a facebook activity result; sin manager de facebook se revisa twitter
			if(_facebookManager != null){
				_facebookManager.authorizeCallback(requestCode, resultCode, data);
				break;
			}
		// With no Facebook manager, request code 0 falls through into this case, because the break
		// above sits inside the if. Facebook results then get the same stored-credential check as
		// Twitter results.
		case TwitterManager.AUTHORIZE_ACTIVITY_RESULT_CODE:
			if(_twitterManager != null){
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		    	String acces = settings.getString(kTwitterAccessKey, "null");
		    	String secret = settings.getString(kTwitterSecretKey, "null");
		    	// Twitter credentials count as missing when either stored value is absent or
		    	// equals the text "null" in any letter case. logoutTwitter writes that text
		    	// instead of removing the keys.
		    	if (acces.equalsIgnoreCase("null") || secret.equalsIgnoreCase("null")) {					
					_twitterOnResult = true;
				}
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onNewIntent(Intent intent) 
	{		
		super.onNewIntent(intent);
		
		// Cleared on every new intent, whether or not it carries a callback URI.
		_twitterOnResult = false;

		// An intent without data does nothing.
		final Uri uri = intent.getData();

		if (uri != null) 
		{
			final String scheme = uri.getScheme();
			//twitter
			if (_twitterManager != null) {
				String twittercallback = _twitterManager.getCallback();

				// The Twitter callback is checked before Hyves and must begin with the incoming
				// URI scheme. When it matches, the return below means the Hyves manager never sees
				// this URI.
				if (twittercallback != null && twittercallback.startsWith(scheme)) 
				{
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
					{
						// The verifier is read when the task is built, on the calling thread,
						// before doInBackground runs.
						String verifier = uri.getQueryParameter("oauth_verifier");
						String[] access;
						String error;

						@Override
						protected Void doInBackground(Void... arg0) 
						{
							try 
							{
								// access holds two entries: the access token at index 0 and the
								// secret at index 1. They are stored under kTwitterAccessKey and
								// kTwitterSecretKey below.
								access = _twitterManager.getTokensWithVerifier(verifier);
							} 
							catch (OAuthMessageSignerException e) 
							{								
								//Error al firmar la peticion
								e.printStackTrace();
								// This runs inside doInBackground, so the error is kept for
								// onPostExecute to report on the UI thread.
								error = e.toString();
							} 
							catch (OAuthNotAuthorizedException e) 
							{								
								//No fue Autorizado por Twitter
								e.printStackTrace();
								error = e.toString();
							} 
							catch (OAuthExpectationFailedException e) 
							{							
								e.printStackTrace();
								error = e.toString();
							} 
							catch (OAuthCommunicationException e) 
							{								
								//Fallo en la conexion con Twitter
								e.printStackTrace();
								error = e.toString();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) 
						{
							// access stays null when the exchange failed: its error is reported here and
							// nothing is stored or posted.
							if(access == null){
								if(_twitterManager != null && _twitterManager._twitterListener != null) _twitterManager._twitterListener.onPostError(error);
								return;
							}
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(kTwitterAccessKey, access[0]);
							editor.putString(kTwitterSecretKey, access[1]);
							// commit writes synchronously, so the posts below and any later
							// isTwitterSessionValid call already see the new credentials.
							editor.commit();
							// A screen closed meanwhile keeps the tokens but has nothing left to post or tell.
							if(_twitterManager == null) return;
							//siendo peticion, se dio login sin problemas, se envia el mensaje pendiente
							if(_haveToPost){
								try {
									_twitterManager.post(_textToPost);
								} catch (NetworkErrorException e) {
									e.printStackTrace();
									_twitterManager._twitterListener.onPostError(e.toString());
								}
								// The pending text is cleared after one attempt, whether the post
								// succeeded or reported an error.
								_haveToPost = false;
							}
							//siendo peticion, se dio login sin problemas, se sube la imagen
							if(_haveToPostPicture){
								// The fresh tokens are passed straight in rather than read back
								// from preferences.
								_twitterManager.postPicture(_bitmapToPost, _textToPost, access[0], access[1]);
								_haveToPostPicture = false;
							}
							/**
							 * If you like to know in Activity is logged to Twitter
							 */
							if(_twitterLoginListener != null) _twitterLoginListener.onLoginTwitter();
							super.onPostExecute(result);
						}						
					};
					task.execute();
					return;
				}
			}
			
			//hyves
			if(_hyvesManager != null){
				String hyvescallback = _hyvesManager.getCallback();
				
				if (hyvescallback != null && hyvescallback.startsWith( scheme ) ) 
				{
					// Hyves is considered only when the Twitter callback did not match the scheme.
					_hyvesManager.authenticateCallback(uri);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// After this, methods with a null check throw IllegalStateException, and the unguarded
		// Twitter getters dereference null.
		if(_facebookManager != null) _facebookManager.clean();
		_facebookManager = null;
		_twitterManager = null;
		_hyvesManager = null;
		super.onDestroy();
	}

//======================================================================================
// METODOS DE LA FACEBOOK
//======================================================================================
	/**
	 * Utilizar cuando se desea utilizar el manager de facebook
	 * @param appid Requerido para acceder a los metodos de Facebook
	 */
	public void setFacebookAppId(String appid)
	{
		// Replaces any earlier Facebook manager, so listeners set on the old one are lost.
		_facebookManager = new FacebookManager(this, appid);
	}
	
	/**
	 * Obtiene informacion del ussuario de facebook actualmente logeado, hay que invocar setFacebookAppId antes de utilizar este metodo.
	 * Si no se invoca setFacebookAppId se lanza IllegalStateException
	 */
	public void getCurrentFacebookUserData(AsyncFacebookRunner.RequestListener _listener)
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.getCurrentUserData(_listener);
	}
	public void getCurrentFacebookUserData(Bundle params,AsyncFacebookRunner.RequestListener _listener)
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.getCurrentUserData(params, _listener);
	}
	
	public void postInFacebook(String name, String link,String caption,String picture,String description)
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.postText(name, link, caption, picture, description);
	}
	
	public void loginFacebook()
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.login();
	}
	
	public void loginFacebook(Facebook.DialogListener _listener)
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.login(_listener);
	}
	
	public void logoutFacebook()
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.logout();
	}
	
	public boolean isFacebookSessionValid()
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		return _facebookManager.isSessionValid();
	}
	
	public String getFacebookAccesToken()
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		return _facebookManager.getAccesToken();
	}
	
	public void setCancelFacebookListener(CancelListener _listener)
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.setCancelListener(_listener);
	}
	
	public void setFacebookPostListener(PostListener _listener)
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.setOnUpdateStatusListener(_listener);
	}
	
	
	/**
	 * Utilizar cuando se desea postear una imagen en Facebook
	 * @param msg Mensaje que acompana a la imagen
	 * @param image_data Arreglo de bytes de la imagen
	 * @see FacebookManager#postPicture
	 */
	public void postPictureInFacebook(String msg, byte[] image_data) throws FileNotFoundException, MalformedURLException, IOException
	{
		if(_facebookManager == null)throw new IllegalStateException("Invoke `setFacebookAppId` method first.");
		_facebookManager.postPicture(msg, image_data);
	}

//======================================================================================
// METODOS DE TWITTER
//======================================================================================
	/**
	 * @param _consumer Llave de twitter fabricada a partir del nombre de la aplicacion y esta relacionada al paquete de la aplicacion para este caso es com.my.packageName
	 * @param _consumerSecret La llave privada (secreta) de twitter relacionada a la llave de arriba para que todo este funcional
	 * @param _callback La clave para retornar a la Activity despues del Redirect, es muy importante que sea diferente para cada aplicacion y estar 
	 * configurado en el Manifest (Para fines practicos se puede utilizar el mismo nombre que el Paquete), esta configurado de manera
	 * que por el esquema se active el Intent para retornar a la aplicacion despues del Redict.
	 */
	public void setTwitterKeysAndCallback(String _consumer, String _consumerSecret, String _callback) {
		// Replaces any earlier Twitter manager. Listeners must be set again on the new one.
		_twitterManager = new TwitterManager(this, _consumer, _consumerSecret, _callback);				
	}
	
	public boolean isTwitterSessionValid(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String acces = settings.getString(kTwitterAccessKey, "null");
    	String secret = settings.getString(kTwitterSecretKey, "null");
    	return !acces.equalsIgnoreCase("null") && !secret.equalsIgnoreCase("null");
	}
	
	public String[] getTwitterAccesToken(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// When nothing is stored, the token comes back as the text "null" and the secret comes
    	// back as null.
    	return new String[] {settings.getString(kTwitterAccessKey, "null"),settings.getString(kTwitterSecretKey, null)};
	}
	
	/**
	 * setTwitterKeysAndCallback must have been called first; this method does not check.
	 */
	public String getTwitterUser()
	{
		return _twitterManager.getTwitterUser(this);
	}
	
	public long getTwitterUserID()
	{
		return _twitterManager.getTwitterUserID();
	}
	
	public long[] getTwitterUserFriends()
	{
		return _twitterManager.getTwitterUserFriends();
	}
	/**
	 * With stored credentials, this logs in and posts right away. Otherwise it starts the Twitter
	 * login and queues the text, which onNewIntent posts once tokens arrive. An OAuthException
	 * from login is swallowed and the text is still queued. A NetworkErrorException propagates
	 * before anything is queued.
	 */
	public void postInTwitter(String _text) throws NetworkErrorException 
	{
		if(_twitterManager == null)throw new IllegalStateException("Invoke `setTwitterKeysAndCallback` method first.");
		//Checamos si hay datos de login guardados
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String acces = settings.getString(kTwitterAccessKey, "null");
    	String secret = settings.getString(kTwitterSecretKey, "null");
    	//Si encontramos los datos de login
    	//esperamos que con datos de loggeo salvados , en su defecto, solicitara volver a autorizar la app con twitter
    	if(!acces.equalsIgnoreCase("null") && !secret.equalsIgnoreCase("null"))
    	{
    		_twitterManager.loginWithStoredAcces(acces, secret);
    		_twitterManager.post(_text);
    	}
    	//Sino tenemos los datos
    	else
    	{
    		//En estos casos solicitamos login en la aplicacion de Twitter y guardamos el texto para postearlo cuando queden los accesos listos
    		try {
				_twitterManager.login();
			} catch (OAuthException e) {
				e.printStackTrace();
			}
    		// Only one pending text exists. A later call overwrites it, and postPictureInTwitter
    		// uses the same field.
    		_haveToPost = true;
    		_textToPost = _text;
    	}
	}
	
	public String getTwitterImageProfileURL()
	{
		if(_twitterManager == null)throw new IllegalStateException("Invoke `setTwitterKeysAndCallback` method first.");
		String result = null;
		try {
			result = _twitterManager.getImageProfileUrl();
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * With stored credentials, the picture is posted using them directly, without
	 * loginWithStoredAcces. Otherwise the text and bitmap wait for the login callback.
	 */
	public void postPictureInTwitter(String _text, Bitmap bitmap)
	{
		if(_twitterManager == null)throw new IllegalStateException("Invoke `setTwitterKeysAndCallback` method first.");
		//Checamos si hay datos de login guardados
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String acces = settings.getString(kTwitterAccessKey, "null");
    	String secret = settings.getString(kTwitterSecretKey, "null");
    	//Si encontramos los datos de login
    	//esperamos que con datos de loggeo salvados , en su defecto, solicitara volver a autorizar la app con twitter
    	if(!acces.equalsIgnoreCase("null") && !secret.equalsIgnoreCase("null"))
    	{
    		_twitterManager.postPicture(bitmap,_text,acces,secret);
    	}
    	//Sino tenemos los datos
    	else
    	{
    		//En estos casos solicitamos login en la aplicacion de Twitter y guardamos el texto y el bitmap para postearlo cuando queden los accesos listos
    		try {
				_twitterManager.login();
			} catch (OAuthException e) {
				e.printStackTrace();
			} catch (NetworkErrorException e) {
				e.printStackTrace();
			}
    		// Setting _textToPost here also replaces any text queued by postInTwitter.
    		_haveToPostPicture = true;
    		_textToPost = _text;
    		_bitmapToPost = bitmap;
    	}
	}
	
	public void loginTwitter()
	{
		if(_twitterManager == null)throw new IllegalStateException("Invoke `setTwitterKeysAndCallback` method first.");
		//Checamos si hay datos de login guardados
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String acces = settings.getString(kTwitterAccessKey, "null");
    	String secret = settings.getString(kTwitterSecretKey, "null");
    	//Si encontramos los datos de login
    	//esperamos que con datos de loggeo salvados , en su defecto, solicitara volver a autorizar la app con twitter
    	if(!acces.equalsIgnoreCase("null") && !secret.equalsIgnoreCase("null"))
    	{
    		try {
				_twitterManager.loginWithStoredAcces(acces, secret);
			} catch (NetworkErrorException e) {
				e.printStackTrace();
			}
    	}
    	//Sino tenemos los datos
    	else
    	{
    		//En estos casos solicitamos login en la aplicacion de Twitter
    		try {
				_twitterManager.login();
			} catch (OAuthException e) {
				e.printStackTrace();
			} catch (NetworkErrorException e) {
				e.printStackTrace();
			}
    		
    	}
	}
	
	/**
	 * This only resets stored credentials. It needs no Twitter manager and makes no network call.
	 */
	public void logoutTwitter()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(kTwitterAccessKey, "null");
		editor.putString(kTwitterSecretKey, "null");
		editor.commit();
	}
	
	public void setTwitterPostListener(PostListener _listener)
	{
		if(_twitterManager == null)throw new IllegalStateException("Invoke `setTwitterKeysAndCallback` method first.");
		_twitterManager.setOnTwittPostListener(_listener);
	}
	
	public void setCancelTwitterListener(CancelListener _listener)
	{
		if(_twitterManager == null)throw new IllegalStateException("Invoke `setTwitterKeysAndCallback` method first.");
		_twitterManager.setOnCancelListener(_listener);
	}
	
	/**
	 * There is no manager check here, so call this after setTwitterKeysAndCallback. The listener
	 * is also kept locally because onPostExecute calls it after the token exchange.
	 */
	public void setTwitterLoginListener(TwitterManager.LoginTwitterListener _listener)
	{
		_twitterManager.setOnTwitterLoginListener(_listener);
		_twitterLoginListener = _listener;
	}
	
	
	
//======================================================================================
// METODOS DE HYVES
//======================================================================================
	
	/**
	 * @param _consumer  Llave de hyves, que puede ser obtenida en http://your.hyves.nl/developers/myapps
	 * @param _consumerSecret La llave privada (secreta) de hyves relacionada a la llave de arriba
	 * @param _callback La clave para retornar a la Activity despues del Redirect, es muy importante que sea diferente para cada aplicacion y estar 
	 * configurado en el Manifest (Para fines practicos se puede utilizar el mismo nombre que el Paquete), esta configurado de manera
	 * que por el esquema se active el Intent para retornar a la aplicacion despues del Redict.
	 */
	public void setHyvesKeys(String _consumer, String _consumerSecret, String _callback) 
	{
		_hyvesManager = new HyvesManager(this,_consumer,_consumerSecret,_callback);
	}
	
	public void postWhoWhatWhereInHyves(String _text)
	{
		if(_hyvesManager == null)throw new IllegalStateException("Invoke `setHyvesKeys` method first.");
		// The two extra arguments are always sent as empty strings.
		_hyvesManager.post(_text, "", "");
	}
	
	public void postTipInHyves(String _title, String _explanation, String _category, int _rating)
	{
		if(_hyvesManager == null)throw new IllegalStateException("Invoke `setHyvesKeys` method first.");
		_hyvesManager.postTip(_title, _explanation, _category, _rating);
	}
	
	public void setHyvesPostListener(HyvesPostListener _listener)
	{
		if(_hyvesManager == null)throw new IllegalStateException("Invoke `setHyvesKeys` method first.");
		_hyvesManager.setPostListener(_listener);
	}
	
	public void setHyvesCancelListener(CancelListener _listener)
	{
		if(_hyvesManager == null)throw new IllegalStateException("Invoke `setHyvesKeys` method first.");
		_hyvesManager.setCancelListener(_listener);
	}
}
