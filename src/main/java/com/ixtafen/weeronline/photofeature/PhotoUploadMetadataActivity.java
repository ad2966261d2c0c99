/*
 * Lets the user attach a name, title, description and location to a single photo and then send it
 * through a chain of consent checks before queuing it for upload. The photo and its metadata
 * fields arrive as Intent extras. They are bound to three text fields by key name, checked for
 * mandatory values, encoded, and packed into an UploadImageModel that AbstractActivity.saveModel
 * stores. The upload button runs this chain in order: the terms-accepted check
 * (TermsConditionActivity if needed), then the Wi-Fi preference dialog, then saving, then an
 * optional Facebook share that may need a login. Each branch ends in startUpload, which returns
 * RESULT_OK to the caller and closes this screen.
 */
package com.ixtafen.weeronline.photofeature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.share.CancelListener;
import com.ixtafen.share.PostListener;
import com.ixtafen.share.facebook.FacebookManager;
import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.UploadService;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoUploadMetadataActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Request codes let onActivityResult tell the location picker's result from the terms screen's
     * result.
     */
    private static final int PHOTO_LOCATION_ACTIVITY_ID = 23;
    private static final int TERM_AND_CONDITION_ACTIVITY_ID = 22;
    /**
     * These flags are kept in a preferences file named after this activity (getLocalClassName).
     * The user name is kept in the separate "weeronline" file.
     */
    private static final String PREFERENCES_TERMS_KEY = "termsValue"; // $NON-NLS-1$
    private static final String PREFERENCES_WIFI_KEY = "wifiValue"; // $NON-NLS-1$
    private static final String META_DATA_TITLE = "title"; // $NON-NLS-1$
    private static final String META_DATA_DESCR = "description"; // $NON-NLS-1$
    private static final String META_DATA_USERNAME = "username"; // $NON-NLS-1$

    /**
     * These limits only drive the "characters remaining" counters. Nothing in this class trims the
     * text to them.
     */
    private static final int TITLE_LENGTH = 60;
    private static final int DESCRIPTION_LENGTH = 300;

    private PhotoModel mModel;
    /**
     * This may be null when the Intent has no such extra. Every loop over it checks for null
     * first.
     */
    private ArrayList<ImageMetaDataField> mImageMetaDataFields;
    /**
     * This is the location sent with the upload. It starts as the gallery's location and is
     * replaced by the picker's result.
     */
    private LocationModel mSelectedLocation;

    public static final String PHOTO_MODEL = "photo_model"; // $NON-NLS-1$
    public static final String META_DATA_MODEL = "meta_data_model"; // $NON-NLS-1$
    private FacebookManager mFacebookManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Only the first PhotoModel in the list is used. An empty or missing list leaves mModel
        // null.
        ArrayList<PhotoModel> listPhotModel = bundle.getParcelableArrayList(PHOTO_MODEL);
        if (listPhotModel != null) {
            if (listPhotModel.size() > 0) {
                mModel = listPhotModel.get(0);
            }
        }

        mImageMetaDataFields = bundle.getParcelableArrayList(META_DATA_MODEL);

        setContentView(R.layout.photo_upload_metadata);

        MeasurementHelper.logFlurry("PhotoUploadMetadataActivity"); //$NON-NLS-1$

        findViewById(R.id.topbar_back_button).setOnClickListener(this);
        findViewById(R.id.topbar_uploaden_button).setOnClickListener(this);
        findViewById(R.id.buttonLocation).setOnClickListener(this);

        final Button buttonLocation = (Button) findViewById(R.id.buttonLocation);
        // The button starts with the gallery's location, which the upload carries unless another is picked.
        mSelectedLocation = PhotoGalleryActivity.sLocationModel;
        buttonLocation.setText(Html.fromHtml(PhotoGalleryActivity.sLocationModel.getCityName()).toString());

        // fill data to fields
        if (mImageMetaDataFields != null) {
            final String format = getString(R.string.characters);

            // Each metadata field is bound to its text field by key. A field whose key matches
            // none of the three text fields is skipped here and gets its value later in
            // fillDataToMetaDataFields.
            for (ImageMetaDataField metaDataField : mImageMetaDataFields) {
                final EditText editText = getLinkedField(metaDataField);
                if (editText != null) {
                    if (metaDataField.isVisible()) {
                        editText.setVisibility(View.VISIBLE);
                        editText.addTextChangedListener(new TextWatcher() {
                            // this will show characters remaining
                            public void afterTextChanged(Editable s) {
                                // The counter subtracts the current length from the limit. For
                                // example, a 15-character title shows 60 - 15 = 45 through the
                                // "characters" format string.
                                int currentLength = s.length();
                                if (editText.equals(findViewById(R.id.editTextTitle))) {
                                    String lengthValue = String.valueOf(TITLE_LENGTH - currentLength);
                                    TextView tv = (TextView) findViewById(R.id.textViewTitleLimit);
                                    tv.setText(String.format(format, lengthValue));
                                } else if (editText.equals(findViewById(R.id.editTextDescription))) {
                                    String lengthValue = String.valueOf(DESCRIPTION_LENGTH - currentLength);
                                    TextView tv = (TextView) findViewById(R.id.textViewDescriptionLimit);
                                    tv.setText(String.format(format, lengthValue));
                                }
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                        });
                    }

                    if (metaDataField.isMandatory()) {
                        // Mandatory fields get the compulsory marker appended to their existing
                        // hint, separated by a space.
                        editText.setHint(editText.getHint() + " " + getString(R.string.compulsory_text)); //$NON-NLS-1$
                    }
                }
            }
        }

        // The name saved on the last upload is restored here, so the user doesn't retype it.
        SharedPreferences preference = getSharedPreferences("weeronline", Context.MODE_PRIVATE);
        String name = preference.getString("name", ""); //$NON-NLS-1$ //$NON-NLS-2$
        ((EditText) findViewById(R.id.editTextUserName)).setText(name);

        initFacebook();

        // make sure image is minimally 1024 x 768
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the image size is read and no pixels are loaded
            // into memory.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mModel.getmImageUrl(), opt);
            int width = opt.outWidth;
            int height = opt.outHeight;

            // Either orientation passes. For example, 1024x768 and 768x1024 are accepted, while
            // 800x600 triggers the size warning, and the OK button on that warning closes the
            // screen.
            if (!((width >= 1024 && height >= 768) || (width >= 768 && height >= 1024))) {
                showAlert(R.string.photo_size_warning);
            }
        }
        catch (Exception e) {
        }

    }

    /**
     * Both Facebook outcomes end in an upload. A finished login comes back through
     * onActivityResult, and a cancelled dialog calls startUpload directly.
     */
    private void initFacebook() {
        mFacebookManager = new FacebookManager(this, getString(R.string.facebook_app_id));
        mFacebookManager.setOnUpdateStatusListener(new PostListener() {
            @Override
            public void onPostSuccesfully() {
                // The success Toast is posted through runOnUiThread, so the Facebook manager's
                // listener may call this from a background thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), PhotoUploadMetadataActivity.this.getResources().getString(R.string.facebook_post_successful), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onPostError(String msg) {
                Toast.makeText(getApplicationContext(), PhotoUploadMetadataActivity.this.getResources().getString(R.string.facebook_post_unsuccessful), Toast.LENGTH_SHORT).show();
            }

        });
        mFacebookManager.setCancelListener(new CancelListener() {
            @Override
            public void cancelDialog() {
                startUpload();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back_button:
                finish();
                break;
            // The name is saved before validation, so it is remembered even when a mandatory field
            // is empty and the upload stops.
            case R.id.topbar_uploaden_button:

                // saving user name
                final SharedPreferences preference = getSharedPreferences("weeronline", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = preference.edit();
                edit.putString("name", ((EditText) findViewById(R.id.editTextUserName)).getText().toString()); //$NON-NLS-1$
                edit.commit();

                if (checkProperty()) {
                    showNotification();
                }
                break;
            case R.id.buttonLocation:
                showLocationSelection();
                break;
        }
    }

    /**
     * This is the first gate of the upload chain. Without stored acceptance, the terms screen
     * opens and the chain resumes in onActivityResult only when it returns RESULT_OK.
     */
    private void showNotification() {
        if (!isTermsWasAccepted()) {
            showTermsAndCondition();
        } else {
            uploadPreProcess();
        }
    }

    /**
     * This is the second gate. The Wi-Fi dialog is shown until the user has once chosen the option
     * that sets the flag, and both buttons then continue to uploadProcess.
     */
    private void uploadPreProcess() {
        if (!isWiFiWasSet()) {
            showWiFiAlert();
        } else {
            uploadProcess();
        }
    }

    /**
     * The metadata values must be filled in before createUploadImageModel, because the built model
     * carries the same field list. If saveModel returns false, the photo-count warning is shown
     * and nothing is uploaded.
     */
    private void uploadProcess() {
        fillDataToMetaDataFields();
        boolean result = AbstractActivity.saveModel(this, createUploadImageModel());
        // if there are no issues
        if (result) {
            // With the Facebook setting off, the upload starts at once. With a valid session, the
            // share is posted first and then the upload starts. Otherwise login starts, and the
            // upload waits for the authorize result.
            if (!getPhotoSettingsFB()) {
                startUpload();
            }
            // share right away when logged in, otherwise log in first
            else if (mFacebookManager.isSessionValid()) {
                shareFacebookWeeronline();
                startUpload();
            } else {
                mFacebookManager.login();
            }
        } else {
            showAlert();
        }
    }

    private void startUpload() {
        // This calls super.onBackPressed, which bypasses any override in this class and closes the
        // screen with RESULT_OK, so the caller learns the model was queued.
        UploadService.needRewriteModel();
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    private UploadImageModel createUploadImageModel() {
        UploadImageModel imageModel = new UploadImageModel();
        EditText user = (EditText) findViewById(R.id.editTextUserName);
        EditText title = (EditText) findViewById(R.id.editTextTitle);
        EditText description = (EditText) findViewById(R.id.editTextDescription);
        String encUser = encode(user.getText());
        String encTitle = encode(title.getText());
        String encDesc = encode(description.getText());
        imageModel.setUser(encUser);
        imageModel.setTitle(encTitle);
        imageModel.setDescription(encDesc);
        imageModel.setPhotoModel(mModel);
        imageModel.setLocationModel(mSelectedLocation);
        imageModel.setMetaDataFields(mImageMetaDataFields);
        return imageModel;
    }

    private String encode(Editable text) {
        // Html.toHtml wraps the text in paragraph tags and escapes it; the regex strips every tag
        // but keeps entities, e.g. "a & b" becomes "a &amp; b" followed by a newline.
        return Html.toHtml(text).replaceAll("\\<[^>]*>", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A linked text field supplies the encoded user text. An unlinked field gets a device value
     * when its key is the OS or device-type property (for example "Android_" plus the SDK level,
     * such as "Android_19", or Build.MODEL). Any other unlinked field keeps its current value.
     */
    private void fillDataToMetaDataFields() {
        if (mImageMetaDataFields != null) {
            for (ImageMetaDataField metaDataField : mImageMetaDataFields) {
                final EditText editText = getLinkedField(metaDataField);
                if (editText != null) {
                    metaDataField.setKeyValue(encode(editText.getText()));
                } else {
                    if (metaDataField.getKeyName().equalsIgnoreCase(ImageMetaDataField.PROPERTY_DEVICE_OS)) {
                        metaDataField.setKeyValue("Android_" + Build.VERSION.SDK_INT); //$NON-NLS-1$
                    } else if (metaDataField.getKeyName().equalsIgnoreCase(ImageMetaDataField.PROPERTY_DEVICE_TYPE)) {
                        metaDataField.setKeyValue(Build.MODEL);
                    }
                }
            }
        }
    }

    private void showLocationSelection() {
        startActivityForResult(new Intent(this, PhotoLocationActivity.class), PHOTO_LOCATION_ACTIVITY_ID);
    }

    private void showTermsAndCondition() {
        startActivityForResult(new Intent(this, TermsConditionActivity.class), TERM_AND_CONDITION_ACTIVITY_ID);
    }

    // check that all meta data fields have values.
    private boolean checkProperty() {

        // Only fields bound to a text field are checked, so device fields never fail validation.
        // Each empty or whitespace-only mandatory field turns its hint red. Fields that pass are
        // reset to black, so an error from an earlier attempt clears.
        boolean valid = true;
        StringBuilder sb = new StringBuilder();
        if (mImageMetaDataFields != null) {
            for (ImageMetaDataField metaDataField : mImageMetaDataFields) {
                final EditText editText = getLinkedField(metaDataField);
                if (editText != null) {
                    if (metaDataField.isMandatory() && editText.getText().toString().trim().length() == 0) {
                        // if meta data field is mandatory we right a name in
                        // warning text view and making edit text fields red
                        editText.setHintTextColor(Color.RED);
                        if (sb.length() > 0)
                            sb.append(", "); //$NON-NLS-1$
                        // The warning lists readable names, joined by commas, only for the keys
                        // username, image_description and image_title. For example, an empty name
                        // and title produce "Name, title" in the no_required_field message.
                        if (metaDataField.getKeyName().equalsIgnoreCase(META_DATA_USERNAME)) {
                            sb.append(getString(R.string.name));
                        } else if (metaDataField.getKeyName().equalsIgnoreCase("image_description")) { //$NON-NLS-1$
                            sb.append(getString(R.string.description).toLowerCase());
                        } else if (metaDataField.getKeyName().equalsIgnoreCase("image_title")) { //$NON-NLS-1$
                            sb.append(getString(R.string.title).toLowerCase());
                        }
                    } else {
                        editText.setHintTextColor(Color.BLACK);
                    }
                }
            }
        }

        TextView warningTextView = (TextView) findViewById(R.id.editTextWarning);
        if (sb.length() > 0) {
            warningTextView.setTextColor(Color.RED);
            warningTextView.setVisibility(View.VISIBLE);
            warningTextView.setText(String.format(getResources().getString(R.string.no_required_field), sb));
        } else {
            warningTextView.setVisibility(View.GONE);
        }

        if (sb.length() != 0) {
            valid = false;
        }

        return valid;
    }

    /**
     * Matching uses contains and checks username before title and description. For example,
     * "image_title" binds to the title field and "image_description" to the description field,
     * while a key containing none of the three words returns null.
     */
    private EditText getLinkedField(ImageMetaDataField metaDataField) {
        EditText editText = null;
        if (metaDataField.getKeyName().contains(META_DATA_USERNAME)) {
            editText = (EditText) findViewById(R.id.editTextUserName);
        } else if (metaDataField.getKeyName().contains(META_DATA_TITLE)) {
            editText = (EditText) findViewById(R.id.editTextTitle);
        } else if (metaDataField.getKeyName().contains(META_DATA_DESCR)) {
            editText = (EditText) findViewById(R.id.editTextDescription);
        }
        return editText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_LOCATION_ACTIVITY_ID && resultCode == Activity.RESULT_OK) {
            ArrayList<LocationModel> model = data.getExtras().getParcelableArrayList(PhotoLocationActivity.SELECTED_LOCATION);
            // Only a non-null first entry replaces the selection. An empty result keeps the
            // previous location, and the button is refreshed from whichever location is current.
            if (model != null && model.size() > 0 && model.get(0) != null) {
                mSelectedLocation = model.get(0);
            }
            if (mSelectedLocation != null) {
                final Button buttonLocation = (Button) findViewById(R.id.buttonLocation);
                buttonLocation.setText(Html.fromHtml(mSelectedLocation.getCityName()).toString());
            }

        } else if (requestCode == TERM_AND_CONDITION_ACTIVITY_ID) {
            if (resultCode == RESULT_OK) {
                // Acceptance is stored only on RESULT_OK, so backing out of the terms screen
                // leaves the flag false and the screen is shown again on the next upload.
                setTermsWasAccepted(true);

                uploadPreProcess();

            }
        } else {
            // After a login attempt, the upload starts either way. The share is posted only if the
            // session became valid.
            if (requestCode == FacebookManager.AUTHORIZE_ACTIVITY_RESULT_CODE) {
                if (mFacebookManager != null) {
                    mFacebookManager.authorizeCallback(requestCode, resultCode, data);
                    // we are logged in and post the message on the facebook
                    if (mFacebookManager.isSessionValid()) {

                        shareFacebookWeeronline();
                        startUpload();

                    } else {
                        // we are not logged in and upload
                        startUpload();
                    }

                }
            }
        }
    }

    private boolean isTermsWasAccepted() {
        SharedPreferences prefs = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        boolean wasAccepted = prefs.getBoolean(PREFERENCES_TERMS_KEY, false);
        return wasAccepted;
    }

    private void setTermsWasAccepted(boolean value) {
        SharedPreferences prefs = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCES_TERMS_KEY, value);
        editor.commit();
    }

    private boolean isWiFiWasSet() {
        SharedPreferences prefs = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        boolean wiFiWasSet = prefs.getBoolean(PREFERENCES_WIFI_KEY, false);
        return wiFiWasSet;
    }

    private void setWiFiWasSet(boolean value) {
        SharedPreferences prefs = getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCES_WIFI_KEY, value);
        editor.commit();
    }

    private void showWiFiAlert() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.upload_photo_dialog_title);
        myAlertDialog.setMessage(R.string.upload_photo_wifi);
        // The button labelled "no" stores false without marking the question as answered, so the
        // dialog appears again on the next upload. The "yes" button stores true and also sets the
        // flag that skips the dialog from then on.
        myAlertDialog.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                AbstractActivity.savePhotoSettingsWiFi(false);
                uploadProcess();
            }
        });
        myAlertDialog.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                AbstractActivity.savePhotoSettingsWiFi(true);
                setWiFiWasSet(true);
                uploadProcess();
            }
        });
        myAlertDialog.show();
    }

    private void showAlert() {
        showAlert(R.string.photo_count_warning);
    }

    private void showAlert(final int messageId) {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(R.string.upload_photo_dialog_title);
        myAlertDialog.setMessage(messageId);
        myAlertDialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Only the size warning closes the screen. The photo-count warning leaves the user
                // on the form.
                if (messageId == R.string.photo_size_warning) {
                    finish();
                }
            }
        });
        myAlertDialog.show();
    }

    /**
     * The description is posted as typed, not through encode. The whole image file is read into
     * memory and posted to the configured album. An IOException only logs a stack trace, and the
     * callers still start the upload.
     */
    private void shareFacebookWeeronline() {
        String desc = "";
        if (((TextView) findViewById(R.id.editTextDescription)).getText().toString() != null) {
            desc = ((TextView) findViewById(R.id.editTextDescription)).getText().toString();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            FileInputStream inputStream = new FileInputStream(mModel.getmImageUrl());
            copy(inputStream, bos);
            byte[] bitmapdata = bos.toByteArray();
            mFacebookManager.postPictureInAlbum(getString(R.string.facebook_album_id), desc, bitmapdata);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop copies in 1024-byte chunks until read returns -1 at end of file. Each write passes
     * bytesRead, so a short final chunk is not padded.
     */
    private void copy(FileInputStream file, ByteArrayOutputStream bos) throws IOException {
        int bufferSize = 1024;
        byte[] buf = new byte[bufferSize];

        int bytesRead = file.read(buf);
        while (bytesRead != -1) {
            bos.write(buf, 0, bytesRead);
            bytesRead = file.read(buf);
        }
        bos.flush();
    }

}
