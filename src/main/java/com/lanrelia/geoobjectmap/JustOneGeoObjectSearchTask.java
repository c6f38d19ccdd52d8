/*
 * Runs on a background executor to fetch a single place from the posted parameters. When the place
 * is found, it hands the position and name to the activity's jumpTo on the UI thread. Failures
 * become short toasts, chosen by the type of exception. The finally block dismisses the progress
 * dialog on the UI thread whether the task succeeds, fails or is interrupted.
 */
package com.lanrelia.geoobjectmap;

import android.widget.Toast;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Looks up one place on the map's executor (cmd=get_just_one_object), then moves the map to it
 * and opens its info window. The progress dialog goes in every case.
 */
public class JustOneGeoObjectSearchTask implements Runnable {

	private final GeoMapActivity activity;
	private final List<BasicNameValuePair> postList;
	private final boolean launchedByBanner;
	private final ProgressDialogFragment progress;

	public JustOneGeoObjectSearchTask(GeoMapActivity activity, List<BasicNameValuePair> postList, boolean launchedByBanner, ProgressDialogFragment progress) {
		this.activity = activity;
		this.postList = postList;
		this.launchedByBanner = launchedByBanner;
		this.progress = progress;
	}

	@Override
	public void run() {
		try {
			final MapItemData found = activity.downloadJustOneGeoObject(postList);
			// A cancel that arrives during the download is caught below without a toast, so the
			// result of a cancelled search is dropped quietly.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// A null reply means no such place; the early return still passes through the finally
			// block, so the dialog is still closed.
			if (found == null) {
				activity.uiToast.showToast(AppResourceIds.geoObjectNotFound, Toast.LENGTH_SHORT);
				return;
			}
			// jumpTo moves the map and touches views, so it must run on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.jumpTo(found.position, found.name);
				}
			});
		} catch (InterruptedException e) {
		} catch (PostFailures.ServerErrorException e) {
			// The error code geo_object_not_found gets the same message as an empty result; every
			// other server code gets the generic error.
			activity.uiToast.showToast("geo_object_not_found".equals(e.errorCode) ? AppResourceIds.geoObjectNotFound : AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
		} catch (MultipartUploader.UploadException e) {
			activity.uiToast.showToast(AppResourceIds.errorServerConnection, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			activity.uiToast.showToast(AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
		} finally {
			// dismissAllowingStateLoss also works after the activity has saved its state, for
			// instance when the search ends while the app is in the background.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.dismissAllowingStateLoss();
				}
			});
		}
	}
}
