/*
 * Runs the ball game screen: createGame builds a BallSimView for the stored level number, falling
 * back to level 1 when that number is out of range or its lookup throws. putAsidePlayerSettings
 * saves the player's redBallOption and colorIndices from GameSettings into static fields and
 * clears them, and restorePlayerSettings copies them back when the activity is finishing. The
 * end-of-level text joins the timer total with a ball count from the view.
 */
package com.soltenix.android.ballroll;

import android.os.Bundle;

import com.soltenix.android.ballroll.engine.GameActivityBase;
import com.soltenix.android.ballroll.engine.GameView;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.TimeFormatter;
import com.soltenix.android.billard.R;

import java.util.ArrayList;

public class BallActivity extends GameActivityBase {
	/**
	 * Static, so the saved copy outlives this activity instance and is shared with the static
	 * putAsidePlayerSettings.
	 */
	public static boolean savedRedBallOption;
	public static ArrayList<Integer> savedColorIndices = new ArrayList<Integer>();
	private static boolean stateSaved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected GameView createGame() {
		int level = getValidLevel();
		return new BallSimView(this, level);
	}

	@Override
	protected void loadGame() {
		gameView.setContext(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only a finishing activity resets the level number and restores the settings; a plain
		// pause keeps both.
		if (isFinishing()) {
			BallSimView.resetLevelNr();
			restorePlayerSettings();
		}
	}

	/**
	 * Puts back the settings stored by putAsidePlayerSettings, and only if a snapshot exists. It
	 * then clears the stored flag and list, so a second call does nothing.
	 */
	void restorePlayerSettings() {
		if (stateSaved) {
			// restore flag
			GameSettings.redBallOption = savedRedBallOption;
			// restore positions
			GameSettings.colorIndices
					.removeAll(GameSettings.colorIndices);
			GameSettings.colorIndices.addAll(savedColorIndices);

			setStateSaved(false);
			savedColorIndices.removeAll(savedColorIndices);
		}
	}

	public static void putAsidePlayerSettings() {
		// Only the first call since the last restore takes the snapshot, so a second call does not
		// save over the originals with values that are already cleared; the clearing below runs on
		// every call.
		if (!stateSaved) {
			savedColorIndices.removeAll(savedColorIndices);
			savedColorIndices.addAll(GameSettings.colorIndices);

			savedRedBallOption = GameSettings.redBallOption;

			setStateSaved(true);
		}
		GameSettings.redBallOption = false;
		GameSettings.colorIndices.removeAll(GameSettings.colorIndices);
	}

	private static void setStateSaved(boolean stateSaved) {
		BallActivity.stateSaved = stateSaved;
	}

	private int getValidLevel(){
        int level;
        try {
            level = BallSimView.getLevelNr();
            // Example: level 0, or one past Levels.getLevelCount(), becomes 1.
            if ((level < 1) || (level > Levels.getLevelCount())) {
                level = 1;
            }
        } catch (Throwable e){
            level = 1;
        }
		return level;
	}

	@Override
	protected String getLevelLabel() {
		return getString(R.string.level_number) + " "
				+ BallSimView.getLevelNr();
	}

	@Override
	protected String getStatsText() {
		return buildStatsText();
	}

	private String buildStatsText() {
		{
			long currentTime = gameView.getTimer().getTotal();
			String format = getString(R.string.level_complete_seconds);
			// The total from the game timer is formatted with the seconds pattern from resources.
			String time = TimeFormatter.formatDuration(
					format, currentTime);
			String timeMsg = getString(R.string.level_complete_time)
					+ ": " + time;

			if (gameView != null) {
				int formatId = R.string.level_complete_wrong_balls;
				// Whether the label counts red balls or wrong balls depends on usesPlayerColors for
				// the current level.
				if (BallSimView.usesPlayerColors(BallSimView.getLevelNr())) {
					formatId = R.string.level_complete_red_balls;
				}
				String redBallString = getString(formatId);
				timeMsg += "\n"
						+ redBallString
						+ ": "
						+ ((BallSimView) gameView)
								.getNumRedBalls();
			}

			return timeMsg;
		}
	}
}
