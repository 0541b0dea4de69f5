package com.soltenix.android.ballroll;

import static org.junit.Assert.assertEquals;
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

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test steps the way a player takes them: launch, wait, tap, follow the started activity, tilt. */
public final class FromStart
{
	private static Sensor accelerometer;

	/**
	 * Launches StartActivity and waits until its menu shows. App's config fetch is awaited first,
	 * so the settings it reloads can't overwrite what a test sets afterwards.
	 */
	public static StartActivity launch() throws InterruptedException
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals("configTh"))
			{
				thread.join(20000);
			}
		}
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue("start menu", await(() -> start.findViewById(R.id.btn_settings) != null, 10000));
		return start;
	}

	/** Runs the main looper for rounds of 100 ms, letting worker threads post to it. */
	public static void settle(int rounds)
	{
		for (int i = 0; i < rounds; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(5);
		}
	}

	/** Taps the view and builds the activity the tap starts, which must be of the given class. */
	public static <T extends Activity> T tap(Activity from, int id, Class<T> next)
	{
		from.findViewById(id).performClick();
		settle(2);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("tap starts an activity", intent);
		assertEquals(next.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(next, intent).setup().get();
		settle(2);
		return activity;
	}

	/** Gives the device an accelerometer, as App.detectSensors would have found it, uncalibrated. */
	public static void withAccelerometer()
	{
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		SensorManager sm = (SensorManager) App.getContext().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(accelerometer);
		App.hasTiltSensor = true;
		App.tiltControl = true;
		App.swipeControl = false;
		App.defaultPrefs.edit().putString("tilt_or_swipe", "0").commit();
		Levels.accelOffsetX = Levels.accelOffsetY = 0;
	}

	/** Sends one accelerometer reading to every registered listener. */
	public static void tilt(double x, double y)
	{
		SensorManager sm = (SensorManager) App.getContext().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {(float) x, (float) y, 9.8f}).setTimestamp(System.nanoTime()).build());
	}

	/** Waits up to ms for the condition, running the main looper and what worker threads post to it. */
	public static boolean await(BooleanSupplier condition, long ms)
	{
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			sleep(5);
		}
		return condition.getAsBoolean();
	}

	public static boolean visible(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
