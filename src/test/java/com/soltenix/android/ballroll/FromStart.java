/*
 * Shared helpers that drive the app in Robolectric tests the way a player would, starting from its
 * launch. awaitConfig waits for the config thread and the tracker that App.onCreate started.
 * launch builds StartActivity on top of that. tap clicks a view, settles the main looper and
 * builds the activity the click requested through follow. Worker threads post to the paused main
 * looper, so settle and await alternate looper time with short real sleeps to let those threads
 * run. tilt sends readings from the sensor that withAccelerometer stored, so withAccelerometer
 * must be called first.
 */
package com.soltenix.android.ballroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.billard.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test steps the way a player takes them: launch, wait, tap, follow the started activity, tilt;
 * waits for the app's own threads, reads the stand-in tracker, serves a config through stubs/ConfigServer.
 */
public final class FromStart
{
	/**
	 * Set by withAccelerometer and read by tilt, so a tilt before withAccelerometer has no sensor
	 * to name.
	 */
	private static Sensor accelerometer;

	/**
	 * Waits until the config threads and the tracker that App.onCreate started are done, then drops
	 * the hits so far, so the settings a fetch reloads can't overwrite what a test sets afterwards.
	 */
	public static void awaitConfig() throws InterruptedException
	{
		// The thread is found by its name because no reference to it is kept here; a thread that
		// has already ended is not listed, so nothing is joined.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals("configTh"))
			{
				thread.join(20000);
				// The join gives up after 20 s, so this assert turns a hang into a failure instead
				// of letting the test go on while the thread can still write settings.
				assertFalse("config thread still running", thread.isAlive());
			}
		}
		// await keeps running the main looper while it polls, so an assignment that is posted
		// there can land; the check fails after 10 s.
		assertTrue("condition not reached", await(() -> App.tracker != null, 10000));
		App.tracker.hits.clear();
	}

	/** Launches StartActivity, once App's config fetch is done, and waits until its menu shows. */
	public static StartActivity launch() throws InterruptedException
	{
		awaitConfig();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The menu can be inflated after setup returns, so its settings button is polled for
		// rather than expected at once.
		assertTrue("start menu", await(() -> start.findViewById(R.id.btn_settings) != null, 10000));
		return start;
	}

	/** Runs what is due on the main looper, without moving its clock. */
	public static void idle()
	{
		// Only tasks already due at the looper's current time run; delayed posts wait for settle
		// or await.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for rounds of 100 ms, letting worker threads post to it. */
	public static void settle(int rounds)
	{
		for (int i = 0; i < rounds; i++)
		{
			// Each round moves the looper clock 100 ms and runs what falls due, and the 5 ms real
			// sleep lets worker threads post. So settle(40) covers 4 s of looper time in about 200
			// ms of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(5);
		}
	}

	/** Builds the activity that the given one started last, and runs what is due. */
	public static Activity follow(Activity from) throws ClassNotFoundException
	{
		// getNextStartedActivity consumes the intent, so a second call on the same activity sees
		// the next started one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("an activity is started", intent);
		// The class comes from the intent's component name, so any activity type can be followed,
		// and the intent is passed on so the new activity sees its extras.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		idle();
		return activity;
	}

	/** Taps the view and builds the activity the tap starts, which must be of the given class. */
	public static <T extends Activity> T tap(Activity from, int id, Class<T> next) throws ClassNotFoundException
	{
		from.findViewById(id).performClick();
		// Settling before follow lets a click that starts its activity through a posted or delayed
		// task get there; settling afterwards runs the new activity's own posts.
		settle(2);
		Activity activity = follow(from);
		// Exact class names are compared, so a subclass of next fails here.
		assertEquals(next.getName(), activity.getClass().getName());
		settle(2);
		return next.cast(activity);
	}

	public static SensorManager sensors()
	{
		return (SensorManager) App.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Gives the device an accelerometer, as App.detectSensors would have found it, uncalibrated. */
	public static void withAccelerometer()
	{
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registering the sensor with the shadow SensorManager lets lookups by type find it.
		shadowOf(sensors()).addSensor(accelerometer);
		App.hasTiltSensor = true;
		App.tiltControl = true;
		App.swipeControl = false;
		// The preference is committed at once so that code reading "tilt_or_swipe" agrees with the
		// static flags set just above.
		App.defaultPrefs.edit().putString("tilt_or_swipe", "0").commit();
		// Zero offsets mean a reading reaches the game without any calibration subtracted.
		Levels.accelOffsetX = Levels.accelOffsetY = 0;
	}

	/** Sends one accelerometer reading to every registered listener. */
	public static void tilt(double x, double y)
	{
		// z is fixed at 9.8, so only x and y vary between readings; timestamps from nanoTime keep
		// increasing from one reading to the next.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {(float) x, (float) y, 9.8f}).setTimestamp(System.nanoTime()).build());
	}

	/** Waits up to ms for the condition, running the main looper and what worker threads post to it. */
	public static boolean await(BooleanSupplier condition, long ms)
	{
		// The condition is checked before each round, so one that is already true returns at once
		// without running the looper; the deadline uses wall-clock time.
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sleep(5);
		}
		// Checked once more so that a condition that turned true during the last round still
		// counts.
		return condition.getAsBoolean();
	}

	public static boolean visible(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		// isShown also needs every ancestor to be visible, so a view inside a hidden parent gives
		// false.
		return view != null && view.isShown();
	}

	/** The actions (and labels) of the tracker's hits in the category. */
	public static List<String> hits(String category)
	{
		List<String> actions = new ArrayList<String>();
		// Iterates while holding the list's own monitor. A hit {category=game, action=start,
		// label=3} gives "start/3"; without a label it gives "start".
		synchronized (App.tracker.hits)
		{
			for (Map<String, String> hit : App.tracker.hits)
			{
				if (category.equals(hit.get("category")))
				{
					actions.add(hit.get("action") + (hit.containsKey("label") ? "/" + hit.get("label") : ""));
				}
			}
		}
		return actions;
	}

	/** Serves the lines on a free local port (stop it with stop(0)) and points Levels.configUrl at it. */
	public static HttpServer serve(String... lines) throws Exception
	{
		File file = File.createTempFile("config", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		// ConfigServer is looked up by reflection in the default package. Port 0 lets the system
		// pick a free port, which is then read back from the server's address.
		HttpServer server = (HttpServer) Class.forName("ConfigServer").getMethod("start", int.class, String.class)
				.invoke(null, 0, file.getPath());
		Levels.configUrl = "http://localhost:" + server.getAddress().getPort() + "/config.txt";
		return server;
	}

	/** A private static field, for state that persists between tests in one run. */
	public static Field field(Class<?> owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		// setAccessible lets tests read and write private fields.
		field.setAccessible(true);
		return field;
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// The interrupt is rethrown unchecked so that callers inside lambdas need no throws
			// clause; the thread's interrupted flag is not restored.
			throw new RuntimeException(e);
		}
	}
}
