/*
 * Lets the user pick one location, either from a suggestions fragment or from an auto-complete
 * text field, and returns it to the calling activity as a result. A list tap, the Enter key and
 * the LocationListener addFavorite callback all end in addFavorite, which stores the choice and
 * calls onBackPressed. onBackPressed wraps the stored location in a one-element ArrayList under
 * SELECTED_LOCATION and sets RESULT_OK before finishing. The delete and change callbacks are
 * accepted but ignored, and no instance state is saved.
 */
package com.ixtafen.weeronline.photofeature;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.AutoCompleteTextViewAdapter;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.locations.LocationListener;
import com.ixtafen.weeronline.locations.SuggestionsFragment;

import java.util.ArrayList;
import java.util.List;

public class PhotoLocationActivity extends AbstractActivity implements AdapterView.OnItemClickListener, View.OnKeyListener, LocationListener {

    public static final String SELECTED_LOCATION = "SELECTED_LOCATION";
    private SuggestionsFragment mSuggestionsFragment;
    private AutoCompleteTextView mTextView;
    private LocationModel mSelectedLocation;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Don't show menu in this activity
        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The adapter holds LocationModel items, so the cast yields the tapped suggestion;
        // addFavorite has already started finishing the activity before the keyboard is hidden and
        // the field cleared.
        final LocationModel selectedLocation = (LocationModel) parent.getItemAtPosition(position);
        addFavorite(selectedLocation);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
        mTextView.setText("");
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Only key-down is handled, so each Enter press acts once rather than again on key-up.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:

                    final AutoCompleteTextViewAdapter adapter = (AutoCompleteTextViewAdapter) mTextView.getAdapter();
                    // Enter takes the first suggestion; with no adapter or an empty list the key
                    // is not consumed, and returning false lets the field handle it normally.
                    if (adapter != null && adapter.getCount() > 0) {
                        final LocationModel selectedLocation = adapter.getItem(0);
                        addFavorite(selectedLocation);
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
                        mTextView.setText("");
                        return true;
                    }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.locations);

        mSuggestionsFragment = (SuggestionsFragment) getSupportFragmentManager().findFragmentById(R.id.suggestions_fragment);

        // sCities comes from AbstractActivity; the fragment must already be looked up because
        // updateSuggestions forwards to it.
        updateSuggestions(sCities);

        mTextView = (AutoCompleteTextView) findViewById(R.id.select_location_view);
        mTextView.setOnItemClickListener(this);
        mTextView.setOnKeyListener(this);
        final AutoCompleteTextViewAdapter adapter = new AutoCompleteTextViewAdapter(this, R.layout.location_selection_listitem, null);
        mTextView.setAdapter(adapter);

        // Keeps the soft keyboard closed when the window first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Do not store any state in this activity
    }

    @Override
    public void onBackPressed() {
        // Every exit, including the system Back key, sets RESULT_OK with the last stored location
        // wrapped in a one-element ArrayList.
        Intent returnIntent = new Intent();
        ArrayList<LocationModel> locations = new ArrayList<LocationModel>();
        locations.add(mSelectedLocation);
        returnIntent.putExtra(SELECTED_LOCATION, locations);

        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void addFavorite(LocationModel addLocation) {
        // Stored before onBackPressed, which reads it into the result.
        mSelectedLocation = addLocation;
        onBackPressed();
    }

    @Override
    public void deleteFavorite(LocationModel selectedLocation) {
        // Do nothing
    }

    @Override
    public void changeFavorite(final LocationModel favoriteAtSlot1, final int slot) {
        // Do nothing
    }

    @Override
    public void updateSuggestions(final List<LocationModel> suggestions) {
        mSuggestionsFragment.updateSuggestions(suggestions);
    }
}
