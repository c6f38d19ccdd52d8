/*
 * Adjusts the shared map info window for bath markers. The base adapter builds the view, then the
 * marker's record is looked up to decide which separator lines stay visible.
 */
package com.lannotro.sento_onsen_map;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.lanrelia.geoobjectmap.GeoInfoWindowAdapter;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.PriceFormatter2;

public class SentoInfoWindowAdapter extends GeoInfoWindowAdapter {
    private String businessHour24Text;
    private String yokuText;
    private Context context;
    private PriceFormatter2 formatter;

    public SentoInfoWindowAdapter(Context context, GeoObjectFinder finder) {
        super(context, finder);

        this.businessHour24Text = context.getString(R.string.businesss_hour_24);
        this.yokuText = context.getString(R.string.yoku);
        this.context = context;

        formatter = new PriceFormatter2();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The separator under the title is always hidden. The one above the comment group shows
        // only when the record's phoneNumber is non-empty. findGeoObject must return a record for
        // the marker, because data is read without a null check.
        View rootView = super.getInfoWindow(marker);
        MapItemData data = geoObjectFinder.findGeoObject(marker);

        View belowTitle = rootView.findViewById(R.id.view_infoWindow_frameLayout_separatorLineBelowTitleAndThumbnail);
        View aboveCommentGroup = rootView.findViewById(R.id.view_infoWindow_frameLayout_separatorLineAboveCommentGroup);

        belowTitle.setVisibility(View.GONE);
        aboveCommentGroup.setVisibility(TextUtils.isEmpty(data.phoneNumber) ? View.GONE : View.VISIBLE);

        return rootView;
    }
}
