package com.teldetor.mobile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog that either just prompts the phone number or requires both a phone number and a login
 */
class LoginDialog extends Dialog implements
		View.OnClickListener,
		View.OnFocusChangeListener,
		DialogInterface.OnShowListener
{
	/**
	 * Focus states; NONE means neither field has taken focus or been edited since the initial
	 * focus was last set.
	 */
	private static int FIELD_FOCUS_NONE = 0;
	private static int FIELD_FOCUS_PHONE_NUMBER = 1;
	private static int FIELD_FOCUS_LOGIN = 2;

	/**
	 * Call-backs for the values entered in the dialog and for its cancellation.
	 */
	interface Listener
	{
		void setDialogUserUsePhoneNumber(boolean usePhoneNumber);
		void setDialogPhoneNumber(String phoneNumber, boolean usePhoneNumber);
		void setDialogLogin(String phoneNumber, String login, String password);
		void cancelDialogLogin();
	}

    private Listener mListener;

	private TextView mMessage;
	private EditText mPhoneNumberEdit;
	private EditText mLoginEdit;
	private EditText mPasswordEdit;
	private TextView mError;
	private Button mOkButton;

	private boolean mLoginError = false;

	private LoginWatcher mLoginWatcher;
	private PasswordWatcher mPasswordWatcher;
	private PhoneNumberWatcher mPhoneNumberWatcher;

	// Initial field focus, either the phone number or the login.
	private int mInitialFocus = FIELD_FOCUS_NONE;

	// Current field focus, either the phone number or the login depending on which is being
	// edited.
	private int mCurrentFocus = FIELD_FOCUS_NONE;

    LoginDialog(Context context)
    {
        // The window feature must be requested before setContentView, or the framework throws.
        super(context);

		Window window = getWindow();
		if (window != null)
		{
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.dialog_login);
        
        if (window != null)
        {
			// The width is applied after setContentView so the dialog spans the screen width.
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        
		mMessage = findViewById(R.id.login_message);

		mPhoneNumberEdit = findViewById(R.id.phone_number);
		mLoginEdit = findViewById(R.id.username);
		mPasswordEdit = findViewById(R.id.password);
		// The password stays hidden until the user focuses or edits a field (see showFields).
		mPasswordEdit.setVisibility(View.GONE);
		
		mError = findViewById(R.id.error);
		mError.setVisibility(View.GONE);
		
		mOkButton = findViewById(R.id.ok);
		mOkButton.setOnClickListener(this);
		
		findViewById(R.id.cancel).setOnClickListener(this);
		
		setOnShowListener(this);
    }
    
    /**
     * Called from onShow, after the initial focus request. That request and any text set before
     * showing therefore do not switch the layout or change the current focus.
     */
    private void addListeners()
    {
        mPhoneNumberEdit.setOnFocusChangeListener(this);
		mPhoneNumberWatcher = new PhoneNumberWatcher();
		mPhoneNumberEdit.addTextChangedListener(mPhoneNumberWatcher);
		
        mLoginEdit.setOnFocusChangeListener(this);
		mLoginWatcher = new LoginWatcher();
		mLoginEdit.addTextChangedListener(mLoginWatcher);
        
		mPasswordWatcher = new PasswordWatcher();
		mPasswordEdit.addTextChangedListener(mPasswordWatcher);
    }
    
    private void removeListeners()
    {
        mPhoneNumberEdit.setOnFocusChangeListener(null);
		mPhoneNumberEdit.setOnEditorActionListener(null);
		mPhoneNumberEdit.removeTextChangedListener(mPhoneNumberWatcher);
		mPhoneNumberWatcher = null;
		
        // Changing the login field's focus after this point still calls onFocusChange.
        mLoginEdit.setOnFocusChangeListener(this);
		mLoginEdit.removeTextChangedListener(mLoginWatcher);
		mLoginWatcher = null;
        
		mPasswordEdit.removeTextChangedListener(mPasswordWatcher);
		mPasswordWatcher = null;
    }
    
    void setListener(Listener listener)
    {
        mListener = listener;
    }
    
    /**
     * A null number leaves the current text unchanged. The same applies to a null login in
     * setLogin.
     */
    void setPhoneNumber(String phoneNumber)
    {
    	if (phoneNumber != null)
    	{
    		mPhoneNumberEdit.setText(phoneNumber);
    	}
    }
    
    public void setLogin(String username)
    {
    	if (username != null)
    	{
    		mLoginEdit.setText(username);
    	}
    }
    
    public void setPassword(String password)
    {
		mPasswordEdit.setText(password);
    }
    
    /**
     * Specify whether the phone number edit text or the login edit text should receive the focus.
     */
    void setUserUsePhoneNumber(boolean usePhoneNumber)
    {
		// The current focus is cleared so the initial focus decides the OK rule and the submit
		// path until the user focuses or edits a field.
		mInitialFocus = usePhoneNumber ? FIELD_FOCUS_PHONE_NUMBER : FIELD_FOCUS_LOGIN;
		mCurrentFocus = FIELD_FOCUS_NONE;
    }

    /**
     * Specify whether an error message should be displayed.
     */
	public void setError(boolean error)
	{
		// The flag is kept so callers can read it back through getError.
		mLoginError = error;
		if (error)
		{
			mError.setVisibility(View.VISIBLE);
		}
		else
		{
			mError.setVisibility(View.GONE);
		}
	}

	public boolean getError()
	{
		return mLoginError;
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == mOkButton)
		{
			String login = mLoginEdit.getText().toString();
			String phoneNumber = mPhoneNumberEdit.getText().toString();
			
			// use cellular number if it has (or initially had) the focus
			// and the number is valid
			if ((mCurrentFocus == FIELD_FOCUS_PHONE_NUMBER || ((mInitialFocus == FIELD_FOCUS_PHONE_NUMBER && mCurrentFocus == FIELD_FOCUS_NONE))) &&
				Utils.isPhoneNumberValid(phoneNumber))
			{
				mListener.setDialogUserUsePhoneNumber(true);
				mListener.setDialogPhoneNumber(phoneNumber, true);
				setError(false);
				dismiss();
			}
			else
			{
				// login must be a valid e-mail address
				
				if (Utils.isEmailValid(login))
				{
					String password = mPasswordEdit.getText().toString();
					mListener.setDialogUserUsePhoneNumber(false);
					// The phone number is passed along even on the login path.
					mListener.setDialogLogin(phoneNumber, login, password);
					setError(false);
					dismiss();
				}
				else
				{
					setError(true);
					return;
				}
			}
		}
		else
		{
			mListener.cancelDialogLogin();
			cancel();
		}
		
		removeListeners();
	}

	/**
	 * OnFocusChangeListener for the phone number and login fields.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		// Any focus change, including a loss of focus, hides the message and reveals the password.
		// Losing focus does not reset the current focus.
		showFields(false);
		
		if (hasFocus)
		{
			mCurrentFocus = view == mPhoneNumberEdit ? FIELD_FOCUS_PHONE_NUMBER : FIELD_FOCUS_LOGIN;
		}

		updateOKButton();
	}

	/**
	 * Enable the OK button if the proper password or phone number are entered
	 */
	private void updateOKButton()
	{
		// enable OK if the cellular number is valid or the login is a valid e-mail and the password is not empty
		if (mCurrentFocus == FIELD_FOCUS_PHONE_NUMBER || (mCurrentFocus == FIELD_FOCUS_NONE && mInitialFocus == FIELD_FOCUS_PHONE_NUMBER))
		{
			// If the initial focus was never set, this rule is not used, even though onShow
			// focuses the phone field.
			mOkButton.setEnabled(Utils.isPhoneNumberValid(mPhoneNumberEdit.getText().toString()));
		}
		else
		{
			// Login mode needs a non-empty password and a login accepted by Utils.isEmailValid.
			mOkButton.setEnabled(mPasswordEdit.getText().length() > 0 && Utils.isEmailValid(mLoginEdit.getText().toString()));
		}
		
	}
	
	/**
	 * Update the layout of the fields. Initially the message is shown and the
	 * password field is hidden; otherwise the message is hidden and all fields are shown.
	 */
	private void showFields(boolean show)
	{
		if (show)
		{
			mMessage.setVisibility(View.VISIBLE);
			mPhoneNumberEdit.setVisibility(View.VISIBLE);
			mLoginEdit.setVisibility(View.VISIBLE);
			mPasswordEdit.setVisibility(View.GONE);
		}
		else
		{
			mMessage.setVisibility(View.GONE);
			mPhoneNumberEdit.setVisibility(View.VISIBLE);
			mLoginEdit.setVisibility(View.VISIBLE);
			mPasswordEdit.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		// The message is shown with the password hidden before focus is requested and before the
		// listeners are added.
		showFields(true);
		if (mInitialFocus == FIELD_FOCUS_LOGIN)
		{
			mLoginEdit.requestFocus();
		}
		else
		{
			mPhoneNumberEdit.requestFocus();
		}
		
		updateOKButton();
		addListeners();
	}
    
    private class PhoneNumberWatcher implements TextWatcher
    {
    	@Override
    	public void afterTextChanged(Editable s)
    	{
    		
    	}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			showFields(false);
			mCurrentFocus = FIELD_FOCUS_PHONE_NUMBER;
			updateOKButton();
		}
    }
    
    private class LoginWatcher implements TextWatcher
    {
    	@Override
    	public void afterTextChanged(Editable s)
    	{
    		
    	}
    	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			showFields(false);
			mCurrentFocus = FIELD_FOCUS_LOGIN;
			updateOKButton();
		}
    }
    
    private class PasswordWatcher implements TextWatcher
    {
    	@Override
    	public void afterTextChanged(Editable s)
    	{
    		
    	}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			showFields(false);
			// Typing a password counts as working on the login, so the login rule applies to OK.
			mCurrentFocus = FIELD_FOCUS_LOGIN;
			updateOKButton();
		}
    }
	
}
