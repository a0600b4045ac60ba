/*
 * Wraps `android.util.Log` so that each call is dropped unless `isDebug` is true. `isDebug` is
 * false and is never assigned in this class, so all output stays off. One-argument methods log
 * under the fixed tag "AhR"; two-argument methods take a tag, and a null tag or message is skipped
 * rather than passed to `Log`.
 */
package jp.co.ixmevo.AhR;

import android.os.Debug;
import android.util.Log;

public class Logger {
	private static boolean isDebug			=	false;
	private static final String TAG			=	"AhR";
	
	public static final void d(String msg){
		if(isDebug && msg != null)
			Log.d(TAG, msg);
	}
	public static final void d(String tag,String msg){
		if(isDebug && msg != null && tag != null)
			Log.d(tag, msg);
	}

	public static final void e(String msg){
		if(isDebug && msg != null)
			Log.e(TAG, msg);
	}
	public static final void e(String tag,String msg){
		if(isDebug && msg != null && tag != null)
			Log.e(tag, msg);
	}

	public static final void i(String msg){
		if(isDebug && msg != null)
			Log.i(TAG, msg);
	}
	public static final void i(String tag,String msg){
		if(isDebug && msg != null && tag != null)
			Log.i(tag, msg);
	}

	public static final void v(String msg){
		if(isDebug && msg != null)
			Log.v(TAG, msg);
	}
	public static final void v(String tag,String msg){
		if(isDebug && msg != null && tag != null)
			Log.v(tag, msg);
	}

	public static final void w(String msg){
		if(isDebug && msg != null)
			Log.w(TAG, msg);
	}
	public static final void w(String tag,String msg){
		if(isDebug && msg != null && tag != null)
			Log.w(tag, msg);
	}
	public static final void heap(){
		heap(TAG);
	}
	/**
	 * Reports native heap free, allocated and total sizes in KB at verbose level; integer division
	 * truncates, so 5,243,000 bytes shows as 5120kb.
	 */
	public static final void heap(String tag){
		if(isDebug ){
			StringBuilder sb		=	new StringBuilder();
			sb.append("heap : ").append("Free=").append(Long.toString(Debug.getNativeHeapFreeSize() / 1024));
			sb.append("kb, ").append("Allocated=").append(Long.toString(Debug.getNativeHeapAllocatedSize() / 1024));
			sb.append("kb, ").append("Size=").append(Long.toString(Debug.getNativeHeapSize() / 1024)).append("kb");
			
			String msg			=	sb.toString();
			sb.setLength(0);
			
			if(msg != null && tag != null)
				Log.v(tag, msg);
		}
	}
}
