package com.lorvevan.gmateon;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.lorvevan.libmicrocom.usb.driver.FtdiSerialDriver;
import com.lorvevan.libmicrocom.usb.driver.SerialDriver;
import com.lorvevan.meterstub.MeterStandIn;
import com.lorvevan.meterstub.MeterStandIn.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Measuring with the stand-in meter plugged in over Robolectric's USB shadows, the older meter
 * behind a PL2303 and the newer one behind an FTDI FT-X. The library polls on real-time timers, so
 * each step waits for the next screen the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterStandIn.Host.class, MeterStandIn.Port.class})
public class MeasureTest {
	// Shared by all steps: its shadow records the granted permissions, the broadcasts sent and the
	// activities started, and next() takes the started ones off in order.
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;
	private MeterStandIn meter;

	@Before
	public void startFromLauncher() throws Exception {
		// Permissions are granted before any screen is built, so the screens find them already
		// held; the intro screen then needs half a second of looper time before it starts the main
		// screen, whose intent next() returns.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
		Robolectric.buildActivity(IntroActivity.class).setup();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup();
	}

	@After
	public void unplugAndClose() throws Exception {
		// The unplug brings the main screen back unless it was already destroyed, so that start is
		// awaited and taken off the queue before the controller is closed.
		meter.unplug();
		if (!main.get().isDestroyed()) {
			next(MainActivity.class);
			main.pause().stop().destroy();
		}
	}

	/** The newer meter first: the older meter's frames must still end after its packets in one run. */
	@Test
	public void measuresWithEitherProtocolInOneRun() throws Exception {
		plugIn(Protocol.NEWER);
		// code 20's table entry: (700 - 60) / 5.5 = 116.36, times 1 + (24 - 22.0) * 1.5 / 100 at 23.5 - 1.5 degrees
		measure(20, 700, 235, 1, 119);
		// After unplugging, the app goes back to the main screen; waiting for that start keeps it
		// from being taken as the device screen the next plugIn expects.
		meter.unplug();
		next(MainActivity.class);

		plugIn(Protocol.OLDER);
		measure(5, 1000, 250, 1, olderGlucose(1000, 250));
	}

	/**
	 * Condition 3: (1213 - 240 + 10) * 1000 / 6140 = 160, less 0.12 % per 0.1 degree above 23.0.
	 * Condition 2: code 15's table entry, (1213 - 40) / 6.3 = 186.2, times 1 + (24 - 25) * 1.5 / 100.
	 */
	@Test
	public void autoFullBloodAndStickTypeHaveTheirOwnFormulas() throws Exception {
		plugIn(Protocol.OLDER);
		measure(5, 1000, 250, 3, 156);
		// A second reading with the same plug-in; measure inserts a fresh strip each time.
		measure(5, 1000, 250, 2, 183);
	}

	@Test
	public void anotherDevicesDetachLeavesTheMeterConnected() throws Exception {
		plugIn(Protocol.OLDER);
		UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x046d, 0xc31c, 0, 0, 0, null, null, "1.00",
				new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return null;
					}
				});
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
		// A completed measurement shows the meter link survived the other device's detach
		// broadcast.
		measure(5, 1000, 250, 1, olderGlucose(1000, 250));
	}

	/** Once the main screen is gone, the app stops looking for the meter and asks for no permission. */
	@Test
	public void aClosedAppNoLongerLooksForTheMeter() throws Exception {
		main.pause().stop().destroy();
		meter = new MeterStandIn(Protocol.OLDER);
		meter.plugIn();
		// Real time for the library's timers to fire, then the looper is drained so any permission
		// request they posted would already have been broadcast.
		Thread.sleep(2500);
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.noneMatch(intent -> "com.android.example.USB_PERMISSION".equals(intent.getAction())));
	}

	@Test
	public void aMeterThatNeverReportsShowsTheCommunicationErrorOnce() throws Exception {
		plugIn(Protocol.OLDER);
		meter.insertStrip(5, 250);
		launch(BloodInActivity.class);
		// The meter answers the blood step without a result, so the app reaches the blood screen
		// and then waits for a reading that never comes.
		meter.applyBloodWithoutResult();
		launch(BloodInActivity.class);
		String error = app.getString(R.string.COM_ERROR_MESSAGE);
		// Waits up to 1000 rounds of 10 ms for the error dialog, idling the looper each round so
		// posted work runs.
		for (int i = 0; i < 1000 && shown(error) == 0; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Half a second more gives a repeated error dialog time to appear, so a count of exactly 1
		// shows it came only once.
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, shown(error));
	}

	// Counts every dialog shown so far that is an AlertDialog with exactly this message;
	// ShadowDialog keeps the dialogs from earlier in the same test too.
	private static long shown(String message) {
		return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
	}

	/** A frame split over two FT-X packets reaches the app whole, without the status bytes in front of each. */
	@Test
	public void theFtdiDriverHandsOnWhatFollowsEachPacketsStatusBytes() throws Exception {
		plugIn(Protocol.NEWER);
		UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// The first listed device is taken as the meter.
		UsbDevice device = usb.getDeviceList().values().iterator().next();
		UsbDeviceConnection connection = usb.openDevice(device);
		SerialDriver driver = SerialDriver.create(device, connection);
		assertTrue(driver instanceof FtdiSerialDriver);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Each chunk the driver delivers is appended, so received holds the payload in the order
		// it arrived.
		driver.setDataCallback(received::writeBytes);
		assertTrue(driver.open());
		byte[] packets = new byte[128];
		Arrays.fill(packets, (byte) 'a');
		// Two 64-byte packets, each led by the same two status bytes; the other 62 bytes of each
		// are payload, 124 in all.
		packets[0] = packets[64] = 0x01;
		packets[1] = packets[65] = 0x60;
		shadowOf(connection).writeIncomingData(packets);
		// Polls up to 100 times 10 ms until all 124 bytes have arrived.
		for (int i = 0; i < 100 && received.size() < 124; i++)
			Thread.sleep(10);
		assertEquals("a".repeat(124), received.toString());
		driver.close();
	}

	@Test
	public void wrongStripAndTemperatureErrorsShowTheirMessage() throws Exception {
		plugIn(Protocol.OLDER);
		meter.insertStrip(2, 230);
		assertMessage(R.string.meter_error_wrong_strip);
		// Temperatures are in tenths of a degree, so 450 is 45.0 degrees and must bring the
		// high-temperature message.
		meter.insertStrip(5, 450);
		assertMessage(R.string.meter_error_temp_high);
	}

	private void plugIn(Protocol protocol) throws Exception {
		meter = new MeterStandIn(protocol);
		meter.plugIn();
		launch(DeviceInActivity.class);
	}

	private void measure(int code, int value, int temperature, int condition, int glucose) throws Exception {
		meter.insertStrip(code, temperature);
		Intent codeScreen = launch(BloodInActivity.class).getIntent();
		// -1 is the default, so a missing extra fails the check instead of reading as 0.
		assertEquals(Arrays.asList(code, 0), Arrays.asList(codeScreen.getIntExtra("code", -1), codeScreen.getIntExtra("blood", -1)));
		meter.applyBlood(value, temperature, condition);
		assertEquals(1, launch(BloodInActivity.class).getIntent().getIntExtra("blood", -1));

		Activity result = launch(ResultActivity.class);
		assertEquals(String.valueOf(glucose), ((TextView) result.findViewById(R.id.glcResult)).getText().toString());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("GMATESMARTDB.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The newest row by _id is the one this measurement wrote.
		Cursor row = db.rawQuery("SELECT glc, serialnum, fwver FROM glcTable ORDER BY _id DESC LIMIT 1", null);
		assertTrue(row.moveToFirst());
		assertEquals(Arrays.asList(String.valueOf(glucose), MeterStandIn.SERIAL_NUMBER, MeterStandIn.FIRMWARE),
				Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
		row.close();
		db.close();
	}

	/** FrameParser's formula: the scaled AD reading, less its offset, corrected 0.15 % per 0.1 degree from 23.0. */
	private static int olderGlucose(int value, int temperature) {
		// For 1000 and 250: ad is 1213, (1213 - 40) * 1000 / 6100 truncates to 192, and (230 -
		// 250) * 192 * 15 / 10000 is -5.76 in float, so the result is (int) 186.24 = 186.
		int ad = (int) (value * 1.2136170212765958);
		// Truncated to an int first and only then held as a float, so the temperature term works
		// from the whole number.
		float glucose = (int) ((ad - 50 + 10) * 1000.0f / 6100.0f);
		return (int) (glucose + (230 - temperature) * glucose * 15 / 10000);
	}

	private void assertMessage(int message) throws Exception {
		// The error dialog is read only after the app has gone back to the main screen, so that
		// start is awaited first.
		next(MainActivity.class);
		assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private <T extends Activity> T launch(Class<T> screen) throws Exception {
		// Built from the very intent the app started, so the screen sees the app's own extras.
		return Robolectric.buildActivity(screen, next(screen)).setup().get();
	}

	/** The next screen the app starts, which must be this one. */
	private Intent next(Class<? extends Activity> screen) throws Exception {
		// Up to 1000 rounds of 10 ms: each idles the looper so posted starts happen, then takes
		// the oldest started intent, which is consumed and must name the given screen.
		for (int i = 0; i < 1000; i++) {
			shadowOf(getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				assertEquals(screen.getName(), intent.getComponent().getClassName());
				return intent;
			}
			Thread.sleep(10);
		}
		// fail throws, so the null return is never reached.
		fail("no " + screen.getSimpleName() + " started");
		return null;
	}
}
