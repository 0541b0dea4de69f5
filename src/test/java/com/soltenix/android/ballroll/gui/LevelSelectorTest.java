/*
 * Drives the level selector from the start menu, with prefs written before launch.
 * level_normal_unlocked decides how many tiles the grid holds, and each level's stored red value
 * decides its tile's background. BallGameTest helpers set up a new player, tap a mode button and
 * tap a tile. The second test changes the unlocked count while the selector lives and then resumes
 * it.
 */
package com.soltenix.android.ballroll.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.soltenix.android.ballroll.BallActivity;
import com.soltenix.android.ballroll.BallGameTest;
import com.soltenix.android.ballroll.FromStart;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.billard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 8: the level selector's grid of unlocked levels, their states, and a tap into a level. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectorTest
{
	@Test public void gridOfUnlockedLevelsOpensTheTappedOne() throws Exception
	{
		BallGameTest.newPlayer();
		SharedPreferences.Editor e = App.prefs.edit();
		// Three unlocked levels should give exactly three tiles.
		e.putInt("level_normal_unlocked", 3);
		// Level 1 stores 0 and level 2 stores 1, while level 3 has no entry; the expected
		// backgrounds are green, gold and bronze in that order.
		RecordStore.putValue(e, "level_1_red_normal", 0, "int");
		RecordStore.putValue(e, "level_2_red_normal", 1, "int");
		e.commit();
		Activity selector = BallGameTest.tapMode(R.id.btn_game_normal);
		assertTrue(selector instanceof LevelSelectorActivity);
		ViewGroup grid = selector.findViewById(R.id.rel_layout);
		assertEquals(3, grid.getChildCount());
		int[] states = {R.drawable.sel_btn_green, R.drawable.sel_btn_gold, R.drawable.sel_btn_bronze};
		for (int i = 0; i < 3; i++)
		{
			assertEquals("" + (i + 1), ((android.widget.TextView) grid.getChildAt(i)).getText().toString());
			// getCreatedFromResId gives the drawable resource that the background was loaded from.
			assertEquals(states[i], shadowOf(grid.getChildAt(i).getBackground()).getCreatedFromResId());
		}
		Activity game = BallGameTest.tapTile(selector, 2);
		assertTrue(game instanceof BallActivity);
		// Opening the pause overlay brings up the text showing which level was started.
		game.findViewById(R.id.im_pause_btn).performClick();
		assertEquals("Level 2", BallGameTest.text(game, R.id.txt_level_nr));
	}

	/** Back in the selector after a level is unlocked, the grid is rebuilt: one tile a level, no old ones left. */
	@Test public void gridIsRebuiltWhenALevelIsUnlocked() throws Exception
	{
		BallGameTest.newPlayer();
		App.prefs.edit().putInt("level_normal_unlocked", 2).commit();
		StartActivity start = FromStart.launch();
		start.findViewById(R.id.btn_game_normal).performClick();
		// Built directly from the intent, instead of through follow, so that the controller is
		// kept for pause and resume.
		ActivityController<LevelSelectorActivity> selector = Robolectric.buildActivity(LevelSelectorActivity.class,
				shadowOf(start).getNextStartedActivity()).setup();
		App.prefs.edit().putInt("level_normal_unlocked", 3).commit();
		selector.pause().resume();
		// Three tiles, not two plus three, shows the resume path removed the old tiles before
		// adding new ones.
		assertEquals(3, ((ViewGroup) selector.get().findViewById(R.id.rel_layout)).getChildCount());
	}
}
