package com.teldetor.mobile;

import android.os.Bundle;

public class VisioActivity
    extends WelcomeActivity
{

  @Override
  public void onCreate( Bundle aSavedInstanceState )
  {
    // These fields are set before super.onCreate so that WelcomeActivity's setup sees them.
    this.mOfflineMode = true;
    this.mServerHost = null;
    this.mServerPort = 0;

    this.mUsePhoneNumber = false;
    this.mUseEmail = true;

    this.mDeleteUploadedFiles = true;

    this.mDisplayButtons = false;
    this.mCanHangUp = true;

    this.mUseContacts = true;
    this.mUseTwilioDevicePhoneNumber = false;

    this.mTests = false;

    super.onCreate( aSavedInstanceState );
  }

}
