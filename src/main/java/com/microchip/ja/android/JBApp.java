package com.microchip.ja.android;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: reachable from any thread, it holds the analytics tracker and the flag that
 * tells whether the setup wizard is showing.
 */
public class JBApp extends Application {

	private static JBApp sInstance;
	/**
	 * Volatile because the flag is set and read from different threads.
	 */
	private static volatile boolean sSetupWizardShow;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, service or receiver is created, so
		// getInstance and getAppContext work from those.
		sInstance = this;
	}

	public static JBApp getInstance() {
		return sInstance;
	}

	public static Context getAppContext() {
		return sInstance.getApplicationContext();
	}

	/**
	 * Synchronized so that two threads asking at once share one tracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}

	public static boolean isSetupWizardShow() {
		return sSetupWizardShow;
	}

	public static void setSetupWizardIng(boolean show) {
		sSetupWizardShow = show;
	}
}
