/*
 * Draws a red ball on a grid and moves it with the device's accelerometer readings. The
 * constructor registers this view as an accelerometer listener and derives pixel and acceleration
 * scales from the screen size. onSensorChanged maps the readings to screen axes for the current
 * display rotation and smooths them into the static tiltX/tiltY. onSizeChanged sets the drawing
 * center, and onDraw draws axes and rings, then the ball, and invalidates itself so drawing
 * repeats until the activity finishes. The owner calls unregisterSensor to stop the sensor
 * updates.
 */
package com.soltenix.android.ballroll.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.util.ScreenUtils;

/**
 * This view draws a ball which moves according to the tilt (angle) of the device and a grid for visual reference.
 */
public class TiltBallView extends View implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;
	private Display display;
	private Activity activity;
	
    /** used to compute coordinates and movement of the tilt ball */
    public static double tiltX;
    public static double tiltY;
    
    private double offsetX;
    private double offsetY;
    
    /**
     * Convert board units into pixels; both axes use the same value so the ball and grid keep
     * their proportions.
     */
    static double pixelScaleX;
    static double pixelScaleY;
    private double accelScaleX;
    private double accelScaleY;
    /** the maximum displacement allowed along the x or y axis */
    private double maxOffset;
    /** the maximum x displacement allowed */
    private double maxOffsetX;
    /** the maximum y displacement allowed */
    private double maxOffsetY;
    
	private RectF ballRect = new RectF();
	private int screenWidth;
    private int screenHeight;
    private double centerX;
    private double centerY;
    private Paint paint;

    /**
     * Weight of each new reading in the low-pass filter: with tiltX at 2.0 and a new rawX of 4.0,
     * tiltX becomes 0.5*4.0 + 0.5*2.0 = 3.0.
     */
    private final double smoothing = 0.5D;
    private double rawX;
    private double rawY;
	

    public TiltBallView(Activity activity) {
        super(activity);
        this.activity = activity;
        display = ((WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        registerSensor();
        initDrawing();
    }
    
	private void registerSensor() {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Stops sensor events for this view; the static tilt values are not reset here.
     */
    public void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    private void initDrawing() {
    	System.gc();
		paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        
        // determine region for movement
        Point point = ScreenUtils.getScreenSize();
        screenWidth = point.x;
        screenHeight = point.y;
        pixelScaleX = Math.min(screenWidth, screenHeight) * 13.157893;//board width
        pixelScaleY =  pixelScaleX;
        // Width and usable height of the screen in board units; the height excludes the navigation
        // bar.
        double maxTiltX = screenWidth / pixelScaleX;
        double maxTiltY = ScreenUtils.subtractNavBarHeight(screenHeight)
        						/ pixelScaleY;
        double ballDiameter = 0.004;
        // Half the available extent minus one ball diameter, measured from the center to the
        // ball's center: for a maxTiltX of 0.1 this gives (0.1 - 0.004) * 0.5 = 0.048.
        maxOffsetX = (maxTiltX - ballDiameter) * 0.5;
        maxOffsetY = (maxTiltY - ballDiameter) * 0.5;
        maxOffset = Math.min(maxOffsetX, maxOffsetY);
        // A reading of 9.81 m/s², which is one Earth gravity, along an axis maps to a displacement
        // of exactly maxOffset.
        accelScaleX = maxOffset / 9.81;
        accelScaleY = maxOffset / 9.81;
	}

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent se) {   
        if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Rotates device axes into screen axes, so at ROTATION_90 the screen x is the negated
            // device y. For any other rotation value, rawX/rawY keep their previous readings.
            switch (display.getRotation()) {
                case Surface.ROTATION_0 :
                    rawX = se.values[0];
                    rawY = se.values[1];
                    break;

                case Surface.ROTATION_90 :
                    rawX = -se.values[1];
                    rawY = se.values[0];
                    break;

                case Surface.ROTATION_180 :
                    rawX = -se.values[0];
                    rawY = -se.values[1];
                    break;

                case Surface.ROTATION_270 :
                    rawX = se.values[1];
                    rawY = -se.values[0];
                    break;
            }

            // smooth the angle
            tiltX = (smoothing * rawX) + (1 - smoothing) * tiltX;
            tiltY = (smoothing * rawY) + (1 - smoothing) * tiltY;
        }
    }
    
    /** 
     * Defines X, Y as 0, 0 at the center of the screen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	// Returning here also ends the invalidate loop below once the activity is finishing.
    	if (activity.isFinishing()) {
			return;
		}
    	try {
    		float centerX = (float)this.centerX;
    		float centerY = (float)this.centerY;
			// black grid
			paint.setColor(Color.BLACK);
			float maxXOffs = centerX + (float)(maxOffsetX * pixelScaleX);
			float minXOffs = centerX - (float)(maxOffsetX * pixelScaleX);
			float maxYOffs = centerY + (float)(maxOffsetY * pixelScaleY);
			float minYOffs = centerY - (float)(maxOffsetY * pixelScaleY);
			// The ring radii are 10 to 40 percent of maxOffset, converted to pixels.
			float circleRadius = (float)(maxOffset * pixelScaleX);
			
			paint.setStyle(Paint.Style.STROKE);
			// x axis
			canvas.drawLine(minXOffs, centerY + 0, maxXOffs, centerY + 0, paint);
			// y axis
			canvas.drawLine(centerX + 0, minYOffs, centerX + 0, maxYOffs, paint);
			// circles
			canvas.drawCircle(centerX, centerY, circleRadius * .1f, paint);
			canvas.drawCircle(centerX, centerY, circleRadius * .2f, paint);
			canvas.drawCircle(centerX, centerY, circleRadius * .3f, paint);
			canvas.drawCircle(centerX, centerY, circleRadius * .4f, paint);
			
	        drawBall(canvas);
	        
	        // Requests the next frame from inside onDraw, so the ball keeps following the tilt
	        // even though sensor events never trigger a redraw themselves.
	        if (!activity.isFinishing()) {
	        	invalidate();
	        }
		} catch (Throwable t) {
		}
    }

	private void drawBall(Canvas canvas) {
        // Subtracting the Levels calibration offsets puts the ball at the center when the reading
        // equals the calibration. The negation makes a positive x reading move the ball left.
        offsetX = -(tiltX - Levels.accelOffsetX) * accelScaleX;
        offsetY = -(tiltY - Levels.accelOffsetY) * accelScaleY;
        // The oval spans half the 0.004 diameter on each side of the offset. Y is subtracted from
        // centerY because canvas y grows downward.
        float left = (float)(centerX + (offsetX - 0.004 * 0.5) * pixelScaleX);
        float top = (float)(centerY - (offsetY + 0.004 * 0.5) * pixelScaleY);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);

        float right = (float)(centerX + (offsetX + 0.004 * 0.5) * pixelScaleX);
        float bottom = (float)(centerY - (offsetY - 0.004 * 0.5) * pixelScaleY);
        ballRect.set(left, top, right, bottom);
        canvas.drawOval(ballRect, paint);
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Until the first size change the center stays at 0,0, so the grid and ball are drawn
        // around the top-left corner.
        centerX = w * 0.5f;
        centerY = h * 0.5f;
    }
}
