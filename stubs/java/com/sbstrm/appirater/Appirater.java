// Stand-in for Appirater (outside code that cannot be had here): never asks for a rating.
package com.sbstrm.appirater;

import android.content.Context;

public class Appirater {
    private Appirater() {
    }

    public static void appLaunched(Context context) {
    }
}
