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
		int pauseScreen = obtainPauseScreen();
		return new MazeView(this, pauseScreen);
	}

	/**
	 * Returns the level number to use for the pause screen. It falls back to 1 when the number is
	 * outside 1..Levels.getLevelCount() or the lookup throws.
	 */
	private int obtainPauseScreen() {
		int pauseScreen = 1;
		try {
			int nextLevel = MazeView.getLevelNr();
			if (nextLevel >= 1 && nextLevel <= Levels.getLevelCount()) {
				pauseScreen = nextLevel;
			}
		} catch (Throwable t) {
		}
		return pauseScreen;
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
	 * Shown after the final level, with the total time and the gold count.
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
		String label = getString(R.string.level_number) + " " + MazeView.getLevelNr();
		return label;
	}

	@Override
	protected String getStatsText() {
		return canRestorePauseOverlay();
	}

	/**
	 * Builds the stats text: the elapsed level time, then the collected gold on a second line.
	 */
	private String canRestorePauseOverlay() {
		long time = gameView.getTimer().getTotal();
		String gameTime = TimeFormatter.formatDuration(getString(R.string.level_complete_seconds), time);
		String timeString = getString(R.string.level_complete_time) + ": " + gameTime;
		if (gameView != null) {
			String goldString = timeString + "\n" + getString(R.string.level_complete_gold) + ": "
					+ ((MazeView) gameView).getNumGold();
			timeString = goldString;
		}
		return timeString;
	}

}
