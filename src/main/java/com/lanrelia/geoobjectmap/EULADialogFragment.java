package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the EULA. In view mode it has a close button; otherwise an agree button and it cannot be
 * cancelled. Either button reports to the listener, which records the agreement itself.
 */
public class EULADialogFragment extends DialogFragment {
    public static final String EULA_VERSION_NAME = "2.0";

    public interface EULADialogListener {
        void onClickEULADialogButton(boolean isViewMode, String eulaVersionName);
    }

    /**
     * Set by the constructor; after re-creation the host activity is taken in onAttach.
     */
    EULADialogListener listener;

    public EULADialogFragment() {
        super();
    }

    public EULADialogFragment(boolean isViewMode, EULADialogListener listener) {
        this.listener = listener;
        Bundle args = new Bundle();
        args.putBoolean("is_view_mode", isViewMode);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listener == null && activity instanceof EULADialogListener) {
            listener = (EULADialogListener) activity;
        }
    }

    public boolean isViewMode() {
        return getArguments() != null && getArguments().getBoolean("is_view_mode", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final boolean isViewMode = isViewMode();
        setCancelable(isViewMode);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(AppStrings.eulaTitle);
        builder.setMessage(AppStrings.eulaText);
        builder.setPositiveButton(isViewMode ? AppStrings.eulaCloseButton : AppStrings.eulaAgreeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onClickEULADialogButton(isViewMode, EULA_VERSION_NAME);
            }
        });
        return builder.create();
    }
}
