/*
 * Offers a two-item dialog that sends the user either to a camera app or to an image picker, both
 * started on the hosting activity with request code 2. Before the camera starts, the code creates
 * the destination and hands its URI to the host through the listener interface. On Android 10 and
 * later the destination is a MediaStore row; before that it is a file under the public DCIM
 * folder. For the gallery option the listener gets null instead. The host is picked up in either
 * onAttach overload, and isCameraRequestCode lets it recognise the result.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Objects;

public class SelectPictureSourceDialogFragment extends DialogFragment {

    /**
     * Implemented by the hosting activity. It receives the location the camera should write to, or
     * null when the gallery option is chosen, before the other app is launched.
     */
    public interface SelectPictureSourceDialogFragmentListener {
        void onUriToSaveCameraImageGenerated(Uri imageUri);
    }

    /**
     * Stays null when the activity does not implement the interface, and the callbacks below are
     * then skipped.
     */
    private SelectPictureSourceDialogFragmentListener listener;


    public static boolean deleteContentUri(Context context, Uri uri) {
        if (uri == null || Objects.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT) == false)
            return false;
        return context.getContentResolver().delete(uri, null, null) == 1;
    }


    public static SelectPictureSourceDialogFragment newInstance() {
        return new SelectPictureSourceDialogFragment();
    }


    public SelectPictureSourceDialogFragment() {
        super();
    }


    /**
     * Compares only the low 16 bits, so 2 and 0x10002 both match while 3 does not. Both options in
     * the dialog start their activity with 2, so this is true for camera and gallery results
     * alike.
     */
    public static boolean isCameraRequestCode(int requestCode) {
        if ( (requestCode & 0xffff) == 2)
            return true;
        else
            return false;
    }


    /**
     * Passes a single path and MIME type to the media scanner with the application context. The
     * completion callback does nothing.
     */
    public static void scanMediaFile(Context context, String path, String mimeType) {
        String[] paths = { path };
        String[] mimeTypes = { mimeType };

        MediaScannerConnection.OnScanCompletedListener myListener = new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // no op
            }

        };

        MediaScannerConnection.scanFile(
                context.getApplicationContext(),
                paths,
                mimeTypes,
                myListener
        );
    }


    /**
     * Takes the activity as listener only when it implements the interface; the Activity overload
     * below applies the same check.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        FragmentActivity parentFragmentActivity = this.getActivity();
        if (parentFragmentActivity != null && parentFragmentActivity instanceof SelectPictureSourceDialogFragmentListener)
            this.listener = (SelectPictureSourceDialogFragmentListener)parentFragmentActivity;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setTitle(StringIds.selectPictureSourceTitle);

        final CharSequence[] options = new CharSequence[] {this.getString(StringIds.cameraOption), this.getString(StringIds.galleryOption)};

        builder.setItems(
                options,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both options need storage permission. Without it a toast is shown and
                        // nothing is inserted, created or launched.
                        if ( PermissionChecks.hasStoragePermissions(SelectPictureSourceDialogFragment.this.getContext()) == false) {
                            (new ToastPresenter(SelectPictureSourceDialogFragment.this.getContext()))
                                    .showToast(StringIds.storagePermissionRequiredMessage, Toast.LENGTH_LONG);
                            return;
                        }

                        switch (which) {
                            case 0: {
                                // The millisecond time becomes the file name; for example, 12345
                                // gives 12345.jpg.
                                String timeStamp = String.valueOf(System.currentTimeMillis());
                                Uri outputUri = null;
                                // Only the branch for Android 9 and earlier uses this
                                // folder/stamp.jpg path, resolved under DCIM.
                                String relativeImagePath = SelectPictureSourceDialogFragment.this.getString(StringIds.pictureFolderName) + File.separator + timeStamp + ".jpg";

                                Uri uri;
                                // For Android 29 or greater
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    ContentValues values = new ContentValues();//Initialize Content Values container
                                    //Set media file name
                                    values.put(MediaStore.Images.Media.DISPLAY_NAME, timeStamp + ".jpg");
                                    //Set the type of file
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                                    // specify path
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + SelectPictureSourceDialogFragment.this.getString(StringIds.pictureFolderName));

                                    //create external content uri for the image
                                    Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                                    //Get the content resolver
                                    ContentResolver contentResolver = SelectPictureSourceDialogFragment.this.getContext().getContentResolver();

                                    //Finally insert the content
                                    uri = contentResolver.insert(collection, values);
                                    outputUri = uri;
                                }
                                //For Android 28 or previous os.
                                else {
                                    // mkdirs creates the folder on first use. Its result is not
                                    // checked, so an existing folder is fine.
                                    File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                    File fileForImage = new File(publicDirectory, relativeImagePath);
                                    if (fileForImage.getParentFile() != null) {
                                        fileForImage.getParentFile().mkdirs();
                                    }
                                    uri = Uri.fromFile(fileForImage);
                                    outputUri = FileProvider.getUriForFile(SelectPictureSourceDialogFragment.this.getContext(), SelectPictureSourceDialogFragment.this.getContext().getApplicationContext().getPackageName() + ".fileprovider", fileForImage);
                                }


                                // The host is told the destination before the camera starts, so it
                                // already holds the URI when the result for code 2 arrives.
                                if (SelectPictureSourceDialogFragment.this.listener != null) {
                                    SelectPictureSourceDialogFragment.this.listener.onUriToSaveCameraImageGenerated(uri);
                                }

                                try {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

                                    Activity hostingActivity = SelectPictureSourceDialogFragment.this.getActivity();
                                    hostingActivity.startActivityForResult(intent, 2);
                                }
                                catch (Exception e) {

                                    // On Android 10+ the inserted row would otherwise stay behind
                                    // with no image written, so it is removed when no camera app
                                    // could be started. On older versions only a folder was made,
                                    // so nothing is deleted.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        SelectPictureSourceDialogFragment.deleteContentUri(SelectPictureSourceDialogFragment.this.getContext(), outputUri);
                                    }

                                    (new ToastPresenter(SelectPictureSourceDialogFragment.this.getActivity()))
                                            .showToast(StringIds.activityStartFailedMessage, Toast.LENGTH_SHORT);
                                }

                                break;
                            }

                            // This is the only place the listener gets null, so a null destination
                            // marks the gallery path.
                            case 1: {
                                try {
                                    if (SelectPictureSourceDialogFragment.this.listener != null) {
                                        SelectPictureSourceDialogFragment.this.listener.onUriToSaveCameraImageGenerated(null);
                                    }

                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    Activity hostingActivity = SelectPictureSourceDialogFragment.this.getActivity();
                                    hostingActivity.startActivityForResult(intent, 2);
                                }
                                catch (Exception e) {
                                    (new ToastPresenter(SelectPictureSourceDialogFragment.this.getActivity()))
                                            .showToast(StringIds.activityStartFailedMessage, Toast.LENGTH_SHORT);
                                }

                                break;
                            }
                        }
                    }
                }
        );

        return builder.create();
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity != null && activity instanceof SelectPictureSourceDialogFragmentListener)
            this.listener = (SelectPictureSourceDialogFragmentListener)activity;
    }
}
