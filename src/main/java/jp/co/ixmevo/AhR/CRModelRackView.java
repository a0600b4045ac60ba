/*
 * Draws the default shelf bitmap from the top-left corner, scaled with a fixed aspect ratio so
 * that it covers the whole view on both axes.
 */
package jp.co.ixmevo.AhR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class CRModelRackView extends View {

	private Bitmap rackImage;

	Paint paint = new Paint();
	Rect srcrc = new Rect();
	Rect dstrc = new Rect();
	
	public CRModelRackView(Context context) {
		super(context);
		setBackgroundColor(Color.GREEN);
		
		rackImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_shelf);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int count = canvas.getSaveCount();
        canvas.save();  

 		// The larger ratio is used so both sides reach the canvas: a 1080x1920 canvas gives
 		// max(0.704, 0.703) = 0.704, so the image is drawn at about 1082x1920.
 		double s = Math.max(canvas.getHeight() / 2726.0, canvas.getWidth() / 1536.0);
 		
		double w = 1536 * s;
 		double h = 2726 * s; 

 		srcrc.set(0, 0, rackImage.getWidth(), rackImage.getHeight());
 		dstrc.set(0, 0, (int)w, (int)h);
		canvas.drawBitmap(rackImage, srcrc, dstrc, paint);


		invalidate(); 
		
		// Restores to the count saved before save, which undoes the save and leaves the canvas as
		// it was given.
		canvas.restoreToCount(count);
        
    }
	
	

}
