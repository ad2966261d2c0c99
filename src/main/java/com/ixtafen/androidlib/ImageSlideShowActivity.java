/*
 * Shows one image fetched from a URL, with a caption below it. onCreate reads the URL and caption
 * from the intent extras and sets the caption at once. It then runs LoadDataTask, which fetches
 * the drawable off the UI thread through the shared ImageLoader and puts it into the ImageView
 * when done.
 */
package com.ixtafen.androidlib;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtafen.androidlib.network.ImageLoader;

import xs2.andlib.R;

public class ImageSlideShowActivity extends XS2AndroidLibActivity {

	public static final String IMAGE_PARAM = "image";
	public static final String DESCRIPTION_PARAM = "description";
	public static final int SINGLE_IMAGE = 0;
	public static final int MULTIPLE_IMAGES = 1;

	private ImageView image;
	private TextView description;
	private Drawable drawable;
	private String imageUrl;
	private String imageDescription;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry extras: IMAGE_PARAM gives the URL for the loader and
		// DESCRIPTION_PARAM gives the caption.
		Bundle extras = getIntent().getExtras();
		imageUrl = extras.getString(IMAGE_PARAM);
		imageDescription = extras.getString(DESCRIPTION_PARAM);

		setContentView(R.layout.media_presentation_layout);

		image = (ImageView) findViewById(R.id.image_presentation);

		description = (TextView) findViewById(R.id.image_descritpion);
		description.setText(imageDescription);

		imageLoader = ImageLoader.getInstance(this);
		new LoadDataTask().execute();
	}

	/**
	 * A progress dialog that cannot be cancelled stays up from the start of loading until the
	 * drawable is set, so the user cannot act while the image loads.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog spinner;

		@Override
		protected void onPreExecute() {
			spinner = new ProgressDialog(ImageSlideShowActivity.this);
			spinner.setMessage(getString(R.string.loading_label));
			spinner.setCancelable(false);
			spinner.show();
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Runs on a worker thread; the result reaches onPostExecute through the drawable
			// field.
			drawable = imageLoader.getImageFromURL(imageUrl);
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			image.setImageDrawable(drawable);
			spinner.dismiss();
		}
	}
}
