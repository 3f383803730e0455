package com.teldetor.mobile;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** confirm dialog */
public class ConfirmDialog extends DialogFragment
{
    public interface Listener
    {
        void onDialogConfirmClick(boolean confirmed);
        void onDialogConfirmCancel();
    }

    private Listener mListener;

    public ConfirmDialog()
    {
    }

    ConfirmDialog(int textId, Listener listener)
    {
        // The text travels in arguments so that it survives the fragment's recreation
        Bundle args = new Bundle();
        args.putInt("textId", textId);
        setArguments(args);
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Recreated by the system, the dialog answers the fragment or the activity that shows it,
        // when that one is a listener; else its buttons only close it
        Object host = getParentFragment() != null ? getParentFragment() : getActivity();
        if (mListener == null && host instanceof Listener)
            mListener = (Listener) host;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setMessage(requireArguments().getInt("textId"));
        builder.setCancelable(true);

        // Yes and No report true and false. A cancel by back key or outside tap goes to
        // onDialogConfirmCancel instead.
        builder.setPositiveButton(android.R.string.yes, (dialog, id) -> { if (mListener != null) mListener.onDialogConfirmClick(true); });
        builder.setNegativeButton(android.R.string.no, (dialog, id) -> { if (mListener != null) mListener.onDialogConfirmClick(false); });
        builder.setOnCancelListener(dialogInterface -> { if (mListener != null) mListener.onDialogConfirmCancel(); });

        return builder.create();
    }
}
