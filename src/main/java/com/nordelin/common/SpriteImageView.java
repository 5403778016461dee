/*
 * Plays a horizontal sprite sheet, with the bitmap split into frameCount frames of equal width. A
 * background thread steps the source rectangle across the frames once per interval and requests
 * redraws. onDraw copies the current frame using the configured alpha. setSpriteSheetConfig must
 * come before setImageBitmap, because init divides by frameCount. show and hide start and stop the
 * thread.
 */
package com.nordelin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SpriteImageView extends View {

	Bitmap spriteSheet = null;
	Rect src = new Rect();
	Rect dst = new Rect();
	int frameWidth;
	int frameHeight;
	int frameCount;
	/**
	 * This is applied as the Paint alpha, from 0 to 255.
	 */
	int alpha;
	int interval;
	volatile boolean go;
	int x, y;
	volatile SpriteThread spriteThread;
	
	
	public SpriteImageView(Context context) {
		super(context);
	}

	public SpriteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public void setSpriteSheetConfig(int frameCount, int interval, int alpha) {
		this.frameCount = frameCount;
		this.interval = interval;
		this.alpha = alpha;
	}
	
	public void setImageBitmap(Bitmap bm) {
		this.spriteSheet = bm; 
		init();
		postInvalidate();
	}
		
	private void init() {
		// For example, a 500 px sheet with 4 frames gives 125 px frames. Any leftover pixels from
		// the division are never shown.
		frameWidth = spriteSheet.getWidth() / frameCount;
		frameHeight = spriteSheet.getHeight();
		
		src.left = 0;
		src.right = frameWidth;
		src.top = 0;
		src.bottom = frameHeight;
		
		dst.left = 0;
		dst.right = frameWidth;
		dst.top = 0;
		dst.bottom = frameHeight;
	}
	
	public void hide() {
		stopAnimation();
		setVisibility(View.INVISIBLE);
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
		startAnimation();
	}
	
	public void startAnimation() {
		// The go flag keeps a second thread from starting while one is active.
		if (!go) {
			go = true;
			spriteThread = new SpriteThread();
			spriteThread.start();
		}
	}
	
	public void stopAnimation() {	
		go = false;
		// Clearing the reference makes the running thread's identity check fail, so it stops.
		spriteThread = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (spriteSheet != null) {
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			// The lock is shared with SpriteThread, so a draw never sees half-updated rectangles.
			synchronized (src) {
				canvas.drawBitmap(spriteSheet, src, dst, paint);
			}
		}
	}	

	public class SpriteThread extends Thread {

		int screenWidth, screenHeight;

		@Override
		public void run() {

			screenWidth = getWidth();
			screenHeight = getHeight();

			// A stopped thread ends after its pass even when startAnimation runs again before.
			while (go && spriteThread == this) {
				for (int i = 0; i < frameCount; i++) {
					// Shifts the source window one frame right per tick, e.g. frame 2 of 125 px
					// spans 250 to 375. The draw reads both rectangles under the same lock.
					synchronized (src) {
						src.left = frameWidth * i;
						src.right = src.left + frameWidth;

						// Each frame is drawn at its own size, at horizontal offset x and aligned
						// to the top.
						dst.left = x;
						dst.top = 0;
						dst.right = dst.left + frameWidth;
						dst.bottom = frameHeight;
					}
					
					postInvalidate();
					
					try {
						// interval is the delay per frame, in milliseconds.
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
