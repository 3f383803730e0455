/*
 * Collects a phone number in a full-width dialog with no title and reports it to a Listener. OK
 * checks the text with Utils.isPhoneNumberValid: a valid number hides the error, goes to the
 * listener with reset true and dismisses the dialog, while an invalid one shows the error and
 * keeps it open. Cancel notifies the listener and cancels.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

class PhoneNumberDialog extends Dialog implements
		View.OnClickListener
{
	interface Listener
	{
		void setDialogPhoneNumber(String phoneNumber, boolean reset);
		void cancelDialogPhoneNumber();
	}

	private final EditText mViewPhoneNumber;
	private final TextView mPhoneNumberError;

    private Listener mListener;

    PhoneNumberDialog(Context context)
    {
        super(context);
        
		Window window = getWindow();
		if (window != null)
        {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			// requestFeature must run before setContentView below, or Android throws.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
        
		setContentView(R.layout.dialog_phone_number);
        
		mViewPhoneNumber = findViewById(R.id.phone_number);
		mPhoneNumberError = findViewById(R.id.error);
		mPhoneNumberError.setVisibility(View.GONE);
		
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
    }
    
    void setListener(Listener listener)
    {
        mListener = listener;
    }
    
    void setPhoneNumber(String phoneNumber)
    {
    	// A null number leaves whatever text the field already holds.
    	if (phoneNumber != null)
    	{
    		mViewPhoneNumber.setText(phoneNumber);
    	}
    }
    
	@Override
	public void onClick(View view)
	{
		// Until setListener is called, both buttons do nothing and the dialog stays open.
		if (mListener == null)
		{
			return;
		}
		
    	if (view.getId() == R.id.ok)
    	{
			String phoneNumber = mViewPhoneNumber.getText().toString();
			if (Utils.isPhoneNumberValid(phoneNumber))
			{
				mPhoneNumberError.setVisibility(View.GONE);
				
				mListener.setDialogPhoneNumber(phoneNumber, true);
				
				dismiss();
			}
			else
			{
				mPhoneNumberError.setVisibility(View.VISIBLE);
			}
    	}
    	else
    	{
    		// Any view other than OK counts as cancel; only the cancel button is registered
    		// besides it.
    		mListener.cancelDialogPhoneNumber();
    		cancel();
    	}
	}
}
