package com.mc.pedrinho.takiuladev;

import android.app.Application;

public class AudioApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// NetworkChecker's calls take no Context, so it is given the application's once here.
		NetworkChecker.init(this);
	}
}
