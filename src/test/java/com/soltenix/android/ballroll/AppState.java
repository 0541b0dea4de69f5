package com.soltenix.android.ballroll;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soltenix.android.ballroll.engine.App;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Waits for the app's own threads, reads the stand-in tracker, serves a config through stubs/ConfigServer. */
public final class AppState
{
	/** Waits until the config thread and the tracker that App.onCreate started are done, then drops the hits so far. */
	public static void awaitConfig() throws Exception
	{
		Thread thread = (Thread) field(App.class, "configThread").get(null);
		if (thread != null)
		{
			thread.join(20000);
			assertFalse("config thread still running", thread.isAlive());
		}
		until(() -> App.tracker != null);
		App.tracker.hits.clear();
	}

	/** Runs what is due on the main looper, without moving its clock, until cond holds (10 s at most). */
	public static void until(BooleanSupplier cond) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
			{
				return;
			}
			Thread.sleep(10);
		}
		fail("condition not reached");
	}

	/** The actions (and labels) of the tracker's hits in the category. */
	public static List<String> hits(String category)
	{
		List<String> actions = new ArrayList<String>();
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
		HttpServer server = (HttpServer) Class.forName("ConfigServer").getMethod("start", int.class, String.class)
				.invoke(null, 0, file.getPath());
		Levels.configUrl = "http://localhost:" + server.getAddress().getPort() + "/config.txt";
		return server;
	}

	/** A private static field, for state that persists between tests in one run. */
	public static Field field(Class<?> owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
