package com.lorvevan.gmateon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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

	@Test
	public void start() {
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
		print(intro.get());
		answer(intro.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answer(intro.get(), Manifest.permission.READ_PHONE_STATE);
		shadowOf(intro.get()).clearNextStartedActivities();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		Activity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(intro.get()).getNextStartedActivity()).setup().get();
		print(main);
	}

	/** Grants the permission the screen asked for last, as the system's dialog would. */
	static void answer(Activity activity, String permission) {
		shadowOf(activity.getApplication()).grantPermissions(permission);
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;
		activity.onRequestPermissionsResult(code, new String[] { permission },
				new int[] { PackageManager.PERMISSION_GRANTED });
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
