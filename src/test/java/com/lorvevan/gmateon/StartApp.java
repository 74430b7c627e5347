/*
 * Runs the app's first two screens in one Robolectric test. IntroActivity is built and printed,
 * and its two permission requests are answered in the order the screen must make them. The main
 * looper then runs ahead half a second, and the intent IntroActivity started next builds
 * MainActivity, which is printed too.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The README's start: launches the app from IntroActivity under Robolectric, answers both
 * permission requests "allow" as a user would, and prints what each screen shows.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Key under which the request intent carries the permissions asked, and under which the reply
	 * sends them back.
	 */
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

	@Test
	public void start() {
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
		print(intro.get());
		// Order matters: each answer takes the next started intent, so storage must be the
		// screen's first request and phone state its second, or the assertions fail.
		answer(intro.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		answer(intro.get(), Manifest.permission.READ_PHONE_STATE, true);
		// Runs main-thread work posted with delays up to 500 ms, so anything queued after the
		// grants runs before the next started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		Activity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(intro.get()).getNextStartedActivity()).setup().get();
		print(main);
	}

	/**
	 * Answers the system's permission dialog, which the screen must have started for this
	 * permission, as a user allowing or denying it.
	 */
	static void answer(Activity activity, String permission, boolean allow) {
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
		assertArrayEquals(new String[] { permission },
				dialog.getStringArrayExtra(NAMES));
		// Granting before the reply lets permission checks made while the result is handled
		// already see it; a denial leaves it ungranted.
		if (allow)
			shadowOf(activity.getApplication()).grantPermissions(permission);
		// As the system replies: the names asked and, at the same index, GRANTED or DENIED.
		int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(NAMES, new String[] { permission })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped with all its children, even those that are themselves
		// VISIBLE.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty text is left out; TextView subclasses such as Button print too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
