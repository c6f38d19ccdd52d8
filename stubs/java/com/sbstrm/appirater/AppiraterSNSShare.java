// Stand-in for Appirater's share prompt (outside code that cannot be had here): never asks to share.
package com.sbstrm.appirater;

import android.content.Context;

public class AppiraterSNSShare {
    private AppiraterSNSShare() {
    }

    public static void appLaunched(Context context) {
    }
}
