/*
 * Shows toasts at the default position by posting them to a Handler bound to the constructing
 * thread's Looper, so any thread may call it once it is built on a thread with a Looper.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastPresenter {
    
    private Context context;
    private Handler handler;

    public ToastPresenter(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    public void showToast(int resId, final int duration) {
        showToastText(context.getString(resId), duration);
    }

    public void showToastText(final String text, final int duration) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
