package com.ixtafen.weeronline.more;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.advertisement.BannersUtil;
import com.ixtafen.weeronline.utils.IabHelper;
import com.ixtafen.weeronline.utils.IabResult;
import com.ixtafen.weeronline.utils.Inventory;
import com.ixtafen.weeronline.utils.Purchase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Subscription screen. On each resume it queries the billing inventory, then either shows the
 * subscribe button or shows when the current subscription expires.
 */
public class PremiumActivity extends AbstractActivity {
	private ProgressDialog mProgressDialog;
	private Button mSubscribtionButton;
	private TextView mSubscriptionText;
	private IabHelper mHelper;
	/**
	 * Static and filled from resources in onCreate. The listeners below read it, so it must be set
	 * before any billing call.
	 */
	private static String SUBSCRIPTION_PRODUCT_ID;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SUBSCRIPTION_PRODUCT_ID = getResources().getString(R.string.subscription_product_id);
		setContentView(R.layout.premium);
		
		
		// Display progress indicator while we initialize the app
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading_message));
		// Dismissed by showSubscribeButton or hideSubscribeButton once results arrive. If billing
		// fails, the activity finishes instead.
		mProgressDialog.show();
		
		TextView topBarTitle = ((TextView) findViewById(R.id.topBar));
		topBarTitle.setText(R.string.freemium);
		mSubscribtionButton = (Button)findViewById(R.id.subscribeNow);
		mSubscriptionText = (TextView) findViewById(R.id.subscriptionText);
		mSubscribtionButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// launch the subscription purchase UI flow.
				// We will be notified of completion via the call back below.
				mHelper.launchPurchaseFlow(PremiumActivity.this, SUBSCRIPTION_PRODUCT_ID, 10001,
				        mPurchaseFinishedListener, "weeronline_subscription");
			}
		});
		
		WebView wv = (WebView)findViewById(R.id.webview);
		String locale = getResources().getConfiguration().locale.getLanguage();
		// Loads the page from an assets folder named after the device language code. For example,
		// language "nl" loads nl/freemium.html.
		wv.loadUrl("file:///android_asset/"+locale+"/freemium.html");
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume and creates a new IabHelper each time, so the subscription state is
		// checked again after returning to this screen.
		initSubscriptionFeature();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The answer of the purchase flow goes to the billing client.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void  showSubscribeButton(){
		mProgressDialog.dismiss();
		mSubscribtionButton.setVisibility(View.VISIBLE);
	}
	
	private void  hideSubscribeButton(Purchase purchase){
		mProgressDialog.dismiss();
		mSubscribtionButton.setVisibility(View.GONE);
		
		
		// The displayed expiry is the purchase time plus one calendar year, with the same day and
		// time. It is formatted in the default locale and time zone.
		Date d = new Date(purchase.getPurchaseTime());
		d.setYear(d.getYear() + 1);
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("dd MMM yyyy HH:mm");
		String strDate = sdf.format(d);
		mSubscriptionText.setText(getString(R.string.subscription_expire) + " " + strDate);
		
		
	}

	private void initSubscriptionFeature() {
        String base64EncodedPublicKey = getString(R.string.base64_encoded_public_key);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("XS2", "Problem setting up In-app Billing: " + result);
                    // Without working billing neither state can be shown, so the screen closes.
                    finish();
                } else {
                	// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                	mHelper.queryInventoryAsync(mGotInventoryListener);                
                }
            }

        });
	}

	// Listener that's called when we finish querying the items and subscriptions we own
    final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                // handle error here
                Log.d("XS2", "Problem query In-app Billing: " + result);
                finish();
            } else {
            	boolean hasPurchased = inventory.hasPurchase(SUBSCRIPTION_PRODUCT_ID);
            	Log.d("XS2", "does the user have the premium upgrade? "
                        + inventory.hasPurchase(SUBSCRIPTION_PRODUCT_ID));
            	if (!hasPurchased){
            		// When there is no subscription, ads are switched back on, undoing any earlier
            		// removal.
            		BannersUtil.setRemoveAdvertisement(PremiumActivity.this, false);
            		// hasPurchased is false
            		showSubscribeButton();
            	} else {
            		Purchase purchase = inventory.getPurchase(SUBSCRIPTION_PRODUCT_ID);
            		// Ads are removed only when the SKU matches and the purchase state is 0. Any
            		// other state shows the button again.
            		if (purchase.getSku().equalsIgnoreCase(SUBSCRIPTION_PRODUCT_ID) && purchase.getPurchaseState() == 0) {
            			BannersUtil.setRemoveAdvertisement(PremiumActivity.this, true);
            			hideSubscribeButton(purchase);
            			
            		} else {
            			showSubscribeButton();
                	}
            	}
            }
        }
    };
	final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	// A failure closes the screen. On success the button is hidden, but the advertisement
        	// flag is not changed here; the inventory query on the next resume sets it.
        	if (result.isFailure()) {
        		Log.d("XS2", "Error purchasing: " + result);
        		finish();
	        } else {
	        	// subscription was bought
	        	hideSubscribeButton(purchase);
            }
        }
    };
}
