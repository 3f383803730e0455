/*
 * Edits the single contact received in the intent, or a new one if none is given, and returns it
 * to the caller. OK validates all fields and marks each invalid one on its input layout. Only when
 * every field passes does it copy the text into the contact and finish with RESULT_OK. Any other
 * click finishes with RESULT_CANCELED.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

public class EditContactActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mNameEdit;
	private EditText mPhoneNumberEdit;
	private EditText mEmailEdit;
	private EditText mLoginEdit;
	private Button mButtonOk;
	/**
	 * Keeps the id of the received contact, so the caller's save can tell an update from an
	 * insert.
	 */
	private Contact mContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(R.layout.activity_edit_contact);
		mNameEdit = findViewById(R.id.name);
		mPhoneNumberEdit = findViewById(R.id.phone_number);
		mEmailEdit = findViewById(R.id.email);
		mLoginEdit = findViewById(R.id.login);

		mButtonOk = findViewById(R.id.ok);
		mButtonOk.setOnClickListener(this);
		Button cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			mContact = extras.getParcelable("contact");
			if (mContact != null) {
				mNameEdit.setText(mContact.getName());
				// Null fields are skipped, so their edit boxes stay empty.
				if (mContact.getPhoneNumber() != null)
					mPhoneNumberEdit.setText(mContact.getPhoneNumber());
				if (mContact.getEmail() != null)
					mEmailEdit.setText(mContact.getEmail());
				if (mContact.getLogin() != null)
					mLoginEdit.setText(mContact.getLogin());
			}
		}
		if (mContact == null)
			mContact = new Contact();
	}

	@Override
	public void onClick(View v) {
		if (v == mButtonOk) {
			boolean areInvalid = false;
			String name = mNameEdit.getText().toString();
			String phoneNumber = mPhoneNumberEdit.getText().toString();
			String email = mEmailEdit.getText().toString();
			String login = mLoginEdit.getText().toString();

			TextInputLayout nameLayout = findViewById(R.id.name_layout);
			TextInputLayout phoneNumberLayout = findViewById(R.id.phone_number_layout);
			TextInputLayout loginLayout = findViewById(R.id.login_layout);
			TextInputLayout emailLayout = findViewById(R.id.email_layout);

			// Every check runs before returning, so all invalid fields show their errors at once.
			if (name.isEmpty()) {
				nameLayout.setError(getString(R.string.login_error_wrong_name_format));
				areInvalid = true;
			} else
				nameLayout.setErrorEnabled(false);

			// An empty phone number is allowed, but a non-empty one must pass the phone check.
			if (!phoneNumber.isEmpty() && !Utils.isPhoneNumberValid(phoneNumber)) {
				phoneNumberLayout.setError(getString(R.string.login_error_wrong_phone_number_format));
				areInvalid = true;
			} else
				phoneNumberLayout.setErrorEnabled(false);
			// The login must pass the same check as an email address.
			if (!Utils.isEmailValid(login)) {
				loginLayout.setError(getString(R.string.login_error_wrong_login_format));
				areInvalid = true;
			} else
				loginLayout.setErrorEnabled(false);

			if (!Utils.isEmailValid(email)) {
				emailLayout.setError(getString(R.string.login_error_wrong_email_format));
				areInvalid = true;
			} else
				emailLayout.setErrorEnabled(false);

			// On invalid input the activity stays open so the user can correct the fields.
			if (areInvalid)
				return;

			Bundle b = new Bundle();
			mContact.setName(name);
			mContact.setPhoneNumber(phoneNumber);
			mContact.setEmail(email);
			mContact.setLogin(login);
			b.putParcelable("contact", mContact);

			Intent intent = new Intent();
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
		} else
			setResult(RESULT_CANCELED);
		finish();
	}
}
