/*
 * Plays the game by hand from a test run. The start activity is launched, and each name in the
 * taps property is resolved to a view id. That view is looked up first in the showing dialog, then
 * in the activity, and clicked. If the click started an activity, the loop carries on in the new
 * one. After every step, show prints the visible texts and writes a PNG of the window; NATIVE
 * graphics mode makes that drawing produce real pixels.
 */
package com.soltenix.android.ballroll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltenix.android.ballroll.gui.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game as the launcher would (App, then StartActivity), taps the view ids given in
 * -Dtaps=id1,id2 in order, follows each activity a tap starts, and after each step writes a
 * screenshot to target/play/ and prints the texts that show. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play
{
	@Test public void play() throws Exception
	{
		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// 40 rounds of 100 ms on the looper give the startup's posted and delayed work time to
		// finish before the first screenshot.
		FromStart.settle(40);
		show(activity, "0-start");
		int step = 0;
		// With no property the default "" splits into one empty name, which is skipped, so only
		// the start screenshot is taken; "a,,b" skips the empty middle entry.
		for (String name : System.getProperty("taps", "").split(","))
		{
			if (name.isEmpty())
			{
				continue;
			}
			// getIdentifier gives 0 for a name that has no id resource.
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog is tried first because it sits above the activity, but only when it
			// actually holds the id.
			View view = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
					? dialog.findViewById(id) : activity.findViewById(id);
			System.out.println("tap " + name + (view == null ? ": not on screen" : ""));
			if (view != null)
			{
				view.performClick();
			}
			FromStart.settle(40);
			// A tap that starts nothing leaves the loop on the same activity.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
			{
				activity = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				FromStart.settle(40);
			}
			// The pre-increment numbers the first tap's files 1, after the start screen's 0.
			show(activity, ++step + "-" + name);
		}
	}

	private static void show(Activity activity, String name) throws Exception
	{
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("-- dialog");
			print(dialog.getWindow().getDecorView());
		}
		View root = activity.getWindow().getDecorView();
		// Math.max keeps both sizes at least 1, because createBitmap rejects a zero size, which a
		// window that has not been laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and a run with the same step names
		// overwrites earlier files.
		File file = new File("target/play/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot " + file);
	}

	private static void print(View view)
	{
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		// Depth-first recursion, so texts print in view-tree order.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
