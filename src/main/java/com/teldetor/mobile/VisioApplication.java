/*
 * Initializes Log once at startup. When Log.crashWithCriticalError is set, the application
 * installs itself as the default uncaught-exception handler, saving the previous one. Uncaught
 * exceptions then go to Log.c. Both terminateApplication forms hand a throwable to the saved
 * handler, attributed to Log.criticalErrorThread, and do nothing when either of those is null.
 */
package com.teldetor.mobile;

import android.app.Application;

public class VisioApplication extends Application implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mOldHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.initialized == false)
            Log.init(this);
        if (Log.crashWithCriticalError) {
        	mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        	Thread.setDefaultUncaughtExceptionHandler(this);
        }

        Log.application = this;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.c(e);
    }

    public void terminateApplication() {
    	if (mOldHandler != null && Log.criticalErrorThread != null) {
    		mOldHandler.uncaughtException(Log.criticalErrorThread, new Exception("Application requested to be terminated"));
    	}
    }
    
    public void terminateApplication(Throwable th) {
        if (mOldHandler != null && Log.criticalErrorThread != null) {
            mOldHandler.uncaughtException(Log.criticalErrorThread, th);
        }
    }
}
