/*
 * Shows centered toasts by posting them to a Handler bound to the constructing thread's Looper, so
 * callers on other threads can use it; it must be constructed on a thread that has a Looper, such
 * as the main thread.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class ToastHelper {
    
    private Context context;
    private Handler handler;

    public ToastHelper(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    public void showToast(int resId, final int duration) {
        showToastText(context.getString(resId), duration);
    }

    public void showToastText(final String text, final int duration) {
        handler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
