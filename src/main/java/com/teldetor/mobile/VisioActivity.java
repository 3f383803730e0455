/*
 * Sets static Log flags and clears the server host and port before WelcomeActivity's onCreate
 * runs, so that startup reads the offline configuration.
 */
package com.teldetor.mobile;

import android.os.Bundle;

public class VisioActivity
    extends WelcomeActivity
{

  @Override
  public void onCreate( Bundle aSavedInstanceState )
  {
    Log.offlineMode = true;
    this.mServerHost = null;
    this.mServerPort = 0;

    Log.usePhoneNumber = false;
    Log.useEmail = true;

    Log.deleteSentFiles = true;

    Log.canHangUp = true;

    Log.useContacts = true;

    Log.tests = false;

    super.onCreate( aSavedInstanceState );
  }

}
