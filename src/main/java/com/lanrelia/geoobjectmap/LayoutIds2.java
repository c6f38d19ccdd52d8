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
    public static final int businessHourSearch = R.layout.business_hour_search;
    public static final int priceRangeSearch = R.layout.price_range_search;
    public static final int creditCardOptions = R.layout.credit_card_options;
    public static final int optionLayout = R.layout.option_layout;
    public static final int checkableItem = R.layout.checkable_item;
    public static final int checkableList = R.layout.checkable_list;
    public static final int checkableListItem = R.layout.checkable_item;
    public static final int drawableItem = R.layout.drawable_item;
    public static final int userIconGrid = R.layout.user_icon_grid;

    public static final int commentListAdItem = R.layout.comment_list_ad_item;
    public static final int commentListBlockedItem = R.layout.comment_list_blocked_item;
    public static final int commentListItem = R.layout.comment_list_item;
    public static final int fragmentWriteComment = R.layout.fragment_write_comment;
    public static final int reputationDropDownItem = R.layout.reputation_drop_down_item;
    public static final int reputationItem = R.layout.reputation_item;
}
