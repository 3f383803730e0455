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

    private final int mTextId;
    private final Listener mListener;

    ConfirmDialog(int textId, Listener listener)
    {
        mTextId = textId;
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setMessage(mTextId);
        builder.setCancelable(true);

        // Yes and No report true and false. A cancel by back key or outside tap goes to
        // onDialogConfirmCancel instead.
        builder.setPositiveButton(android.R.string.yes, (dialog, id) -> mListener.onDialogConfirmClick(true));
        builder.setNegativeButton(android.R.string.no, (dialog, id) -> mListener.onDialogConfirmClick(false));
        builder.setOnCancelListener(dialogInterface -> mListener.onDialogConfirmCancel());

        return builder.create();
    }
}
