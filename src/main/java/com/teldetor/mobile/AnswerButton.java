/*
 * An image button that exposes four boolean flags as custom drawable states, so a state-list
 * drawable can change its look. Each setter stores its flag and calls refreshDrawableState, which
 * makes the framework rebuild the state array through onCreateDrawableState.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class AnswerButton extends AppCompatImageButton {
	private static final int[] CANCALL_STATE_SET = {R.attr.state_cancall};
	private static final int[] CALLED_STATE_SET = {R.attr.state_called};
	private static final int[] CART_STATE_SET = {R.attr.state_cart};
	private static final int[] OFFLINE_STATE_SET = {R.attr.state_offline};
	
	private boolean mCanCall = false;
	private boolean mIsCalled = false;
	private boolean mCartMode = false;
	private boolean mOfflineMode = false;
	
	public AnswerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setCanCall(boolean canCall){
		mCanCall = canCall;
		refreshDrawableState();
	}
	
	public boolean canCall() {
		return mCanCall;
	}
	
	public void setCalled(boolean isCalled){
		mIsCalled = isCalled;
		refreshDrawableState();
	}
	
	public void setOfflineMode(boolean isOffline){
		mOfflineMode = isOffline;
		refreshDrawableState();
	}
	
	public void setCartMode(boolean isInCart){
		mCartMode = isInCart;
		refreshDrawableState();
	}
	
	public boolean isCalled() {
		return mIsCalled;
	}
	
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves four extra slots, one per custom state, because mergeDrawableStates writes into
		// the array's free space and needs room for every flag that may be set.
		final int[] drawableState = super.onCreateDrawableState(extraSpace+4);
		
		if (mCanCall) 
			mergeDrawableStates(drawableState, CANCALL_STATE_SET);
		if (mIsCalled) 
			mergeDrawableStates(drawableState, CALLED_STATE_SET);
		if (mCartMode)
			mergeDrawableStates(drawableState, CART_STATE_SET);
		
		if (mOfflineMode)
			mergeDrawableStates(drawableState, OFFLINE_STATE_SET);
		
		return drawableState;
	}
	
}
