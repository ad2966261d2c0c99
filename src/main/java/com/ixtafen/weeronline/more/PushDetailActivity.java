/*
 * Edits one push alarm through a two-row list showing its city and its condition type; the alarm
 * is either the one passed in under the "pushItem" extra or a new empty one. Tapping the city row
 * starts LocationSelectionDialog for a result, and tapping the type row opens a single-choice
 * dialog. Both results write into mPushItem and call initList again, so the rows show the new
 * values. finish checks the pair before returning the item to the caller under the same "pushItem"
 * key.
 */
package com.ixtafen.weeronline.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.LocationModel;
import com.ixtafen.weeronline.LocationSelectionDialog;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PushDetailActivity extends AbstractActivity implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    private ListView mPushDetailList;
    private SimpleAdapter mPushAdapter;
    private PushModel mPushItem = null;

    /**
     * Parallel arrays: the label at index i belongs to the key at index i, and onClick indexes
     * both with the same choice, so their order must stay in step.
     */
    private static String[] sWeatherConditions;
    private static String[] sWeatherConditionKeys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.push_detail);
        MeasurementHelper.logFlurry("PushPlacesViewController");
        TextView topbarTitle = (TextView) findViewById(R.id.topbar_title);

        Bundle dataBundle = getIntent().getExtras();
        if (dataBundle != null) {
            this.mPushItem = dataBundle.getParcelable("pushItem");
        }

        mPushDetailList = (ListView) findViewById(R.id.push_detail_list);

        if (mPushItem == null) {
            topbarTitle.setText(getString(R.string.new_push_item));
            mPushItem = new PushModel();
        }

        // Because the arrays are static they are filled once per process, so the labels keep the
        // language that was in use when the first screen was created.
        if (sWeatherConditions == null) {
            sWeatherConditions = new String[] {
                    getString(R.string.weather_alarm),
                    getString(R.string.hayfever_general),
                    getString(R.string.hayfever_grasses),
                    getString(R.string.hayfever_trees),
                    getString(R.string.hayfever_pollen),
                    getString(R.string.sunpower)
            };
            sWeatherConditionKeys = new String[] {
                    "weather_alarm",
                    "hayfever_general",
                    "hayfever_grasses",
                    "hayfever_trees",
                    "hayfever_pollen",
                    "sunpower"
            };
        }
        initList();
    }

    /**
     * Builds a fresh adapter on each call, with the city row at position 0 and the type row at
     * position 1; onItemClick depends on that order.
     */
    protected void initList() {
        TextView topbarTitle = (TextView) findViewById(R.id.topbar_title);
        // A new alarm keeps its "new" title until a city is chosen.
        if (!mPushItem.getCityName().equals("")) {
            topbarTitle.setText(mPushItem.getCityName());
        }

        String[] from = new String[] { "title", "text" };
        int[] to = new int[] { R.id.push_item_title, R.id.push_item_text };

        List<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();

        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("title", getString(R.string.city) + ":");
        hm.put("text", mPushItem.getCityName());
        aList.add(hm);

        hm = new HashMap<String,String>();
        hm.put("title", getString(R.string.type) + ":");
        hm.put("text", mPushItem.getTypeName());
        aList.add(hm);

        mPushAdapter = new SimpleAdapter(this, aList, R.layout.push_detail_item, from, to);
        mPushDetailList.setAdapter(mPushAdapter);

        mPushDetailList.setOnItemClickListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder weatherConditionDialogBuilder = new AlertDialog.Builder(this);
        weatherConditionDialogBuilder.setTitle(getString(R.string.weather_condition_title));

        // Index 0 is preselected whatever type the item already has, and taps go to this
        // activity's onClick.
        weatherConditionDialogBuilder.setSingleChoiceItems(sWeatherConditions, 0, this);

        // Create the AlertDialog
        return weatherConditionDialogBuilder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (position == 0) {
            Intent cityIntent = new Intent(this, LocationSelectionDialog.class);
            // onActivityResult checks only the result code, not this request code.
            this.startActivityForResult(cityIntent,0);
        } else if (position == 1) {
            showDialog(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK result is read; it must carry a LocationModel under "LOCATION", and the
        // stored name becomes, for example, "Utrecht, Netherlands".
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            LocationModel location = bundle.getParcelable("LOCATION");
            mPushItem.setCityId(location.getCityID());
            mPushItem.setCityName(location.getCityName() + ", " + location.getCountryName());
            initList();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Dismisses dialog 0, the only id ever shown, so one tap both picks and closes; the tapped
        // index then selects the key and the label from the parallel arrays.
        dismissDialog(0);
        mPushItem.setType(sWeatherConditionKeys[item]);
        mPushItem.setTypeName(sWeatherConditions[item]);
        initList();
    }


    @Override
    public void finish(){

        // Gates leaving the screen. With neither city nor type chosen the screen cancels. With
        // just one chosen, a toast names what is missing and the screen stays open, because
        // super.finish is skipped. Only with both set is the item returned. For example, a chosen
        // city with an empty type shows no_type_selected.
        if(mPushItem.getCityId().equals("") && mPushItem.getType().equals("")){
            setResult(RESULT_CANCELED, new Intent());
            super.finish();
        } else if(mPushItem.getCityId().equals("")) {
            Toast.makeText(this, getString(R.string.no_city_selected), Toast.LENGTH_LONG).show();
        } else if(mPushItem.getType().equals("")) {
            Toast.makeText(this, getString(R.string.no_type_selected), Toast.LENGTH_LONG).show();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("pushItem", mPushItem);
            // When this activity is embedded in a parent activity, the result is set on the parent
            // instead.
            if (this.getParent() == null) {
                setResult(RESULT_OK, returnIntent);
            } else {
                this.getParent().setResult(RESULT_OK, returnIntent);
            }
            super.finish();
        }
    }
}
