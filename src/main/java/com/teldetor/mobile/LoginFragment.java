package com.teldetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Login form that reports its outcome to the hosting activity through setResult. The field values
 * and an error code arrive as fragment arguments.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * These keys are used both for the arguments bundle and for the saved state bundle read in
     * onCreate.
     */
    public static final String ARG_LOGIN = "login";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_ERROR = "error";

    private String mLogin;
    private String mPassword;
    private int mError;

    public LoginFragment() {}

    /**
     * Create a new instance
     *
     * @param login       the optional login
     * @param password    the optional password
     * @param error       error code
     * @return A new instance of fragment LoginFragment
     */
    public static LoginFragment newInstance(String login, String password, int error) {
        // login and password may be null. setText then shows an empty field.
        final LoginFragment fragment = new LoginFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_LOGIN, login);
        args.putString(ARG_PASSWORD, password);
        args.putInt(ARG_ERROR, error);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read arguments if necessary
        Bundle bundle = getArguments();
        // A saved state bundle replaces the arguments entirely, so a key missing from it reads as
        // null or 0, not as the argument value.
        bundle = (savedInstanceState != null) ? savedInstanceState : bundle;
        if (bundle != null) {
            mLogin = bundle.getString(ARG_LOGIN);
            mPassword = bundle.getString(ARG_PASSWORD);
            mError = bundle.getInt(ARG_ERROR);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Update login, password and error if necessary
        final EditText loginView    = view.findViewById(R.id.login);
        final EditText passwordView = view.findViewById(R.id.password);
        // On recreation the fields keep what the user typed through the views' own saved state.
        // The stored values and error are therefore applied only on first creation.
        if (savedInstanceState == null) {
            loginView.setText(mLogin);
            passwordView.setText(mPassword);

            // Update error
            updateError();
        }

        // Listen to action button
        final Button signIn = view.findViewById(R.id.sign_in);
        signIn.setOnClickListener(this);

        // Listen to cancel button
        final Button cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        // Show or hide the logo according to preference
        final ImageView logo = view.findViewById(R.id.logo);
        // The inflated layout may have no logo view.
        if (logo != null) {
            logo.setVisibility(Log.displayLogoInLoginActivity ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update the error message
     */
    private void updateError() {
        // Make sure the view has been created
        final View view = getView();
        if (view == null) {
            return;
        }

        // Get API error
        final LoginActivity.ErrorDetails error = LoginActivity.loginErrorToString(getContext(), mError);

        // Show login error under login
        final TextInputLayout loginInputLayout = view.findViewById(R.id.login_layout);
        // The same message goes to both layouts, but only one of them has errors enabled.
        if (error != null) {
            loginInputLayout.setError(error.message);
        }
        // Always set error enabled according to message
        loginInputLayout.setErrorEnabled(error != null && error.loginOrPhoneNumber);

        // Show password error under password
        final TextInputLayout passwordInputLayout = view.findViewById(R.id.password_layout);
        if (error != null) {
            passwordInputLayout.setError(error.message);
        }
        // Always set error enabled according to message
        passwordInputLayout.setErrorEnabled(error != null && !error.loginOrPhoneNumber);
    }

    @Override
    public void onClick(View view) {
        // Make sure the view has been created
        final View rootView = getView();
        if (rootView == null) {
            return;
        }

        // Get the clicked view and activity if any
        final int id = view.getId();
        final Activity activity = getActivity();
        if (id == R.id.sign_in) {

            // Get email and password
            final EditText loginView = rootView.findViewById(R.id.login);
            final String login = loginView.getText().toString();
            final EditText passwordView = rootView.findViewById(R.id.password);
            final String password = passwordView.getText().toString();
            // Validation stops at the first failure and returns early, so mError keeps the code
            // that is shown. Each code is turned into text by LoginActivity.loginErrorToString.
            if (!Utils.isEmailValid(login)) {
                mError = LoginActivity.LOGIN_ERROR_WRONG_LOGIN_FORMAT;
                updateError();
                return;
            } else if (password.isEmpty()) {
                mError = LoginActivity.LOGIN_ERROR_WRONG_PASSWORD_FORMAT;
                updateError();
                return;
            }
            // Without an attached activity the click only clears the error code.
            if (activity != null) {
                final Intent intent = new Intent();
                // The receiver reads these extra keys. This form always reports an email login,
                // never a phone number.
                intent.putExtra("use_phone_number", false);
                intent.putExtra("login", login);
                intent.putExtra("password", password);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } else if (id == R.id.cancel) {
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }
        // Clear previous error
        mError = LoginActivity.LOGIN_ERROR_NONE;
    }
}
