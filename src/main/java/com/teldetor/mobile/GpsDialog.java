/*
 * Asks the user to turn on GPS. The settings button opens the system location-source settings, OK
 * calls onDialogGpsClick, and the cancel button calls onDialogGpsCancel. When the system recreates
 * the fragment, the no-argument constructor takes GpsManager.sInstance as the listener.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class GpsDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * May be null, for example when GpsManager.sInstance is null at recreation.
     */
    private final Listener mListener;

    interface Listener {
        void onDialogGpsClick();

        void onDialogGpsCancel();
    }

    public GpsDialog() {
        // Recreated by the system, the dialog answers the GpsManager that shows it
        this(GpsManager.sInstance);
    }

    GpsDialog(Listener listener) {
        mListener = listener;
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = requireContext();

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.please_turn_on_gps);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.gps_settings, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setNeutralButton(android.R.string.ok, this);
        // The fragment itself is registered, which as a DialogFragment is a
        // DialogInterface.OnCancelListener.
        builder.setOnCancelListener(this);

        return builder.create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Without a listener, no button does anything, including opening the settings screen.
        if (mListener == null) return;

        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:

                mListener.onDialogGpsClick();

                break;

            case DialogInterface.BUTTON_POSITIVE:

                // Opening the settings screen does not notify the listener.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                break;

            default:

                // Reached by the cancel button here and by any other button id.
                mListener.onDialogGpsCancel();

                break;
        }
    }
}
