/*
 * Pages horizontally by moving a FrameLayout that is pageSize screen widths wide, with a left
 * margin of -width × page. A fling faster than 300 px/s moves one page, and movePage(index,
 * withAnimation) does explicit jumps. flingLayoutPageWillMove is called before each move, and
 * flingLayoutPageDidMoved after it, either right away or when the 250 ms slide ends. page starts
 * at -1, meaning no page has been shown yet, and setPageSize expects the layout params to be in
 * place already.
 */
package jp.co.ixmevo.AhR;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class CRFlingLayout extends FrameLayout {
	/**
	 * -1 until the first successful movePage.
	 */
	private int page = -1;
	private int pageSize = 1;
	
	private int width;
	private GestureDetector gestureDetector;

	private Interface delegate;
	private int oldPage;
	
	public CRFlingLayout(Context context, Interface delegate) {
		super(context);
		
		this.delegate = delegate;

		width = CRModelRackFragment.layoutWidth;
		this.gestureDetector = new GestureDetector(context , new GestureDetector.OnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				
				// A negative velocity means the finger moved left, which shows the next page; a
				// positive one shows the previous page. Speeds within ±300 px/s change nothing.
				if (velocityX < -300) {
					movePage(true);
				}
				if (300 < velocityX) {
					movePage(false);
				}

				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {			
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
		});

	}

	/**
	 * After this, touches are still consumed but ignored, and the end of an animation skips the
	 * delegate.
	 */
	public void detachDelegate() {
		this.gestureDetector = null;
		this.delegate = null;
	}
	
	public boolean movePage(int index, boolean withAnimation) {
		boolean canMove = true;
		// Indexes outside 0..pageSize-1, or equal to the current page, return false with no
		// callbacks.
		if ((0 <= index && index < this.pageSize) && index != page) {
			// Moving to a higher index slides the content left by one width: from page 1 to page 2
			// with width 720 it slides -720, then the margin becomes -1440.
			final boolean isL = page < index;	//入力されたパラメータと現在のページを比べて左に移動するフラグ
			// The first move has no page to leave, so it reports the target as both.
			final int from = page < 0 ? index : page;
			oldPage = from;
			page = index;
			
			delegate.flingLayoutPageWillMove(this, from, page);
			
			if (withAnimation) {

				int endX = 0;
				// The slide always covers one width; for a jump of several pages, the final margin
				// set when the animation ends makes up the rest.
				if (isL) { endX = -width; } else if (!isL) { endX = width; }
				TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0,
																	  TranslateAnimation.ABSOLUTE, endX, 
																	  TranslateAnimation.ABSOLUTE, 0,
																	  TranslateAnimation.ABSOLUTE, 0);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.setDuration(250);
				animation.setFillAfter(true);
				animation.setFillBefore(false);
				animation.setFillEnabled(true);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {	
					
					}
	
					@Override
					public void onAnimationRepeat(Animation arg0) {
						
					}
	
					@Override
					public void onAnimationEnd(Animation arg0) {
						// The slide's offset is replaced by the real margin for the new page, and
						// the animation is removed so fill-after does not shift it twice.
						final int x = -width * CRFlingLayout.this.page;
						setMargin(x, 0);
						
						
						CRFlingLayout.this.setAnimation(null);
				    	CRFlingLayout.this.invalidate();
				    	
				    	
				    	if (delegate != null) {
				    		delegate.flingLayoutPageDidMoved(CRFlingLayout.this, page, oldPage);
				    	}
				    	
						
					}
				});
				startAnimation(animation);				
				
			} else {

				final int x = -width * page;
				setMargin(x, 0);
				
				
				setAnimation(null);
		    	invalidate();
		    	
		    	
		    	delegate.flingLayoutPageDidMoved(CRFlingLayout.this, page, oldPage);
				
			}
		} else {
			canMove = false;
		}
		return canMove;
	}
	
	public boolean movePage(boolean isL) {
		// With no page shown yet, the move counts from page 0, so the first forward fling goes to
		// page 1.
		final int from = page < 0 ? 0 : page;
		int current = from;
		if (isL && (current < (pageSize-1))) {
			++current;
		} else
		if (!isL && (0 < current)) {
			--current;
		} else {
			return false;
		}
		return movePage(current, true);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}
		
		// Always true, so the layout receives the full gesture even though the listener's onDown
		// returns false.
		return true;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		
		ViewGroup.MarginLayoutParams marginLayout = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
		Logger.d("setPageSize", "width="+marginLayout.width+", pageSize="+this.pageSize);
		// Width is one layout width per page: 720 × 3 gives 2160.
		marginLayout.width = (CRModelRackFragment.layoutWidth * this.pageSize);
		setLayoutParams(marginLayout);
		
		
	}

	public int currentPage() {
		return page;
	}

	public int pageSize() {
		return pageSize;
	}
	
	/**
	 * Reuses the current params, which must be MarginLayoutParams; the right and bottom margins
	 * are reset to 0.
	 */
	private void setMargin(int l, int t) {
		ViewGroup.MarginLayoutParams marginLayout = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
		marginLayout.setMargins(l, t, 0, 0);
		setLayoutParams(marginLayout);
		
		Logger.d("setMargin", "left="+marginLayout.leftMargin+
							", top="+marginLayout.topMargin+
							", right="+marginLayout.rightMargin+
							", bottom="+marginLayout.bottomMargin);

	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	public interface Interface {
		public void flingLayoutPageWillMove(CRFlingLayout view, int from, int to);
		public void flingLayoutPageDidMoved(CRFlingLayout view, int newer, int older);
		
	}

}
