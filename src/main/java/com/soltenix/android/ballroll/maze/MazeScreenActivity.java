/*
 * Hosts the maze game screen: it builds a MazeView for a checked level number, hands the view this
 * activity as context on load, and supplies the level label, stats text and final victory dialog
 * from string resources. The static level number kept in MazeView is reset only when the activity
 * is finishing.
 */
package com.soltenix.android.ballroll.maze;

import android.os.Bundle;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.engine.GameActivityBase;
import com.soltenix.android.ballroll.engine.GameView;
import com.soltenix.android.ballroll.util.TimeFormatter;
import com.soltenix.android.billard.R;

public class MazeScreenActivity extends GameActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected GameView createGame() {
		// The level comes from obtainLevel, so an out-of-range stored number still opens level 1.
		return new MazeView(this, obtainLevel());
	}

	/**
	 * Returns the level number to open. It falls back to 1 when the number is outside
	 * 1..Levels.getLevelCount() or the lookup throws.
	 */
	private int obtainLevel() {
		int level = 1;
		try {
			int levelNr = MazeView.getLevelNr();
			// For example, with a level count of 10, a stored 0 or 11 leaves level at 1.
			if (levelNr >= 1 && levelNr <= Levels.getLevelCount()) {
				level = levelNr;
			}
		} catch (Throwable t) {
		}
		return level;
	}

	@Override
	protected void loadGame() {
		gameView.setContext(this);
	}

	@Override
	public void onDestroy() {
		// resetLevelNr() runs only when the activity is really finishing, not when it is destroyed
		// and recreated.
		if (this.isFinishing()) {
			MazeView.resetLevelNr();
		}
		super.onDestroy();
	}

	/**
	 * Builds the final victory dialog: the duration is formatted with the seconds template, and
	 * time and gold each become a label, a colon and the value, shown in yellow.
	 */
	void showVictory(long time, int gold) {
		String title = getString(R.string.victory_excellent);
		String message = getString(R.string.victory_final_level_msg_labyrinth);

		String formattedTime = TimeFormatter.formatDuration(getString(R.string.level_complete_seconds), time);
		String timeMessage = getString(R.string.total_game_time) + ": " + formattedTime;

		String goldMessage = getString(R.string.total_game_gold) + ": " + gold;

		int color = R.color.yellow;

		gameView.showFinalVictory(title, message, timeMessage, goldMessage, color);
	}

	@Override
	protected String getLevelLabel() {
		return getString(R.string.level_number) + " " + MazeView.getLevelNr();
	}

	@Override
	protected String getStatsText() {
		return buildStatsText();
	}

	private String buildStatsText() {
		long time = gameView.getTimer().getTotal();
		String gameTime = TimeFormatter.formatDuration(getString(R.string.level_complete_seconds), time);
		String timeString = getString(R.string.level_complete_time) + ": " + gameTime;
		// The gold count is read from the MazeView and appended on a second line, giving the time
		// line, a newline, then the gold line.
		if (gameView != null) {
			timeString = timeString + "\n" + getString(R.string.level_complete_gold) + ": "
					+ ((MazeView) gameView).getNumGold();
		}
		return timeString;
	}

}
