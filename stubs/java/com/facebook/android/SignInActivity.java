/** Stand-in for the Facebook app's sign-in screen: answers at once with a fake access token for the asking app. */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = "token-" + getIntent().getStringExtra("client_id") + "-" + System.currentTimeMillis();
		setResult(RESULT_OK, new Intent().putExtra("access_token", token));
		finish();
	}
}
