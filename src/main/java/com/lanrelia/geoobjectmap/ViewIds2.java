/*
 * Int constants copied from R.id for the credit-card views: a container, an options panel, an
 * overall check box and one check box per card brand, so code can refer to them through this
 * class.
 */
package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for view ids of the credit-card search.
 */
public abstract class ViewIds2 {

    public static final int creditCardContainer = R.id.credit_card_container;
    public static final int creditCardOptionsPanel = R.id.credit_card_options_panel;
    public static final int creditCardCheckBox = R.id.credit_card_check_box;
    public static final int visaCheckBox = R.id.visa_check_box;
    public static final int masterCheckBox = R.id.master_check_box;
    public static final int jcbCheckBox = R.id.jcb_check_box;
    public static final int amexCheckBox = R.id.amex_check_box;
    public static final int dinersCheckBox = R.id.diners_check_box;

}
