/*
 * Turns the set of running activities into SDK session events: the first activity in an empty set
 * starts or resumes the session, and the set becoming empty stops it. Each entry point locks the
 * shared set, and start and resume initialize the SDK core before adding.
 */
package app.core;

import android.app.Activity;

import java.util.HashSet;

import ly.warp.sdk.SdkCore;

public class ActivityTracker
{

	private static final HashSet<Activity> activities = new HashSet<>();

	public static void onActivityStarted(final Activity activity)
	{
		synchronized (activities)
		{
			SdkCore.getInstance(activity).initialize();
			// The session starts only when the first activity enters an empty set. Re-adding an
			// activity already present does not retrigger it.
			if (activities.add(activity) && activities.size() == 1)
			{
				startSession();
			}
		}
	}

	public static void onActivityResumed(final Activity activity)
	{
		synchronized (activities)
		{
			SdkCore.getInstance(activity).initialize();
			// If onActivityStarted already added this activity, add returns false, so
			// resumeSession runs only when this call fills an empty set.
			if (activities.add(activity) && activities.size() == 1)
			{
				resumeSession();
			}
		}
	}

	public static void onActivityStopped(final Activity activity)
	{
		synchronized (activities)
		{
			// Removing an activity not in the set still runs the emptiness check, so stopSession
			// can run again while the set is already empty.
			activities.remove(activity);
			if (activities.size() == 0)
			{
				stopSession();
			}
		}
	}

	private static void startSession()
	{
		SdkCore.onAppStarted();
	}

	private static void resumeSession()
	{
		SdkCore.onAppResumed();
	}

	private static void stopSession()
	{
		SdkCore.onAppStopped();
	}

}
