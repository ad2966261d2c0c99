/*
 * Shows a list of photos full screen in a swipeable pager, with a sliding drawer for each photo's
 * metadata, a way to flag a photo, and sharing to Facebook or Twitter. onCreate reads the photo
 * list and start position from the intent and attaches the pager. Each page it builds starts a
 * background fetch of that photo's detailed model, which then loads the large image and fills the
 * bar texts. Flagging records the id locally, raises the count on the server and removes the photo
 * from the shared list; on back, the flagged photos go out in a local broadcast. Sharing may first
 * log in (results arrive in onActivityResult or onNewIntent), then prompts for text, loads the
 * current image through Picasso into mShareTarget and posts it.
 */
package com.ixtafen.weeronline.photofeature;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.ixtafen.share.CancelListener;
import com.ixtafen.share.PostListener;
import com.ixtafen.share.facebook.FacebookManager;
import com.ixtafen.share.twitter.TwitterManager;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AppStatus;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;
import com.ixtafen.weeronline.network.APIHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * The activity is the click listener for the info, flag, back and share buttons; onClick tells
 * them apart by view id.
 */
public class PhotoGalleryDetailImageActivity extends AbstractActivity implements View.OnClickListener {
    /**
     * Intent extra holding a list of LocationModel; only its first entry is used, and when it is
     * missing or empty the static location of PhotoGalleryActivity is used instead.
     */
    public static final String LOCATION_KEY = "LOCATION_KEY";
    /**
     * Extra key of the "flag_photo" local broadcast sent from onBackPressed, carrying the list of
     * photos flagged in this session.
     */
    public static final String FLAGGED_IMAGE = "FLAGGED_IMAGE";
    /**
     * Prefix that onNewIntent matches to recognise the Twitter OAuth return; the same value is
     * given to TwitterManager as its callback.
     */
    public static String CALLBACK_URL = "weeronline://xs2photogallery";

    /**
     * Bundle key for the pager page, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    private static final int MAX_IMAGE_FLAGS = 5;

    private ViewPager pager;
    /**
     * Start page: taken from the intent, replaced by the saved page after recreation, and reused
     * in IncreaseImageFlag as the index of the removed photo.
     */
    private int mPagerPosition;
    /**
     * The same list object is handed to both pager adapters, so removing an item through
     * mAdapter.mInnerModels also shrinks this list.
     */
    private ArrayList<PhotoModel> mModels;
    private LocationModel mLocationModel;
    private MySlidingDrawer mDrawer;
    private View mTopBar;
    /**
     * Kept index-aligned with the pager: seeded with one model per photo in onCreate, and each
     * slot is replaced once LoadSingleImageModel fetches the detailed model.
     */
    private ArrayList<SingleImageModel> mSingleImageModels;
    private ImagePagerAdapter mAdapter;
    /**
     * Photos flagged on the server in this session, in order; sent with the back broadcast.
     */
    private ArrayList<PhotoModel> mFlaggedPhoto;
    /**
     * Set only after a successful server flag; onBackPressed sends the broadcast only when it is
     * true.
     */
    private boolean mNeedRefresh;
    // tag to check the source where we came to facebook login
    private boolean mIsFBWeeronline;

    FacebookManager facebookManager;
    private TwitterManager twitterManager;
    /**
     * Set when Twitter login was started from startTwitterSharing, so onNewIntent continues to the
     * tweet once the tokens arrive.
     */
    private boolean haveToPost;
    private String textToPost;
    // Picasso holds a Target only weakly: the share target is kept here until its picture arrives.
    private Target mShareTarget;

    //save the current position
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the current pager index is stored; onCreate prefers it over the intent's start
        // position.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything here runs inside one try, so a missing view or an empty model list is only
        // printed and the screen stays without these bindings.
        try {
            TextView city = (TextView) findViewById(R.id.city);
            // Html.fromHtml followed by toString turns the markup in the names into plain text for
            // the header.
            city.setText(Html.fromHtml(mLocationModel.getCityName()).toString());
            TextView country = (TextView) findViewById(R.id.country);
            country.setText(Html.fromHtml(mLocationModel.getCountryName()).toString());
            mDrawer = (MySlidingDrawer) findViewById(R.id.drawer);
            // Hands the flag and info buttons to the custom drawer.
            mDrawer.setButton(findViewById(R.id.flag_button), findViewById(R.id.info_button));
            mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    MeasurementHelper.logFlurry("Photo Details expanded");
                }
            });
            // Sets the flag button for the page shown now, because the page-change listener only
            // fires on later swipes.
            refreshFlagButton(mModels.get(pager.getCurrentItem()).getmImageID());
            mTopBar = findViewById(R.id.photo_gallery_detail_topbar);
            // Listeners are set again on every resume; this also re-enables the flag button's
            // normal handler, which refreshFlagButton on the line above may have swapped for a
            // no-op.
            findViewById(R.id.info_button).setOnClickListener(this);
            findViewById(R.id.flag_button).setOnClickListener(this);
            findViewById(R.id.topbar_back_button).setOnClickListener(this);
            findViewById(R.id.topbar_shared_button).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_gallery_detail);

        MeasurementHelper.logFlurry("Photos Fullscreen");

        Bundle bundle = getIntent().getExtras();
        // The photo list and start index come from extras under these fixed keys; the index
        // defaults to 0 when absent.
        mModels = bundle.getParcelableArrayList("com.nostra13.example.universalimageloader.IMAGES");
        mPagerPosition = bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);

        ArrayList<LocationModel> locations = bundle.getParcelableArrayList(LOCATION_KEY);
        // With a location passed in, the header uses it; otherwise the static location from the
        // gallery is used and the flag button is made visible.
        if (locations != null && locations.size() > 0) {
            mLocationModel = locations.get(0);
        } else {
            mLocationModel = PhotoGalleryActivity.sLocationModel;
            findViewById(R.id.flag_button).setVisibility(View.VISIBLE);
        }


        // After recreation the saved page wins over the intent's start position.
        if (savedInstanceState != null) {
            mPagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        pager = (ViewPager) findViewById(R.id.pager);
        // Two adapter instances over the same list: the pager first shows the second, and mAdapter
        // is attached later when a flagged photo is removed.
        mAdapter = new ImagePagerAdapter(this, mModels);
        pager.setAdapter(new ImagePagerAdapter(this, mModels));
        pager.setCurrentItem(mPagerPosition);

        // One seed model per photo so that mSingleImageModels.get(position) is valid for every
        // page before its detailed model has loaded.
        mSingleImageModels = new ArrayList<SingleImageModel>();

        for (int i = 0; i < mModels.size(); i++) {
            mSingleImageModels.add(new SingleImageModel(mModels.get(i)));
        }

        // Only page selection matters here: each newly selected page refreshes the flag button and
        // the drawer texts.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                refreshBarInfo(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
        // Starts empty each time the activity is created; filled by IncreaseImageFlag.
        mFlaggedPhoto = new ArrayList<PhotoModel>();

        //create facebook manager
        facebookManager = new FacebookManager(this, getString(R.string.facebook_app_id));

        //set listener for status updates
        facebookManager.setOnUpdateStatusListener(new PostListener() {

            @Override
            public void onPostSuccesfully() {
                // The toast is posted through runOnUiThread, so it is shown on the main thread
                // whichever thread reports the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_post_successful), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onPostError(String error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.facebook_post_unsuccessful), Toast.LENGTH_SHORT).show();
            }

        });

        //set cancel listener for cancel loging activity
        facebookManager.setCancelListener(new CancelListener() {

            // Cancelling the Facebook login does nothing here.
            @Override
            public void cancelDialog() {
            }

        });

        // The Twitter manager gets CALLBACK_URL so that the browser login comes back through
        // onNewIntent.
        twitterManager = new TwitterManager(this, getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret), CALLBACK_URL);
        twitterManager.setOnTwittPostListener(new PostListener() {

            @Override
            public void onPostSuccesfully() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.twitter_tweet_successful), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostError(String error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.twitter_tweet_unsuccessful), Toast.LENGTH_SHORT).show();
            }


        });
        twitterManager.setOnCancelListener(new CancelListener() {

            // Cancelling the Twitter login does nothing here.
            @Override
            public void cancelDialog() {
            }
        });
    }

    /**
     * Reflects the local flag record on the button: a flagged id disables it and swaps in a no-op
     * handler, otherwise it is enabled with the activity as handler.
     */
    private void refreshFlagButton(final String imageID) {
        if (isFlagged(imageID)) {
            findViewById(R.id.flag_button).setEnabled(false);
            findViewById(R.id.flag_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                }
            });
        } else {
            findViewById(R.id.flag_button).setEnabled(true);
            findViewById(R.id.flag_button).setOnClickListener(this);
        }
    }

    /**
     * Fills the drawer for one page from that page's metadata map; a null map or a missing key
     * gives an empty text, so no stale text from the previous page stays.
     */
    private void refreshBarInfo(int position) {
        HashMap<String, String> values =
                mSingleImageModels.get(position).getmValuesMap();
        // The flag button follows the selected page too, because the flag state differs from photo
        // to photo.
        refreshFlagButton(mModels.get(position).getmImageID());
        TextView descr = (TextView) findViewById(R.id.cut_description);

        // Nested if/else: the outer test guards against a model that has no map yet, the inner one
        // against a missing field.
        if (values != null)
            if (values.get(ImageMetaDataField.TITLE_ID) != null) {
                descr.setText(Html.fromHtml(values.get(
                        ImageMetaDataField.TITLE_ID)));
            } else descr.setText("");
        else descr.setText("");

        TextView user = (TextView) findViewById(R.id.user_name);
        if (values != null)
            if (values.get(ImageMetaDataField.USER_ID) != null) {
                user.setText(Html.fromHtml(values.get(
                        ImageMetaDataField.USER_ID)));
            } else user.setText("");
        else user.setText("");

        TextView fullDescription = (TextView) findViewById(R.id.description);
        if (values != null)
            if (values.get(ImageMetaDataField.DESCRIPTION_ID) != null) {
                fullDescription.setText(Html.fromHtml(values.get(
                        ImageMetaDataField.DESCRIPTION_ID)));
            } else fullDescription.setText("");
        else fullDescription.setText("");

        TextView date = (TextView) findViewById(R.id.date_time);
        // The date is set without a null check, straight from the image model at this index.
        date.setText(mSingleImageModels.get(position).getDateCreated());

    }

    @Override
    public void onClick(View v) {
        // Unknown ids fall through to default and are ignored.
        switch (v.getId()) {
            case R.id.info_button:
                // The info button toggles the drawer with an animation in either direction.
                if (mDrawer.isOpened()) {
                    mDrawer.animateClose();
                } else {
                    mDrawer.animateOpen();
                }
                break;
            case R.id.flag_button:
                flagPhotoAlert();
                break;
            case R.id.topbar_back_button:
                onBackPressed();
                break;
            case R.id.topbar_shared_button:
                shareIt();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
    	// The broadcast goes out only when at least one flag reached the server, so the listening
    	// gallery is told only about real changes before the activity closes.
    	Intent in = new Intent("flag_photo");
        if (mNeedRefresh) {
            in.putExtra(FLAGGED_IMAGE,
                    mFlaggedPhoto);
            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
        }
        super.onBackPressed();
    }

    private void flagPhotoAlert() {
        // Confirmation dialog; only the positive button changes anything, and the negative one
        // just cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final PhotoGalleryDetailImageActivity activity = this;
        builder.setMessage(getResources().getString(R.string.flag_the_photo))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.flag_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                // The photo is read from the pager when the user confirms, not
                                // when the dialog opened.
                                PhotoModel model = mModels.get(
                                        pager.getCurrentItem());
                                // The local record is written first so that refreshFlagButton,
                                // which reads it through isFlagged, sees whatever flagImage
                                // stored; only then does the server call start.
                                FlagImageHelper.flagImage(activity, model.getmImageID());
                                refreshFlagButton(model.getmImageID());
                                new IncreaseImageFlag(activity, model)
                                        .execute();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Share button entry point; all choices are made in the share dialog.
     */
    private void shareIt() {
        showShareDialog();
    }

    /**
     * Fetches the detailed model for one page in the background and, on the main thread, puts it
     * in its slot, loads the large image into that page's layout and refreshes the bar when the
     * page is on screen.
     */
    private class LoadSingleImageModel extends AsyncTask<Void, Void, SingleImageModel> {
        PhotoModel mPhotoModel;
        Context mContext;
        View mImageLayout;
        int mPosition;

        LoadSingleImageModel(final Context context, final PhotoModel photoModel,
                                    final View imageLayout, final int position) {
            mContext = context;
            mPhotoModel = photoModel;
            mImageLayout = imageLayout;
            mPosition = position;
        }

        @Override
        protected SingleImageModel doInBackground(Void... arg0) {
            // Returns null without a network request when AppStatus reports no connection.
            return (AppStatus.getInstance(mContext).isConnected()) ?
                    APIHelper.getSingleImageModel(mContext, null, null, mPhotoModel)
                    : null;
        }

        @Override
        protected void onPostExecute(SingleImageModel result) {
            super.onPostExecute(result);
            // nothing loaded, e.g. when offline
            if (result == null) {
                return;
            }

            // The fetched model replaces the seed at the same index and is told its index.
            mSingleImageModels.set(mPosition, result);
            result.setPosition(mPosition);
            loadFullScreenImage(mContext, result, mImageLayout);
            // The drawer is refreshed only for the visible page; pages built ahead of time by the
            // pager just store their model.
            if (pager.getCurrentItem() == mPosition) {
                refreshBarInfo(mPosition);
            }
        }
    }

    /**
     * Loads a detail model's full-screen URL into the page's ImageView through Picasso, with a
     * placeholder while it loads and an error image if it fails.
     */
    private void loadFullScreenImage(final Context context, final SingleImageModel model,
                                     View imageLayout) {
        final ImageView imageView =
                (ImageView) imageLayout.findViewById(R.id.image);
        final ProgressBar spinner =
                (ProgressBar) imageLayout.findViewById(R.id.loading);

        // Clearing the bitmap and cancelling any earlier Picasso request on this view keeps an
        // older, slower load from landing over the new one.
        imageView.setImageBitmap(null);
        Picasso.with(context).cancelRequest(imageView);

        Picasso.with(context)
                .load(model.getFullScreenImageUrl())
                .placeholder(R.drawable.weerfoto_default_large)
                .error(R.drawable.errro_loading_img)
                .into(imageView);

        System.gc();
    }

    /**
     * Builds pager pages from the photo list: each page is a freshly inflated layout that fetches
     * its own detail model and toggles the top bar and drawer when tapped.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private Context mContext;

        private ArrayList<PhotoModel> mInnerModels;

        private LayoutInflater inflater;

        ImagePagerAdapter(final Context context, final ArrayList<PhotoModel> models) {
            mInnerModels = models;
            // Uses the activity's inflater; the context argument is kept for the background task
            // and Picasso.
            inflater = getLayoutInflater();
            mContext = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the inflated layout returned by instantiateItem, so it can be
            // removed from the container directly.
            container.removeView((View) object);
            System.gc();
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mInnerModels.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.photo_gallery_detail_image, view, false);
            imageLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tap toggle: when the bar is hidden and the drawer closed, both fade in over
                    // 200 ms; otherwise, while the drawer is closed, both fade out and become GONE
                    // when the animation ends. With the drawer open, a tap changes nothing.
                    if ((mTopBar.getVisibility() == View.GONE) && (!mDrawer.isOpened())) {
                        mTopBar.setVisibility(View.VISIBLE);
                        mDrawer.setVisibility(View.VISIBLE);
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(200);
                        mTopBar.startAnimation(fadeIn);
                        mDrawer.startAnimation(fadeIn);
                    } else {
                        if (!mDrawer.isOpened()) {
                            Animation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setDuration(200);
                            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mTopBar.setVisibility(View.GONE);
                                    mDrawer.setVisibility(View.GONE);
                                }
                            });
                            mTopBar.startAnimation(fadeOut);
                            mDrawer.startAnimation(fadeOut);
                        }
                    }
                }
            });

            // The detail fetch starts at creation time, so pages the pager prepares beside the
            // visible one load ahead.
            new LoadSingleImageModel(mContext, mInnerModels.get(position),
                    imageLayout, position).execute();

            // The layout is also the key object, which isViewFromObject checks by equality.
            view.addView(imageLayout, 0);
            System.gc();
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * The adapter keeps no state of its own; restoreState ignores what it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Raises the flag count of one photo on the server; on success the photo is recorded and taken
     * out of the pager, otherwise a failure toast is shown.
     */
    private class IncreaseImageFlag extends AsyncTask<Void, Void, Boolean> {
        PhotoModel mPhotoModel;
        Context mContext;

        IncreaseImageFlag(final Context context, final PhotoModel photoModel) {
            mContext = context;
            mPhotoModel = photoModel;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Offline gives null, which onPostExecute treats the same as a failed request.
            return (AppStatus.getInstance(mContext).isConnected()) ?
                    Boolean.valueOf(APIHelper.setFlagImage(mContext, null,
                            mPhotoModel.getmImageID()))
                    : null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                // The photo's own flag count is raised locally too, and it joins the list that
                // onBackPressed broadcasts.
                mPhotoModel.increaseImageFlags();
                mNeedRefresh = true;
                mFlaggedPhoto.add(mPhotoModel);
                // The adapter is detached before the list shrinks, so when it is set again the
                // pager rebuilds its pages from the shorter list. The flagged photo's page is the
                // one removed, wherever the pager was opened.
                pager.setAdapter(null);
                mPagerPosition = mAdapter.mInnerModels.indexOf(mPhotoModel);
                mAdapter.mInnerModels.remove(mPagerPosition);
                pager.setAdapter(mAdapter);
                // Moves back one page from the removed slot. Example: five photos, the one at
                // index 3 flagged, leaves four and shows index 2; flagging index 0 leaves the
                // pager at 0.
                pager.setCurrentItem(mPagerPosition != 0 ?
                        mPagerPosition - 1 : 0);
            } else {
                Toast.makeText(PhotoGalleryDetailImageActivity.this, R.string.increase_flag_fails, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the Facebook authorize result is handled; other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FacebookManager.AUTHORIZE_ACTIVITY_RESULT_CODE:
                if (facebookManager != null) {
                    // The result is passed to the manager first, so the session test below sees
                    // the outcome of the login.
                    facebookManager.authorizeCallback(requestCode, resultCode, data);

                    if (facebookManager.isSessionValid()) {
                        // mIsFBWeeronline, set by the share button that started the login, picks
                        // which of the two Facebook shares resumes.
                        if (mIsFBWeeronline) {
                            shareFacebookWeeronline();
                        } else {
                            shareFacebook();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy () {
        // Both managers are cleaned and set to null, so handlers that test for null skip them
        // after this.
        if (facebookManager != null) {
            facebookManager.clean();
        }
        if (twitterManager != null) {
            twitterManager.clean();
        }
        facebookManager = null;
        twitterManager = null;

        System.gc();

        super.onDestroy ();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Handles the Twitter OAuth return, which comes back to this activity as a new intent; any
        // other intent is ignored.
        super.onNewIntent(intent);

        try {
            boolean error = false;
            if (twitterManager != null) {
                Uri uri = intent.getData();
                // Only a data URI starting with CALLBACK_URL is treated as the OAuth return.
                if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
                    String verifier = uri.getQueryParameter("oauth_verifier");
                    // A return without oauth_verifier means the login did not complete, so only a
                    // failure toast is shown.
                    if (verifier == null) {
                        Toast.makeText(this, getString(R.string.twitter_tweet_unsuccessful), Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // The verifier is exchanged for the access token and secret, taken
                            // from indexes 0 and 1 and saved in the default preferences, where
                            // startTwitterSharing and shareTwitter read them.
                            String[] accessTokens = twitterManager.getTokensWithVerifier(verifier);
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("TwitterAccessKey", accessTokens[0]);
                            editor.putString("TwitterSecretKey", accessTokens[1]);
                            editor.commit();
                            // Resumes the share the user started before logging in, which opens
                            // the text prompt.
                            if (haveToPost) {
                                try {
                                    shareTwitter();
                                } catch (Exception e) {
                                    Log.e("WEERONLINE", "Twitter post failed: " + e.getMessage());
                                    error = true;
                                }
                            }
                        } catch (OAuthMessageSignerException e) {
                            Log.e("WEERONLINE", "Twitter post failed: " + e.getMessage());
                            e.printStackTrace();
                            error = true;
                        } catch (OAuthNotAuthorizedException e) {
                            Log.e("WEERONLINE", "Twitter post failed: " + e.getMessage());
                            e.printStackTrace();
                            error = true;
                        } catch (OAuthExpectationFailedException e) {
                            Log.e("WEERONLINE", "Twitter post failed: " + e.getMessage());
                            e.printStackTrace();
                            error = true;
                        } catch (OAuthCommunicationException e) {
                            Log.e("WEERONLINE", "Twitter post failed: " + e.getMessage());
                            e.printStackTrace();
                            error = true;
                        }
                        // Any of the caught failures leads to one failure toast in all.
                        if (error) {
                            Toast.makeText(this, getString(R.string.twitter_tweet_unsuccessful), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception is logged and the intent is otherwise dropped.
            Log.e("WEERONLINE", "Twitter intent failed: " + e.getMessage());
        }
    }

    /**
     * Share menu with two Facebook targets, Twitter and cancel; each button dismisses the dialog
     * before acting.
     */
    protected void showShareDialog() {
        // custom dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = View.inflate(this, R.layout.share_dialog, null);
        builder.setView(dialogLayout);
        final Dialog dialog = builder.create();

        Button fbButtonWeeronline = (Button) dialogLayout.findViewById(R.id.btn_share_facebook_weeronline);
        fbButtonWeeronline.setVisibility(View.VISIBLE);
        fbButtonWeeronline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Flurry
                MeasurementHelper.logFlurry("Photo FB Community Page share");

                // With a valid session the share starts at once; otherwise the flag remembers the
                // target and onActivityResult resumes it after login.
                if (facebookManager != null && facebookManager.isSessionValid()) {
                    shareFacebookWeeronline();
                } else {
                    mIsFBWeeronline = true;
                    facebookManager.login();
                }
            }
        });

        Button fbButton = (Button) dialogLayout.findViewById(R.id.btn_share_facebook);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Flurry
                MeasurementHelper.logFlurry("Photo FB share");

                if (facebookManager != null && facebookManager.isSessionValid()) {
                    shareFacebook();
                } else {
                    mIsFBWeeronline = false;
                    facebookManager.login();
                }
            }
        });

        Button twButton = (Button) dialogLayout.findViewById(R.id.btn_share_twitter);
        twButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flurry
                MeasurementHelper.logFlurry("Photo Twitter share");
                dialog.dismiss();
                // A null text is passed; the Twitter prompt is prefilled from the description view
                // later.
                startTwitterSharing(null);
            }
        });

        Button cancelButton = (Button) dialogLayout.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();


        // Orientation is fixed while the dialog is up; the dismiss listener set below gives
        // rotation back to the sensor whichever button closes it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
    }

    /**
     * Sends the user to Twitter login when no stored token or secret exists, marking haveToPost so
     * onNewIntent continues; otherwise goes straight to the text prompt.
     */
    void startTwitterSharing(String text) {
        try {
            if (twitterManager != null) {
                SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
                // The string "null" is the default for a missing key, so the comparison below
                // reads it as not logged in.
                String token = share.getString("TwitterAccessKey", "null");
                String secret = share.getString("TwitterSecretKey", "null");
                textToPost = text;
                
                if (token.equalsIgnoreCase("null") || secret.equalsIgnoreCase("null")) {
                	twitterManager.login();
                	haveToPost = true;
				} else {
					shareTwitter();
				}
            }
        } catch (Exception e) {
            Log.e("WEERONLINE", "twitter failed login: " + e.getMessage());
        }
    }

    /**
     * Prefills the Twitter prompt with the photo description and tweets the edited text.
     */
    private void shareTwitter() {
        TextView description = (TextView) findViewById(R.id.description);
        final String message = description.getText().toString();

        ShareDialogListener listener = new ShareDialogListener() {

            @Override
            public void onDialogSelected(String text) {
                shareTwitter(text);
            }
        };

        shareDialog(R.string.share_twitter_text, message, listener);
    }

    /**
     * Loads the current page's image URL with Picasso and, once the bitmap arrives, logs in with
     * the stored keys and posts it with the text.
     */
    private void shareTwitter(final String text) {
        final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
        final String access = share.getString("TwitterAccessKey", "null");
        final String secret = share.getString("TwitterSecretKey", "null");
        Target target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // A failed or null bitmap posts nothing, and no message is shown.
                if (bitmap != null) {
                    try {
						twitterManager.loginWithStoredAcces(access, secret);
						twitterManager.postPicture(bitmap, text, access, secret);
					} catch (NetworkErrorException e) {
						e.printStackTrace();
					}
                }
            }

            @Override
            public void onBitmapFailed(Drawable arg0) {
            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }
        };

        // The page is read when the load starts, so the image matches what is on screen at confirm
        // time even if the user swipes during the load.
        Picasso.with(PhotoGalleryDetailImageActivity.this).load(mModels.get(pager.getCurrentItem()).getmImageUrl()).into(mShareTarget = target);
    }

    interface ShareDialogListener {
        void onDialogSelected(String text);
    }

    /**
     * Generic text prompt: the title is fixed, the message is textID, and the input is prefilled
     * with defaultText; OK passes the edited text to the listener.
     */
    private void shareDialog(int textID, final String defaultText, final ShareDialogListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.share_text);
        alert.setMessage(textID);
        LinearLayout layout = new LinearLayout(this);
        final EditText input = new EditText(this);
        // The 30-pixel side margins apply to both the input and its wrapping layout.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        inputParams.setMargins(30, 0, 30, 0);
        input.setLayoutParams(inputParams);
        layout.setLayoutParams(inputParams);
        input.setText(defaultText);
        layout.addView(input);
        alert.setView(layout);

        alert.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String msg = input.getText().toString();
                listener.onDialogSelected(msg);
            }
        });

        // Cancel has no listener, so it only closes the prompt.
        alert.setNegativeButton(R.string.cancel_label, null);

        alert.show();
    }

    /**
     * Prefills the Facebook prompt with the photo description, then posts the edited text with the
     * photo to the user's own feed.
     */
    private void shareFacebook() {
        String msg = "";
        if (((TextView) findViewById(R.id.description)).getText().toString() != null) {
            msg = ((TextView) findViewById(R.id.description)).getText().toString();
        }

        ShareDialogListener listener = new ShareDialogListener() {

            @Override
            public void onDialogSelected(String text) {
                shareFacebook(text);
            }
        };
        shareDialog(R.string.share_facebook_text, msg, listener);
    }

    /**
     * Loads the current image, encodes it as JPEG bytes and posts it with the text, logging in
     * first when the session is no longer valid.
     */
    private void shareFacebook(final String text) {
        Target target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (bitmap != null) {
                    // Quality 100 keeps JPEG loss to the minimum for the uploaded copy.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    final byte data[] = bos.toByteArray();
                    try {
                        if (facebookManager.isSessionValid()) {
                            facebookManager.postPicture(text, data);
                        } else {
                            // When the session has expired, the upload is retried once from the
                            // login listener's completion; error and cancel do nothing.
                            facebookManager.login(new Facebook.DialogListener() {

                                @Override
                                public void onFacebookError(FacebookError arg0) { }

                                @Override
                                public void onError(DialogError arg0) { }

                                @Override
                                public void onComplete(Bundle arg0) {
                                    try {
                                        facebookManager.postPicture(text, data);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel() { }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable arg0) {
            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }

        };

        Picasso.with(PhotoGalleryDetailImageActivity.this).load(mModels.get(pager.getCurrentItem()).getmImageUrl()).into(mShareTarget = target);
    }

    /**
     * Same prompt flow as shareFacebook, but the text goes with the photo into the album whose id
     * is a string resource.
     */
    private void shareFacebookWeeronline() {
        String msg = "";
        if (((TextView) findViewById(R.id.description)).getText().toString() != null) {
            msg = ((TextView) findViewById(R.id.description)).getText().toString();
        }

        ShareDialogListener listener = new ShareDialogListener() {

            @Override
            public void onDialogSelected(String text) {
                shareFacebookWeeronline(text);
            }
        };
        shareDialog(R.string.share_facebook_weeronline_text, msg, listener);
    }

    private void shareFacebookWeeronline(final String text) {
        Target target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    final byte data[] = bos.toByteArray();
                    try {
                        // Posts to the album without checking the session first; an IOException is
                        // only printed.
                        facebookManager.postPictureInAlbum(getString(R.string.facebook_album_id), text, data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable arg0) {
            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }

        };

        Picasso.with(PhotoGalleryDetailImageActivity.this).load(mModels.get(pager.getCurrentItem()).getmImageUrl()).into(mShareTarget = target);
    }

    /**
     * True when the local list from FlagImageHelper contains this id, so a flag made earlier on
     * this device keeps the button disabled.
     */
    private boolean isFlagged(final String id) {
        return FlagImageHelper.getFlaggedImages(this).contains(id);
    }
}
