// Stand-in for ADG's interstitial listener (outside code that cannot be had here): a class with
// overridable no-ops, since the app's listeners call super.
package com.socdm.d.adgeneration.interstitial;

import com.socdm.d.adgeneration.ADGConsts;

public class ADGInterstitialListener {
    public void onReceiveAd() {
    }

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onClickAd() {
    }

    public void onCloseInterstitial() {
    }
}
