/*
 * Login screen that shows either only a phone-number fragment or a two-tab pager with phone-number
 * and login fragments, depending on Log.usePhoneNumber. Intent extras prefill the fields and pass
 * an error code, which the fragments receive. loginErrorToString turns such a code into a
 * localized message and tells which field it concerns. The privacy policy button opens
 * PrivacyPolicyActivity.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Intent extra choosing which pager tab opens first (true for phone number); it has no effect
     * when Log.usePhoneNumber selects the single-fragment layout.
     */
    public static final String ARG_USE_PHONE_NUMBER = "use_phone_number";

    /**
     * Error codes read from the "error" intent extra and passed on to the fragments.
     */
    public static final int LOGIN_ERROR_NONE = 0;
    public static final int LOGIN_ERROR_WRONG_LOGIN_FORMAT = 1;
    public static final int LOGIN_ERROR_WRONG_LOGIN = 2;
    public static final int LOGIN_ERROR_WRONG_PASSWORD_FORMAT = 3;
    public static final int LOGIN_ERROR_WRONG_PASSWORD = 4;
    public static final int LOGIN_ERROR_WRONG_PHONE_NUMBER_FORMAT = 5;
    public static final int LOGIN_ERROR_UNKNOWN = 6;

    /**
     * loginOrPhoneNumber is true when the error concerns the login or phone-number field and false
     * when it concerns the password.
     */
    static class ErrorDetails
    {
        String message;
        boolean loginOrPhoneNumber = true;
    }

    /**
     * Returns null for a null context or LOGIN_ERROR_NONE. LOGIN_ERROR_UNKNOWN and any unlisted
     * code map to login_error_unknown with loginOrPhoneNumber true; for example 4 yields the
     * wrong-password message with loginOrPhoneNumber false.
     */
    static ErrorDetails loginErrorToString(final Context context, final int loginError)
    {
        if (context == null || loginError == LOGIN_ERROR_NONE)
            return null;

        final ErrorDetails errorDetails = new ErrorDetails();
        int id = R.string.login_error_unknown;
        switch (loginError)
        {
            case LOGIN_ERROR_WRONG_LOGIN_FORMAT:
                id = R.string.login_error_wrong_login_format;
                break;
            case LOGIN_ERROR_WRONG_LOGIN:
                id = R.string.login_error_wrong_login;
                break;
            case LOGIN_ERROR_WRONG_PASSWORD_FORMAT:
                errorDetails.loginOrPhoneNumber = false;
                id = R.string.login_error_wrong_password_format;
                break;
            case LOGIN_ERROR_WRONG_PASSWORD:
                errorDetails.loginOrPhoneNumber = false;
                id = R.string.login_error_wrong_password;
                break;
            case LOGIN_ERROR_WRONG_PHONE_NUMBER_FORMAT:
                id = R.string.login_error_wrong_phone_number_format;
                break;
        }
        errorDetails.message = context.getString(id);
        return errorDetails;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Orientation is set before the content view is inflated.
        Utils.setScreenLandscapeOrientation(this, Log.useReverseLandscapeScreenOrientation);

        String phoneNumber = null;
        String login = null;
        String password = null;
        int loginError = LOGIN_ERROR_NONE;
        boolean usePhoneNumber = true;
        final Intent intent = getIntent();
        if (intent != null)
        {
            phoneNumber = intent.getStringExtra("phone_number");
            login = intent.getStringExtra("login");
            password = intent.getStringExtra("password");
            loginError = intent.getIntExtra("error", LOGIN_ERROR_NONE);
            usePhoneNumber = intent.getBooleanExtra(ARG_USE_PHONE_NUMBER, true);
        }

        // The layout choice comes from the resource-driven Log.usePhoneNumber, not from the
        // intent's use_phone_number extra.
        if (Log.usePhoneNumber)
        {
            setContentView(R.layout.activity_phone_number);
            // On recreation the fragment manager restores the existing fragment, so adding it
            // again would stack a second copy.
            if (savedInstanceState == null)
            {
                final PhoneNumberFragment phoneNumberFragment = PhoneNumberFragment.newInstance(phoneNumber, loginError);
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container, phoneNumberFragment);
                fragmentTransaction.commit();
            }
        }
        else
        {
            setContentView(R.layout.activity_login);
            final SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), phoneNumber, login, password, usePhoneNumber, loginError);

            final ViewPager viewPager = findViewById(R.id.container);
            viewPager.setAdapter(sectionsPagerAdapter);

            final TabLayout tabLayout = findViewById(R.id.tabs);
            // The two listeners keep the tabs and the pager in sync in both directions.
            TabLayout.TabLayoutOnPageChangeListener onPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
            viewPager.addOnPageChangeListener(onPageChangeListener);
            TabLayout.ViewPagerOnTabSelectedListener onTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
            tabLayout.addOnTabSelectedListener(onTabSelectedListener);
            viewPager.setCurrentItem(sectionsPagerAdapter.getCurrentPage());
        }

        // Both layouts must contain a privacy_policy button, otherwise findViewById returns null
        // and setting the listener throws.
        final Button privacyPolicyButton = findViewById(R.id.privacy_policy);
        privacyPolicyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        final Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    public static class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        private final Fragment[] mFragments;
        private final int mCurrentPage;

        /**
         * Both fragments are created when the adapter is constructed: position 0 is the
         * phone-number fragment and position 1 the login fragment.
         */
        SectionsPagerAdapter(final FragmentManager fm, final String phoneNumber, final String login, final String password, final boolean displayPhoneNumberTab, final int loginError)
        {
            super(fm);

            // The first page is the phone-number tab (0) when displayPhoneNumberTab is true,
            // otherwise the login tab (1).
            mCurrentPage = displayPhoneNumberTab ? 0 : 1;

            mFragments = new Fragment[2];

            // The error is shown only on the tab that is displayed first
            int errorFromPhoneNumber = LOGIN_ERROR_NONE;
            int errorFromLogin = LOGIN_ERROR_NONE;
            if (loginError != LOGIN_ERROR_NONE)
            {
                // For example, loginError 2 with displayPhoneNumberTab false gives the login
                // fragment code 2 and the phone-number fragment LOGIN_ERROR_NONE.
                if (displayPhoneNumberTab)
                {
                    errorFromLogin = LOGIN_ERROR_NONE;
                    errorFromPhoneNumber = loginError;
                } else
                {
                    errorFromPhoneNumber = LOGIN_ERROR_NONE;
                    errorFromLogin = loginError;
                }
            }

            mFragments[0] = PhoneNumberFragment.newInstance(phoneNumber, errorFromPhoneNumber);
            mFragments[1] = LoginFragment.newInstance(login, password, errorFromLogin);
        }

        int getCurrentPage()
        {
            return mCurrentPage;
        }

        @Override
        public Fragment getItem(final int position)
        {
            // Only positions 0 and 1 are valid, matching getCount.
            return mFragments[position];
        }

        @Override
        public int getCount()
        {
            return 2;
        }
    }
}
