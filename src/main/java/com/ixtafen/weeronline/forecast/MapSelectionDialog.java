package com.ixtafen.weeronline.forecast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixtafen.weeronline.R;

/**
 * Lists the entries of R.array.maps. A choice hands the entry text to the host activity, which
 * must be a MapSelectionListener and dismisses this dialog itself.
 */
public class MapSelectionDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final CharSequence[] maps = getResources().getTextArray(R.array.maps);
		return new AlertDialog.Builder(getActivity())
				.setItems(maps, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((MapSelectionListener) getActivity()).onMapSelected(maps[which].toString());
					}
				}).create();
	}
}
