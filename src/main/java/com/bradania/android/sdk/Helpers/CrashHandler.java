package com.bradania.android.sdk.Helpers;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context;

	public CrashHandler(Context c) {
		context = c;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		System.exit(2);
	}
}
