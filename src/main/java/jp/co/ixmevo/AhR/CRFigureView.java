/*
 * Displays one figure bitmap as a view that places itself inside a FrameLayout through top-gravity
 * margins, and passes its gestures to a figureViewInterface delegate. Outside moving mode, taps
 * and long presses go to the delegate. In moving mode, onDown records the finger and the current
 * margins, and each onScroll shifts the margins by the finger's movement and reports a pan.
 * Lifting the finger then reports a tap, while a looping wiggle animation runs until the mode is
 * turned off. setSize, directly or through setIcon, must run before setPosition, because only the
 * four-argument setMargin creates the layout params.
 */
package jp.co.ixmevo.AhR;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.Random;

public class CRFigureView extends View implements GestureDetector.OnGestureListener {
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector gestureDetector;
	
	private Rect src;
	private Rect dst;
	private double width, height;
	
	public CRLocalCache.CRFigureInfo info;
	public Bitmap figureImage;
	
	final int normal_color = 0x00000000;
	final int border_color = 0xFF8080F0;
	final int moving_color = 0x00000000;

	private Paint border_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean isMovingMode;
	
	private Context context;
	private figureViewInterface delegate;
	
	/**
	 * Starts with a fresh info record from CRLocalCache and an empty image; nothing is drawn until
	 * setIcon finds a bitmap.
	 */
	public CRFigureView(Context context, figureViewInterface delegate) {
		super(context);
		
		this.info = CRLocalCache.newCRFigureInfo(); 
		
		this.context = context;
		this.delegate = delegate;
		
		this.setBackgroundColor(normal_color);
		
		border_paint.setStyle(Paint.Style.STROKE);
		border_paint.setColor(border_color);
		
		isMovingMode = false;
		gestureDetector = new GestureDetector(context, this);			

		this.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = gestureDetector.onTouchEvent(event);

                // onSingleTapUp reports taps only outside moving mode, so in moving mode the tap
                // is reported here when the finger lifts, after a drag as well as after a tap.
                if (event.getAction() == MotionEvent.ACTION_UP && CRFigureView.this.isMovingMode) {
                    delegate.figureViewTapGesture(CRFigureView.this, event, isMovingMode);
                }
                return result;
                
            }
        });

	}
	
	public void setInfo(int _id, int modelId, int position, int motionId, int motionIndex, int motionNumber,	double pivotX, double pivotY, String bg, String bgm) {
		info._id = _id;
		info.modelId = modelId;
		info.position = position;
		info.motionId = motionId;
		info.motionIndex = motionIndex;
		info.motionNumber = motionNumber;
		info.pivotX = pivotX;
		info.pivotY = pivotY;
		info.bg = bg;
		info.bgm = bgm;
	}

    @SuppressLint("UseValueOf")
	public void setIcon() {
		Boolean[] isDynamic = new Boolean[1];
		Bitmap fi =CRLocalCache.instance().imageOfFigureWithModelId(info.modelId, isDynamic, context);
		if (fi != null) {
			this.figureImage = fi;
			if (!isDynamic[0]) {
				// A non-dynamic image is scaled to the rack's figure height, keeping its aspect
				// ratio: with figureHeight 200 and a 100x400 source, scale is 0.5 and the result
				// is 50x200.
				int figureH = CRModelRackFragment.figureHeight;
				int sw = this.figureImage.getWidth();
				int sh = this.figureImage.getHeight();
				double scale = (double)figureH / sh;
				int w = (int)(sw * scale);
				int h = figureH;
				this.figureImage = Bitmap.createScaledBitmap(fi, w, h, true);
				
				// setSize must come before fitDefualtPivot, which reads the width and height that
				// setSize stores.
				this.setSize(this.figureImage.getWidth(), this.figureImage.getHeight()); 
	
				this.fitDefualtPivot();
			}
			
			this.setSize(this.figureImage.getWidth(), this.figureImage.getHeight());
			
			// src covers the whole bitmap and dst is the view size from setSize, so onDraw
			// stretches the full image over the view.
			src = new Rect(0, 0, this.figureImage.getWidth(), this.figureImage.getHeight());
	
			this.invalidate();
			
		}
	}
	
	public void removeIcon() {
		this.figureImage = null;
	}

	FrameLayout.LayoutParams marginLayout = null;
	
	/**
	 * Replaces the layout params with a new x-by-y FrameLayout.LayoutParams anchored at the top,
	 * and uses the left and top margins as the view's position.
	 */
	public void setMargin(int x, int y, int l, int t) {
		marginLayout = new FrameLayout.LayoutParams(x, y);
		marginLayout.gravity = Gravity.TOP;
		marginLayout.setMargins(l, t, 0, 0);
		if (l == 0) {
			Logger.d("setMargin", "l=" + l + ", t=" + t + ", x=" + this.getX() + ", y=" + this.getY());
		}

		this.setLayoutParams(marginLayout);
	}
	
	/**
	 * Only changes the margins of the params created by the four-argument form, so that form must
	 * have run at least once before this.
	 */
	public void setMargin(int l, int t) {
		marginLayout.setMargins(l, t, 0, 0);
		this.setLayoutParams(marginLayout);
	}

	
	public int getMX() {
		return marginLayout == null ? 0 : marginLayout.leftMargin;
	}
	public int getMY() {
		return marginLayout == null ? 0 : marginLayout.topMargin;
	}
	
	public void setPosition(int x, int y) {
		setMargin(x, y);
	}

	/**
	 * Recreates the params at the new size but keeps the current margins, which getMX and getMY
	 * report as 0 before any params exist.
	 */
	public void setSize(int w, int h) {
		setMargin(w, h, getMX(), getMY());
		
		this.width = w;
		this.height = h;
		dst = new Rect(0, 0, w, h);
	}
	
	/**
	 * Puts the pivot at the horizontal centre, 90% of the way down: a 50x200 view gets pivot (25,
	 * 180).
	 */
	public void fitDefualtPivot() {
		this.info.pivotX = (int)(this.width * 0.5);
		this.info.pivotY = (int)(this.height * 0.9f);
	}

	/**
	 * The background becomes transparent in both branches; only the wiggle animation differs.
	 */
	public void setMovingMode(boolean mode) {
		isMovingMode = mode;
		if (isMovingMode) {
			this.setBackgroundColor(normal_color);	//移動モードのときはまず背景を透明化
			startAnimation();
		} else {
			this.setBackgroundColor(normal_color);
			stopAnimation();
		}
	
	}

	/**
	 * In moving mode these hold the left and top margins being dragged toward; moveWithAnimetion
	 * reuses them as its target.
	 */
	private int currentX;//オフセットの開始座標
	private int currentY;//オフセットの開始座標
	
	public void moveWithAnimetion(Point pt) {
		// Ignored while another animation is attached, so a second call during the 250 ms slide is
		// dropped.
		if (getAnimation() == null) {
			int x = getMX();
			int y = getMY();
			
			this.currentX = pt.x;
			this.currentY = pt.y;
			
			// The deltas run from the current margins to the target: margins (10, 20) and pt (110,
			// 20) slide the view 100 px right and 0 px down.
			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
																  TranslateAnimation.ABSOLUTE, this.currentX-x, 
																  TranslateAnimation.ABSOLUTE, 0,
																  TranslateAnimation.ABSOLUTE, this.currentY-y);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(250);
			// Fill-after holds the view at the shifted position until the listener moves the
			// margins there and removes the animation.
			animation.setFillAfter(true);
			animation.setFillBefore(false);
			animation.setFillEnabled(true);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {}	
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
			       
					setPosition(currentX, currentY);
					setAnimation(null);
			    	invalidate();

				}
			});
			// This is View.startAnimation(Animation), not the private no-argument wiggle starter
			// of the same name.
			startAnimation(animation);
		}
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = canvas.getSaveCount();
		canvas.save();
		
		if (figureImage != null) {
			canvas.drawBitmap(figureImage, src, dst, paint);
		}

		canvas.restoreToCount(count);
	}

    @SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true so the view keeps receiving the rest of each gesture after ACTION_DOWN.
		gestureDetector.onTouchEvent(event);

		return true;
	}

	private int offsetX;
	private int offsetY;
	
	@Override
	public boolean onDown(MotionEvent e) {
		Logger.v("INFO", "onDown");

		if (isMovingMode) {
			currentX = 0;
			currentY = 0;
			// Raw screen coordinates are used because the view moves under the finger during a
			// drag, which would shift any view-relative coordinates.
			offsetX = (int)e.getRawX();		//タッチ開始時の座標を記録
			offsetY = (int)e.getRawY();
			currentX = getMX();
			currentY = getMY();
		
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Logger.v("INFO", "onLongPress");

		if (!isMovingMode) {												//移動モードでないときはハンドラを通知
			delegate.figureViewLongPressGesture(this, e);
		}
		return;
	}
	
	/**
	 * Shifts the drag origin, so the next onScroll places the view x px further along.
	 */
	public void setOffsetMX(int x) {
		currentX = currentX + x;
	}

	private long endEventTime = 0;
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isMovingMode) {
			// endEventTime is updated on every scroll, so this is the time since the previous
			// scroll event, or e2's full event time on the first one.
			long between = e2.getEventTime() - endEventTime;
			
			delegate.figureViewPanGesture(this, e1, e2, distanceX, distanceY, between);

			int x = (int)e2.getRawX();
			int y = (int)e2.getRawY();
			// The finger's step since the last event is subtracted: offsetX 300 and a new x of 310
			// give dlx -10, so currentX grows by 10.
			int dlx = offsetX-x;
			int dly = offsetY-y;

			currentX = currentX - dlx;
			currentY = currentY - dly;

			setPosition(currentX, currentY);
			
			offsetX = x;
			offsetY = y;
		}
		
		endEventTime = e2.getEventTime();
		// Claims the scroll only in moving mode.
		return isMovingMode;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (!isMovingMode) {	//移動モードでないときはハンドラーからの通知のみ		
			delegate.figureViewTapGesture(this, e, isMovingMode);
		}
		
		
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e) { }
	
	private long randomizeInterval(double interval, double variance) {

		// nextInt(1000) gives 0 to 999, so random lies between -1.0 and 0.998.
		double random = ((new Random().nextInt(1000) -500.0) / 500.0);
		// Converts seconds to milliseconds: 0.1 ± 0.025 s gives about 75 to 125 ms for each swing.
		double ret = (interval + variance*random)*1000.0;
		return (long)ret;
	}

	private ObjectAnimator objectAnimator;
	
	final private float kWiggleRotateAngle = 4.5f;
	final private double kWiggleRotateDuration = 0.1f;
	final private double kWiggleRotateDurationVariance =0.025f;
	final private int kWiggleBounceY = 3;

	/**
	 * Rocks the view between -4.5 and +4.5 degrees and bounces it 3 dp down and back, reversing
	 * forever at a randomised speed.
	 */
	private void startAnimation() {
		
		// 左右に傾けながら上下に弾ませる
		PropertyValuesHolder holderRotaion = PropertyValuesHolder.ofFloat("rotation", -kWiggleRotateAngle, kWiggleRotateAngle);
		
		PropertyValuesHolder holderY = PropertyValuesHolder.ofInt("translationY", AhR.dp2px(kWiggleBounceY,context), 0);
		
		objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, holderRotaion, holderY);
		objectAnimator.setDuration(randomizeInterval(kWiggleRotateDuration, kWiggleRotateDurationVariance));
		//アニメーションを何回繰り返すか
		objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		//アニメーションの繰り返し方を設定
		objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		//アニメーションはじめるよ。
		objectAnimator.start();
	}	
	
	private void stopAnimation() {
		
		// Cancelling leaves rotation and translationY wherever the swing stopped; the 0-to-0 run
		// below puts both back to rest.
		if (objectAnimator != null) {
			objectAnimator.cancel();
		}

		PropertyValuesHolder holderRotaion = PropertyValuesHolder.ofFloat("rotation", 0, 0);
		
		PropertyValuesHolder holderY = PropertyValuesHolder.ofInt("translationY", 0, 0);
		
		objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, holderRotaion, holderY);
		objectAnimator.setDuration(randomizeInterval(kWiggleRotateDuration, kWiggleRotateDurationVariance));
		//アニメーションを何回繰り返すか
		objectAnimator.setRepeatCount(0);
		//アニメーションはじめるよ。
		objectAnimator.start();
	}
	
	//コンテンツ利用時のアニメーション
	public void showEffect() {
		//開始アニメーション
		this.startAnimation();
		
		//終了アニメーション
		final Handler handler = new Handler();
		// The Handler was created on the calling thread, so the stop runs there 3 s after the
		// wiggle starts; an interrupted sleep just stops it early.
		new Thread(new Runnable(){
		    public void run() {
		        try{
		            Thread.sleep(3000);
		        }catch(Exception e){
		        }
		        handler.post(new Runnable() {
		            public void run() {
		            	CRFigureView.this.stopAnimation();
		            }
		        });
		    }
		}).start();
	}
	
	public interface figureViewInterface {

		//移動モードでない時にタップイベントを投げる
		public void figureViewTapGesture(CRFigureView view, MotionEvent event, boolean isMovingMode);
		//移動モードでない時にロングタップイベントを投げる
		public void figureViewLongPressGesture(CRFigureView view, MotionEvent event);
		//移動モード時はパンが呼ばれるが、実際にオフセットで対象を動かすのはこのクラスだが、特定の更新処理をハンドラに投げる
		public void figureViewPanGesture(CRFigureView view, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, long between);
	}
	
}
