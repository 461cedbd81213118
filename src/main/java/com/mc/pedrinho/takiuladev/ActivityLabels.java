package com.mc.pedrinho.takiuladev;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityLabels {

	/**
	 * The label of the activity at that index of activity_000_classes. An index outside the list,
	 * such as -1, gives the app's label.
	 */
	static String getLabel(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
