/*
 * Drives FigureViewActivity end to end under Robolectric after Host logs in to the rack. The
 * viewer is reached from a rack figure, the motion list screen or the info page's AR link. What
 * the viewer hands the native renderer is read through loaded(), and what it saves on closing is
 * read back from CRLocalCache. The helpers run in a fixed order: the caller starts the viewer for
 * a result, viewer() takes that request and builds the activity with a surface, and back()
 * finishes it and delivers its result to the caller. The static started carries the request from
 * viewer() to back(), so each back() belongs to the viewer() call just before it.
 */
package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class FigureViewTest {
	@Rule
	public final Host.Settle settle = new Host.Settle();

	/** What the renderer stand-in (stubs/native/AhR.c) was given to load since its last reset. */
	static native String loaded();

	/** The device's media player: it plays any file. */
	@Before
	public void device() {
		// Every data source is reported as 60000 ms long and ready with no preparation delay, so
		// any path the viewer plays can be prepared unless a test adds an exception for it, as the
		// unreadable MP3 below does.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** An MP3 put into the device's MediaStore; returns its path there. */
	static String song(String title) {
		ContentValues song = new ContentValues();
		song.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
		song.put(MediaStore.Audio.Media.TITLE, title);
		song.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Querying the URI that insert returned reads back the single new row, whose DATA column
		// holds the path the provider gave the file; the try block closes the cursor.
		try (Cursor c = resolver.query(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song), null, null, null, null)) {
			// The cursor starts before its first row, so moveToFirst is needed before any column
			// is read.
			c.moveToFirst();
			return c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		}
	}

	/** The rack after login, with the launch set's figure and motion unlocked as the AR campaign does. */
	static CRModelRackFragment rackWithFigure(AhR a) {
		Host.run(() -> {
			CRLocalCache.instance().changeAssetZipOptionWithTag("launch", 0, a);
			CRLocalCache.instance().addFigureToShelfWithAssetId(101);
		});
		// Going to the info screen and back through the menu brings up a rack fragment after the
		// cache change, rather than reusing the one shown at login.
		Host.click(a, R.id.rackInfoButton);
		Host.waitScreen(a, CRInfoFragment.class);
		Host.menu(a, R.id.action_rack);
		CRModelRackFragment rack = Host.waitScreen(a, CRModelRackFragment.class);
		// figures stays null until the rack has filled it, so the wait checks both; exactly one
		// figure is expected, the one added above.
		Host.waitFor("figure on the rack", () -> rack.figures != null && rack.figures.size() == 1);
		return rack;
	}

	/**
	 * Dispatches a down and then an up at (1, 1) in the view's own coordinates with one timestamp,
	 * so code that reacts to touch events sees a tap, not only a click listener.
	 */
	static void tap(View v) {
		Host.run(() -> {
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		});
	}

	/**
	 * The viewer request last taken by viewer(): back() reads it to route the result and arLink()
	 * to check its extras; being static, it is shared by all helpers within a test.
	 */
	static ShadowActivity.IntentForResult started;

	/** The viewer that caller started for a result, run with its surface created. */
	static ActivityController<FigureViewActivity> viewer(Activity caller) {
		// peek leaves the request in place, so the wait only watches for it; the caller may start
		// the viewer after work of its own.
		Host.waitFor("viewer started", () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
		// get removes the request, so a later viewer() call waits for a fresh one instead of
		// reusing this one.
		started = Host.onMain(() -> shadowOf(caller).getNextStartedActivityForResult());
		ActivityController<FigureViewActivity> c = Host.onMain(() -> Robolectric.buildActivity(FigureViewActivity.class, started.intent).setup());
		Host.surface(c.get().surfaceView);
		return c;
	}

	/** Back in the viewer; its result goes to the caller as the system hands it on. */
	static void back(ActivityController<FigureViewActivity> c, Activity caller) {
		FigureViewActivity v = c.get();
		Host.run(v::onBackPressed);
		// Finishing may come after onBackPressed returns, so the wait covers work the viewer does
		// on the way out.
		Host.waitFor("viewer finished", v::isFinishing);
		Host.run(() -> {
			c.pause().stop().destroy();
			// Robolectric hands no result on by itself: receiveResult matches started.intent to
			// the caller's pending request and calls its onActivityResult with the code and data
			// the viewer set.
			shadowOf(caller).receiveResult(started.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		});
	}

	/** Opens a list from the viewer's menu and picks row i; returns the rows shown. */
	static String pick(FigureViewActivity v, int menuId, int listId, int i) {
		Host.menu(v, menuId);
		// The list is added to the viewer after the menu item runs, so its view may not exist at
		// once.
		Host.waitFor("list", () -> v.findViewById(listId) != null);
		ListView list = v.findViewById(listId);
		// Rows are read before the click, which may close the list.
		String rows = rows(list);
		// A negative i only opens the list and leaves its menu showing, as the clear steps need.
		if (i >= 0) {
			Host.run(() -> list.performItemClick(list, i, i));
		}
		return rows;
	}

	/**
	 * Returns each row's text followed by ';', e.g. rows Snow and Rain give "Snow;Rain;". The
	 * adapter makes each row view anew; if it is a layout, its last child is taken level by level
	 * until a TextView is reached, so every row must end, at its deepest last child, in a
	 * TextView.
	 */
	static String rows(ListView list) {
		return Host.onMain(() -> {
			StringBuilder rows = new StringBuilder();
			for (int r = 0; r < list.getCount(); r++) {
				View row = list.getAdapter().getView(r, null, list);
				while (!(row instanceof TextView)) {
					row = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
				}
				rows.append(((TextView) row).getText()).append(';');
			}
			return rows.toString();
		});
	}

	/**
	 * One figure's full round trip: open it from the rack, load a motion, play, pause, rewind and
	 * seek, pick a background and music, close, check that the cache kept every choice, then
	 * reopen and clear the motion and background.
	 */
	@Test
	public void rackFigureOpensViewerAndBackUpdatesRack() throws Exception {
		AhR a = Host.loginToRack();
		File files = a.getFilesDir();
		String song = song("Snow");
		song("Rain");
		CRModelRackFragment rack = rackWithFigure(a);
		// The dialog count before the tap lets the wait below notice the one the tap adds.
		int shown = Host.onMain(() -> ShadowDialog.getShownDialogs().size());
		tap(rack.figures.get(0));
		// the rack's loading dialog is shown from a thread of its own: it comes before the viewer's tutorial
		Host.waitFor("the rack's loading dialog", () -> ShadowDialog.getShownDialogs().size() > shown);
		ActivityController<FigureViewActivity> c = viewer(a);
		FigureViewActivity v = c.get();
		assertEquals(v.getString(R.string.tutorial_3d), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Host.waitFor("model loaded", () -> loaded().contains("model " + files));
		// An exact match shows the model is the only thing loaded so far.
		assertEquals("model " + files + "/assets.101.zip/yuki.pmd\n", loaded());

		// the motion menu lists the downloaded motions; a pick loads it and plays
		assertEquals("Wave;", pick(v, R.id.MenuOpenMotionDialog, R.id.motionListView, 0));
		Host.waitFor("motion loaded", () -> loaded().contains("motion " + files + "/assets.201.zip/wave.vmd"));
		Host.waitFor("playing", FigureViewActivity::isPlaying);
		SeekBar seekBar = v.findViewById(R.id.motionSeekBar);
		// A maximum of 10000 and a progress above 100 show the bar has been set up and has moved
		// with playback.
		Host.waitFor("seek bar follows", () -> seekBar.getMax() == 10000 && seekBar.getProgress() > 100);
		ImageButton hud = v.findViewById(R.id.playHUDButton);
		// The HUD button pauses the playing motion and shows the play icon; MenuPlay resumes it
		// and brings the pause icon back.
		Host.click(v, R.id.playHUDButton);
		assertFalse(FigureViewActivity.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, (int) Host.onMain(() -> shadowOf(hud.getDrawable()).getCreatedFromResId()));
		Host.menu(v, R.id.MenuPlay);
		assertTrue(FigureViewActivity.isPlaying());
		assertEquals(android.R.drawable.ic_media_pause, (int) Host.onMain(() -> shadowOf(hud.getDrawable()).getCreatedFromResId()));
		// MenuPlay pauses again before the rewind, so tell() reads exactly 0 and stays there until
		// the seek.
		Host.menu(v, R.id.MenuPlay);
		Host.menu(v, R.id.MenuRewind);
		assertEquals(0f, FigureViewActivity.tell(), 0);
		Host.waitFor("seek bar rewound", () -> seekBar.getProgress() == 0);
		// This 4.5 s position is checked after closing, where it is kept as 4500, and again after
		// reopening.
		Host.run(() -> FigureViewActivity.seek(4.5f));

		// pictures and music
		assertEquals("Sky;", pick(v, R.id.MenuOpenPictureDialog, R.id.bgListView, 0));
		Host.waitFor("bg loaded", () -> loaded().contains("bg " + files + "/assets.401.jpg"));
		// (the host's MediaStore answers the internal and the external volume alike)
		assertTrue(pick(v, R.id.MenuOpenMusicDialog, R.id.audioListView, 0).startsWith("Snow;Rain;"));
		Host.waitFor("music loaded", () -> song.equals(v.getCurrentAssetSet().bgm));

		back(c, a);
		// The cache is written only after the viewer's result reaches the rack, so the motion id
		// is awaited before the other fields are read.
		Host.waitFor("rack updated", () -> CRLocalCache.instance().figureInfoWithModelId(101).motionId == 201);
		CRLocalCache.CRFigureInfo info = CRLocalCache.instance().figureInfoWithModelId(101);
		assertEquals(4500, info.motionNumber);
		assertEquals(files + "/assets.401.jpg", info.bg);
		assertEquals(song, info.bgm);
		assertEquals(40, info.cameraState5, 0);
		assertTrue(new File(files, "thumnails/101").exists());
		assertTrue(info.pivotY > 0);
		// The rack's figure view holds the same pivotY as the cache, so the rack took the update.
		assertEquals(info.pivotY, rack.figures.get(0).info.pivotY, 0);

		// opened again: the figure's model, motion, background and music
		tap(rack.figures.get(0));
		c = viewer(a);
		FigureViewActivity v2 = c.get();
		// The reopened viewer loads model, motion and background in that order and nothing else;
		// the music goes to the media player, not to the renderer.
		String set = "model " + files + "/assets.101.zip/yuki.pmd\nmotion " + files + "/assets.201.zip/wave.vmd\nbg " + files + "/assets.401.jpg\n";
		Host.waitFor("asset set loaded: " + set, () -> set.equals(loaded()));
		// The music is prepared but paused, so it waits at the saved position instead of playing.
		Host.waitFor("music paused", () -> v2.mediaPlayer != null && shadowOf(v2.mediaPlayer).getState() == ShadowMediaPlayer.State.PAUSED);
		assertEquals(4.5f, FigureViewActivity.tell(), 0.01f);
		// Motion and music both start again at the 4.5 s saved above.
		assertEquals(4.5, Host.onMain(FigureViewActivity::musicTimePosition), 0.01);

		// the lists' clear items
		pick(v2, R.id.MenuOpenMotionDialog, R.id.motionListView, -1);
		Host.menu(v2, R.id.menu_item_motion_clear);
		Host.waitFor("motion cleared", () -> !v2.getCurrentAssetSet().hasMotion() && FigureViewActivity.maximumAnimationLength() == 0);
		pick(v2, R.id.MenuOpenPictureDialog, R.id.bgListView, -1);
		Host.menu(v2, R.id.menu_item_bg_clear);
		Host.waitFor("background cleared", () -> v2.getCurrentAssetSet().bg == null);
		back(c, a);
	}

	/**
	 * Choosing a motion on the motion list screen opens the viewer on the rack's figure with that
	 * motion; closing it stores the motion and a pivot on that figure.
	 */
	@Test
	public void motionListOpensLastFigureWithThatMotion() {
		AhR a = Host.loginToRack();
		File files = a.getFilesDir();
		rackWithFigure(a);
		Host.click(a, R.id.rackMotionButton);
		Host.waitScreen(a, CRMotionListFragment.class);
		Host.run(() -> {
			ListView list = a.findViewById(R.id.motionListView);
			assertEquals("Wave", list.getItemAtPosition(0).toString());
			list.performItemClick(list, 0, 0);
		});
		ActivityController<FigureViewActivity> c = viewer(a);
		String set = "model " + files + "/assets.101.zip/yuki.pmd\nmotion " + files + "/assets.201.zip/wave.vmd\n";
		Host.waitFor("asset set loaded: " + set, () -> set.equals(loaded()));
		back(c, a);
		Host.waitFor("figure updated", () -> CRLocalCache.instance().figureInfoWithModelId(101).motionId == 201);
		assertTrue(CRLocalCache.instance().figureInfoWithModelId(101).pivotY > 0);
	}

	/**
	 * Covers the viewer's AR and camera menu items, a file chosen in FileSelectionActivity, a
	 * sound file that fails to load, and the shutter's save and share choices.
	 */
	@Test
	public void viewerModesFileSelectionAndShutter() throws Exception {
		AhR a = Host.loginToRack();
		File files = a.getFilesDir();
		tap(rackWithFigure(a).figures.get(0));
		ActivityController<FigureViewActivity> c = viewer(a);
		FigureViewActivity v = c.get();
		Host.waitFor("model loaded", () -> loaded().contains("model " + files));

		// the menu's AR and camera items
		Host.menu(v, R.id.MenuAR);
		// The first MenuAR starts AR, and the wait needs the viewer's status at 7 and QCAR
		// initialised; MenuCamera then turns camera mode on, a second MenuAR turns it off, and a
		// third shuts QCAR down.
		Host.waitFor("AR camera running", () -> FigureViewActivity.getARStatus() == 7 && QCAR.isInitialized());
		Host.menu(v, R.id.MenuCamera);
		assertTrue(FigureViewActivity.cameraMode());
		Host.menu(v, R.id.MenuAR);
		assertFalse(FigureViewActivity.cameraMode());
		Host.menu(v, R.id.MenuAR);
		assertFalse(QCAR.isInitialized());

		// a file picked in FileSelectionActivity
		new File(files, "sub").mkdir();
		Intent pick = new Intent(v, FileSelectionActivity.class).putExtra(FileSelectionActivity.INITIAL_DIR, files.getPath());
		FileSelectionActivity f = Host.onMain(() -> Robolectric.buildActivity(FileSelectionActivity.class, pick).setup().get());
		// The file list has no id to look up, so it is reached as the first child of the content
		// view's first child.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) f.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("../;sub/;assets.101.zip;assets.201.zip;assets.401.jpg;assets.601.zip;assets.602.zip;assets.801.mp3;", rows(list));
		// Row 3 is assets.201.zip, after "../", "sub/" and assets.101.zip; clicking it lists the
		// entries inside the archive, and row 1 there, wave.vmd, picks that entry.
		Host.run(() -> list.performItemClick(list, 3, 3));
		assertEquals("../;wave.vmd;", rows(list));
		Host.run(() -> list.performItemClick(list, 1, 1));
		// The result gives the entry as a File under the zip's path, the directory holding the zip
		// as parentpath, and sjis as false.
		Intent result = shadowOf(f).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(new File(files, "assets.201.zip/wave.vmd"), result.getSerializableExtra("file"));
		assertEquals(files.getPath(), result.getStringExtra("parentpath"));
		assertFalse(result.getBooleanExtra("sjis", true));
		// The picked file reaches the viewer as a result would, with request code 0.
		Host.run(() -> v.onActivityResult(0, Activity.RESULT_OK, result));
		Host.waitFor("motion loaded", () -> loaded().contains("motion " + files + "/assets.201.zip/wave.vmd"));
		Host.waitFor("playing", FigureViewActivity::isPlaying);
		// a sound file that the player cannot open: its loading dialog closes
		File song = new File(files, "assets.801.mp3");
		// setDataSource on this path now throws the IOException, so the viewer's music load fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("unreadable"));
		Host.run(() -> v.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("file", song)));
		assertFalse(Host.onMain(() -> ShadowDialog.getLatestDialog().isShowing()));

		// shutter: save, then share
		Host.click(v, R.id.shutterButton);
		Host.waitFor("save dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		// Item 0 of the shutter's dialog saves the picture: exactly one non-empty JPEG must land
		// in DCIM/AhR, and the toast must end with its path.
		Host.run(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0));
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AhR").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
		assertEquals(v.getString(R.string.ToastMessage_Saved) + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
		// The save dialog is kept so the wait below can tell the next shutter dialog from it.
		Dialog first = ShadowDialog.getLatestDialog();
		Host.click(v, R.id.shutterButton);
		Host.waitFor("share dialog", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		// Item 1 shares: the viewer starts ACTION_SEND, whose EXTRA_STREAM URI must open and give
		// at least one byte.
		Host.run(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1));
		Intent send = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		try (InputStream image = v.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			assertTrue(image.read() >= 0);
		}
		back(c, a);
	}

	/** The info page's AR link for that marker: the viewer in AR mode, tracking the marker's data. */
	static ActivityController<FigureViewActivity> arLink(AhR a, String marker) {
		Host.click(a, R.id.rackInfoButton);
		Host.waitScreen(a, CRInfoFragment.class);
		Host.run(() -> {
			WebView page = a.findViewById(R.id.infoWebView);
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "launch://ar?marker=" + marker));
		});
		ActivityController<FigureViewActivity> c = viewer(a);
		assertTrue(started.intent.getBooleanExtra(FigureViewActivity.EXTRA_ARMODE, false));
		Host.waitFor("AR camera running", () -> FigureViewActivity.getARStatus() == 7);
		// Once AR runs, the marker's data file exists under armarkers/ in the viewer's cache
		// directory.
		assertTrue(new File(c.get().getCacheDir(), "armarkers/" + marker + ".xml").exists());
		return c;
	}

	/**
	 * The device sees a marker of tag; the renderer starts playing the set it loaded (loads: what
	 * it got); back. Returns the figure then unlocked onto the rack.
	 */
	static CRLocalCache.CRFigureInfo detect(AhR a, ActivityController<FigureViewActivity> c, String tag, String loads) {
		// The viewer's marker callback is called directly with the tag.
		Host.run(() -> FigureViewActivity._onDetectedArMarker(tag));
		// loads must match the renderer's whole record, so nothing beyond the set's files may have
		// loaded.
		Host.waitFor(tag + " set loaded: " + loads, () -> loads.equals(loaded()));
		Host.waitFor("music", () -> c.get().mediaPlayer != null);
		Host.run(() -> {
			FigureViewActivity.togglePlay();
			FigureViewActivity.syncPlayState();
		});
		back(c, a);
		assertFalse(QCAR.isInitialized());
		Host.menu(a, R.id.action_rack);
		CRModelRackFragment rack = Host.waitScreen(a, CRModelRackFragment.class);
		// The rack must then hold exactly one figure, the one the detection unlocked.
		Host.waitFor("figure unlocked", () -> rack.figures != null && rack.figures.size() == 1);
		return rack.figures.get(0).info;
	}

	/**
	 * The default marker's link with a "launch" detection loads model 101 with motion 201 and puts
	 * figure 101, with its thumbnail, on the rack.
	 */
	@Test
	public void arLinkLoadsBoundSetAndUnlocksFigure() {
		AhR a = Host.loginToRack();
		File files = a.getFilesDir();
		CRLocalCache.CRFigureInfo info = detect(a, arLink(a, "default_marker"), "launch",
				"model " + files + "/assets.101.zip/yuki.pmd\nmotion " + files + "/assets.201.zip/wave.vmd\n");
		assertEquals(101, info.modelId);
		assertEquals(201, info.motionId);
		assertTrue(new File(files, "thumnails/101").exists());
	}

	/**
	 * Asset 603 is absent before the present marker's link, and neither 702 nor 103 is downloaded
	 * while the viewer tracks; the "present" detection loads model 103 with motion 201 and leaves
	 * 702 downloaded and figure 103 on the rack.
	 */
	@Test
	public void arLinkDownloadsMarkerAndBoundSetFirst() {
		AhR a = Host.loginToRack();
		File files = a.getFilesDir();
		CRLocalCache db = CRLocalCache.instance();
		assertFalse(db.isDownloadedWithAssetId(603));
		ActivityController<FigureViewActivity> c = arLink(a, "present_marker");
		assertFalse(db.isDownloadedWithAssetId(702) || db.isDownloadedWithAssetId(103));
		CRLocalCache.CRFigureInfo info = detect(a, c, "present",
				"model " + files + "/assets.103.zip/gift.pmd\nmotion " + files + "/assets.201.zip/wave.vmd\n");
		assertEquals(103, info.modelId);
		assertEquals(201, info.motionId);
		assertTrue(db.isDownloadedWithAssetId(702));
	}

	/** Runs tap, which says "model id error"; once the app's work has ended, no loading dialog shows. */
	static void modelIdError(Runnable tap) {
		// Toasts are cleared first, so one left from earlier work cannot satisfy the wait.
		Host.run(ShadowToast::reset);
		tap.run();
		Host.waitFor("model id error", () -> "model id error".equals(ShadowToast.getTextOfLatestToast()));
		// Settling lets any dialog that the failure might still show appear before the check.
		Host.settle();
		assertFalse(Host.onMain(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
	}

	/**
	 * Deletes file lists from mst_asset_zipfile. Without the motion's list, the AR links load the
	 * model alone; without the model's list, both the rack figure and the AR link show "model id
	 * error" and start no viewer.
	 */
	@Test
	public void missingFileListsLoadWhatIsThereOrSayModelIdError() {
		AhR a = Host.loginToRack();
		File files = a.getFilesDir();
		CRLocalCache db = CRLocalCache.instance();
		// the launch set's motion has no file list: its AR link, and the set bound to the marker, load the model alone
		Host.run(() -> db.db.execSQL("delete from mst_asset_zipfile where AssetId = ?", new Object[] { 201 }));
		String model = "model " + files + "/assets.101.zip/yuki.pmd\n";
		// The launch marker's link and the default marker's link both end with the model line
		// alone.
		detect(a, arLink(a, "launch_marker"), "launch", model);
		detect(a, arLink(a, "default_marker"), "launch", model);

		// nor has its model: the rack's figure and the AR link say so and close their loading dialogs
		Host.run(() -> db.db.execSQL("delete from mst_asset_zipfile where AssetId = ?", new Object[] { 101 }));
		// detect left the rack showing; its fragment is fetched again for the tap.
		CRModelRackFragment rack = Host.waitScreen(a, CRModelRackFragment.class);
		modelIdError(() -> tap(rack.figures.get(0)));
		Host.click(a, R.id.rackInfoButton);
		Host.waitScreen(a, CRInfoFragment.class);
		modelIdError(() -> Host.run(() -> {
			WebView page = a.findViewById(R.id.infoWebView);
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "launch://ar?marker=launch_marker");
		}));
		// Neither failure started a viewer for a result.
		assertNull(shadowOf(a).peekNextStartedActivityForResult());
	}
}
