/*
 * Lists the registered push notifications from PushModelHelper, followed by a placeholder row.
 * Tapping the placeholder opens PushDetailActivity to add an entry; tapping a real row opens it
 * with that row as the "pushItem" extra and records its index in sClickedIndex. onActivityResult
 * rejects duplicates, unregisters the replaced item, registers the new one through
 * C2DMDeviceRegistrar and PushModelHelper, and rebuilds the list. The registrar callbacks undo the
 * local change when they report an error. A long press stores the row position in the list's tag,
 * and the context menu uses it as the item id for deletion.
 */
package com.ixtafen.weeronline.more;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtafen.weeronline.AbstractActivity;
import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.c2dm.C2DMDeviceRegistrar;
import com.ixtafen.weeronline.c2dm.GenericCallBack;
import com.ixtafen.weeronline.measurement.MeasurementHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which displays all registered push notifications.
 * The user can click and long click on each listed notification.
 * Furthermore he might add a new push notification by clicking the last item.
 */
public class PushActivity extends AbstractActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView pushList = null;
	/**
	 * -1 means an entry is being added or nothing was chosen; it is static, so it outlives this
	 * instance, and onActivityResult resets it after every result.
	 */
	private static int sClickedIndex = -1;

	/**
	 * Backing list of the adapter; the adapter's clear, add and insert change this list.
	 */
	public ArrayList<PushModel> items = new ArrayList<PushModel>();
	private PushAdapter pushAdapter = null;


	/**
	 * Request code passed with every PushDetailActivity launch and checked in onActivityResult.
	 */
	public int SELECT_PUSH_SETTINGS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MeasurementHelper.logFlurry("PushViewController");

		setContentView(R.layout.push);
		((TextView) findViewById(R.id.topbar_title)).setText(getResources().getString(R.string.settings));
				
		pushList = (ListView) findViewById(R.id.push_list);
		registerForContextMenu(pushList);

		pushAdapter = new PushAdapter(this, R.layout.push_item, items);
		pushList.setAdapter(pushAdapter);
	}

	public void updateItems() {

		// Rebuilds the rows from the stored registrations each time, so any earlier insert done in
		// onActivityResult is replaced by the stored state.
		List<PushModel> results = PushModelHelper.getRegisteredNotifications(this);

		pushAdapter.clear();
		for (PushModel item : results) {
			pushAdapter.add(item);
		}
		// trailing placeholder item used to add a new notification
		pushAdapter.add(new PushModel().setCityId("0"));
		pushAdapter.notifyDataSetChanged();
		
		// Listeners are set again on every rebuild; setting the same listener twice has no further
		// effect.
		pushList.setOnItemClickListener(this);
		pushList.setOnItemLongClickListener(this);
	}


	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The last row is the placeholder: with 3 notifications the count is 4, so position 3
		// opens an empty detail screen and sClickedIndex stays -1.
		if (position >= pushAdapter.getCount() - 1) {
		
			this.startActivityForResult(new Intent(this, PushDetailActivity.class), SELECT_PUSH_SETTINGS);
			
		} else {
			PushModel pushItem = pushAdapter.getItem(position);
			sClickedIndex = position;
			
			Intent intent = new Intent(this, PushDetailActivity.class);
			intent.putExtra("pushItem", pushItem);
			this.startActivityForResult(intent, SELECT_PUSH_SETTINGS);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode == SELECT_PUSH_SETTINGS) && (resultCode == RESULT_OK)) {
			
			// With RESULT_OK the detail screen is expected to return a "pushItem" extra; data is
			// used without a null check.
			Bundle extras = data.getExtras(); 
			PushModel newItem = extras.getParcelable("pushItem");
			PushModel oldItem = null;
		
			// An index outside the current rows is treated like a new entry, with no old item to
			// replace.
			if (sClickedIndex == -1 || sClickedIndex >= this.pushAdapter.getCount()) {
				oldItem = null;	
			}
											
			
			else {
				oldItem = this.pushAdapter.getItem(sClickedIndex);	
			}
			

			// A match on type and city against a different entry counts as a duplicate and only
			// shows a toast.
			if (!isInPushItems(newItem)) {

				// An unchanged item returned from the detail screen leads to no registration
				// calls.
				if (!newItem.equals(oldItem)) {

					if (sClickedIndex == -1) {

						if (this.pushAdapter.getCount() > 0) {
							
							// Inserts just before the placeholder: with count 4 the new item goes
							// to index 3 and the placeholder moves to index 4.
							this.pushAdapter.insert(newItem, this.pushAdapter.getCount() - 1);
						
						} else {
							
							this.pushAdapter.add(newItem);
						}
	
					this.pushAdapter.notifyDataSetChanged();
					
					} else {
						
						// The edited item is inserted at the clicked index, pushing the old item
						// down one row until updateItems rebuilds the list.
						this.pushAdapter.insert(newItem, sClickedIndex);
						this.pushAdapter.notifyDataSetChanged();
					}

					SharedPreferences pnPref = getSharedPreferences("WEERONLINE",
							MODE_PRIVATE);
					

					// The old item's city and condition are committed under the "pn_un_" keys
					// before unregisterPN is called.
					if (oldItem != null) {
						SharedPreferences.Editor edit = pnPref.edit();
						edit.putString("pn_un_city_id", oldItem.getCityId());
						edit.putString("pn_un_weather_condition_key",
								oldItem.getType());
						edit.commit();

						final PushModel clickedItemRec = oldItem;
						GenericCallBack cb = new GenericCallBack() {

							@Override
							public void run() {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The callback's run is moved to the UI thread; a
										// non-empty mErrorMsg means unregistering failed, so the
										// old item is registered locally again and the list is
										// rebuilt.
										if (mErrorMsg.equals("") == false) {
											Toast.makeText(
													PushActivity.this,
													getString(R.string.push_registration_failed), Toast.LENGTH_LONG).show();
											PushModelHelper.registerNotification(PushActivity.this, clickedItemRec);
											updateItems();
										}

									}
								});
							}
						};
						C2DMDeviceRegistrar.unregisterPN(this, cb);
						// The local unregister happens at once rather than waiting for the
						// callback, which only undoes it on error.
						PushModelHelper.unregisterNotification(this, oldItem);
						updateItems();

					}

					// The new item's city and condition are committed under the "pn_" keys before
					// registerPN is called.
					SharedPreferences.Editor edit = pnPref.edit();
					edit.putString("pn_city_id", newItem.getCityId());
					edit.putString("pn_weather_condition_key", newItem.getType());
					edit.commit();

					final PushModel pushItemRec = newItem;
					GenericCallBack cb = new GenericCallBack() {
						
						@Override
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try{
									if (mErrorMsg.equals("") == false) {
										Toast.makeText(
												PushActivity.this,
												getString(R.string.push_registration_failed),
												Toast.LENGTH_LONG).show();
										PushModelHelper.unregisterNotification(PushActivity.this, pushItemRec);
										updateItems();
									}
									} catch (WindowManager.BadTokenException e){
										Log.d("WEERONLINE", "pushActivity.onActivityResult()$registerCallback.run(): "+e.getMessage());
									}

								}
							});
						}
					};
					C2DMDeviceRegistrar.registerPN(this, cb);
					
					PushModelHelper.registerNotification(this, newItem);
					updateItems();
				}
			} else {
				Toast.makeText(this,
						getString(R.string.double_push_item), Toast.LENGTH_LONG).show();
			}

		}
		// Reset for every result, including cancelled ones, so a later add is never taken for an
		// edit.
		sClickedIndex = -1;	    
	}

	

	@Override
	protected void onResume() {
		super.onResume();

		updateItems();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu item id is the row position stored in the list's tag by onItemLongClick, which
		// sets that tag before opening this menu.
		menu.add(0, (Integer) pushList.getTag(), 0,
				getString(R.string.delete_title));

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		super.onContextItemSelected(item);
		
		SharedPreferences pnPref = getSharedPreferences("WEERONLINE",MODE_PRIVATE);
		
		// Guards against a stored position that is outside the current rows.
		if(item.getItemId() < pushAdapter.getCount()){

			// The same unregister-with-rollback steps as in onActivityResult, without registering
			// a replacement.
			PushModel oldItem = pushAdapter.getItem(item.getItemId());
			if (oldItem != null){
				SharedPreferences.Editor edit = pnPref.edit();
				edit.putString("pn_un_city_id", oldItem.getCityId());
				edit.putString("pn_un_weather_condition_key",oldItem.getType());
				edit.commit();
				
				final PushModel clickedItemRec = oldItem;
				GenericCallBack cb = new GenericCallBack() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mErrorMsg.equals("") == false) {
									Toast.makeText(PushActivity.this,
													getString(R.string.push_registration_failed),Toast.LENGTH_LONG).show();
									PushModelHelper.registerNotification(PushActivity.this, clickedItemRec);
									updateItems();
								}
							}
						});
					}
				};
				
				C2DMDeviceRegistrar.unregisterPN(this, cb);		
			
				PushModelHelper.unregisterNotification(this, oldItem);
				updateItems();
				
			}
		}
		
		return true;

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The placeholder row gets no context menu, but the long press is still consumed.
		if (position < pushList.getCount() - 1) {
			pushList.setTag(position);
			openContextMenu(pushList);
		}
		return true;
	}

	/**
	 * True when another entry, not equal to item, has the same type and city; the equals check
	 * keeps an unchanged edited item from matching itself.
	 */
	public boolean isInPushItems(PushModel item) {

		boolean result = false;

		for (int i = 0; i < this.pushAdapter.getCount(); i++) {

			if (this.pushAdapter.getItem(i).getType().equals(item.getType())
					&& this.pushAdapter.getItem(i).getCityId()
							.equals(item.getCityId())
					&& !this.pushAdapter.getItem(i).equals(item)) {

				result = true;
				break;
			}

		}

		return result;
	}
}
