/*
 * Shows the photo terms in a WebView and reports the user's decision to the activity that started
 * it. The HTML asset is chosen by the device language, with English used when no matching file
 * exists. The agree button returns RESULT_OK. The back key returns RESULT_CANCELED.
 */
package com.ixtafen.weeronline.photofeature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

import java.io.IOException;

public class TermsConditionActivity extends AbstractActivity implements View.OnClickListener
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_terms_and_condition);

        MeasurementHelper.logFlurry("TermsConditionActivity");//$NON-NLS-1$

        WebView webViewTerms = (WebView) findViewById(R.id.webViewTerms);
        // Setting a plain WebViewClient keeps links inside this WebView instead of handing them to
        // another app.
        webViewTerms.setWebViewClient(new WebViewClient());
        String language = getResources().getConfiguration().locale.getLanguage();
        Log.d("XS2", "Language: " + language); //$NON-NLS-1$ //$NON-NLS-2$
        webViewTerms.getSettings().setDefaultTextEncodingName("utf-8"); //$NON-NLS-1$
        
        // The asset is picked by locale language, e.g. "nl" loads terms_nl.html. A language with
        // no terms of its own gets the English ones.
        try {
            // The asset is opened and closed at once only to test that it exists. The page itself
            // is loaded by URL below.
            getAssets().open("terms_" + language + ".html").close(); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException e) {
            language = "en"; //$NON-NLS-1$
        }
        webViewTerms.loadUrl("file:///android_asset/terms_" + language + ".html"); //$NON-NLS-1$ //$NON-NLS-2$

        findViewById(R.id.topbar_agree_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
        case R.id.topbar_agree_button:
        {
            accepted();
        }
        break;
        }
    }

    /**
     * This calls super.onBackPressed, which closes the screen without running this class's
     * override. Otherwise the override would replace RESULT_OK with RESULT_CANCELED.
     */
    public void accepted()
    {
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    /**
     * Backing out reports RESULT_CANCELED. The photo upload screen stores acceptance only on
     * RESULT_OK, so backing out does not count as agreeing.
     */
    @Override
    public void onBackPressed()
    {
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        super.onBackPressed();
    }

}
