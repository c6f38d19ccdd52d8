package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.BaseMapApplication;
import com.lanrelia.geoobjectmap.PostMarkerPinTapCountWorker;

/**
 * The application. Each switch's comment says what it gates.
 */
public class SentoOnsenMapApplication extends BaseMapApplication {
    @Override public boolean isBackgroundPostingAllowed() { return false; }    // read by nothing
    @Override public boolean isGeoObjectNameSearchEnabled() { return true; }   // place-name search on the server
    @Override public boolean isCommentReportEnabled() { return true; }         // "report comment"
    @Override public boolean isFloatingPostButtonEnabled() { return true; }    // floating "post new place" button
    @Override public boolean isStampRallyEnabled() { return true; }            // stamps (my stamp list, stamp button)
    @Override public boolean isRankingEnabled() { return true; }               // ranking menu item
    @Override public boolean isPeriodicPostingEnabled() { return true; }       // pin-tap counting upload
    @Override public boolean isAdaptiveBannerEnabled() { return true; }        // adaptive banner size
    @Override public boolean isCommentBlockingEnabled() { return true; }       // "block comment"
    @Override public boolean isMarkerPinDescriptionEnabled() { return false; } // marker-pin dialog: none in this app
    @Override public boolean isAccountEnabled() { return true; }               // login / account menu items
    @Override public boolean isLikeEnabled() { return true; }                  // likes of places and comments
    @Override public String[] getExcludedPackages() { return getResources().getStringArray(R.array.tip_product_ids); } // tip screen's products
    @Override public Class getWorkerClass() { return PostMarkerPinTapCountWorker.class; }
}
