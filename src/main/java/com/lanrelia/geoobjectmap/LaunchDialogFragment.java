/*
 * Shows the start-up announcement as an AlertDialog built from strings kept in the fragment's
 * arguments. If the arguments hold an image URL, a thread loads the picture into the dialog. If
 * they hold a coordinate id, a jump button sends that id to the listener. The listener comes
 * either from create or from the host activity in onAttach.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

/**
 * The announcement shown at start: title, message and picture. When it names a place, its button
 * asks the listener (the host activity) to jump there.
 */
public class LaunchDialogFragment extends DialogFragment {

	public interface LaunchDialogFragmentListener {
		void onJumpRequestedByLaunchDialog(LaunchDialogFragment dialog, String coordinateId);
	}

	/**
	 * This field is not saved in the arguments, so after re-creation it stays null until onAttach
	 * takes the activity.
	 */
	private LaunchDialogFragmentListener listener;

	public static LaunchDialogFragment create(String title, String message, String imageUrl, String coordinateId, LaunchDialogFragmentListener listener) {
		LaunchDialogFragment fragment = new LaunchDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("image_url", imageUrl);
		args.putString("coordinate_id", coordinateId);
		fragment.setArguments(args);
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener passed to create wins; the activity is only a fallback, and a host that does
		// not implement the interface leaves the jump button without effect.
		if (listener == null && activity instanceof LaunchDialogFragmentListener) {
			listener = (LaunchDialogFragmentListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final String coordinateId = args.getString("coordinate_id");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setNegativeButton(StringIds.launchDialogClose, null);
		String imageUrl = args.getString("image_url");
		// The dialog opens at once; UrlImageLoader fills the view later, and the tag holds the URL
		// it belongs to.
		if (imageUrl != null) {
			ImageView image = new ImageView(getActivity());
			image.setAdjustViewBounds(true);
			image.setTag(imageUrl);
			new Thread(new UrlImageLoader(imageUrl, image, ImageView.ScaleType.FIT_CENTER)).start();
			builder.setView(image);
		}
		// With no coordinate id, the dialog has only the close button.
		if (coordinateId != null) {
			builder.setPositiveButton(StringIds.launchDialogJump, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog closes on either button; the listener only decides whether to
					// jump.
					if (listener != null) {
						listener.onJumpRequestedByLaunchDialog(LaunchDialogFragment.this, coordinateId);
					}
				}
			});
		}
		return builder.create();
	}
}
