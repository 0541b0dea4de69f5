package com.soltenix.android.ballroll.gui;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.billard.R;

/** 
 * This class orchestrates the ball intro animation of the splash screen. A red ball and two white ones are placed on
 * a playing board with a respective ball shadow. One after the other the balls roll into the hole and fade out, then a
 * checkmark fades in and out and another similar "round" is executed. The animation is performed on drawing objects which
 * implies defining the bitmaps and scaling them at runtime.
 *
 */

public class BallIntroView extends ViewGroup {
	
	/**
	 * Runs from 1 to 3 and indexes ballIds and shadowIds as stage - 1. A value of 4 means all
	 * three balls are pocketed.
	 */
	private int stage = 1;
	private int round = 0;
	/**
	 * Index 2 must stay the red ball because scaleBalls picks the red drawable for i == 2. Each
	 * index must match the same index in shadowIds.
	 */
	private final int[] ballIds = {R.id.img_ball1, R.id.img_ball2, R.id.img_ball_red};
	private final int[] shadowIds = {R.id.img_shadow1, R.id.img_shadow2, R.id.img_shadow3};
	private boolean ready = false;
	private static BallIntroView instance;
	private View rootView;
	private Activity activity;
	
	/*
	 * These ratios are used to place and size a ball's shadow in relation to a ball
	 */
	private final double shadowWidthRatio = 1.1;
	private final double shadowHeightRatio = 0.5;
	private final double ballOffsetXRatio = 0.09;
	private final double ballOffsetYRatio = 0.62;
	
	/* 
	 * Factor used to compute the per-ball displacement of the trajectory towards the hole,
	 * relative to the size difference between hole and ball
	 */
	private double moveScale = 0.1;

	public BallIntroView(Activity activity, ViewGroup parent) {
		super(activity);
		try {
			this.activity = activity;
			/*
			 * the key here is having a reference to 'this' data structures
			 * so components can be recycled. 
			 */
			removePrevious(parent);
			// Set only after removePrevious, so during that call instance still refers to the
			// earlier view.
			instance = this;
			rootView = inflate(this.activity, R.layout.redball_anim, parent);
			layoutViews();
			// Stays false if any setup step throws. fadeInContent then does nothing.
			ready = true;
		} catch (Throwable t) {
			ready = false; // this view will do nothing
			Logger.errorWithThrowable("iv", "", t);
		}
	}

	private View getXmlRoot() {
		return rootView != null ? rootView.findViewById(R.id.rb_anim_root) : null;
	}
	/**
	 * Recycle bitmaps if necessary and remove previous views.
	 */
	private void removePrevious(ViewGroup parent) {
		if (instance != null && instance.ready && instance.rootView != null) {
			instance.recycleBitmaps();
			View instanceRootView = instance.getXmlRoot();		
			if (parent != null) {
				parent.removeView(instanceRootView);
			}
			parent.removeView(instance);
		}
	}
	
	/**
	 * Layout for background, hole, balls, shadows and checkmark.
	 * Access to root view indirectly performed through the <code>findViewById()</code> method.
	 */
	private void layoutViews() {
		Resources rs = App.getContext().getResources();
        DisplayMetrics metrics = App.getContext()
				.getResources().getDisplayMetrics();
        // Converts the animation size to dp and divides it by 150 to scale the layout coordinates.
        // For example, 300 dp gives 2.0, so a 20 px margin becomes 40. The int layout fields
        // truncate the scaled value, so 45 * 1.5 gives 67.
        double xSampleFactor = Math.min(ScreenUtils.pxToDp(rs.getDimension(R.dimen.rb_anim_size), metrics) / 150.0, 
        		ScreenUtils.pxToDp(rs.getDimension(R.dimen.rb_anim_size), metrics) / 150.0);
        
		setupWoodBackground(rs);
		scaleHole(xSampleFactor);
		// Balls must be scaled before placeShadows, which derives shadow size and position from
		// the scaled ball parameters.
		scaleBalls(xSampleFactor, rs);
		placeShadows(rs);
		scaleCheckmark(xSampleFactor, rs);		
	}

	/**
	 * Calls <code>recycle()</code> on the bitmaps of all ImageViews that hold a <code>BitmapDrawable</code>. 
	 */
	public void recycleBitmaps() {
		try {
			recycleBitmap(R.id.img_wood_bg);
			recycleBitmap(R.id.img_hole);
			
			for (int i = 0; i < ballIds.length; i++) {
				recycleBitmap(ballIds[i]);
			}
			for (int i = 0; i < ballIds.length; i++) {
				recycleBitmap(shadowIds[i]);
			}
			recycleBitmap(R.id.img_checkmark);
		} catch (Throwable t) {
			Logger.errorWithThrowable("iv", "", t);
		}
	}

	private void recycleBitmap(int id) {
		Drawable drawable = ((ImageView)rootView.findViewById(id)).getDrawable();
		// Only bitmaps behind a BitmapDrawable are recycled. A recycled bitmap must not be drawn
		// again.
		if (drawable instanceof BitmapDrawable) {
	    	((BitmapDrawable)drawable).getBitmap().recycle();
		}
	}

	/**
	 * Wood texture for the "splash" playing board.
	 * @param rs resources
	 */
	private void setupWoodBackground(Resources rs) {
		ImageView img = (ImageView)rootView.findViewById(R.id.img_wood_bg);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img.getLayoutParams();
        Bitmap bmp = ScreenUtils.decodeSampled(rs, R.drawable.wood_round, lp.width, lp.height);
		img.setImageDrawable(new BitmapDrawable(rs, bmp));
        img.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Black hole, similar logic as {@link #setupWoodBackground(Resources)}.
	 * @param scale scale factor
	 */
	private void scaleHole(double scale) {
		ImageView img = (ImageView)rootView.findViewById(R.id.img_hole);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img.getLayoutParams();
		lp.leftMargin *= scale;
		lp.topMargin *= scale;
		lp.width *= scale;
		lp.height *= scale;
		
		img.setImageResource(R.drawable.black_hole);
		img.setVisibility(View.VISIBLE);
	}

	/**
	 * Balls layout, similar logic as {@link #setupWoodBackground(Resources)}.
	 * @param scale scale factor
	 * @param rs resources
	 */
	private void scaleBalls(double scale, Resources rs) {
		for (int i = 0; i <= 2; i++) {
			int ballId = ballIds[i];
			ImageView img = (ImageView)rootView.findViewById(ballId);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img.getLayoutParams();
			lp.leftMargin *= scale;
			lp.topMargin *= scale;
			lp.width *= scale;
			lp.height *= scale;
			
	        int resourceId = (i == 2) ? R.drawable.ball_red : R.drawable.ball_white;
			Bitmap bmp = ScreenUtils.decodeSampled(rs, resourceId, lp.width, lp.height);
			img.setImageDrawable(new BitmapDrawable(rs, bmp));
			img.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * At this point balls are in position, this method places the shadows
	 * next to the balls and sizes them relative to the balls. 
	 * @param rs resources
	 */
	private void placeShadows(Resources rs) {
		for (int i = 0; i <= 2; i++) {
			int ballId = ballIds[i];
			View img = rootView.findViewById(ballId);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img.getLayoutParams();
			// then the shadow
			int shadowLeft = (int)(lp.leftMargin + lp.width * ballOffsetXRatio);
			int shadowTop = (int)(lp.topMargin + lp.height * ballOffsetYRatio);
			
			int shadowId = shadowIds[i];
			ImageView shadow = (ImageView)rootView.findViewById(shadowId);
			FrameLayout.LayoutParams shadowLp = (FrameLayout.LayoutParams) shadow.getLayoutParams();
			shadowLp.leftMargin = shadowLeft;
			shadowLp.topMargin = shadowTop;
			shadowLp.width = (int)(lp.width * shadowWidthRatio);
			shadowLp.height = (int)(lp.height * shadowHeightRatio);
	        
	        Bitmap bmp = ScreenUtils.decodeSampled(rs, R.drawable.ball_shadow, shadowLp.width, shadowLp.height);
	        shadow.setImageDrawable(new BitmapDrawable(rs, bmp));
	        shadow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tick/check mark in the center of board. Same logic as with balls,
	 * except for visibility that is not 'VISIBLE', but 'INVISIBLE'
	 * @param scale
	 * @param rs
	 */
	private void scaleCheckmark(double scale, Resources rs) {
		ImageView img = (ImageView)rootView.findViewById(R.id.img_checkmark);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img.getLayoutParams();
		lp.leftMargin *= scale;
		lp.topMargin *= scale;
		lp.width *= scale;
		lp.height *= scale;
		
        Bitmap bmp = ScreenUtils.decodeSampled(rs, R.drawable.checkmark, lp.width, lp.height);
        img.setImageDrawable(new BitmapDrawable(rs, bmp));
        img.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moves the current ball and its shadow towards the hole, or shows the checkmark
	 * once all balls have been 'pocketed'.
	 */
	private void animateNextBall() {
		// Completing stage 3 starts a new round and shows the checkmark instead of moving a ball.
		if (stage > 3) {
			round++;
			stage = 1;
			showCheckmark();
		} else {
	        int ballId = ballIds[stage - 1];
			View ball = rootView.findViewById(ballId);
			int shadowId = shadowIds[stage - 1];
	        View shadow = rootView.findViewById(shadowId);
	        Point target = computeTarget(ball);
	        float xTarget = target.x;
	        float yTarget = target.y;
	        moveView(ball, xTarget, yTarget, true);
	        // The shadow moves with its ball, but it is neither faded nor used to advance the
	        // stage. Only the ball's animation drives the sequence.
	        moveView(shadow, xTarget, yTarget, false);
		}
	}

	private Point computeTarget(View view) {
		// get the target
		FrameLayout.LayoutParams holeParams = (FrameLayout.LayoutParams) rootView.findViewById(R.id.img_hole).getLayoutParams();
		double xCenterHole = holeParams.leftMargin + holeParams.width * 0.5;
		double yCenterHole = holeParams.topMargin + holeParams.height * 0.5;
		
		// current ball params
		FrameLayout.LayoutParams ballParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		double xCenterBall = ballParams.leftMargin + ballParams.width * 0.5;
		double yCenterBall = ballParams.topMargin + ballParams.height * 0.5;
		
		// This is a translation delta from the ball center to the hole center, plus a per-stage
		// shift. It is applied with translationXBy, so it relies on resetView having zeroed the
		// translation. For example, with a hole width of 60 and a ball width of 40, the shift is 2
		// px: -2 for stage 1 and +2 for stage 3.
		double xTarget = xCenterHole - xCenterBall + offsetX(holeParams.width - ballParams.width);
		double yTarget = yCenterHole - yCenterBall + offsetY(holeParams.height - ballParams.height);
		Point target = new Point();
		// The int cast truncates toward zero.
		target.x = (int)xTarget;
		target.y = (int)yTarget;
		return target;
	}

	/**
	 * These offsets are computed so each ball has a different 'trajectory' towards the hole
	 */
	private double offsetX(double width) {
		double delta = 0;
		// Stage 2 and any other stage get no shift and head straight for the hole center.
		switch (stage) {
			case 1:
				delta = -width * moveScale;
				break;
			case 2:
				delta = -width * 0;
				break;
			case 3:
				delta = width * moveScale;
				break;
			default:
				delta = -width * 0;
		}
		return delta;
	}
	private double offsetY(double height) {
		double delta = 0;
		switch (stage) {
			case 1:
				delta = -height * moveScale;
				break;
			case 2:
				delta = -height * 0;
				break;
			case 3:
				delta = height * moveScale;
				break;
			default:
				delta = -height * 0;
				break;
		}
		return delta;
	}

	/**
	 * Ball is hidden after it is 'pocketed'.
	 * @param view
	 */
	private void fadeOutBall(View view) {
		fadeOutView(view);
	}

	private void advanceStage() {
		stage++;
		animateNextBall();
	}

	/**
	 * Called when the last ball is 'pocketed' so the checkmark is shown next.
	 */
	private void showCheckmark() {
		animateCheckmarkIn();
	}

	/**
	 * Fades the checkmark in, brought in front of the balls and shadows, and then fades it out again.
	 */
	private void animateCheckmarkIn() {
		final ImageView checkmark = (ImageView)rootView.findViewById(R.id.img_checkmark);
		// Brought to the front so it draws over the balls and shadows.
		checkmark.setVisibility(View.VISIBLE);
		checkmark.bringToFront();
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1500);
		fadeIn.setInterpolator(new DecelerateInterpolator(2.0f));
		fadeIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden at the end of the fade-in. fadeOutCheckmark shows it again right away.
				checkmark.setVisibility(View.INVISIBLE);
				fadeOutCheckmark();
			}
		});
		checkmark.startAnimation(fadeIn);
	}

	/**
	 * Intro drawable is shown on top with 100% transparency and the fade in effect enables the contents.
	 */
	public void fadeInContent() {
		if (ready) {
			final View contents = rootView.findViewById(R.id.rb_anim_content);
			contents.setVisibility(View.VISIBLE);
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(2000);
			fadeIn.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					contents.setVisibility(View.VISIBLE);
					animateNextBall();
				}
			});
			contents.startAnimation(fadeIn);
		}
	}

	private void fadeOutCheckmark() {
		final ImageView checkmark = (ImageView)rootView.findViewById(R.id.img_checkmark);
		checkmark.setVisibility(View.VISIBLE);
		checkmark.bringToFront();
		// Goes from 1 to 0. The accelerating interpolator makes the checkmark vanish faster toward
		// the end.
		AlphaAnimation fadeIn = new AlphaAnimation(1.0f, 0.0f);
		fadeIn.setDuration(1000);
		fadeIn.setInterpolator(new AccelerateInterpolator(2.0f));
		fadeIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// resetAndRepeat runs only after the checkmark is gone, so a new round never
				// starts while it is visible.
				checkmark.setVisibility(View.INVISIBLE);
				resetAndRepeat();
			}
		});
		checkmark.startAnimation(fadeIn);
	}

	private void resetAndRepeat() {
		resetBallsAndShadows();
		// The sequence stops after 1000 rounds, leaving the balls reset and no further animation.
		if (round < 1000 ) {
			fadeInContent();
		}
	}

	private void resetBallsAndShadows() {
		for (int i = 0; i <= 2; i++) {
			resetView(i, "ball");
			resetView(i, "shadow");
		}
	}

	private void resetView(int i, String ballOrShadow) {
		// Any value other than "ball" selects the shadow.
		int viewId = (ballOrShadow.equals("ball")) ? ballIds[i] : shadowIds[i];
		View view = rootView.findViewById(viewId);
		view.setTranslationX(0);
		view.setTranslationY(0);
		view.setVisibility(View.VISIBLE);
		resetAlpha(view);
	}

	@SuppressLint("NewApi")
	private void resetAlpha(View view) {
		try {
			// View.setAlpha(float) exists from API 11. Older versions use ImageView.setAlpha with
			// a 0..255 range.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setAlpha(1.0f);
			} else {
				((ImageView)view).setAlpha(255);
			}
		} catch (Throwable t) {
			Logger.errorWithThrowable("iv", "", t);
		}
	}

	private void fadeOutView(final View view) {
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		// The last ball of a round fades more slowly, 900 ms instead of 500.
		fadeOut.setDuration((stage == 3)? 900 : 500);
		fadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
				// The next ball starts only after this one has faded out, so the balls animate
				// strictly one after another.
				advanceStage();
			}
		});
		view.startAnimation(fadeOut);
	}

	/**
	 * @param view
	 * @param xTarget
	 * @param yTarget
	 * @param fadeOut if the view should fade out (in the case of balls)
	 */
	private void moveView(final View view, float xTarget, float yTarget, final boolean fadeOut) {
		AnimatorListener listener = new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only balls fade and advance the stage. For a shadow, the end of the move has no
				// effect.
				if (fadeOut) {
					fadeOutBall(view);
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
		};
		AccelerateInterpolator interpolator = new AccelerateInterpolator(0.8f);
		view.animate().translationXBy(xTarget).translationYBy(yTarget).setInterpolator(interpolator).
				setDuration(500).setListener(listener).start();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// No children are laid out here. View.inflate with a parent attaches the animation layout
		// to that parent instead of this group.
		return;
	}

}
