/*
 * Boots the app under Robolectric the way a device launcher would, then prints and saves its first
 * screen. launch starts a backend on port 8765 unless that port is already bound, resolves the
 * MAIN/LAUNCHER activity through the package manager and sets it up. It denies any pending
 * permission request, then idles the main looper for three seconds so asynchronous work can land.
 * It collects the activity's decor view plus the decor views of showing dialog fragments, prints
 * their visible texts through printTexts, and composes them into one PNG. The server is stopped
 * afterwards only if this run started it.
 */
package com.lannotro.sento_onsen_map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would, with Robolectric as the host (NOTES decision 10): the
 * manifest's Application, then the MAIN/LAUNCHER activity, the looper idled. The location prompt is
 * answered "deny" (the stand-in map knows no location). Prints the texts of the first screen and
 * saves a picture of it to target/first-screen.png. Uses the backend on 8765, started here if none
 * runs. Not part of the suite (the name does not end in Test); run it with
 * <pre>mvn -B test -Dtest=Launcher</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        HttpServer server = null;
        try {
            // A BindException means something already listens on 8765; that backend is used
            // instead, and server stays null so the finally block leaves it running.
            server = backend.Server.start(8765);
        } catch (BindException alreadyRunning) {
        }
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // resolveActivity returns null when no activity in the package declares MAIN with
            // LAUNCHER, and the next line would then throw a NullPointerException.
            ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
            main.setClassName(app, launcher.activityInfo.name);
            // The launcher class must be on the test classpath; asSubclass throws
            // ClassCastException if the resolved name is not an Activity.
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, main).setup().get();

            // Only the latest request is answered, and every permission in it gets
            // PERMISSION_DENIED, so the app takes its path for a refused location prompt.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                int[] denied = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
            }
            // The loop runs for three seconds of wall time, idling every 50 ms, so results posted
            // to the main looper by background threads get handled before the screen is read.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
            }

            // Index 0 is the activity's own window and every later entry is a dialog; the drawing
            // below relies on that order.
            List<View> windows = new ArrayList<>();
            windows.add(activity.getWindow().getDecorView());
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    // Only a DialogFragment whose dialog exists and is showing adds a window;
                    // other fragments already draw inside the activity's decor view.
                    Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                    if (dialog != null && dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
                }
            }
            System.out.println("== First screen: " + activity.getTitle());
            for (View window : windows) {
                printTexts(window);
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
            }

            // The bitmap takes the activity window's size; if layout left a width or height of 0,
            // createBitmap throws IllegalArgumentException.
            View decor = windows.get(0);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            for (View window : windows.subList(1, windows.size())) {
                // Each dialog first dims everything drawn so far with half-transparent black, then
                // is centred: a 1080x1920 decor and an 800x600 dialog give a translation of (140,
                // 660).
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            // The relative path resolves against the working directory, the module root under
            // Maven; if target does not exist, FileOutputStream throws.
            File png = new File("target/first-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Saved " + png.getAbsolutePath());
        } finally {
            if (server != null) server.stop(0);
        }
    }

    /**
     * Walks the tree depth-first and prints each non-empty TextView text in child order. Buttons
     * are TextViews, so their labels print too. isShown also checks every ancestor, so a hidden
     * subtree is skipped as a whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
