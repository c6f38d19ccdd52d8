package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for layout resource IDs.
 */
public abstract class LayoutIds2 {

    public static final int layoutAccountInformation = R.layout.account_information;
    public static final int accountRegistration = R.layout.account_registration;
    public static final int infoDialog = R.layout.info_dialog;
    public static final int infoDialogHeader = R.layout.info_dialog_header;
    public static final int infoDialogItem = R.layout.info_dialog_item;
    public static final int activityMap = R.layout.activity_map;
    public static final int markerPinInfo = R.layout.marker_pin_info;
    public static final int infoWindow = R.layout.info_window;

}
