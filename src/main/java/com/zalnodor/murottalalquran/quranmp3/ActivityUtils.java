/*
 * Looks up the app's declared activities through the PackageManager and maps between an activity's
 * class name, its position in that list and its label. getActivityIndex and getThemeColor search
 * the list by class name, and getAppName turns a position back into a label, so the -1 from a
 * failed search yields the application's own label.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Finds the app's activities by their place in the manifest, and their display names.
 */
final class ActivityUtils
{
	private ActivityUtils()
	{
	}

	/** Index of the activity in the manifest, −1 when it is not there. */
	static int getActivityIndex(Context context, String activityClassName)
	{
		// The list is fetched again on every call, and the index is the position in the array that
		// GET_ACTIVITIES returns for this package.
		ActivityInfo[] activities = getActivities(context);
		for (int i = 0; i < activities.length; i++)
		{
			if (activities[i].name.equals(activityClassName))
			{
				return i;
			}
		}
		return -1;
	}

	/** Index of the given activity in the manifest. */
	static int getThemeColor(Context context)
	{
		// The search uses the runtime class of context, so it finds a match only when context is
		// itself one of the app's declared activities.
		return getActivityIndex(context, context.getClass().getName());
	}

	/** Label of the activity at index, or the app's label for −1. */
	static String getAppName(Context context, int index)
	{
		PackageManager pm = context.getPackageManager();
		ActivityInfo[] activities = getActivities(context);
		// Negative or too large indexes, including the -1 from a failed lookup, fall through to
		// the application label.
		if (index >= 0 && index < activities.length)
		{
			return activities[index].loadLabel(pm).toString();
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}

	private static ActivityInfo[] getActivities(Context context)
	{
		try
		{
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			// A package with no activities gives a null array, and the empty array keeps the
			// callers' loops and bounds checks working.
			return (activities == null) ? new ActivityInfo[0] : activities;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			// the app's own package is always there
			throw new IllegalStateException(ex);
		}
	}
}
