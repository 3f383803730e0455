/*
 * Non-cancelable dialog explaining why the app needs permissions it lacks, with one line per
 * permission. newInstance drops the phone-number and coarse-location entries, onCreate builds the
 * message from what remains, and OK asks WelcomeActivity to request the permissions again before
 * dismissing.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class RationaleDialogFragment extends DialogFragment {

    String mMessage;

    /**
     * Edits the caller's list in place, so the removals are visible to the caller as well.
     */
    static RationaleDialogFragment newInstance(ArrayList<String> permissions) {
        RationaleDialogFragment fragment = new RationaleDialogFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // READ_PHONE_NUMBERS exists from API 26 (O) on, so it is only removed there.
            permissions.remove(Manifest.permission.READ_PHONE_NUMBERS);
        }
        // Removed so it adds no line of its own; ACCESS_FINE_LOCATION carries the location line.
        permissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
        Bundle args = new Bundle();
        args.putStringArrayList("permissions", permissions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the argument checks, so even a dialog with no message can't be closed by back
        // or an outside touch.
        setCancelable(false);
        Bundle args = getArguments();
        // Without arguments or a list, mMessage stays null and the dialog shows an empty message.
        if (args == null) {
            return;
        }
        ArrayList<String> permissions = args.getStringArrayList("permissions");
        if (permissions == null) {
            return;
        }
        // For [CAMERA, RECORD_AUDIO] the text is the header, a blank line, then a "- " line for
        // each in list order.
        StringBuilder message = new StringBuilder(getString(R.string.rationale_permissions));
        message.append("\n");
        for (String permission : permissions) {
            message.append("\n- ");
            switch (permission) {
                case Manifest.permission.RECORD_AUDIO:
                    message.append(getString(R.string.rationale_permission_record_audio));
                    break;
                case Manifest.permission.CAMERA:
                    message.append(getString(R.string.rationale_permission_camera));
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    message.append(getString(R.string.rationale_permission_read_phone_state));
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    message.append(getString(R.string.rationale_permission_access_location));
                    break;
                default:
                    // Unknown permissions are not dropped: their raw name is formatted into the
                    // generic string.
                    message.append(getString(R.string.rationale_permission_unknown, permission));
                    break;
            }
        }
        mMessage = message.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rationale, container, false);
        ((TextView)view.findViewById(R.id.message)).setText(mMessage);
        Button ok = view.findViewById(R.id.ok);
        ok.setOnClickListener(button -> {
            // The cast assumes the host is WelcomeActivity and throws ClassCastException
            // otherwise; when detached, the dialog stays open.
            WelcomeActivity activity = (WelcomeActivity) getActivity();
            if (activity != null) {
                activity.requestPermissions(true, false);
                dismiss();
            }
        });
        return view;
    }
}
