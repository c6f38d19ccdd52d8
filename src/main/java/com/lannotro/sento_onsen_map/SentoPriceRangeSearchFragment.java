/*
 * Supplies the price-range search settings to PriceRangeFragment: the checkbox label, the
 * price_low and price_high request parameter names, the "map" preferences file with its two
 * last-range keys, and 1500 as the default upper price.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.PriceRangeFragment;

public class SentoPriceRangeSearchFragment extends PriceRangeFragment {

    @Override
    protected String getCheckBoxLabel() {
        return getString(R.string.price);
    }

    @Override
    protected String getLowPriceParamName() {
        return "price_low";
    }

    @Override
    protected String getHighPriceParamName() {
        return "price_high";
    }

    @Override
    protected String getPrefsName() {
        return "map";
    }

    @Override
    protected String getLowPriceKey() {
        return "last_price_range_low";
    }

    @Override
    protected String getHighPriceKey() {
        return "last_price_range_high";
    }

    @Override
    protected int getDefaultHighPrice() {
        return 1500;
    }
}
