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
    public static final int commentListAdItem = R.layout.comment_list_ad_item;
    public static final int commentListBlockedItem = R.layout.comment_list_blocked_item;
    public static final int commentListItem = R.layout.comment_list_item;
    public static final int drawableItem = R.layout.drawable_item;
    public static final int fragmentWriteComment = R.layout.fragment_write_comment;
    public static final int reputationDropDownItem = R.layout.reputation_drop_down_item;
    public static final int reputationItem = R.layout.reputation_item;
    public static final int userIconGrid = R.layout.user_icon_grid;
}
