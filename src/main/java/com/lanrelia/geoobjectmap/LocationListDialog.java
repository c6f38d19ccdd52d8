/*
 * Shows one tappable list of found places. newInstance converts the geo objects to their
 * serializable form and puts them, with the addresses, into the fragment arguments. onCreateDialog
 * reads both back and lists geo objects first, then addresses. A tap maps the row index back into
 * the matching list and calls the host GeoMapActivity's jumpTo.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LocationListDialog extends DialogFragment {

	public static LocationListDialog newInstance(List geoObjects, List addresses) {
		ArrayList geoInfoList = new ArrayList();
		if (geoObjects != null) {
			int size = geoObjects.size();
			for (int i = 0; i < size; ++i) {
				MapItemData object = (MapItemData)geoObjects.get(i);
				geoInfoList.add(object.toSerializable());
			}
		}
		// A null input becomes an empty list, so onCreateDialog can call size() on both lists
		// without null checks.
		if (addresses == null) {
			addresses = new ArrayList();
		}

		LocationListDialog dialog = new LocationListDialog();

		Bundle args = new Bundle();
		args.putSerializable("geo_info_list", geoInfoList);
		// This cast requires a non-null addresses list to be an ArrayList; any other List type
		// throws ClassCastException.
		args.putParcelableArrayList("address_list", (ArrayList)addresses);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(StringIds.locationListTitle);

		final ArrayList geoInfos = (ArrayList)getArguments().getSerializable("geo_info_list");
		final List addresses = getArguments().getParcelableArrayList("address_list");
		final int geoInfoCount = geoInfos.size();
		final int addressCount = addresses.size();
		final int totalCount = geoInfoCount + addressCount;

		// When nothing was found, the dialog shows a message and one button instead of rows.
		if (totalCount <= 0) {
			builder.setMessage("\n" + getString(StringIds.emptyLocationListMessage) + "\n");
			builder.setPositiveButton(StringIds.positiveButtonLabel, null);
		}
		else {
			String[] items = new String[totalCount];
			// First show the geographical objects, than the addresses.
			// The first is for geo infos.
			for (int i = 0; i < geoInfoCount; ++i) {
				MapItemData.SerializableMapItemData info = (MapItemData.SerializableMapItemData)geoInfos.get(i);
				items[i] = info.description;
			}
			// The second part is for addresses; each one joins its address lines.
			for (int i = geoInfoCount; i < totalCount; ++i) {
				Address address = (Address)addresses.get(i - geoInfoCount);
				StringBuilder sb = new StringBuilder();
				for (int j = 0, maxIndex = address.getMaxAddressLineIndex(); j <= maxIndex; ++j) {
					if (j != 0) {
						sb.append("\n");
					}
					sb.append(address.getAddressLine(j));
				}
				items[i] = sb.toString();
			}
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With 2 geo objects and 3 addresses, which=1 picks geo object 1 and which=3
					// picks address 1. Addresses pass a null name.
					if (which < geoInfoCount) {
						MapItemData.SerializableMapItemData info = (MapItemData.SerializableMapItemData)geoInfos.get(which);
						((GeoMapActivity)getActivity()).jumpTo(new LatLng(info.latitude, info.longitude), info.name);
					}
					else {
						Address address = (Address)addresses.get(which - geoInfoCount);
						((GeoMapActivity)getActivity()).jumpTo(new LatLng(address.getLatitude(), address.getLongitude()), null);
					}
				}
			});
		}

		return builder.create();
	}
	
}
