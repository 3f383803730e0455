/*
 * Login step where the user types a phone number: the field formats as it is typed, shows any
 * error code passed in, and sign-in validates the normalized number before returning it to the
 * host activity as its result. Cancel finishes the activity with RESULT_CANCELED instead. The
 * number and error code survive recreation under the same bundle keys used for the arguments.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

public class PhoneNumberFragment extends Fragment
        implements View.OnClickListener {

    public static final String ARG_PHONE_NUMBER = "phone_number";

    public static final String ARG_ERROR = "error";

    private String mPhoneNumber;

    /**
     * Error code shown under the field; LOGIN_ERROR_NONE means no error is shown.
     */
    private int mError = LoginActivity.LOGIN_ERROR_NONE;

    public static PhoneNumberFragment newInstance(@Nullable String phoneNumber, int error) {
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putInt(ARG_ERROR, error);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state wins over the arguments because it uses the same keys; with neither, both
        // fields keep their defaults.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            mPhoneNumber = args.getString(ARG_PHONE_NUMBER);
            mError = args.getInt(ARG_ERROR);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText phoneNumber = view.findViewById(R.id.phone_number);
        // Formatting follows Log.countryCode in upper case and falls back to "FR" when it is
        // empty.
        phoneNumber.addTextChangedListener(
                Utils.isEmpty(Log.countryCode)
                        ? new PhoneNumberFormattingTextWatcher("FR")
                        : new PhoneNumberFormattingTextWatcher(Log.countryCode.toUpperCase()));
        // Only on first creation: after recreation the EditText restores its own text, and
        // updateError is not run again.
        if (savedInstanceState == null) {
            phoneNumber.setText(mPhoneNumber);
            updateError();
        }
        Button signInButton = view.findViewById(R.id.sign_in);
        signInButton.setOnClickListener(this);
        Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        ImageView logo = view.findViewById(R.id.logo);
        // The logo view may be absent from the layout, hence the null check.
        if (logo != null) {
            logo.setVisibility(Log.displayLogoInLoginActivity ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves mPhoneNumber as it was received, not the text currently in the field.
        outState.putString(ARG_PHONE_NUMBER, mPhoneNumber);
        outState.putInt(ARG_ERROR, mError);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing before the view exists or after it is gone, so it needs onViewCreated to have
     * run.
     */
    private void updateError() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        LoginActivity.ErrorDetails errorDetails = LoginActivity.loginErrorToString(
                getContext(), mError);
        TextInputLayout phoneNumberLayout = rootView.findViewById(R.id.phone_number_layout);
        if (errorDetails != null) {
            phoneNumberLayout.setError(errorDetails.message);
        }
        // The message is set only for a known error, and it is displayed only when that error
        // concerns the login or phone number; any other code hides the error line.
        phoneNumberLayout.setErrorEnabled(errorDetails != null && errorDetails.loginOrPhoneNumber);
    }

    @Override
    public void onClick(@NonNull View view) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        int id = view.getId();
        Activity activity = getActivity();
        if (id == R.id.sign_in) {
            EditText phoneNumber = rootView.findViewById(R.id.phone_number);
            // Validation runs on the normalized value from Utils.formatPhoneNumber, and that same
            // value is what gets returned.
            String value = Utils.formatPhoneNumber(phoneNumber.getText().toString());
            // Returns before the reset below, so the code stays set and is saved until the next
            // click.
            if (!Utils.isPhoneNumberValid(value)) {
                mError = LoginActivity.LOGIN_ERROR_WRONG_PHONE_NUMBER_FORMAT;
                updateError();
                return;
            }
            if (activity != null) {
                Intent intent = new Intent();
                intent.putExtra("use_phone_number", true);
                // The host's result carries use_phone_number true plus the number under
                // ARG_PHONE_NUMBER.
                intent.putExtra(ARG_PHONE_NUMBER, value);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } else if (id == R.id.cancel) {
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }
        // Every click that passes validation, and every cancel, clears the code here, though the
        // shown error stays until updateError runs again.
        mError = LoginActivity.LOGIN_ERROR_NONE;
    }

}
