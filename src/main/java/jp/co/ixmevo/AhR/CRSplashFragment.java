/*
 * Shows a splash screen and tells `delegate` when the screen may close. After the fragment's view
 * exists, a global-layout listener copies the view size into
 * `CRModelRackFragment.layoutWidth`/`layoutHeight`. It then either finishes at once or posts a
 * task that adds the inner `CRSplashView` once and sizes it. The host calls `canFinish()` to allow
 * closing, and may call `showCampaignImage()` and `setText()` to add an image and a message; both
 * only take effect once the inner view exists. `finish()` waits on a worker thread until the
 * campaign image has been shown long enough, then calls `delegate.finished` through a `Handler`.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class CRSplashFragment extends CRBaseFragment {
    /**
     * Used for both dimensions of the splash view's layout params, so the view's initial size
     * comes from its own measurement.
     */
    final private int WC=WindowManager.LayoutParams.WRAP_CONTENT;
    /**
     * Guards the one-time creation of `CRSplashView` per created view; `onCreateView` resets it so
     * a recreated view gets a new splash view.
     */
    private boolean initImages=false;
    private CRSplashView splashView=null;
    /**
     * Set by `canFinish()` and cleared by `finish()` as soon as the close sequence starts, so the
     * sequence starts once per `canFinish()` call.
     */
    private boolean canFinish=false;
    private String text=null;
    /**
     * Set by `showCampaignImage` even when no image is applied; `onDraw` draws the campaign image
     * only when this is true and an image is present.
     */
    private boolean isShownCampaign=false;
    /**
     * Stays 0 until an image is applied, which makes the elapsed time in `finish()` huge and the
     * wait negative, so no wait happens. If the image was shown at t and `finish()` runs at t+1500
     * ms, the worker sleeps 2500 ms.
     */
    private long startTimeOfCampaign=0L;
    
    public static interface Interface {
        void finished(CRSplashFragment sender);
    };
    /**
     * Must be non-null by the time the close sequence runs, because the posted task calls it
     * directly.
     */
    public Interface delegate;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        Logger.d("CRSplashFragment", "onCreateView");
        // Both flags start false for each new view, so a `canFinish()` or image setup from an
        // earlier view does not carry over.
        this.initImages=false;
        this.canFinish=false;
        return rootView;
    }

	private ViewTreeObserver.OnGlobalLayoutListener listener;
    private ViewTreeObserver viewTreeObserver;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs on every layout pass. The size is copied first so that `finish()`'s width check
		// sees the laid-out width. Image setup is posted rather than run inline, so adding the
		// child view happens after the current pass. The layout pass that addition triggers reruns
		// this listener, but `initImages` stops a second add.
		listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Logger.d("OnGlobalLayoutListener", "1="+getView());
				if(getView()!=null) {
				CRModelRackFragment.layoutWidth = getView().getWidth();
				CRModelRackFragment.layoutHeight = getView().getHeight();
				// When the close sequence starts here, no image setup is posted for this pass.
				if(finish()==false) {
					Logger.d("onGlobalLayout", "layoutWidth=" + CRModelRackFragment.layoutWidth);
					Runnable renderer = new Runnable() {
						@Override
						public void run() {
							if(initImages==false) {
								initImages=true;
								initImages();
							}
							layoutImages();
						}
					};
					Handler handler = new Handler();
					handler.post(renderer);
				}
				}
			}
		};
		// `getView()` is non-null here because `onCreateView` always returns the inflated view.
		viewTreeObserver = getView().getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(listener);
	}
	
	
	@Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference makes later `setText`, `showCampaignImage` and `layoutImages`
        // calls skip the view.
        this.splashView=null;
    }
    
    /**
     * Returns true only when the finish callback was started. With canFinish unset or width 0,
     * nothing happens. Each canFinish() call finishes once, whatever layout passes follow.
     */
    public boolean finish() {
        boolean result=false;
        if(this.canFinish && 0<CRModelRackFragment.layoutWidth) {
        	this.canFinish=false;
        	final Handler handler = new Handler();
        	Runnable renderer = new Runnable() {
        		@Override
        		public void run() {
        			// keep the campaign image on screen for at least 4 seconds; the wait runs on
        			// its own thread so the screen goes on drawing
        			long interval = 4000L - (System.currentTimeMillis() - startTimeOfCampaign);
        			if( 0 < interval) {
        				try {
        					Thread.sleep(interval);
        				}
        				catch( InterruptedException e) {
        					e.printStackTrace();
        				}
        			}
        			// Hands the callback back through the `Handler` created on the thread that
        			// called `finish()`, so the delegate does not run on the sleeping worker
        			// thread.
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
        					delegate.finished(CRSplashFragment.this);
        				}
        			});
        		}
        	};
        	// Redraws before the wait so the latest text or campaign image is on screen while the
        	// worker sleeps.
        	if(getView()!=null && splashView!=null) {
        		splashView.invalidate();
        	}
        	new Thread(renderer).start();

        	result=true;
        }
        return result;
    }
    /**
     * Sets the flag and tries at once. If the layout width is still 0, the next layout pass
     * finishes through the listener instead.
     */
    public void canFinish() {
        this.canFinish=true;
        this.finish();
    }

    public void initImages() {
        if(getView()!=null) {
            FrameLayout layout = (FrameLayout)getView().findViewById(R.id.splashLayout);
            // A sample size of 2 makes `BitmapFactory` decode each resource at half its width and
            // height.
            splashView = new CRSplashView(getActivity().getApplicationContext(),2);
            layout.addView(splashView, this.createParam(WC, WC));
        }
    }
    public void layoutImages() {
        if(splashView!=null) {
            FrameLayout layout = (FrameLayout)this.getView().findViewById(R.id.splashLayout);
            // `setSize` decodes the resource bitmaps and recomputes every rectangle, so this work
            // is repeated on each posted layout pass.
            splashView.setSize(layout.getWidth(), layout.getHeight());
            splashView.invalidate();
        }
    }
    
    /**
     * The message is stored only while the splash view exists; otherwise the call is ignored.
     * Passing null removes the message box from later draws.
     */
    public void setText(String text) {
        if(splashView!=null) {
            if(text!=null) {
                Logger.d("setText", text);
            }
            this.text=text;
            splashView.invalidate();
        }
    }
    
	public void showCampaignImage(Bitmap image) {
		isShownCampaign = true;
		if (splashView != null && image != null) {
			splashView.setCampaignImage(image);
			splashView.invalidate();
			// The timer starts only when an image is actually applied, so the minimum display time
			// in `finish()` counts from this moment.
			startTimeOfCampaign = System.currentTimeMillis();
		}
	}

    private ViewGroup.LayoutParams createParam(int l, int h) {
        return new ViewGroup.LayoutParams(l,h);
    }
    public class CRSplashView extends View {
        private Context context;
        private Bitmap bgImage;
    	private Bitmap logoImage;
    	private Bitmap charaImage;
    	private Bitmap advImage;
        private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private Rect bgSrc=null;
        private Rect bgDst=null;
    	private Rect logoSrc=null;
    	private Rect logoDst=null;
    	private Rect charaSrc=null;
    	private Rect charaDst=null;
		private Rect advSrc=null;
		private Rect advDst=null;
        private int width=0;
        private int height=0;
        private int inSampleSize;

        public CRSplashView(Context context,int sampleSize) {
            super(context);
            this.context=context;
            this.inSampleSize=sampleSize;
        }
        
		/**
		 * Scales the image to fit inside the view while keeping its aspect ratio, centres it
		 * horizontally and aligns it to the bottom. For a 1080x1920 view and a 1000x1000 image the
		 * ratio is min(1.92, 1.08) = 1.08, giving 1080x1080 at offset (0, 840). It needs `setSize`
		 * to have run; with width and height still 0 the destination is empty.
		 */
		public void setCampaignImage(Bitmap image) {
			this.advImage = image;
			
			double advRatioToFit = Math.min((double) this.height / advImage.getHeight(), (double) this.width / advImage.getWidth());
			this.advSrc = new Rect(0, 0, advImage.getWidth(), advImage.getHeight());
			
			int _width = (int) (advImage.getWidth() * advRatioToFit);
	        int _height = (int) (advImage.getHeight() * advRatioToFit);
	        int _offsetX = (int) ((this.width - _width) * 0.5);
	        int _offsetY = this.height - _height;
	        this.advDst = new Rect(_offsetX, _offsetY, _offsetX + _width, _offsetY + _height);
	        
		}
        
        public void setSize(int width,int height) {
            this.width=width;
            this.height=height;
            Resources r = this.getResources();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = false;
            opt.inSampleSize=this.inSampleSize;
            bgImage = BitmapFactory.decodeResource(r, R.drawable.spbg, opt);
            logoImage = BitmapFactory.decodeResource(r, R.drawable.logo, opt);
            charaImage = BitmapFactory.decodeResource(r, R.drawable.yukimiku, opt);
            // A cover scale: the larger of the two ratios. It is applied only to the logo, keeping
            // the logo in proportion to the screen.
            double bgRatio = Math.max((double) height / bgImage.getHeight(), (double) width / bgImage.getWidth());
            // The background is stretched into a height-by-height square at the top-left, whatever
            // the bitmap's own shape.
            int _width = height;
            int _height = height;
            int _offsetX = 0;
            int _offsetY = 0;
            
            this.bgSrc = new Rect(0, 0, bgImage.getWidth(), bgImage.getHeight());
            this.bgDst = new Rect(_offsetX, _offsetY, _offsetX + _width, _offsetY + _height);
            
            this.logoSrc = new Rect(0, 0, logoImage.getWidth(), logoImage.getHeight());
            _width = (int) (logoImage.getWidth() * bgRatio);
            _height = (int) (logoImage.getHeight() * bgRatio);
            // The logo is centred horizontally and placed at the top edge.
            _offsetX = (int) ((width - _width) * 0.5);
            _offsetY = 0;
            this.logoDst = new Rect(_offsetX, _offsetY, _offsetX + _width, _offsetY + _height);

            this.charaSrc = new Rect(0, 0, charaImage.getWidth(), charaImage.getHeight());
            _width = height;
            _height = height;
            _offsetX = 0;
            _offsetY = 0;
            this.charaDst = new Rect(_offsetX, _offsetY, _offsetX + _width, _offsetY + _height);
            
            text_paint.setTextSize( AhR.dp2px(MESSAGE_FONT_SIZE, this.context));
            text_paint.setColor( Color.BLACK);
            text_paint.setTextAlign( Paint.Align.CENTER);
            text_bg_paint.setColor( Color.argb(187, 255, 255, 255));
            // The message box is sized from a fixed sample string, not the actual text. It spans
            // 1.4 times that width around the centre, and vertically from 0.7 line heights above
            // to 0.3 below the baseline, which sits 220 px below the view centre.
            float _w = text_paint.measureText("◯◯◯◯◯◯◯◯◯◯◯");
            int _h = (int)(AhR.dp2px(MESSAGE_FONT_SIZE, context)*1.8);
            logDst = new Rect(
            		(int)((width / 2) - (_w * 0.7)), 
    				(height / 2) - (int)(_h * 0.7) + 220, 
    				(int)((width / 2) + (_w * 0.7)), 
    				(height / 2) + (int)(_h * 0.3) + 220);
        }

        private Paint text_paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint text_bg_paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private Rect logDst=null;
		private static final int MESSAGE_FONT_SIZE = 12;
        
        /**
         * Layers are drawn in order, with later ones on top: background, character, logo, campaign
         * image, then the message box and its text.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.getSaveCount();
            canvas.save();
                
            if(this.bgImage!=null) {
                canvas.drawBitmap(this.bgImage, this.bgSrc, this.bgDst, this.paint);
            }
            if(this.charaImage!=null) {
                canvas.drawBitmap(this.charaImage, this.charaSrc, this.charaDst, this.paint);
            }
            if(this.logoImage!=null) {
                canvas.drawBitmap(this.logoImage, this.logoSrc, this.logoDst, this.paint);
            }
            if(this.advImage!=null && isShownCampaign) {
            	canvas.drawBitmap(this.advImage, this.advSrc, this.advDst, this.paint);
            }
            if(text!=null) {
                canvas.drawRect(this.logDst, this.text_bg_paint);
                // The baseline matches the 220 px offset used when building `logDst`, so the text
                // sits inside its box.
                canvas.drawText(text,width/2,(height/2)+220, this.text_paint);
            }
            canvas.restoreToCount(save);
        }
    }
}
