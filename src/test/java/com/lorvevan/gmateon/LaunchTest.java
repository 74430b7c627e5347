/*
 * Checks the launch screen in three cases. With both permissions granted, it starts MainActivity
 * and finishes after half a second. A denial finishes it at once with nothing started. When
 * MainActivity already runs, it closes without asking for any permission.
 */
package com.lorvevan.gmateon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.lorvevan.gmateon.co.PHCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void tearDown() {
		PHCommon.bAppCreated = false;
	}

	@Test
	public void allowingBothPermissionsOpensTheMainScreenAfterHalfASecond() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// StartApp.answer replies to the screen's request for one permission.
		StartApp.answer(intro, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		StartApp.answer(intro, Manifest.permission.READ_PHONE_STATE, true);

		// At 400 ms nothing has started yet; the next 100 ms reaches the 500 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(shadowOf(intro).peekNextStartedActivity());
		assertFalse(intro.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void aDenialClosesTheApp() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		StartApp.answer(intro, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		assertTrue(intro.isFinishing());
		// Runs a full second of looper time, so a delayed start would have shown up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void aSecondLaunchWhileRunningClosesItself() {
		Robolectric.buildActivity(MainActivity.class).setup();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertTrue(intro.isFinishing());
		// No permission was requested before it finished.
		assertNull(shadowOf(intro).getLastRequestedPermission());
	}
}
