package com.teldetor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Receiver of phone state changes that WelcomeActivity holds and unregisters: it logs each new
 * call state.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Phone state: " + intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
