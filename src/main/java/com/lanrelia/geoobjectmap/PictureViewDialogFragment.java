package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PictureViewDialogFragment extends DialogFragment {
    private ExecutorService executor;

    /**
     * filePath is the path the dialog displayed; imageViewTag identifies the thumbnail view to
     * remove.
     */
    public static interface LocalPictureViewDialogListener {
        void onDelete(String filePath, String imageViewTag);
    }

    /**
     * Both strings are kept in the arguments bundle, so they survive recreation of the dialog.
     */
    public static final PictureViewDialogFragment newInstance(LocalPictureViewDialogListener listener, String filepath, String imageViewTag) {
        PictureViewDialogFragment f = new PictureViewDialogFragment();
        Bundle args = new Bundle();

        args.putString("file_path", filepath);
        args.putString("imageview_tag", imageViewTag);

        f.setArguments(args);

        return (f);
    }

    /**
     * Returns null when neither the parent fragment nor the activity implements the interface; any
     * exception also yields null.
     */
    public LocalPictureViewDialogListener getListener() {
        try {
            Fragment fragment = this.getParentFragment();
            if (fragment != null && fragment instanceof LocalPictureViewDialogListener) {
                return (LocalPictureViewDialogListener)fragment;
            }
            
            FragmentActivity activity = this.getActivity();
            if (activity != null && activity instanceof LocalPictureViewDialogListener) {
                return (LocalPictureViewDialogListener)activity;
            }
        }
        catch (Exception e) {};

        return (null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String filePath = getArguments().getString("file_path");
        final String imageViewTag = getArguments().getString("imageview_tag");

        RelativeLayout outerLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        float density = getResources().getDisplayMetrics().density;
        // With a density of 2.0, this gives 100 px.
        final int buttonWidth = Math.round(50.0f * density);
        final int buttonHeight = Math.round(50.0f * density);
        
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // These margins are raw pixels, not dp.
        buttonParams.topMargin = 5;
        buttonParams.rightMargin = 5;

        ImageView imageView = new ImageView(getActivity());
        imageView.setBackgroundColor(Color.BLACK);
        
        if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageItem.setAnimatedDrawable(imageView, getActivity(), DrawableIds.pictureLoading);
            
            imageView.setTag(filePath);

            // The executor is created only for remote images, which is why onDestroy checks it for
            // null.
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new UrlImageLoader(filePath, imageView, ImageView.ScaleType.FIT_CENTER));
        }
        else {
            final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // If decoding fails, only a toast appears; the dialog still opens with an empty black
            // image.
            if (bitmap == null) {
                Toast.makeText(getActivity(), StringIds.errorMessage, Toast.LENGTH_SHORT).show();
            }
            else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
            }
        }

        // delete button
        ImageButton deleteButton = new ImageButton(getActivity());
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteButton.setImageResource(DrawableIds.deleteIcon);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A null listener makes this call throw, and the catch turns that into an
                    // error toast without dismissing the dialog.
                    PictureViewDialogFragment.this.getListener().onDelete(filePath, imageViewTag);
                    dismiss();
                }
                catch (Exception e) {
                    Toast.makeText(getActivity(), StringIds.errorMessage, Toast.LENGTH_SHORT).show();
                }
            };
        });

        // show view

        outerLayout.addView(imageView, imageParams);
        outerLayout.addView(deleteButton, buttonParams);

        builder.setView(outerLayout);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executor != null) {
            // Interrupts any download still running when the dialog goes away.
            executor.shutdownNow();
        }
    }
}
