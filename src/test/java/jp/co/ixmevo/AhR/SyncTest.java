package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.host.Host;
import stub.server.ContentServer;

/** Login and sync from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	@Rule
	public final Host.Settle settle = new Host.Settle();

	/** The message the splash shows. */
	private static String splashText(Fragment splash) {
		try {
			Field text = CRSplashFragment.class.getDeclaredField("text");
			text.setAccessible(true);
			return (String) text.get(splash);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Records the splash's message after each main-thread message (the splash holds it only briefly). */
	private static List<String> watchSplashText(AhR a) {
		List<String> texts = new ArrayList<String>();
		Host.run(() -> Looper.getMainLooper().setMessageLogging(s -> {
			Fragment f = a.getFragmentManager().findFragmentById(R.id.container);
			if (s.startsWith("<") && f instanceof CRSplashFragment) {
				texts.add(splashText(f));
			}
		}));
		return texts;
	}

	private static List<Integer> categories() {
		List<Integer> ids = new ArrayList<Integer>();
		try (Cursor c = CRLocalCache.instance().db.rawQuery("select distinct CategoryId from mst_asset_item_list order by CategoryId", null)) {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		return ids;
	}

	@Test
	public void firstRunRegistersSyncsAndReachesRack() {
		ContentServer server = Host.server();
		AhR a = Host.launch();
		Host.waitScreen(a, CRRegisterFragment.class);
		List<String> texts = watchSplashText(a);
		Host.run(() -> ((RadioButton) a.findViewById(R.id.register_radio1)).setChecked(true));
		Host.click(a, R.id.register_doneButton);
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.run(() -> Looper.getMainLooper().setMessageLogging(null));

		assertTrue(texts.toString(), texts.contains(a.getString(R.string.util_now_loaded)));
		assertEquals(901, AhR.serverSetting.ID_SPLASH_BANNER);
		int user = CRServerConnector.Server.defaultServer().userId;
		Map<String, String> survey = server.survey(user);
		assertEquals("1", survey.get("Gender"));
		assertEquals("0", survey.get("Age"));
		assertEquals("none", survey.get("Area"));
		assertEquals(List.of(1, 2, 3, 6, 1009, 1010), categories());
		// banner, popup, shop cell, preview model, markers, the asset set and what it names
		for (int id : new int[] { 901, 902, 903, 101, 601, 602, 701, 201, 401, 801 }) {
			String name = CRLocalCache.instance().filenameWithAssetId(id);
			assertNotNull("asset " + id, name);
			assertTrue(name, new File(a.getFilesDir(), name).length() > 0);
		}
		assertEquals("yuki.pmd", CRLocalCache.instance().assetZipFileWithAssetId(101).get(0).Filename);
	}

	@Test
	public void surveyAreaReachesTheServerAsTyped() {
		ContentServer server = Host.server();
		AhR a = Host.launch();
		Host.waitScreen(a, CRRegisterFragment.class);
		Host.run(() -> ((EditText) a.findViewById(R.id.register_editText02)).setText("大阪"));
		// an age past what a number holds counts as none given
		Host.run(() -> ((EditText) a.findViewById(R.id.register_editText01)).setText("99999999999"));
		Host.click(a, R.id.register_doneButton);
		Host.waitScreen(a, CRModelRackFragment.class);
		assertEquals("大阪", server.survey(CRServerConnector.Server.defaultServer().userId).get("Area"));
		assertEquals("0", server.survey(CRServerConnector.Server.defaultServer().userId).get("Age"));
	}

	@Test
	public void assetTheServerLacksStillEndsOnTheRack() {
		ContentServer server = Host.server();
		server.withheld.add(902);
		try {
			AhR a = Host.launch();
			Host.waitScreen(a, CRRegisterFragment.class);
			List<String> texts = watchSplashText(a);
			Host.click(a, R.id.register_doneButton);
			Host.waitScreen(a, CRModelRackFragment.class);
			Host.run(() -> Looper.getMainLooper().setMessageLogging(null));
			assertTrue(texts.toString(), texts.contains(a.getString(R.string.util_now_loaded_with_error)));
			assertFalse(CRLocalCache.instance().isDownloadedWithAssetId(902));
			assertTrue(CRLocalCache.instance().isDownloadedWithAssetId(801));
		} finally {
			server.withheld.remove(902);
		}
	}

	@Test
	public void splashHoldsTheBannerWithoutBlockingAndFinishesOnce() {
		AhR a = Host.launch();
		Host.waitScreen(a, CRRegisterFragment.class);
		Host.click(a, R.id.register_doneButton);
		CRSplashFragment splash = Host.waitScreen(a, CRSplashFragment.class);
		Host.waitFor("loaded", () -> a.getString(R.string.util_now_loaded).equals(splashText(splash)));
		// the banner stays for 4 s while the screen goes on, layout passes included
		long t = System.currentTimeMillis();
		Host.run(() -> splash.getView().requestLayout());
		assertTrue(System.currentTimeMillis() - t < 1000);
		assertTrue(Host.screen(a) instanceof CRSplashFragment);
		CRModelRackFragment rack = Host.waitScreen(a, CRModelRackFragment.class);
		Host.sleep(500);
		assertEquals(rack, Host.onMain(() -> Host.screen(a)));
	}

	@Test
	public void secondRunSkipsRegisterAndLoadsOnlyWhatChanged() {
		ContentServer server = Host.server();
		AhR first = Host.loginToRack();
		Host.waitFor("product pictures", () -> CRLocalCache.instance().isDownloadedWithAssetId(511)
				&& CRLocalCache.instance().isDownloadedWithAssetId(512));
		Host.run(first::finish);
		server.touch(CRContentListLoader.SHOP_CATEGORY_MODEL);
		int from = server.log.size();

		AhR a = Host.launch();
		assertTrue(Host.screen(a) instanceof CRSplashFragment);
		Host.waitScreen(a, CRModelRackFragment.class);
		List<String> log = new ArrayList<String>(server.log.subList(from, server.log.size()));
		for (int cid : new int[] { 6, 1010, 3, 2, 1009 }) {
			assertTrue(log.toString(), log.contains("GET /api/contents?cid=" + cid + "&st=0&ct=1000 404"));
		}
		assertTrue(log.toString(), log.contains("GET /api/contents?cid=1&st=0&ct=1000 200"));
		for (String line : log) {
			assertFalse(line, line.contains("/assets/"));
		}
	}

	@Test
	public void serverDownShowsRetryAndRetrySucceeds() {
		ContentServer server = Host.server();
		server.setDown(true);
		try {
			AhR a = Host.launch();
			Host.waitScreen(a, CRRegisterFragment.class);
			Host.click(a, R.id.register_doneButton);
			Host.waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.util_please_retry), shadowOf(d).getTitle().toString());
			assertTrue(Host.screen(a) instanceof CRSplashFragment);

			server.setDown(false);
			Host.run(() -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
			Host.waitScreen(a, CRModelRackFragment.class);
		} finally {
			server.setDown(false);
		}
	}
}
