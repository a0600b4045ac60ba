/*
 * Runs a 3D figure viewer. A render loop on the UI thread drives native rendering on a
 * SurfaceView. Background AsyncTasks load models, motions, backgrounds and saved asset sets, and a
 * MediaPlayer plays background audio that the seek bar and play controls keep in step with the
 * animation. A loader waits for a rendered frame and sets reqPause, so the render Runnable stops
 * and unregisters the UI thread; the loader then registers its own thread, loads, and
 * onPostExecute registers the UI thread again and restarts rendering. An optional AR mode walks
 * the Vuforia (QCAR) setup through the states of updateARStatus, using two tasks that hold
 * mShutdownLock while they work, and destroyAR waits on that same lock. On back, the activity
 * either returns the edited asset set and a thumbnail as its result or tears the scene down.
 */
package jp.co.ixmevo.AhR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Besides being the viewer screen, the class receives accelerometer events registered in onResume
 * and forwards them to the native side.
 */
public class FigureViewActivity extends Activity implements SensorEventListener {

	/**
	 * Set to the newest instance at the end of onCreate and never cleared. musicTimePosition,
	 * animationTimeOffset, toggleUIHidden and getARStatus dereference it without a null check, so
	 * onCreate must have run before they are called; only the static syncPlayState tests it for
	 * null.
	 */
	static FigureViewActivity singleton;
	

	// motion 
	public MediaPlayer mediaPlayer = null;
	

	/**
	 * One shared loading dialog. It is created in onCreate when an asset set arrives, or in
	 * readyBindedAssetSet while downloads run, and loadAssetSet's task takes it over and dismisses
	 * it if it is still showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Comes from EXTRA_LAUNCH_MODE. Mode 0 shows the tutorial and returns a thumbnail on back.
	 * Mode 1 reacts to detected AR markers. Mode 2 opens the motion list after an asset set
	 * without audio loads, and again as a preview from the menu.
	 */
	private int launchMode = 0;
    /**
     * Read by other code only through the static animationTimeOffset.
     */
    public int timeOffset = 0;
    /**
     * Set true on the UI thread the first time a new marker tag is handled.
     */
    boolean hasBeenDetected = false;

    public static final String EXTRA_LAUNCH_MODE    = "launch_mode";
    public static final String EXTRA_TIME_POSITION  = "time_position";
    public static final String EXTRA_ARMARKER       = "armarker";
    public static final String EXTRA_ARMODE         = "armode";
    public static final String EXTRA_ASSETSET		= "assetset";
    public static final String EXTRA_ASSETSETNAME	= "assetsetname";
    public static final String EXTRA_ICON			= "icon";
    public static final String EXTRA_PIVOT			= "pivot";
    
    
    /**
     * Overwritten with the files directory in onCreate and by a "parentpath" extra in loadAsset.
     */
    private String initialDir = Environment.getExternalStorageDirectory().getPath();
	private static final int REQUEST_FILESELECT = 0;
	/**
	 * Static, so it outlives one instance. onCreate clears it when extras are present, and every
	 * call to the static syncPlayState sets it. In launch modes other than 0, that switches the
	 * back press from plain teardown to returning a result with a thumbnail.
	 */
	private static boolean isUnlockedModel = false;
	static {
		// Loads both native libraries while the class initializes, before any native method
		// declared below can be reached; a missing library makes class loading fail.
		System.loadLibrary("Vuforia");
		System.loadLibrary("AhR");
	}
	/**
	 * Lower-case extensions compared with getExtension output: loadAsset sends the first set to
	 * the native model loader and the second to the MediaPlayer. Each anonymous HashSet subclass
	 * fills itself in an instance initializer.
	 */
	public static final Set<String> supportedAssetExtSet, supportedAudioFileExtSet;
	static {supportedAssetExtSet = new HashSet<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("pmd");
			add("pmx");
			add("vmd");
			add("vpd");
			add("jpg");
			add("jpeg");
		}
	};}

	static {supportedAudioFileExtSet = new HashSet<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("mp3");
			add("ogg");
			add("wav");
		}
	};}


	private AssetSet assetSet = new AssetSet();
	/**
	 * Polled by the render Runnable. Once the native window exists, the next frame clears it and
	 * starts loadAssetSet, so an asset set handed in before the surface exists waits for the
	 * window.
	 */
	private boolean recievedAssetSet = false;
	
	/**
	 * Returns a Surface.ROTATION_* constant, which the surface callbacks pass to
	 * setDisplayOrientation whenever the surface is created or changes.
	 */
	public int getRotation() {
		return ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
	/**
	 * Monotonic clock in nanoseconds, useful only for measuring intervals, not wall time.
	 */
	public static long getNanoTime() {
		return System.nanoTime();
	}
	/**
	 * Decodes the bytes as Shift_JIS into a String and then encodes that as UTF-8. It returns null
	 * only if the runtime lacks one of the charsets; bytes that are invalid in Shift_JIS become
	 * replacement characters, not an exception.
	 */
	public static byte[] fromSJIS(byte[] src) {
		byte[] bs = null;
		try {
			bs = new String(src, "Shift_JIS").getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return bs;
	}
	/**
	 * UTF-16LE takes two bytes per code unit, low byte first, so bytes 0x41 0x00 become "A" and
	 * then the single UTF-8 byte 0x41. An odd trailing byte decodes to a replacement character.
	 */
	public static byte[] fromUTF16LE(byte[] src) {
		byte[] bs = null;
		try {
			bs = new String(src, "UTF-16LE").getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return bs;
	}
	/**
	 * Characters Shift_JIS cannot represent are written as the charset's replacement byte instead
	 * of failing; null is returned only when the charset is unavailable.
	 */
	public static byte[] toSJIS(String src) {
		byte[] bs = null;
		try {
			bs = src.getBytes("Shift_JIS");
		} catch (UnsupportedEncodingException e) {
		}
		return bs;
	}
	/**
	 * Round-trip test. Invalid UTF-8 decodes to U+FFFD, which re-encodes to different bytes. For
	 * example, a lone 0x80 turns into three bytes, so the arrays differ and the result is false.
	 * Plain ASCII and an empty array give true.
	 */
	public static boolean isUTF8(byte[] src) {
		boolean result = false;
		try {
			byte[] tmp = new String(src, "UTF8").getBytes("UTF8");
			result = Arrays.equals(tmp, src);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	/**
	 * Reports the audio position in seconds, e.g. 83250 ms gives 83.25. It returns
	 * -Double.MAX_VALUE when there is no player or the player reports a duration of zero or less.
	 */
	public static double musicTimePosition() {
		return singleton.mediaPlayer != null && singleton.mediaPlayer.getDuration() > 0 ?
				singleton.mediaPlayer.getCurrentPosition() / 1000.0  : -Double.MAX_VALUE;
	}
	public static int animationTimeOffset() { return singleton.timeOffset; }
	/**
	 * "Model.PMX" gives "pmx", "a.tar.gz" gives "gz", and a name with no dot gives "", which
	 * matches neither extension set.
	 */
	public static String getExtension(String name) {
		int i = name.lastIndexOf(".");
		return i == -1 ? "" : name.substring(i + 1).toLowerCase(Locale.getDefault());
	}

	/**
	 * "/x/y/motion.vmd" gives "motion.vmd", a name without a slash comes back unchanged, and a
	 * trailing slash gives "".
	 */
	public static String getLastPathComponent(String name) {
		int i = name.lastIndexOf("/");
		return i != -1 ? name.substring(i + 1) : name;
	}
	public AssetSet getCurrentAssetSet() {
		return assetSet;
	}
	/**
	 * Allow-list for the ObjectInputStream in loadAsset. It strips the leading '[' of array
	 * descriptors and the L...; wrapper, then accepts this package, java.lang and java.util. For
	 * example, "[Ljava.lang.String;" reduces to java.lang.String and passes, while "[[F" passes as
	 * a primitive array.
	 */
	private static boolean isAssetSetClass(String name) {
		String n = name;
		boolean array = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		// The package prefix keeps its trailing dot, so nested classes of this package match too,
		// but a package that merely shares the same leading text does not.
		String pkg = FigureViewActivity.class.getName();
		pkg = pkg.substring(0, pkg.lastIndexOf('.') + 1);
		return n.startsWith(pkg) || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}
	/**
	 * Reuses one MediaPlayer through reset() and prepares asynchronously, so the listener fires
	 * later on a callback. Any exception here releases the player and sets mediaPlayer to null;
	 * callers test mediaPlayer == null straight after the call to spot a synchronous failure. An
	 * asynchronous preparation error does not pass through this catch.
	 */
	public void loadAudio(File file, MediaPlayer.OnPreparedListener listener) {

		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				mediaPlayer.reset();
			}
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.setOnPreparedListener(listener);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace ();
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	public void musicOff() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	/**
	 * Shows either the action bar together with the seek bar, or the HUD play button alone, never
	 * both. The final invalidateOptionsMenu makes onCreateOptionsMenu run again, and that clears
	 * the menu while the bar is hidden.
	 */
	static void toggleUIHidden() {
		Logger.i("AhR", "toggleUIHidden " + singleton.getActionBar().isShowing());

		if (singleton.getActionBar().isShowing()) {
			singleton.getActionBar().hide();
			ImageButton playHUDButton = (ImageButton) singleton.findViewById(R.id.playHUDButton);
			playHUDButton.setVisibility(View.VISIBLE);

			SeekBar motionSeekBar = (SeekBar) singleton.findViewById(R.id.motionSeekBar);
			motionSeekBar.setVisibility(View.INVISIBLE);
		} else {
			singleton.getActionBar().show();
			ImageButton playHUDButton = (ImageButton) singleton.findViewById(R.id.playHUDButton);
			playHUDButton.setVisibility(View.INVISIBLE);

			SeekBar motionSeekBar = (SeekBar) singleton.findViewById(R.id.motionSeekBar);
			motionSeekBar.setVisibility(View.VISIBLE);
		}

		// mode change
		singleton.invalidateOptionsMenu();
	}

	/**
	 * Returns the AR state without taking mShutdownLock, so a caller may see a value that is
	 * changing.
	 */
	static int getARStatus() {
		return singleton.mArStatus;
	}

	/**
	 * Static bridge to the current instance.
	 */
	public static void _onDetectedArMarker(String tag) {
		singleton.onDetectedArMarker(tag);
	}
	/**
	 * Acts only in launch mode 1. currentArTag drops repeats of the tag last seen, so a marker
	 * that stays in view triggers the work once. The work is posted to the UI handler, so cache
	 * lookups and loading run on the UI thread whatever thread reports the tag.
	 */
	private void onDetectedArMarker(final String tag) {
		// tag
		if (launchMode == 1 &&
				tag != null && !tag.equals(currentArTag)) {
			currentArTag = tag;
			handler.post(new Runnable() {
				@Override
				public void run() {
					hasBeenDetected = true;
					CRLocalCache cachdb = CRLocalCache.instance();
					CRLocalCache.CRContentCategory assetSetContentInfo = cachdb.assetIdWithTag(tag, CRContentListLoader.SHOP_CATEGORY_ASSET_SET);
					String assetSetName = assetSetContentInfo != null ? cachdb.filenameWithAssetId(assetSetContentInfo.AssetId) : null;
					// No asset-set entry exists for this tag: the tag itself serves as the name,
					// and readyBindedAssetSet starts a download or load unless that name is
					// already current.
					if (assetSetName == null) {

						if (!tag.equalsIgnoreCase(currentAssetSetName)) {
							currentAssetSetName = tag;
							readyBindedAssetSet(tag);
						}
						
					} else {
						if (!assetSetName.equalsIgnoreCase(currentAssetSetName)) {
							// The tag became current earlier, through the branch above, before the
							// entry existed. Only the name is switched to the file name and
							// nothing reloads; any other change reloads the set.
							if (tag.equalsIgnoreCase(currentAssetSetName)) {
								currentAssetSetName = assetSetName;
							} else {
								currentAssetSetName = assetSetName;
								readyBindedAssetSet(tag);	
							}
						}
					}
				}
			});
		}
	}
	
	// motion
	void updateSeekBar() {

		// seekbar
		SeekBar seekBar = (SeekBar) findViewById(R.id.motionSeekBar);
		// Progress is kept in milliseconds. With audio it follows the player, e.g. a 215000 ms
		// duration sets max 215000. Otherwise it follows the animation, so 12.5 s from
		// maximumAnimationLength gives max 12500.
		if (assetSet.hasMotion()) {
    		seekBar.setEnabled(true);
    		if (mediaPlayer != null && mediaPlayer.getDuration() > 0) {
    			// audio mode
    			seekBar.setMax(mediaPlayer.getDuration());
    			seekBar.setProgress(mediaPlayer.getCurrentPosition());
    		} else {
    			// animation mode
        		seekBar.setMax((int) (maximumAnimationLength() * 1000.f));
        		seekBar.setProgress((int) (tell() * 1000.f));
    		}
    	} else {
    		// With no motion, the bar is parked at 0 of 1000 and disabled so the user cannot seek.
    		seekBar.setMax(1000);
    		seekBar.setProgress(0);
    		seekBar.setEnabled(false);
    	}
	}
    /**
     * Paths of tracker data for LoadTrackerTask. Being a Set, duplicates collapse; entries ending
     * in .zip are extracted first, and the rest are passed to loadTrackerData as they are.
     */
    private Set<String> markerPaths;
    
  
    /**
     * Compared case-insensitively in onDetectedArMarker to decide whether a detected tag needs a
     * reload.
     */
    String currentAssetSetName;
    
	/**
	 * Starts the background load of assetSet, using the render-pause handshake described at the
	 * renderer.
	 */
	private void loadAssetSet() {
	    AsyncTask<Void, Void, Boolean> loadTask = new AsyncTask<Void, Void, Boolean>() {

			ProgressDialog myPd_ring = null;

			@Override
	        protected void onPreExecute()
	        {
				// Reuses the dialog that onCreate or readyBindedAssetSet already showed, so only
				// one dialog is on screen and this task dismisses it.
				if (progressDialog != null && progressDialog.isShowing()) {
					myPd_ring = progressDialog;
				} else {
					myPd_ring = new ProgressDialog(FigureViewActivity.this);
					myPd_ring.setMessage(getResources().getString(R.string.DialogMessage_Loading));
					myPd_ring.setCancelable(false);
					myPd_ring.show();
				}
				// Cleared here so the worker waits for a frame drawn after this point, which
				// guarantees the native window exists.
				rendered = false;
	        }
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
				while (true) {
					boolean isRendered;
					synchronized (mRenderLock) {
						isRendered = rendered;
					}
					if (isRendered) {
						int arState;
						synchronized (mShutdownLock) {
							arState = mArStatus;
						}
						// While AR is starting, waits until the state passes INITED, i.e. the
						// camera is stopped or running. Reads take mShutdownLock because the AR
						// tasks and destroyAR change the state.
						if (arState > ARSTATUS_UNINITED) {
							while (true) {
								synchronized (mShutdownLock) {
									if (mArStatus > ARSTATUS_INITED) {
										break;
									}
								}												
								Thread.sleep(100);
							}
						}
						// The render Runnable sees reqPause, unregisters the UI thread, clears the
						// flag and stops reposting itself. The poll below waits for that, so the
						// native side is never used by two threads at once.
						synchronized (mRenderLock) {
							reqPause = true;
						}
						while (true) {
							synchronized (mRenderLock) {
								if (!reqPause) {
									break;
								}
							}
							Thread.sleep(100);
						}
						// Only after the UI thread has let go does this worker register itself and
						// load.
						registerThread();
						assetSet.load();
						break;
					}
					Thread.sleep(100);
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after an exception too, so the worker thread never stays registered.
				unregisterThread();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Hands native access back to the UI thread and restarts the render loop that the
				// pause stopped.
				registerThread();
				handler.post(renderer);
				if (assetSet.bgm != null && !assetSet.bgm.isEmpty()) {
					loadAudio(new File(assetSet.bgm), new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							Logger.i("FigureViewActivity", "OnPreparedListener.onPrepared");
				      		// The start position is in seconds, so 1.5 seeks to 1500 ms.
				      		mp.seekTo(Math.round(assetSet.startTimePosition*1000));
							// When the animation is paused, the player is started and then paused
							// by a posted message, leaving it prepared at the start position but
							// silent.
							if (isPlaying()) {
								mp.start();
							} else {
								mp.start();
								handler.post(new Runnable() {
									@Override
									public void run() {
										mp.pause();
									}
								});
								
							}
				      		myPd_ring.dismiss();
						}
					});
				      		
					// loadAudio could not even begin preparing, so no prepared callback will
					// dismiss the dialog.
					if (mediaPlayer == null) {
						myPd_ring.dismiss();
					}
				} else {
					myPd_ring.dismiss();
					// In preview mode an asset set without audio opens the motion list straight
					// away.
					if (2 == launchMode) {
						openMotionList ( true );
					}
				}	
			}
	    };
	    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}
	/**
	 * Runs all render steps and posted UI work on the main thread.
	 */
	protected Handler handler = new Handler();
	protected SurfaceView surfaceView;
	protected Surface targetSurface;
	protected Runnable renderer;
	/**
	 * True between native window creation and termWindow; the render Runnable and InitVuforiaTask
	 * read it under mRenderLock.
	 */
	private boolean wndCreate = false;
	/**
	 * Set after each drawn frame; loaders clear it and wait for it to become true again.
	 */
	private boolean rendered = false;
	/**
	 * Set by a loader thread and cleared by the render Runnable once the loop has stopped.
	 */
	private boolean reqPause = false;
	/**
	 * Guards wndCreate, rendered and reqPause between the UI thread and loader threads.
	 */
	private Object mRenderLock = new Object();
	protected SensorManager sensorMgr;
    
    /**
     * True when the activity was started in AR mode. The picture, AR and camera menu items are
     * then disabled, so the user cannot leave AR.
     */
    private boolean fixedAR = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// --------------------------
		// layout
		// --------------------------
		setContentView(R.layout.figureview_main);

		// The files directory replaces the external storage path set by the field initializer.
		initialDir = getFilesDir().getPath();
		// Back by any path that sets no result reports cancellation.
		setResult(RESULT_CANCELED);

		// --------------------------
		// mode and initial resource
		// --------------------------
        markerPaths = new HashSet<String>();
		// Without extras, launch mode stays 0, no asset set or marker paths are set up, and AR is
		// neither created nor destroyed.
		Bundle extras = getIntent().getExtras();
		if (extras!=null) {

			launchMode = extras.getInt(EXTRA_LAUNCH_MODE, 0);
			isUnlockedModel = false;

			AssetSet assetSet = (AssetSet)extras.getSerializable(EXTRA_ASSETSET);
			if (assetSet != null) {
				// The time extra is in milliseconds, so 1500 becomes 1.5f seconds.
				assetSet.startTimePosition = extras.getInt(EXTRA_TIME_POSITION, 0)/1000.0f;
				this.assetSet = assetSet;
				recievedAssetSet = true;
				// The dialog is shown before the surface exists; loadAssetSet's task takes it over
				// once the render loop starts the load.
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.DialogMessage_Loading));
				progressDialog.setCancelable(false);
				progressDialog.show();	
				String assetSetName = extras.getString(EXTRA_ASSETSETNAME);
				if (assetSetName != null) {
					currentAssetSetName = assetSetName;
				}
			}
			// A named marker restricts tracking to that one downloaded marker. Otherwise the
			// bundled AhR.xml is used, plus the launch-install marker and every downloaded marker
			// tagged "default".
			String markerName = extras.getString(EXTRA_ARMARKER);
			if (markerName != null) {
				CRLocalCache cachdb = CRLocalCache.instance();
				CRLocalCache.CRContentCategory dic = cachdb.assetIdWithName( markerName, CRContentListLoader.SHOP_CATEGORY_ARMARKER );
				if (dic != null) {
					if (cachdb.isDownloadedWithAssetId( dic.AssetId )) {
						markerPaths.add( getFilesDir().getPath() + "/" + cachdb.filenameWithAssetId( dic.AssetId ) );
					}
				}
			} else {
				markerPaths.add("AhR.xml");
				CRLocalCache cachdb = CRLocalCache.instance();
				if ( AhR.serverSetting.TAG_LAUNCH_INSTALL != null ) {
					CRLocalCache.CRContentCategory dic = cachdb.assetIdWithTag ( AhR.serverSetting.TAG_LAUNCH_INSTALL, CRContentListLoader.SHOP_CATEGORY_ARMARKER );
					if (dic != null) {
						if ( cachdb.isDownloadedWithAssetId( dic.AssetId ) ) {
							markerPaths.add( getFilesDir().getPath() + "/" + cachdb.filenameWithAssetId( dic.AssetId ) );
						}
					}					
				}
				List<CRLocalCache.CRContentCategory> markers = cachdb.assetIdsWithTag( "default", CRContentListLoader.SHOP_CATEGORY_ARMARKER );
				if (markers!=null) {
					for (CRLocalCache.CRContentCategory marker : markers) {
						if (cachdb.isDownloadedWithAssetId(marker.AssetId)) {
							markerPaths.add(getFilesDir().getPath() + "/" + cachdb.filenameWithAssetId(marker.AssetId));
						}
					}
				}
				// SD CardのAR Markerをサポートする場合ここに追加。
			}

			// The play-on-marker setting follows AR mode, and the SDK is only created or destroyed
			// when its state differs from what the mode needs.
			if (extras.getBoolean(EXTRA_ARMODE)) {
				setIsToPlayWhenFoundARMaker(true);
				fixedAR = true;
				if (!QCAR.isInitialized() )
				{
					createAR();
				}
			} else {
				fixedAR = false;
				setIsToPlayWhenFoundARMaker(false);
				if (QCAR.isInitialized())
				{
					destroyAR();
				}
			}
		}

		// The action bar starts visible, so the HUD button starts hidden, matching
		// toggleUIHidden's rule.
		ImageButton playHUDButton = (ImageButton) findViewById(R.id.playHUDButton);
		playHUDButton.setVisibility(View.INVISIBLE);

		// --------------------------
		// 3d rendoring surface
		// --------------------------

    	surfaceView = (SurfaceView) findViewById(R.id.ogreSurfaceView);
    	// One pass per message. The first pass after a surface exists creates the native window
    	// and resources. Later passes start pending asset loads, refresh the seek bar, draw, and
    	// set rendered. The Runnable reposts itself, which forms the loop, unless reqPause asks it
    	// to stop.
    	renderer = new Runnable() {
            @Override
            public void run() {
        		synchronized (mRenderLock) { 
        			if (!wndCreate && targetSurface != null) {
        				Logger.i("FigureViewActivity", "initWindow");
        				initWindow(getResources().getAssets(), targetSurface);
        				initResource();
        				wndCreate = true;
        				
                    	// Shadows are enabled only when the native side reports qualified().
                    	if (qualified()) {
                            setDropShadow(true);
                            setSelfShadow(true);
        				}
        				
        				
        			} else if (wndCreate) {
        				
        				if (recievedAssetSet) {
        					recievedAssetSet = false;
        					loadAssetSet();
        				}
        				updateSeekBar();
        				renderOneFrame();
        				rendered = true;
        			}
        			// On pause it also removes any copies of itself still queued, so the loop
        			// stops completely until onPostExecute posts it again.
        			if (reqPause) {
        				unregisterThread();
        				reqPause = false;
        				handler.removeCallbacks(this);
        			} else {
        				handler.post(this);
        			}
        		}
            }};
    	SurfaceHolder holder = surfaceView.getHolder();
    	// Surface lifecycle. Creation starts rendering; destruction ends the native window and
    	// clears wndCreate, so the next surface makes the Runnable create the window again.
    	holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (holder.getSurface() != null && holder.getSurface().isValid()) {
					targetSurface = holder.getSurface();
					handler.post(renderer);
					setDisplayOrientation(getRotation());
				}
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {

				setDisplayOrientation(getRotation());
			}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// termWindow runs only if a window was made, so a surface destroyed before the
				// first frame skips it.
				if (wndCreate) {
					wndCreate = false;
					targetSurface = null;
					termWindow();
				}
			}
		});
		

		// --------------------------
		// motion seekbar
		// --------------------------
		SeekBar motionSeekBar = (SeekBar) findViewById(R.id.motionSeekBar);
		// lastseek belongs to this listener instance and limits audio seeks while dragging.
		motionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {		
	        long lastseek = System.currentTimeMillis();
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When the drag ends, the audio jumps to the final position if it drifted more
				// than 500 ms from it.
				if (mediaPlayer != null && Math.abs(mediaPlayer.getCurrentPosition() - seekBar.getProgress()) > 500) {
					mediaPlayer.seekTo(seekBar.getProgress());
				}
			}		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Animation seeks take seconds, so progress 2500 becomes seek(2.5f); the audio
					// is seeked in milliseconds below.
					seek(progress / 1000.f);
					// throttle audio seeks while dragging
					if (mediaPlayer != null && System.currentTimeMillis() - lastseek > 500) {
						lastseek = System.currentTimeMillis();
						mediaPlayer.seekTo(progress);
					}
				}
			}
		});

    	// --------------------------------------------------
    	//   sensorMgr
    	// --------------------------------------------------	
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Assigned last, so static helpers see this instance only after its views and handlers
        // exist.
        singleton = this;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Shuts the AR SDK down when any setup step has started.
		if (mArStatus != ARSTATUS_UNINITED) {
			destroyAR();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the render loop; onResume posts it again.
		handler.removeCallbacks(renderer);		
    	sensorMgr.unregisterListener(this);

        QCAR.onPause();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		// --------------------------
		// チュートリアル
		// --------------------------
		if (0 == launchMode) {
			// Only in launch mode 0; the tutorial itself appears once per install.
			showTutorialDialog();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Restarts the render loop stopped in onPause.
		handler.post(renderer);	
		// acc
        List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Uses the first accelerometer, if any, at UI rate; onPause unregisters it.
        if (sensors.size() > 0) {
        	Sensor s =  sensors.get(0);
        	sensorMgr.registerListener(this,  s, SensorManager.SENSOR_DELAY_UI);
        }

        // Keeps the AR SDK's camera in step with the activity lifecycle.
        QCAR.onResume();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go to the native side, whose boolean says whether the event was consumed.
		return handleMotionEvent(event);
	}

	// --------------------------------------------------
	//   acc
	// --------------------------------------------------		
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        	// values[0..2] are the accelerations along the device x, y and z axes in m/s².
        	updateAccelerometer(event.values[0], event.values[1], event.values[2]);
        }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the bar is hidden, the menu is emptied and mOptionsMenu cleared, so onClickHUDPlay
		// skips updating the play icon.
		if (singleton.getActionBar().isShowing()) { // hiddenのときは表示しない
			mOptionsMenu = menu;
			getMenuInflater().inflate(R.menu.figureview_main, menu);

            if ( fixedAR ) {
                menu.findItem( R.id.MenuOpenPictureDialog ).setEnabled( false );
                menu.findItem( R.id.MenuAR ).setEnabled( false );
                menu.findItem( R.id.MenuCamera ).setEnabled( false );
            }
		}
		else {
			mOptionsMenu = null;
			menu.clear();
		}
		return true;
	}

	public void syncPlayState(MenuItem item) {
			
    	// Drives both the menu item and the HUD button from the native play state, and starts or
    	// pauses the player so audio follows the animation.
    	if (item != null) {
    		if (isPlaying()) {
    			// Looks the icon up among the platform's own drawables ("android" package), not
    			// the app's resources.
    			item.setIcon( getResources().getIdentifier("ic_media_pause", "drawable", "android") );
    			ImageButton playHUDButton = (ImageButton) findViewById(R.id.playHUDButton);
    			playHUDButton.setImageResource(getResources().getIdentifier("ic_media_pause", "drawable", "android"));
    			if (mediaPlayer != null) {
   					mediaPlayer.start();
				}


    		} else {
    			item.setIcon( getResources().getIdentifier("ic_media_play", "drawable", "android") );
    			ImageButton playHUDButton = (ImageButton) findViewById(R.id.playHUDButton);
    			playHUDButton.setImageResource(getResources().getIdentifier("ic_media_play", "drawable", "android"));
    			if (mediaPlayer != null) {
   					mediaPlayer.pause();
				}

    		}
    	}
    }
	
    /**
     * Static entry used after playback changes elsewhere. It also sets isUnlockedModel, and does
     * nothing else while no menu has been prepared.
     */
    public static void syncPlayState() {
    	isUnlockedModel = true;
    	if (singleton != null && singleton.currentMenu != null) {
    		singleton.syncPlayState(singleton.currentMenu.findItem(R.id.MenuPlay));	
    	}
    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Kept so the static syncPlayState can find the play item later.
		currentMenu = menu;
    	syncPlayState(menu.findItem( R.id.MenuPlay));
		return super.onPrepareOptionsMenu(menu);

	}
    Menu currentMenu;
   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Rewinds the animation and, if loaded, the audio, to zero.
		case R.id.MenuRewind :
			rewind();
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(0);
			}
			break;
		case R.id.MenuPlay :
			// Toggles the native playback first, so syncPlayState reads the new state.
			togglePlay();
	    	syncPlayState(item);
			break;
		case R.id.MenuOpenMotionDialog :
			openMotionList(  2 == launchMode);        
       		break;
		case R.id.MenuOpenPictureDialog : {
			CRBGListFragment fragment = new CRBGListFragment();
			Bundle args = new Bundle();
			args.putBoolean("from 3dview", true);
			fragment.setArguments(args);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(R.id.figureViewRelativeLayout, fragment);
				
			ft.addToBackStack ( null );
			ft.commit();	
			break;
		}
		case R.id.MenuOpenMusicDialog : {
			CRAudioListFragment fragment = new CRAudioListFragment();
			Bundle args = new Bundle();
			args.putBoolean("from 3dview", true);
			fragment.setArguments(args);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(R.id.figureViewRelativeLayout, fragment);
				
			ft.addToBackStack ( null );
			ft.commit();	
		}	
			break;
		case R.id.MenuAR :
			// Switching from Camera to AR, or the reverse, only changes the camera mode and keeps
			// the SDK running. Any other sequence toggles the SDK on or off. For example, Camera
			// then AR keeps AR on, while pressing AR twice creates and then destroys it.
			if ( lastMenuItemId == R.id.MenuCamera )
			{
				setCameraMode( false ); 
			}
			else {
				setCameraMode( false );
				if (!QCAR.isInitialized() )
				{
					createAR();
				}
				else {
					destroyAR();
				}
			}

			break;
		case R.id.MenuCamera :
			if ( lastMenuItemId == R.id.MenuAR )
			{
				setCameraMode( true ); 
			}
			else {
				setCameraMode( true );
				if (!QCAR.isInitialized() )
				{
					createAR();
				}
				else {
					destroyAR();
				}
			}
			break;
		default:
			break;
			
		}
		// Recorded for every item, so an item in between breaks the pairing: Camera, Play, then AR
		// toggles the SDK.
		lastMenuItemId = item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reads "file" (a serialized File), "sjis" and optional "parentpath" from the extras. The
	 * file's extension picks one of three paths: a saved asset set, a model, motion, pose or image
	 * for the native loader, or an audio file.
	 */
	public void loadAsset(Bundle extras) {
		if (extras != null) {
			if (extras.containsKey("parentpath")) {
				initialDir = extras.getString("parentpath");
			}
			final File file = (File) extras.getSerializable("file");
			final boolean sjis = extras.getBoolean("sjis");
			Log.i("AhR", "sjis is " + (sjis ? "T" : "F"));
			final String ext = getExtension (file.getName());
			if (ext.equals("assetset")) {
				try {
					// resolveClass rejects any class outside isAssetSetClass before it is loaded,
					// so the file can build only allowed types.
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if (!isAssetSetClass(desc.getName())) {
								throw new InvalidClassException(desc.getName(), "unexpected class in asset set");
							}
							return super.resolveClass(desc);
						}
					};
					// A stream that holds a different allowed type fails the cast and is caught
					// below, leaving the previous asset set unchanged.
					assetSet = (AssetSet) ois.readObject();
					ois.close();
					loadAssetSet ();
				} catch (ClassNotFoundException | IOException | ClassCastException e) {
					e.printStackTrace();
				}
			} else if (supportedAssetExtSet.contains(ext)) {
			    AsyncTask<Void, Void, Boolean> loadTask = new AsyncTask<Void, Void, Boolean>() {
    
					ProgressDialog myPd_ring = null;

					@Override
			        protected void onPreExecute()
			        {
						myPd_ring = new ProgressDialog(FigureViewActivity.this);
						myPd_ring.setMessage(getResources().getString(R.string.DialogMessage_Loading));
						myPd_ring.setCancelable(false);
						myPd_ring.show();
						
						rendered = false;
			        }
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
						while (true) {
							boolean isRendered;
							synchronized (mRenderLock) {
								isRendered = rendered;
							}
							if (isRendered) {
								// Waits until AR is either off or has its camera running.
								while (mArStatus > ARSTATUS_UNINITED && mArStatus != ARSTATUS_CAMERA_RUNNING) {
									Thread.sleep(0);
								}
								// Same pause handshake as in loadAssetSet.
								synchronized (mRenderLock) {
									reqPause = true;
								}
								while (true) {
									synchronized (mRenderLock) {
										if (!reqPause) {
											break;
										}
									}
									Thread.sleep(0);
								}
								registerThread();
    							// The native load comes before the Java-side bookkeeping, so an
    							// exception in native loading leaves assetSet without the new
    							// entry.
    							loadAsset(file, sjis);
    							
    							// extra
    							if (ext.equals("pmd") || ext.equals("pmx")) {
    								AssetSet.Model model = new AssetSet.Model();
    								model.path = file.getAbsolutePath();	
    								model.sjis = sjis;
    								assetSet.models.add(model);

    								idlePhysics();
    							} else if (ext.equals("vmd") || ext.equals("vpd")) {
    								// A motion or pose replaces the motions of the most recently
    								// added model. With no model loaded, lastElement throws and
    								// the catch below swallows it.
    								AssetSet.Model model = assetSet.models.lastElement();

    								AssetSet.Asset motion = new AssetSet.Asset();
    								motion.path = file.getAbsolutePath();
    								motion.sjis = sjis;
    								model.motions.clear();
    								model.motions.add(motion);
    								
    								// Tries cached physics for this model and motion pair; without
    								// a cached result, physics is run idle with the animation.
    								applyPhysicCache(new File(model.path), file, sjis);
    								if (!applyingCachedPhysicsResult ()) {
    									idlePhysicsWithAnimation();
    								}
    							} else {
    								// The remaining supported extensions are jpg and jpeg, which
    								// become the background.
    								assetSet.bg = file.getAbsolutePath();

    							}
								break;
							}
							Thread.sleep(0);
						}
						} catch (Exception e) {
							e.printStackTrace();
						}
						unregisterThread();						
						return true;
					}
					@Override
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						
      					myPd_ring.dismiss();	
						registerThread();
						handler.post(renderer);
						// Only a vmd starts playback automatically, and syncPlayState then updates
						// the icons.
						if(ext.equals("vmd") && !isPlaying()) {
							togglePlay();
				    		syncPlayState();
						}
					}
			    };
			    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			} else if (supportedAudioFileExtSet.contains(ext)) {
				// Audio needs no render pause; the dialog closes on prepare, on error or on
				// immediate failure.
				final ProgressDialog myPd_ring = new ProgressDialog(FigureViewActivity.this);
				myPd_ring.setMessage(getResources().getString(R.string.DialogMessage_Loading));
				myPd_ring.setCancelable(false);
				myPd_ring.show();
				loadAudio(file, new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						if (isPlaying()) {
							mp.start();
						}
	  					myPd_ring.dismiss();	
						// bgm is stored only once preparation succeeds, so a file that fails to
						// prepare is never saved into the asset set.
						assetSet.bgm = file.getAbsolutePath();
					}
				});
				// A file the player cannot open or prepare closes the dialog too.
				if (mediaPlayer == null) {
					myPd_ring.dismiss();
				} else {
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							myPd_ring.dismiss();
							return false;
						}
					});
				}
			}
		}
	}
	/**
	 * Posted so the native call runs on the UI thread between frames.
	 */
	public void clearBackground() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				assetSet.bg = null;
				backdropOff();
			}
		});
	}
	/**
	 * Clears only the first model's motions, stops audio and playback, and resets the seek bar to
	 * its disabled state.
	 */
	public void clearMotion() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (assetSet.models != null &&
				    assetSet.models.size() > 0) {
					assetSet.models.get(0).motions.clear();
				}
				musicOff();
				unapplyMotion();
				if (isPlaying()) {
					togglePlay();
				}

	    		syncPlayState();
	    		
	        	updateSeekBar();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the file-select request is handled, and only when the picker returned OK.
		if (requestCode == REQUEST_FILESELECT) {
			if (RESULT_OK == resultCode)
				loadAsset(intent.getExtras());
		}
	}

	public void onClickShutter(View view) {
      	try {
	  		// The frame buffer is read at the surface's current size as ARGB pixels.
	  		final Bitmap bmp = Bitmap.createBitmap(readFrameBuffer(), surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
			File outputFile = File.createTempFile("capture", "jpg", getCacheDir());
			FileOutputStream os = new FileOutputStream(outputFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.close();

			DialogFragment imageSaveDialog = new DialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						final CharSequence[] items = { getResources().getString(R.string.DialogMenu_SaveToLocal), getResources().getString(R.string.DialogMenu_Share)
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								default:
									break;
								case 0 : // save to local
									try {
			    						// Saves under DCIM/AhR, named from the current time.
			    						// Because hh is the 12-hour clock, two captures twelve
			    						// hours apart can collide, and the loop below adds "(1)",
			    						// "(2)" and so on until a free name is found.
			    						File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/AhR");
			    						root.mkdirs();
							    		File file = new File(root, new SimpleDateFormat("yyyyMMdd_hhmmss",
							    				Locale.getDefault()).format(new Date()) + ".jpg");
	        							int i = 1;
	        							while (file.exists()) {
							    		file = new File(root, new SimpleDateFormat("yyyyMMdd_hhmmss",
							    				Locale.getDefault()).format(new Date()) + "(" + (i++) + ").jpg");
	        							}
							    		FileOutputStream os = new FileOutputStream(file);
							    		bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
										os.close();
																				
										Toast.makeText(FigureViewActivity.this, getResources().getString(R.string.ToastMessage_Saved) + file.getPath(), Toast.LENGTH_SHORT).show();
										// Asks the media scanner to index the new file so it shows
										// in galleries.
										MediaScannerConnection.scanFile(FigureViewActivity.this,
												new String[] { file.getPath()
												},
												new String[] { "image/jpeg"
												},
												null
												); 
									} catch (ActivityNotFoundException ex) {
										Toast.makeText(FigureViewActivity.this, "Client not found.", Toast.LENGTH_LONG).show();
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 1 : // Share
									try {

										// The image is written to the cache and then inserted into
										// MediaStore, whose returned URI string becomes the shared
										// stream.
										File tmpFile = File.createTempFile("capture", ".jpg", FigureViewActivity.this.getCacheDir());
										FileOutputStream os = new FileOutputStream(tmpFile);
										bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
										os.close();
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("image/jpeg"); 
										intent.putExtra(Intent.EXTRA_TEXT, "#MikuAhR ");
										intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(FigureViewActivity.this.getContentResolver(), tmpFile.getAbsolutePath(), "capture.jpg", null)));
										startActivity(intent);
									} catch (ActivityNotFoundException ex) {
										Toast.makeText(FigureViewActivity.this, "Client not found.", Toast.LENGTH_LONG).show();
									} catch (IOException e) {
										e.printStackTrace();
									}	
									break;
								}
							}
						});
						return builder.create();
					}
				};
				imageSaveDialog.show(getFragmentManager(), "画像");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Mirrors syncPlayState for the HUD button, also updating the menu icon when the menu exists.
	 */
	public void onClickHUDPlay(View view) {
		togglePlay();
		if (isPlaying()) {
    		if (mOptionsMenu != null) {
	    		MenuItem item = mOptionsMenu.findItem( R.id.MenuPlay ); 
	    		item.setIcon( getResources().getIdentifier("ic_media_pause", "drawable", "android") );
    		}
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
			ImageButton playHUDButton = (ImageButton) view;
			playHUDButton.setImageResource(getResources().getIdentifier("ic_media_pause", "drawable", "android"));
    		
		} else {
    		if (mOptionsMenu != null) {
    			MenuItem item = mOptionsMenu.findItem( R.id.MenuPlay );
    			item.setIcon( getResources().getIdentifier("ic_media_play", "drawable", "android") );
    		}
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			ImageButton playHUDButton = (ImageButton) view;
			playHUDButton.setImageResource(getResources().getIdentifier("ic_media_play", "drawable", "android"));
    	}
	}

	/**
	 * Returns the PNG file, or null if a failure happened before its path was set. thumnailSize
	 * and thumnailPivot are passed in, and this method writes thumnailPivot[0] itself.
	 */
	private File createThumbnail(int[] thumnailSize, float[] thumnailPivot) {
		File thumnailFile = null;
		
	      	try {
	      		// create standard thumnail
	      		int figureH = CRModelRackFragment.figureHeight;
	      		int sw = surfaceView.getWidth();
				int sh = surfaceView.getHeight();
	      		
	      		int buf[] = readFrameBufferForThumbnail(thumnailSize, thumnailPivot, figureH);
	      		


				Bitmap srcbmp = Bitmap.createBitmap(buf, sw, sh, Bitmap.Config.ARGB_8888);
	      		// Scales the frame to the thumbnail height, keeping the aspect ratio. A 1080x1920
	      		// surface with height 200 gives width 112.5, a 112-pixel-wide bitmap and pivot x
	      		// 56.25.
	      		double s = (double) sw / sh;
	      		double w = thumnailSize[1] * s;
	      		
	      		thumnailPivot[0] = (float) (0.5 * w);
	      		Bitmap bmp = Bitmap.createScaledBitmap(srcbmp, (int) w, thumnailSize[1], true);

	      		Logger.i("AhR", "thumnailSize = " + thumnailSize[0] + " " + thumnailSize[1] + " thumnailPivot = " + thumnailPivot[0] + " " + thumnailPivot[1]);
	      		
	      		// save thumnail
	      		thumnailFile = new File(getFilesDir().getPath() + "/thumnails", String.valueOf(assetSet.models.firstElement().getZipAssetId()));
	      		thumnailFile.getParentFile().mkdirs();
	      		
	      		Logger.i("AhR", "thumnailFile " + thumnailFile.getAbsolutePath());
	      		
	      		
	    		FileOutputStream os = new FileOutputStream(thumnailFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();				
			} catch (Exception e) {
				e.printStackTrace();
			}
	      	return thumnailFile;
	}
	/**
	 * Stops AR and playback on a worker thread, waits 200 ms, then builds the result and finishes
	 * on the UI thread.
	 */
	private void backIntentWithThumbnail() {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (QCAR.isInitialized())
					{
						destroyAR();
					}
					onQCARInitializedNative();
					if ( isPlaying() ) {
		    			togglePlay();
					}
					Thread.sleep(200);
				} catch (Exception e) {
				}

				handler.post ( new Runnable() {
					@Override
					public void run() {
						// Camera state is captured before the scene reset below, so the returned
						// asset set reproduces the current view.
						assetSet.cameraState = cameraState();
						musicOff();

						int [] thumnailSize = new int[2];
						float [] thumnailPivot = {0, 0};
						File thumnailFile = createThumbnail(thumnailSize, thumnailPivot);
						Intent intent = new Intent();
						intent.putExtra(EXTRA_ASSETSET, assetSet);
						if (thumnailFile != null) {
							intent.putExtra(EXTRA_ICON, thumnailFile);
						}
						if (thumnailPivot != null) {
							intent.putExtra(EXTRA_PIVOT, thumnailPivot);
						}
						// The time position goes back in milliseconds, matching how onCreate reads
						// it.
						intent.putExtra(EXTRA_TIME_POSITION, (int) (tell() * 1000));
						setResult(Activity.RESULT_OK, intent);
						if (QCAR.isInitialized())
						{
							destroyAR();
						}
						
						if ( isPlaying() ) {
			    			togglePlay();
						}
						
						resetScene();
						backdropOff();
						musicOff();

						

						resetView();
						
						FigureViewActivity.this.finish();
						
						// super.onBackPressed after finish() keeps the default back handling as
						// well.
						FigureViewActivity.super.onBackPressed();
					}
				} );
				
			}
		}).start ();
	}
	
	@Override
	public void onBackPressed() {

		// Pops an open list fragment first, so back closes the list before it leaves the viewer.
		if ( getFragmentManager().getBackStackEntryCount() != 0 )
		{
			super.onBackPressed();
			
		}
		else {
			musicOff();
        	if (launchMode == 0) {

				// Mode 0 always returns the asset set with a thumbnail.
				backIntentWithThumbnail();
	        } else if (!isUnlockedModel) {

				if (QCAR.isInitialized())
				{
					destroyAR();
				}
				
				if ( isPlaying() ) {
	    			togglePlay();
				}
				
				resetScene();
				currentAssetSetName = null;
				backdropOff();
				musicOff();
    
				resetView();
				
				super.onBackPressed();
	        } else  {
	        	backIntentWithThumbnail();
	        }
		}
		
	}
	
	// AR App
    // Stores the currently active camera
    int mCurrentCamera = CAMERA_DEFAULT;
    
    // The ID of the camera device
    static final int CAMERA_DEFAULT = 0;
    /**
     * mCurrentCamera holds one of these and is passed to startCamera when the camera starts.
     */
    static final int CAMERA_BACK = 1;
    static final int CAMERA_FRONT = 2;
    
    // Constants representing the state of the AR application
    private final static int ARSTATUS_UNINITED			= -1;
    /**
     * The AR states are ordered, and the loaders compare them with > and !=, so new states must
     * keep that order.
     */
    private final static int ARSTATUS_INIT_APP			= 0;
    private final static int ARSTATUS_INIT_QCAR			= 1;
    private final static int ARSTATUS_INIT_TRACKER		= 2;
    private final static int ARSTATUS_INIT_APP_AR		= 3;
    private final static int ARSTATUS_LOAD_TRACKER		= 4;
    private final static int ARSTATUS_INITED			= 5;
    private final static int ARSTATUS_CAMERA_STOPPED	= 6;
    private final static int ARSTATUS_CAMERA_RUNNING	= 7;
    
    /**
     * setFocusMode tries continuous autofocus first and falls back to normal.
     */
    private final static int FOCUS_MODE_NORMAL = 0;
    private final static int FOCUS_MODE_CONTINUOUS_AUTO = 1;
    
    
    // An async task to initialize QCAR Asynchronously.
    private AsyncTask<Void, Integer, Boolean> mInitVuforiaTask;
    
    // An async task for loading the tracking data asynchronously.
    private AsyncTask<Void, Integer, Boolean> mLoadTrackerTask;
    
    /**
     * Held by the AR tasks for their whole work and by destroyAR during teardown, so teardown
     * waits for a running step.
     */
    private Object mShutdownLock = new Object();
    
    // Menu options
    private boolean mFlash = false;
    /**
     * Records whether continuous autofocus was accepted when the camera last started.
     */
    private boolean mContAutofocus = false;
    private boolean mExtendedTracking = false;
    /**
     * Null while the action bar is hidden.
     */
    private Menu mOptionsMenu;
    
    // Method for setting / updating the AR status information
    private synchronized void updateARStatus(int arStatus)
    {
    	// A state machine that runs each step when its state is entered. Steps that finish at once
    	// call it again, and asynchronous steps call it from onPostExecute. Setting the current
    	// state again does nothing. The chain runs INIT_APP, INIT_QCAR, INIT_TRACKER, INIT_APP_AR,
    	// LOAD_TRACKER, INITED, CAMERA_RUNNING; synchronized is reentrant, so the nested calls
    	// proceed.
    	if(mArStatus != arStatus)
        {
	        mArStatus = arStatus;
	        
	        switch (mArStatus)
	        {
	        	case ARSTATUS_INIT_APP:
	        		
	        		// No app-level step exists, so it moves straight on to SDK init.
	        		updateARStatus(ARSTATUS_INIT_QCAR);
	        		
	        		break;
	
	        	case ARSTATUS_INIT_QCAR:
	        		// Initialize Vuforia SDK asynchronously to avoid
	                // blocking the
	                // main (UI) thread.
	                //
	                // NOTE: This task instance must be created and invoked on
	                // the
	                // UI thread and it can be executed only once!
	                mInitVuforiaTask = new InitVuforiaTask();
	                // Runs on the pool executor, so it does not wait behind other AsyncTasks.
	                mInitVuforiaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                
					break;
	        	case ARSTATUS_INIT_TRACKER:
	        		
	        		// If initTracker returns 0 or less, the chain stops here at INIT_TRACKER.
	        		if ( initTracker() > 0 )
	        		{
	        			updateARStatus(ARSTATUS_INIT_APP_AR);
	        		}
	        		
	        		break;
	        	case ARSTATUS_INIT_APP_AR:
	        		
	        		// Runs before tracker data is loaded.
	        		initApplicationAR();
	        		
	        		// Now continue with loading the tracking data
	        		updateARStatus(ARSTATUS_LOAD_TRACKER);
	        	 	break;
	        	case ARSTATUS_LOAD_TRACKER:
	        		// Loading tracker data is an asynchronous operation, therefore
	                // we start it here but we only update our state after it has
	                // finished (handled in onPostExecute).
	                mLoadTrackerTask = new LoadTrackerTask();
	                mLoadTrackerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	             	break;
	        	case ARSTATUS_INITED:
				
	                System.gc();
	                // Runs once everything is ready, then the camera starts in the same call.
	                onQCARInitializedNative();
	        		
	                updateARStatus(ARSTATUS_CAMERA_RUNNING);
	            	break;
	
	        	case ARSTATUS_CAMERA_STOPPED:
	        		// Call the native function to stop the camera
	                stopCamera();
	        		
	        		break;
	        	case ARSTATUS_CAMERA_RUNNING:
	        		// Call the native function to start the camera
	                startCamera(mCurrentCamera);

	                // When continuous autofocus is refused, normal focus is set and mContAutofocus
	                // recorded.
	                boolean result = setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO);
	                if (!result)
	                {
	                    Logger.i("AhR", "Unable to enable continuous autofocus");
	                    
	                    mContAutofocus = false;
	                    setFocusMode(FOCUS_MODE_NORMAL);
	                } else
	                    mContAutofocus = true;
	    
	                break;
	
	            default:
	                // UNINITED is never entered through this method; destroyAR writes it directly.
	                throw new RuntimeException("Invalid application state");
	        }
        }
    }
    protected void createAR()
    {
    	Logger.i("AhR", "createAR");
    	// Entering INIT_APP runs the whole synchronous part of the chain in this call.
    	updateARStatus(ARSTATUS_INIT_APP);
    }
    
    protected void destroyAR()
    {
    	Logger.i("AhR", "destroyAR");
    	// Cancels unfinished setup tasks. Their doInBackground keeps mShutdownLock, so the deinit
    	// block below waits for them to release it.
    	if(mInitVuforiaTask != null && mInitVuforiaTask.getStatus() != AsyncTask.Status.FINISHED)
    	{
            mInitVuforiaTask.cancel(true);
        }
        
        if(mLoadTrackerTask != null && mLoadTrackerTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            mLoadTrackerTask.cancel(true);
        }
        
        // Tears down in reverse order of setup: app AR parts, tracker data, tracker, then the SDK.
        synchronized(mShutdownLock)
        {
	        deinitApplicationAR();
	        destroyTrackerData();
	        deinitTracker();
	        QCAR.deinit();
    	}
        // Written directly, bypassing updateARStatus, so no step runs for this state and a later
        // createAR starts from the beginning.
        mArStatus = ARSTATUS_UNINITED;
        System.gc();
        
    }
	/**
	 * A preference flag limits the tutorial to once per install; the flag is written before the
	 * dialog shows.
	 */
	private boolean showTutorialDialog() {
		boolean bTutoShown = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Boolean res = sp.getBoolean("phase2.tutorial.3d", false);
		if (res == false) {
			sp.edit().putBoolean("phase2.tutorial.3d", true).commit();
			// 初回起動
			showTutorialDialog(getString(R.string.tutorial_3d));
			bTutoShown = true;
		}
		return bTutoShown;
	}
	private void showTutorialDialog(String msg) {
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}
	/**
	 * Last tag handled by onDetectedArMarker.
	 */
	String currentArTag = null;
	/**
	 * Previous menu item id, used to pair AR and Camera selections.
	 */
	int lastMenuItemId = -1;
	/**
	 * Makes sure the asset set bound to a tag and its parts are downloaded, then loads it. If the
	 * set itself is missing, it downloads it and re-enters on completion. If parts are missing, it
	 * downloads them and loads when the last one finishes. If nothing is missing, it loads at
	 * once.
	 */
	public void readyBindedAssetSet(final String tagValue)
	{
		Logger.d("tagValue ", tagValue);
		CRLocalCache cachdb = CRLocalCache.instance();
		CRLocalCache.CRContentCategory assetSetContentInfo = cachdb.assetIdWithTag(tagValue, CRContentListLoader.SHOP_CATEGORY_ASSET_SET);
		if (assetSetContentInfo != null)
		{

			// The current scene is cleared before any download starts.
			resetScene();
			
			if (!cachdb.isDownloadedWithAssetId(assetSetContentInfo.AssetId))
			{
				CRAssetLoader.CRAssetLoaderInterface listner = new CRAssetLoader.CRAssetLoaderInterface()
				{
					@Override
					public void assetLoader(CRAssetLoader sender, int assetId, int state) {
						// Reacts only when the loader reports its final job finished; other states
						// and failures are ignored, so the dialog stays up.
						if (sender.isLastProcessing() && CRAssetLoader.eElueAssetLoaderStateFinished == state)
						{
							readyBindedAssetSet(tagValue);
						}
						else if (sender.isLastProcessing())
						{
						}
					}
				};
				CRAssetLoader assetLoader = new CRAssetLoader();
				assetLoader.downloadWithAssetId(assetSetContentInfo.AssetId, 2, listner );

				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
				}
				progressDialog.setMessage(getResources().getString(R.string.DialogMessage_Loading));
				progressDialog.setCancelable(false);
				progressDialog.show();	
				return;
			}
			else
			{
				CRAssetLoader.CRAssetLoaderInterface listner = new CRAssetLoader.CRAssetLoaderInterface()
				{
					@Override
					public void assetLoader(CRAssetLoader sender, int assetId, int state) {
						if (sender.isLastProcessing() && CRAssetLoader.eElueAssetLoaderStateFinished == state)
						{
							loadBindedAssetSet(tagValue);
						}
						else if (sender.isLastProcessing())
						{
						}
					}
				};
				// Stays true only when every component id is already downloaded, or when the
				// campaign info is missing.
				boolean already = true;
				CRLocalCache.CRCampaignInfo info = cachdb.assetSetInfoWithTag(tagValue, getApplicationContext());
				
				if (info != null)
				{
					CRAssetLoader assetLoader = new CRAssetLoader();
					// model
					if (!cachdb.isDownloadedWithAssetId(info.modelId))
					{
						assetLoader.downloadWithAssetId(info.modelId, 2, listner );
						already = false;
					}
					// motion
					if (!cachdb.isDownloadedWithAssetId(info.motionId) )
					{
						assetLoader.downloadWithAssetId(info.motionId, 2, listner );
						already = false;
					}
					// BG
					if (!cachdb.isDownloadedWithAssetId(info.bgId))
					{
						assetLoader.downloadWithAssetId(info.bgId, 2, listner );
						already = false;
					}
					// audio
					if (!cachdb.isDownloadedWithAssetId(info.soundId))
					{
						assetLoader.downloadWithAssetId(info.soundId, 2, listner );
						already = false;
					}
				}
				// With nothing to fetch, loading starts directly without showing a dialog.
				if (already) {
					loadBindedAssetSet(tagValue);
				} else {
					// The dialog stays up until loadAssetSet's task dismisses it.
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(this);
					}
					progressDialog.setMessage(getResources().getString(R.string.DialogMessage_Loading));
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			}
		}
	}

	/**
	 * Builds a fresh AssetSet from the cache on the UI thread and hands it to the render loop
	 * through recievedAssetSet, which starts loadAssetSet on the next frame.
	 */
	private void loadBindedAssetSet(final String tag) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				CRLocalCache cachdb = CRLocalCache.instance();
				CRLocalCache.CRCampaignInfo info = cachdb.assetSetInfoWithTag(tag, getApplicationContext());

				if (info != null)
				{
					AssetSet assetSet = new AssetSet();
					String path = null;			
					// ここで assetset 全ファイルを取得
					// load model
					AssetSet.Model model = new AssetSet.Model();
					String modelFileName = cachdb.filenameWithAssetId(info.modelId);
					
					List<CRLocalCache.CRAssetZipFile> list = cachdb.assetZipFileWithAssetId(info.modelId);
					if (list == null) {
						Toast ts = Toast.makeText(getApplicationContext(), "model id error", Toast.LENGTH_LONG);
						ts.setGravity(Gravity.CENTER, 0, 0);
						ts.show();
					} else {
						// modelIndex selects which file inside the model zip is the model.
						CRLocalCache.CRAssetZipFile zipInfo = list.get(info.modelIndex);
						
						CRLocalCache.CRAsset modelAsset = cachdb.assetWithId(info.modelId);
						
						// Paths have the form files directory / asset file name / entry name
						// inside the archive.
						path = getFilesDir().getPath() + "/" + modelFileName + "/" + zipInfo.Filename;
						model.path = path;
						Logger.d("model.path", model.path);
						// Any encoding other than "utf8", compared without case, is treated as
						// Shift_JIS.
						model.sjis = !modelAsset.Encoding.equalsIgnoreCase("utf8");
						assetSet.models.add(model);

						// とりあえず1つ
						// load motion 
						AssetSet.Asset motion = new AssetSet.Asset();
						String motionFileName = cachdb.filenameWithAssetId(info.motionId);
						CRLocalCache.CRAsset motionAsset = cachdb.assetWithId(info.motionId);
						// list reuse
						list = cachdb.assetZipFileWithAssetId(info.motionId);
						if (list != null ) {
							zipInfo = list.get(info.motionIndex);
							
							path = getFilesDir().getPath() + "/" + motionFileName + "/" + zipInfo.Filename;
							motion.path = path;
							motion.sjis = !motionAsset.Encoding.equalsIgnoreCase("utf8");
							model.motions.clear();
							model.motions.add(motion);							
						}
						// load bgm
						String audioFileName = cachdb.filenameWithAssetId(info.soundId);
						// Audio sits directly under the files directory, not inside a folder.
						path = getFilesDir().getPath() + "/" + audioFileName;
						assetSet.bgm = path;

						// The scene is reset again before the swap, since downloads may have taken
						// time.
						resetScene();
						FigureViewActivity.this.assetSet = assetSet;
						recievedAssetSet = true;
					}
				}
			}
		});
	}
	/**
	 * Replaces the viewer's layout container and adds to the back stack, so onBackPressed pops the
	 * list first.
	 */
	private void openMotionList( boolean preview ) {
    	CRMotionListFragment fragment = new CRMotionListFragment();
    	Bundle args = new Bundle();
    	args.putBoolean("from 3dview", true);

    	args.putBoolean("from 3dpreview", preview);
    	
    	
    	fragment.setArguments(args);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.figureViewRelativeLayout, fragment);

		ft.addToBackStack ( null );
		ft.commit();		
	}


	/**
	 * Native entry points; all are static apart from those needing the instance for AR setup.
	 */
	public static native boolean IsUTF8Zip(String zipPath);
    
    public static native void loadAsset(File file, boolean sjis);
    public static native void idlePhysics();
    public static native void idlePhysicsWithAnimation();
    public static native void applyPhysicCache(File assetFile, File file, boolean sjis);
    public static native void resetScene();
    public static native void resetSceneForLoading();

	public static native void unapplyMotion();
	public static native boolean applyingCachedPhysicsResult();
    public static native void seek(float position);
    public static native float tell();
    public static native float[] cameraState();
    public static native boolean cameraMode();
    public static native boolean isPlaying();
    public static native boolean qualified();
    public static native float maximumAnimationLength();
    
    public static native void termWindow();
    public static native void initResource();
    public static native void initWindow(AssetManager a, Surface s);
    public static native void renderOneFrame();
    public static native void rewind();
    public static native void setCameraMode(boolean b);
    public static native void setCameraState(float[] inits);
    public static native void setDisplayOrientation(int i);
    public static native void setDropShadow(boolean b);
    public static native void setIsToPlayWhenFoundARMaker(boolean b);
    public static native void toggleDropShadow();
    public static native void setMaterialScheme(int i);
    public static native void setOffsetPositionForModel(int i, float x, float y, float z);
    public static native void setSelfShadow(boolean b);
    public static native void toggleSelfShadow();
    public static native void toggleEdge();	
    public static native void togglePhysics();
    public static native void togglePlay();
    public static native void backdropOff();
    public static native void resetView();
    public static native void updateAccelerometer(float x, float y, float z);
    public static native boolean handleMotionEvent(MotionEvent event);
    public native void onQCARInitializedNative();
    /**
     * Loader tasks call it before native work on their own thread and unregisterThread afterwards.
     */
    public static native void registerThread();
    public static native void unregisterThread();
    public static native int[] readFrameBufferForThumbnail(int [] size, float [] pivot, int figureHeight);
    public static native int[] readFrameBuffer();

    // Initializes AR application components.
    public native void initApplicationAR();
    
    /**
     * Undoes initApplicationAR, called from destroyAR under mShutdownLock.
     */
    public native void deinitApplicationAR();
    
    public native int initTracker();
    
    public native void deinitTracker();
    
    public native int loadTrackerData(String tag, int model);
    
    public native void destroyTrackerData();
    
    public native void startCamera(int camera);
    
    public native void stopCamera();

    private native boolean setFocusMode(int mode);
    
    // Initializes Vuforia and sets up preferences.
    private class InitVuforiaTask extends AsyncTask<Void, Integer, Boolean>
    {
    	/**
    	 * Last value from QCAR.init: a percentage while running, negative on failure.
    	 */
    	private int mProgressValue = -1;
        
        
        /**
         * Holds mShutdownLock for the whole init, so destroyAR cannot tear down half-initialized
         * state.
         */
        protected Boolean doInBackground(Void... params)
        {
        	synchronized (mShutdownLock){
        		
        		try {
        			// wait until the render window exists
        			while(true){
        				// Polls wndCreate until the native window exists, then waits a further 100
        				// ms before starting init.
        				synchronized(mRenderLock){
        					if(!wndCreate)
        						continue;
        				}
        				
       					Thread.sleep(100);
       					break;
        			}
       			} catch (InterruptedException e) {
       				e.printStackTrace();
        		}
	            
	            // Initialize Vuforia SDK:
	            QCAR.setInitParameters(FigureViewActivity.this, mVuforiaFlags);
	            
	            // Repeats until cancelled, failed or at 100.
	            do
	            {
	                // QCAR.init() blocks until an initialization step is
	                // complete, then it proceeds to the next step and reports
	                // progress in percents (0 ... 100%).
	                // If QCAR.init() returns -1, it indicates an error.
	                // Initialization is done when progress has reached 100%.
	                mProgressValue = QCAR.init();
	                
	                // Publish the progress value:
	                publishProgress(mProgressValue);
	                
	                // QCAR.init() will continue running operations in the
	                // background until either a failure occurs or it
	                // completes (indicated by a progress value of 100)
	            } while (!isCancelled() && mProgressValue >= 0
	                     && mProgressValue < 100);
	
	            // Success means the last progress was positive; cancellation with a lower value
	            // counts as failure.
	            return (mProgressValue > 0);
        	}
        }
        
        
        protected void onProgressUpdate(Integer... values)
        {
        }
        
        
        protected void onPostExecute(Boolean result)
        {
            // Done initializing Vuforia, proceed to next application
            // initialization status:
            
            if (result)
            {
                // Continues the chain at the tracker step.
                Log.i("FigureViewActivity",
                        "InitVuforiaTask::onPostExecute: Vuforia "
                            + "initialization successful");
                
                updateARStatus(ARSTATUS_INIT_TRACKER);
            } else
            {
                AlertDialog dialogError = new AlertDialog.Builder(FigureViewActivity.this).create();
                dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                
                String logMessage;
                
                // NOTE: Check if initialization failed because the device is
                // not supported. At this point the user should be informed
                // with a message.
                if (mProgressValue == -2)
                {
                    // -2 is the init result this code reports as an unsupported device.
                    logMessage = "Failed to initialize Vuforia because this "
                        + "device is not supported.";
                } else
                {
                    logMessage = "Failed to initialize Vuforia.";
                }
                
                Log.i("FigureViewActivity", "InitVuforiaTask::onPostExecute: " + logMessage
                    + " Exiting.");
                
                dialogError.setMessage(logMessage);
                dialogError.show();
            }
            
            // Cleared so destroyAR does not try to cancel a finished task.
            mInitVuforiaTask = null;
        }
    }
    
    
    // An async task to load the tracker data asynchronously.
    private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
    {
    	
		/**
		 * Deletes depth-first and stops at the first child that cannot be deleted, leaving the
		 * rest in place.
		 */
		@SuppressWarnings("ResultOfMethodCallIgnored")
		public boolean deleteFile(File dirOrFile) {
            if (dirOrFile.isDirectory()) {
                    String[] children = dirOrFile.list();
                    for (int i = 0; i < children.length; i++) {
                            boolean success = deleteFile(new File(dirOrFile, children[i]));
                            if (!success) {
                                    return false;
                            }
                    }
            }
            return dirOrFile.delete();
		}

        /**
         * Loads every marker path and succeeds if at least one load returns a positive result.
         * Zips are extracted into the armarkers cache folder, taking only the first xml and first
         * dat entries found; any old copy is deleted before extraction.
         */
        protected Boolean doInBackground(Void... params){
        	Log.i("FigureViewActivity", "mLoadTrackerTask doInBackground");
        	synchronized (mShutdownLock) {
        		boolean ret = false;
        		File markerdir = new File(getCacheDir(), "armarkers");
        		for (String markerPath : markerPaths) {
	        		int point = markerPath.lastIndexOf(".");
	        		// Only a ".zip" extension, compared without case, takes the extract path;
	        		// everything else counts as a tracker file path.
	        		if (point != -1 && markerPath.substring(point+1).equalsIgnoreCase("zip")) {
	        			
	        			String xmlPath = null;
	        			try {
	        				String datPath = null;

	        				markerdir.mkdirs ();
	
	        				ZipFile zipFile = new ZipFile(markerPath);
	        				@SuppressWarnings("unchecked")
	        				List<FileHeader> files = zipFile.getFileHeaders();
	        				for (FileHeader header : files) {
	        					String fileName = header.getFileName();
	        					// An entry that would land outside the marker folder is skipped.
	        					if (!new File(markerdir, fileName).getCanonicalPath().startsWith(markerdir.getCanonicalPath() + File.separator)) {
	        						continue;
	        					}
	        					int idx = fileName.lastIndexOf(".");
	        					if (idx != -1) {
	        						String ext = fileName.substring(idx + 1);
	        						if (ext.equalsIgnoreCase("xml")) {
	        							// Later xml entries in the same zip are ignored.
	        							if (xmlPath == null) {

	        								File file = new File(markerdir, fileName);
	        								xmlPath = file.getAbsolutePath();
	        								if (file.exists ()) {
	        									deleteFile(file);
	        								}
	        								zipFile.extractFile(header, markerdir.getAbsolutePath());

	        							}
	        						}
	        						else if (ext.equalsIgnoreCase("dat")) {
	        							if (datPath == null) {
	        								File file = new File(markerdir, fileName);
	        								datPath = file.getAbsolutePath();
	        								
	        								if (file.exists ()) {
	        									deleteFile(file);
	        								}

	        								zipFile.extractFile(header, markerdir.getAbsolutePath());

	        							}
	        						}
	        					}
	        				}
		        		} catch (ZipException | IOException e) {
		        			e.printStackTrace();
		        		}
	        			
		        		if ( xmlPath != null )
		        		{
			    	    	// An extracted xml is loaded with 2, a plain path with 1, as the model
			    	    	// argument.
			    	    	int res = FigureViewActivity.this.loadTrackerData(xmlPath, 2 ); 
			    	    	
			    	    	if ( res > 0 )
			    	    	{
			    	    		ret = true;
			    	    	}
		        		}
	        		}
	        		else {
	        			Log.i ( "AhR", "LoadTrackerData " + markerPath );
	        			
	        			// The bundled AhR.xml and downloaded non-zip markers go this way.
	        			int res = FigureViewActivity.this.loadTrackerData(markerPath, 1 );
	        			if (res > 0)
	        				ret = true;
	        		}
        		}

	        	// True if any marker loaded, even when others failed.
	        	return ret;
        	}
        }
        
        
        protected void onPostExecute(Boolean result)
        {
        	Log.i("AhR", "LoadTrackerTask::onPostExecute: execution "
                + (result.booleanValue() ? "successful" : "failed"));
        	
        	// Moves on to INITED, which then starts the camera.
        	if (result)
            {
                updateARStatus(ARSTATUS_INITED);
                
                
            } else
            {
                AlertDialog dialogError = new AlertDialog.Builder(FigureViewActivity.this).create();
                dialogError.setButton(DialogInterface.BUTTON_POSITIVE, "Close",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closes a loading dialog that may still be showing, since AR setup
                            // stopped.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                
                
                
                dialogError.setMessage("Failed to load tracker data.");
                
                dialogError.show();
            }
            
            mLoadTrackerTask = null;
        }
    }
    /**
     * Current AR state. updateARStatus and destroyAR write it, and the loaders read it.
     */
    private int mArStatus = ARSTATUS_UNINITED;
    /**
     * Passed to QCAR.setInitParameters; no code in this class changes it from 0.
     */
    private int mVuforiaFlags = 0;
    
}
