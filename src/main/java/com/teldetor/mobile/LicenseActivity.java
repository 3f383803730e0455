/*
 * Shows the license terms before the rest of the app and keeps acceptance in default shared
 * preferences under license_accepted. An accepted user gets no layout in onCreate, and onResume
 * moves straight on to WelcomeActivity. Otherwise the layout is built, and when app_licenses_count
 * is above one, a single-choice dialog picks which license updateLicense shows. Accept stores true
 * and moves on, Refuse stores false and swaps in a refusal notice with a Quit button, and the
 * privacy-policy view opens PrivacyPolicyActivity.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class LicenseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read once in onCreate; onResume relies on it to skip this screen.
     */
    private boolean mAccepted = false;
    private Button mAccept;
    private Button mRefuse;
    private Button mQuit;
    private TextView mLicense;
    private TextView mLicenseRefused;
    private TextView mPrivacyPolicy;
    private AlertDialog mAlertDialog;

    /**
     * String resource of the license on display, changed only by the choice dialog.
     */
    private int mLicenseId = R.string.license;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mAccepted = sharedPreferences.getBoolean("license_accepted", false);
        // The count is kept as a string resource, so parseInt throws if it does not hold a number.
        int licensesCount = Integer.parseInt(getString(R.string.app_licenses_count));

        if (!mAccepted) {
            setContentView(R.layout.activity_license);

            mAccept = findViewById(R.id.accept);
            mAccept.setOnClickListener(this);
            mRefuse = findViewById(R.id.refuse);
            mRefuse.setOnClickListener(this);
            mQuit = findViewById(R.id.quit);
            mQuit.setOnClickListener(this);

            mLicense = findViewById(R.id.license);
            mLicenseRefused = findViewById(R.id.license_refused);
            // Placeholder text: with several licenses it stays empty until one is picked from the
            // dialog.
            mLicense.setText(R.string.empty);
            // Built now but hidden until Refuse is pressed.
            mLicenseRefused.setText(getString(R.string.license_refused, getString(R.string.license_refused_phonenumber)));

            mQuit.setVisibility(View.GONE);
            mLicenseRefused.setVisibility(View.GONE);

            mPrivacyPolicy = findViewById(R.id.privacy_policy);
            mPrivacyPolicy.setOnClickListener(this);

            if (licensesCount > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String[] listItems = new String[licensesCount];

                builder.setTitle(R.string.licences_choice);

                listItems[0] = getString(R.string.license_label);
                listItems[1] = getString(R.string.license1_label);

                // -1 leaves every row unchecked; picking row 0 or 1 selects that license resource.
                builder.setSingleChoiceItems(listItems, -1, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            mLicenseId = R.string.license;
                            break;
                        case 1:
                            mLicenseId = R.string.license1;
                            break;
                    }
                    // mAlertDialog is assigned just below, before the dialog is shown, so it is
                    // set by the time a row is clicked.
                    mAlertDialog.dismiss();
                    updateLicense();
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
            else {
                updateLicense();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // For an accepted user this is the only way off the screen, because onCreate set up no
        // views.
        if (mAccepted) {
            nextActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void updateLicense() {
        String license = getString(mLicenseId);

        // Example: license text containing %s gets the app name put in its place; text without it
        // is shown exactly as stored.
        if (license.contains("%s")) {
            license = getString(mLicenseId, getString(R.string.app_name));
        }

        mLicense.setText(license);
    }

    @Override
    public void onClick(View view) {
        if (view == mAccept) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            editor.putBoolean("license_accepted", true);
            // apply writes in the background, so the flag may not be on disk yet when the next
            // activity starts.
            editor.apply();
            nextActivity();
        } else if (view == mRefuse) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            editor.putBoolean("license_accepted", false);
            editor.apply();
            // Makes the phone number in the refusal text tappable; Accept and Refuse are then
            // hidden, leaving Quit.
            Linkify.addLinks(mLicenseRefused, Linkify.PHONE_NUMBERS);
            mLicense.setVisibility(View.GONE);
            mLicenseRefused.setVisibility(View.VISIBLE);
            mAccept.setVisibility(View.GONE);
            mRefuse.setVisibility(View.GONE);
            mQuit.setVisibility(View.VISIBLE);
        } else if (view == mQuit) {
            finish();
        } else if (view == mPrivacyPolicy) {
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent);
        } else {
            android.util.Log.e("VisioDroid", "No button");
        }
    }

    void nextActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from WelcomeActivity
        // does not return here.
        finish();
    }
}
