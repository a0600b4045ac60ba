/*
 * Shows one shelf as a tile: its thumbnail, or a bundled default image, with a "RACK n" label on
 * top. The tile sits in a FrameLayout, and its top and left margins set where it is. Touches pass
 * through a GestureDetector. In moving mode, drags move the margins by the raw finger delta and
 * are reported as pans, and lifting the finger reports a tap. Outside moving mode, single taps and
 * long presses go to the delegate. setSize, or the four-argument setMargin, must run before the
 * two-argument setMargin or setPosition, because those reuse marginLayout, and setSize is the only
 * place the bitmap's destination rect is built.
 */
package jp.co.ixmevo.AhR;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.Random;

public class CRShelfView extends View implements GestureDetector.OnGestureListener {

	/**
	 * Callbacks to the owner for pans, taps and long presses. The tap callback carries the mode
	 * that was active so the owner can tell a drop from a selection.
	 */
	public interface shelfViewInterface {
		public void shelfViewPanGesture(CRShelfView shelf, MotionEvent e1,
				MotionEvent e2, float distanceX, float distanceY, long duration);

		public void shelfViewTapGesture(CRShelfView shelf, MotionEvent e,boolean isMoveMode);

		void shelfViewLongPressGesture(CRShelfView shelf, MotionEvent e);

	}

	private shelfViewInterface delegate;
	private Context context;

	/**
	 * _id is the key used to look up the thumbnail, a negative shelfId forces the default image,
	 * and position is the number shown in the label.
	 */
	public CRLocalCache.CRShelfInfo info = CRLocalCache.newCRShelfInfo();

	public Bitmap shelfImage;
	private Rect src;
	private Rect dst;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint border_paint;
	private Paint text_paint;
	/**
	 * ARGB values; the two background colours use alpha 0x80, so they are half transparent.
	 */
	final int normal_color = 0x80000000;
	final int border_color = 0xFF8080F0;
	final int moving_color = 0x804080FF;
	/**
	 * Stays null until a four-argument setMargin; getMX and getMY return 0 until then.
	 */
	FrameLayout.LayoutParams marginLayout = null;

	private GestureDetector gestureDetector;
	private boolean isMovingMode;

	private int currentX;
	private int currentY;
	private int offsetX;
	private int offsetY;
	private ObjectAnimator objectAnimator;

	/*
	 * Constructor
	 */
	public CRShelfView(Context context, shelfViewInterface delegate) {
		super(context);
		this.context = context;
		this.delegate = delegate;
		border_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setBackgroundColor(normal_color);
		border_paint.setStyle(Paint.Style.STROKE);
		border_paint.setColor(border_color);
		text_paint.setTextSize(35);
		text_paint.setColor(Color.WHITE);
		text_paint.setTextAlign(Paint.Align.CENTER);

		// The view starts in moving mode, but its background keeps normal_color because
		// setMovingMode is not called here.
		isMovingMode = true;

		gestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the detector first. On ACTION_UP in moving mode, the tap is
				// reported here, because onSingleTapUp only reports taps outside moving mode.
				boolean b = gestureDetector.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (isMovingMode == true) {
						delegate.shelfViewTapGesture(CRShelfView.this, event,
								isMovingMode);
					}
				}
				return b;
			}
		});
	}

	public void setInfo(int _id, int shelfId, int position) {
		this.info._id = _id;
		this.info.shelfId = shelfId;
		this.info.position = position;
	}

	@SuppressLint("UseValueOf")
	public void setIcon(boolean reload) {
		// Loads only when there is no image yet or a reload is asked for. A negative shelfId or a
		// missing thumbnail both fall back to the default image.
		if (this.shelfImage == null || reload == true) {
			if (this.info.shelfId >= 0) {
				Bitmap thumbnail = CRLocalCache.instance()
						.thumbnailOfShelfWithId(this.info._id, context);
				if (thumbnail != null) {
					this.shelfImage = thumbnail;
					src = new Rect(0, 0, this.shelfImage.getWidth(),
							this.shelfImage.getHeight());
					invalidate();
				} else {
					setDefaultIcon();
				}
			} else {
				setDefaultIcon();
			}
		}
	}

	// fall back to the bundled shelf image
	private void setDefaultIcon() {
		Resources res = getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// A sample size of 4 decodes a quarter of the width and height; a 400x400 resource becomes
		// 100x100. src uses the decoded size, so the whole bitmap is still drawn.
		options.inSampleSize = 4;
		this.shelfImage = BitmapFactory.decodeResource(res,
				R.drawable.default_shelf, options);
		if (this.shelfImage != null) {
			src = new Rect(0, 0, this.shelfImage.getWidth(),
					this.shelfImage.getHeight());
			invalidate();
		}
	}

	public void setIcon() {
		setIcon(false);
	}

	public void removeIcon() {
		// Does not redraw; the next setIcon() reloads because shelfImage is null.
		this.shelfImage = null;
	}

	public void setMargin(int w, int h, int x, int y) {
		marginLayout = new FrameLayout.LayoutParams(w, h);
		marginLayout.gravity = Gravity.TOP;
		marginLayout.setMargins(x, y, 0, 0);
		setLayoutParams(marginLayout);
	}

	public void setMargin(int x, int y) {
		// Needs marginLayout from an earlier four-argument setMargin.
		marginLayout.setMargins(x, y, 0, 0);
		setLayoutParams(marginLayout);
	}

	public void setPosition(int x, int y) {
		this.setMargin(x, y);
	}

	public int getMX() {
		return marginLayout == null ? 0 : marginLayout.leftMargin;
	}

	public int getMY() {
		return marginLayout == null ? 0 : marginLayout.topMargin;
	}

	public void setSize(int w, int h) {
		// Keeps the current position while resizing. dst matches the view size, so the bitmap is
		// scaled to fill it.
		this.setMargin(w, h, getMX(), getMY());
		dst = new Rect(0, 0, w, h);
	}

	public void setMovingMode(boolean enable) {
		isMovingMode = enable;
		if(isMovingMode){
			setBackgroundColor(moving_color);	
		}
		else{
			setBackgroundColor(normal_color);
		}
	}

	public void moveWithAnimetion(Point p) {
		// Ignored while an animation is still attached. From margins (100,50) to p=(300,50), the
		// view slides by dx=200, dy=0 over 250 ms. On end, the margins are set to (300,50) and the
		// animation is removed, so the fill-after offset of 200 is not added on top of the new
		// margins.
		if (this.getAnimation() == null) {
			int prev_x = getMX();
			int prev_y = getMY();
			this.currentX = p.x;
			this.currentY = p.y;
			TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
					this.currentX - prev_x, TranslateAnimation.ABSOLUTE, 0,
					TranslateAnimation.ABSOLUTE, this.currentY - prev_y);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setDuration(250);
			anim.setFillAfter(true);
			anim.setFillBefore(false);
			anim.setFillEnabled(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation anim) {
				};

				public void onAnimationRepeat(Animation anim) {
				};

				public void onAnimationEnd(Animation anim) {
					setPosition(CRShelfView.this.currentX,
							CRShelfView.this.currentY);
					setAnimation(null);
					CRShelfView.this.invalidate();
				}
			});
			this.startAnimation(anim);
		}
	}

	/*
	 * Animation start
	 */
	private final float kWiggleRotateAngle = 2.7f;
	/**
	 * These are seconds; randomizeInterval turns them into milliseconds.
	 */
	private final double kWiggleRotateDuration = 0.1f;
	private final double kWiggleRotateDurationVariance = 0.025f;
	private final int kWiggleBounceY = 3;

	// generate random
	private long randomizeInterval(double interval, double variance) {
		Random rand = new Random();
		// nextInt(1000) gives 0..999, so random spans -1.0..0.998. For 0.1 ± 0.025, that is 75 to
		// about 124 ms.
		double random = (rand.nextInt(1000) - 500.0) / 500.0; // -1.0-1.0
		return (long) ((interval + variance * random) * 1000);
	}

	// start wiggle animation
	public void startAnimation() {
		// Rotation swings between -2.7 and 2.7 degrees while translationY runs from 3 dp down to
		// 0. REVERSE with INFINITE repeats it back and forth, and each call draws its own
		// duration, so several tiles wiggle out of step.
		PropertyValuesHolder holderRotaion = PropertyValuesHolder.ofFloat(
				"rotation", -kWiggleRotateAngle, kWiggleRotateAngle);
		PropertyValuesHolder holderY = PropertyValuesHolder.ofInt(
				"translationY", AhR.dp2px(kWiggleBounceY, context), 0);
		objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
				holderRotaion, holderY);
		objectAnimator.setDuration(randomizeInterval(kWiggleRotateDuration,
				kWiggleRotateDurationVariance));
		objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
		objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
		objectAnimator.start();
	}
	
	// stop wiggle animation
	private void stopAnimation() {
	}
	
	/*
	 * Animation end
	 */

	/*
	 * Mask onTouch listener
	 */
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Save and restoreToCount leave the canvas as it was handed in.
		int count = canvas.getSaveCount();
		canvas.save();
		if (this.shelfImage != null) {
			canvas.drawBitmap(this.shelfImage, src, dst, paint);
		}
		// The label is drawn even without an image. CENTER alignment centres it horizontally, and
		// y is the baseline, so the text sits slightly above the middle.
		canvas.drawText("RACK " + this.info.position, canvas.getWidth() / 2,
				canvas.getHeight() / 2, text_paint);
		canvas.restoreToCount(count);
	}

	/*
	 * Event ---------------
	 */
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	public boolean onDown(MotionEvent e) {
		// Stores the raw screen position and the current margins as the base for onScroll.
		// Returning true lets the touch listener claim the gesture, so later events keep arriving.
		if (this.isMovingMode) {
			currentY = 0;
			currentX = 0;
			offsetX = (int) e.getRawX();
			offsetY = (int) e.getRawY();
			currentX = getMX();
			currentY = getMY();
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
		// Long presses are reported only outside moving mode.
		if (this.isMovingMode == false) {
			delegate.shelfViewLongPressGesture(this, e);
		}
	}

	public void setOffsetMX(int x) {
		// Shifts the stored x without moving the view; the next onScroll applies it.
		this.currentX += x;
	}

	private long endEventTime = 0;

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		if (this.isMovingMode) {
			// endEventTime persists between gestures and starts at 0. The first scroll of a
			// gesture therefore reports the gap since the previous gesture's last scroll, or the
			// whole event time at the very start.
			long ellapse = e2.getEventTime() - this.endEventTime;
			delegate.shelfViewPanGesture(this, e1, e2, distanceX, distanceY,
					ellapse);

			int lx = (int) e2.getRawX();
			int ly = (int) e2.getRawY();
			// Raw screen coordinates are used because the view moves under the finger. With
			// offsetX 500 and the finger at 520, lsx is -20 and currentX grows by 20.
			int lsx = offsetX - lx;
			int lsy = offsetY - ly;
			this.currentX -= lsx;
			this.currentY -= lsy;

			this.setPosition(currentX, currentY);
			offsetX = lx;
			offsetY = ly;
		}
		this.endEventTime = e2.getEventTime();
		// Claims the scroll only in moving mode.
		return this.isMovingMode;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		// In moving mode, the touch listener reports taps on ACTION_UP instead.
		if (this.isMovingMode == false) {
			delegate.shelfViewTapGesture(this, e,isMovingMode);
		}
		return true;
	}
}
