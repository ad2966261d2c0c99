/*
 * Wraps the Facebook Android SDK for one Activity: it restores and persists the session, logs in
 * and out, reads the current user, opens the feed and app-request dialogs and uploads photos.
 * Session state lives in the Facebook object and is mirrored to SessionStore by the inner
 * SessionListener, which the constructor registers on SessionEvents and clean() removes. Graph
 * requests go through AsyncFacebookRunner and dialogs through Facebook.dialog. Their results reach
 * callers through the PostListener and CancelListener set beforehand, or through the
 * RequestListener passed in. The hosting Activity must forward its activity results to
 * authorizeCallback so authorize can finish, and no method may be called after clean().
 */
package com.ixtafen.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.ixtafen.share.CancelListener;
import com.ixtafen.share.PostListener;
import com.ixtafen.share.facebook.SessionEvents.AuthListener;
import com.ixtafen.share.facebook.SessionEvents.LogoutListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookManager {

    private static final String TAG = "XS2Facebook";

    /**
     * Receives the outcomes of postText, postPicture, postPictureInAlbum and getPageAccesToken.
     * The dialog listener checks it for null, but the photo and accounts callbacks call it
     * directly, so it must be set before those calls.
     */
    public PostListener updateStatuslistener;
    /**
     * Optional; notified when the login dialog or the feed dialog is cancelled.
     */
    private CancelListener cancelListener;
    /**
     * Request code passed to authorize; the Activity must hand the same value back through
     * authorizeCallback from its onActivityResult.
     */
    public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
    /**
     * Requested on every authorize call from either login overload, so changing this list changes
     * what the user is asked to grant.
     */
    private String permissions[] = { 
            "offline_access", 
            "publish_stream", 
            "user_photos",
            "publish_checkins",
            "photo_upload",
            "email",
            "user_about_me",
            "user_birthday",
            "user_hometown",
            "user_location",
            "manage_pages"};

    public class AppRequestsListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {

        }

        @Override
        public void onFacebookError(FacebookError error) {

        }

        @Override
        public void onError(DialogError e) {

        }

        @Override
        public void onCancel() {

        }

    }

    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    private Activity mActivity;
    private Handler mHandler;
    /**
     * One instance serves as both the auth and the logout listener, so clean() can remove the same
     * reference from both lists.
     */
    private SessionListener mSessionListener = new SessionListener();

    /**
     * Restores any stored session before registering, so isSessionValid() is already meaningful
     * right after construction. Both registrations are on SessionEvents and clean() removes
     * them.
     */
    public FacebookManager(Activity activity, String appID) {
        mFacebook = new Facebook(appID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        mActivity = activity;
        // A Handler created here binds to the constructing thread's Looper, so the constructor
        // must run on such a thread. LogoutRequestListener posts through it so that onLogoutFinish
        // runs here rather than on the runner's worker thread.
        mHandler = new Handler();

        SessionStore.restore(mFacebook, mActivity);
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);
    }

    /**
     * Without a valid session it first runs login with its own listener and retries on success;
     * otherwise it requests the user right away. Every login failure is delivered to
     * requestListener, so the caller gets exactly one callback per path.
     */
    public void getCurrentUserData(RequestListener requestListener){
        if (!mFacebook.isSessionValid()) {
            login(new DialogListener() {

                @Override
                public void onComplete(Bundle values) {
                    // Reports the login the same way LoginDialogListener does, then retries; with
                    // the session now valid, the retry takes the request branch.
                    SessionEvents.onLoginSuccess();
                    getCurrentUserData(requestListener);
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    requestListener.onFacebookError(e);
                }

                // Dialog errors and cancellation both surface as a FacebookError with a fixed
                // message, so the caller handles a single failure path.
                @Override
                public void onError(DialogError e) {
                    requestListener.onFacebookError(new FacebookError("Generic error"));
                }

                @Override
                public void onCancel() {
                    requestListener.onFacebookError(new FacebookError("Generic error"));
                }
            });
        } else {
            // The Graph path "me" names the logged-in user; the response arrives on the runner's
            // worker thread, not the caller's thread.
            mAsyncRunner.request("me",requestListener);
        }
    }

    /**
     * The params bundle goes to the "me" request unchanged, for example to choose fields.
     */
    public void getCurrentUserData(Bundle params, RequestListener requestListener){
        if(mFacebook.isSessionValid()){
            mAsyncRunner.request("me",params,requestListener);
        } else {
            // Without a valid session this only starts login with the default listener. No request
            // is made and requestListener is not called, so the caller must repeat the call once
            // login completes.
            login();
        }
    }

    public void setOnUpdateStatusListener(PostListener updateStatusListener){
        this.updateStatuslistener = updateStatusListener;
    }

    public void setCancelListener(CancelListener cancelListener){
        this.cancelListener = cancelListener;
    }

    /**
     * Acts as a toggle: with a valid session it logs out, and otherwise it runs authorize with the
     * shared permissions and LoginDialogListener.
     */
    public void login() {
        if (mFacebook.isSessionValid()) {
            SessionEvents.onLogoutBegin();
            // A fresh runner is created here, while logout() reuses mAsyncRunner; both wrap the
            // same Facebook object.
            new AsyncFacebookRunner(mFacebook).logout(mActivity, new LogoutRequestListener());
        }  else {
            mFacebook.authorize(mActivity, permissions, AUTHORIZE_ACTIVITY_RESULT_CODE, new LoginDialogListener());
        }
    }

    /**
     * Same toggle as login(), but the caller's listener receives the authorize outcome; on the
     * logout branch that listener is not called.
     */
    public void login(DialogListener listener) {
        if (mFacebook.isSessionValid()) {
            SessionEvents.onLogoutBegin();
            new AsyncFacebookRunner(mFacebook).logout(mActivity, new LogoutRequestListener());
        }  else {
            mFacebook.authorize(mActivity, permissions, AUTHORIZE_ACTIVITY_RESULT_CODE, listener);
        }
    }

    /**
     * Lets the SDK finish an authorize started with AUTHORIZE_ACTIVITY_RESULT_CODE; without this
     * forwarding, a login that leaves the app never reports back.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Does nothing when no valid session exists, so calling it twice is harmless.
     */
    public void logout() {
        if (mFacebook.isSessionValid()) {
            SessionEvents.onLogoutBegin();
            mAsyncRunner.logout(mActivity, new LogoutRequestListener());
        }
    }

    /**
     * Opens the feed dialog prefilled with the link, title, caption, description and picture URL.
     * The result reaches updateStatuslistener or cancelListener through OnUpdateDialogListener.
     */
    public void postText(String name,String link, String caption, String urlImage, String description) {
        Bundle params = new Bundle();
        params.putString("link",link);
        params.putString("name",name);
        params.putString("caption",caption);
        params.putString("description",description);
        params.putString("picture",urlImage);
        mFacebook.dialog(mActivity, "feed",
                params, new OnUpdateDialogListener());
    }

    public boolean isSessionValid(){
        return mFacebook.isSessionValid();
    }

    public String getAccesToken(){
        return mFacebook.getAccessToken();
    }
    
    public void postPicture(String status, byte[] bitmap) throws IOException{

        Bundle params = new Bundle();
        params.putString("caption", status);
        params.putByteArray("photo", bitmap);

        // Sends the bytes as the "photo" part of a POST to the user's photos. Callbacks run on the
        // runner's worker thread and are not posted through mHandler, so PostListener code that
        // touches views must switch threads itself.
        mAsyncRunner.request("me/photos", params, "POST", new RequestListener(){

            public void onMalformedURLException(MalformedURLException e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"MalformedURLException: ", e);
            }

            public void onIOException(IOException e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"IOException: ", e);
            }

            public void onFileNotFoundException(FileNotFoundException e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"FileNotFoundException: ", e);
            }

            public void onFacebookError(FacebookError e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"Facebook error: ", e);
            }


			@Override
			public void onComplete(String response) {
				updateStatuslistener.onPostSuccesfully();
				Log.e(TAG, "complete: " + response);
			}


        });
    }

    public void postPictureInAlbum(String albumID, String status, byte[] bitmap) throws IOException{

        Bundle params = new Bundle();
        params.putString("caption", status);
        params.putByteArray("photo", bitmap);

        // The Graph path is built by appending "/photos" to the id, so album id "123" posts to
        // "123/photos"; an empty id gives "/photos".
        mAsyncRunner.request(albumID+"/photos", params, "POST", new RequestListener(){

            public void onMalformedURLException(MalformedURLException e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"MalformedURLException: ", e);
            }

            public void onIOException(IOException e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"IOException: ", e);
            }

            public void onFileNotFoundException(FileNotFoundException e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"FileNotFoundException: ", e);
            }

            public void onFacebookError(FacebookError e) {
                updateStatuslistener.onPostError(e.toString());
                Log.e(TAG,"Facebook error: ", e);
            }


			@Override
			public void onComplete(String response) {
				updateStatuslistener.onPostSuccesfully();
				Log.e(TAG, "complete: " + response);
			}


        });
    }

    public void getPageAccesToken() {
        // Issues a GET to the accounts of a fixed Graph id; on success it reports
        // onPostSuccesfully without passing the response on.
        mAsyncRunner.request("100000000000001/accounts", new Bundle(), "GET", new RequestListener(){

            public void onMalformedURLException(MalformedURLException e) {
           }

            public void onIOException(IOException e) {
           }

            public void onFileNotFoundException(FileNotFoundException e) {
            }

            public void onFacebookError(FacebookError e) {
            }


			@Override
			public void onComplete(String response) {
				updateStatuslistener.onPostSuccesfully();
				// the response carries page access tokens, so it is not logged
				Log.e(TAG, "complete");
			}


        });

    }

    /**
     * The listeners are removed first, so no later session event reaches this instance. After that
     * the SDK objects are dropped, and every method that uses them would then fail.
     */
    public void clean(){
        SessionEvents.removeAuthListener(mSessionListener);
        SessionEvents.removeLogoutListener(mSessionListener);
        mAsyncRunner = null;
        mFacebook = null;
        mActivity = null;
    }

    /**
     * Opens the apprequests dialog with the given text as the request message.
     */
    public void appRequest(String message) {
        Bundle params = new Bundle();
        params.putString("message", message);
        mFacebook.dialog(mActivity, "apprequests",
                params, new AppRequestsListener());
    }

    /**
     * Default listener for login(): success and failure are announced through SessionEvents, and
     * only cancellation also reaches cancelListener.
     */
    private final class LoginDialogListener implements DialogListener {
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
            Log.i(TAG,"Login complete");
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
            Log.i(TAG,"Facebook error: " + error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
            Log.i(TAG,"Dialog error: " + error.getMessage());
        }

        public void onCancel() {
            if(cancelListener != null){
                cancelListener.cancelDialog();
            }
            // Cancellation is reported to SessionEvents as a login error too, after the optional
            // cancel listener has run.
            SessionEvents.onLoginError("Action Canceled");
            Log.i(TAG,"Cancel");
        }
    }

    /**
     * Only success triggers onLogoutFinish, so after a failed logout SessionStore still holds the
     * session; errors are just logged.
     */
    private class LogoutRequestListener implements RequestListener {
        public void onComplete(String response) {
            // callback should be run in the original thread, 
            // not the background thread
            mHandler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                }
            });
        }

        public void onFacebookError(FacebookError e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        public void onFileNotFoundException(FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        public void onIOException(IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        public void onMalformedURLException(MalformedURLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Maps the feed dialog result onto the PostListener and CancelListener, skipping any that are
     * unset.
     */
    private class OnUpdateDialogListener implements DialogListener {

        @Override
        public void onComplete(Bundle values) {
            Log.i(TAG,"UpdateDialog complete");
            if(updateStatuslistener != null){
                // A completed dialog with an empty bundle reports neither success nor error, so
                // the caller hears nothing in that case.
                if(!values.isEmpty()) {
                    updateStatuslistener.onPostSuccesfully();
                }
            }
        }


        @Override
        public void onFacebookError(FacebookError e) {
            if(updateStatuslistener != null){
                updateStatuslistener.onPostError(e.toString());
            }
        }

        @Override
        public void onError(DialogError e) {
            if(updateStatuslistener != null){
                updateStatuslistener.onPostError(e.toString());
            }
        }

        @Override
        public void onCancel() {
            if(cancelListener != null){
                cancelListener.cancelDialog();
            }
        }

    }

    /**
     * Keeps SessionStore in step with the session: it saves on login success and clears on logout
     * finish, so the next constructor restores the right state.
     */
    private class SessionListener implements
    AuthListener, LogoutListener {

        public void onAuthSucceed() {
            // Persists the token held by mFacebook so a later FacebookManager can restore it.
            SessionStore.save(mFacebook, mActivity);
            
        }

        public void onAuthFail(String error) {

        }

        public void onLogoutBegin() {

        }

        public void onLogoutFinish() {
            SessionStore.clear(mActivity);
        }
    }
}
