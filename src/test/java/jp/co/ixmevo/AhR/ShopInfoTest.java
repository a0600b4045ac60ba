/*
 * Walks the shop's item detail screen from a logged-in rack through Host. Each test opens an item
 * by its name within a category, answers the yes/no question, and checks where the app lands and
 * what CRLocalCache then holds. Host.store decides whether a purchase counts as paid and what is
 * owned for a restore. The back helper mirrors the device's back key, so fragment pops and
 * activity backs happen in the device's order.
 */
package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import stub.host.Host;

// The shop's item detail (CRShopInfoFragment): each job from the app's start against the server stand-in.
@RunWith(RobolectricTestRunner.class)
public class ShopInfoTest {
	@Rule
	public final Host.Settle settle = new Host.Settle();

	/**
	 * The id given to Host.store for the model Hana, both for purchase data and for ownership.
	 */
	private static final String HANA = "jp.co.ixmevo.ahr.model.hana";

	/** Rack → shop → the tab → the item named name → its detail. */
	private static CRShopInfoFragment openItem(AhR a, int tab, int category, String name) {
		Host.click(a, R.id.rackShopButton);
		Host.waitScreen(a, CRShopFragment.class);
		Host.click(a, tab);
		Host.run(() -> {
			// The item's index in the cache's category list is taken as its position in the grid;
			// if no name matches, nothing is clicked and the item screen never comes.
			List<CRLocalCache.CRContentCategory> list = CRLocalCache.instance().contentCategory(category);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).Name.equals(name)) {
					((GridView) a.findViewById(R.id.shopGridView)).performItemClick(null, i, 0);
				}
			}
		});
		return Host.waitScreen(a, CRShopInfoFragment.class);
	}

	/** The device's back key: the framework pops the fragment back stack, else the activity's own back runs. */
	private static void back(Activity x) {
		Host.run(() -> {
			// popBackStackImmediate returns false when the back stack is empty; only then does the
			// activity's own back handling run.
			if (!x.getFragmentManager().popBackStackImmediate()) {
				x.onBackPressed();
			}
		});
	}

	private static String text(AhR a, int id) {
		return Host.onMain(() -> ((TextView) a.findViewById(id)).getText().toString());
	}

	/** The title of the alert dialog showing, or null. */
	private static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown or the latest one is closed.
		return d == null || !d.isShowing() ? null : Shadows.shadowOf(d).getTitle().toString();
	}

	@Test
	public void freeModelDownloadsToTheRack() {
		AhR a = Host.loginToRack();
		openItem(a, R.id.shopModelButton, 1, "Present figure");
		assertTrue(text(a, R.id.shopInfoTextView).contains("Given with a serial number."));
		assertTrue(text(a, R.id.shopInfoAuthor).contains("Gift Works"));
		assertEquals("無料", text(a, R.id.shopInfoPrice));
		assertEquals(a.getString(R.string.shopinfo_input_download), text(a, R.id.shopInfoBuyButton));
		Host.click(a, R.id.shopInfoBuyButton);
		assertEquals(a.getString(R.string.shopyesno_ask_download), text(a, R.id.shopQuestionTextView));
		Host.click(a, R.id.shopyesnoButtonYES);
		// Accepting the download ends on the rack, with asset 103 stored and its figure added.
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.run(() -> {
			assertTrue(CRLocalCache.instance().isDownloadedWithAssetId(103));
			assertTrue(CRLocalCache.instance().hasFigureWithModelId(103));
		});
	}

	@Test
	public void rackImageEndsInTheRackManager() {
		AhR a = Host.loginToRack();
		openItem(a, R.id.shopRackButton, 3, "Blue rack");
		Host.click(a, R.id.shopInfoBuyButton);
		Host.click(a, R.id.shopyesnoButtonYES);
		// A rack image ends on the rack manager screen, stored as asset 301 and listed among the
		// shelves under shelf id 301.
		Host.waitScreen(a, CRRackFragment.class);
		Host.run(() -> {
			assertTrue(CRLocalCache.instance().isDownloadedWithAssetId(301));
			assertNotNull(CRLocalCache.instance().imageWithAssetId(a, 301));
			boolean onRack = false;
			for (CRLocalCache.CRShelfInfo shelf : CRLocalCache.instance().shelvesFromDB()) {
				onRack |= shelf.shelfId == 301;
			}
			assertTrue(onRack);
		});
	}

	@Test
	public void ownedItemShowsDownloadedAndItsPictures() {
		AhR a = Host.loginToRack();
		openItem(a, R.id.shopModelButton, 1, "Yuki");
		Host.run(() -> {
			Button buy = (Button) a.findViewById(R.id.shopInfoBuyButton);
			// An owned item's button reads downloaded and is disabled, and the preview and the
			// second picture are hidden.
			assertEquals(a.getString(R.string.shopinfo_input_downloaded), buy.getText().toString());
			assertFalse(buy.isEnabled());
			assertEquals(View.GONE, a.findViewById(R.id.shopInfoPreviewButton).getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.shopInfoButton2).getVisibility());
		});
		ImageView picture = (ImageView) Host.onMain(() -> a.findViewById(R.id.shopInfoButton1));
		// The thumbnail loads after the screen opens, so its bitmap is awaited before the click.
		Host.waitFor("picture 511", () -> ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
		Host.click(a, R.id.shopInfoButton1);
		// The click shows that picture in the large image, checked by the colour of pixel (5, 5).
		Host.run(() -> assertEquals(Color.parseColor("#3377bb"),
				((BitmapDrawable) ((ImageView) a.findViewById(R.id.shopInfoImageView)).getDrawable()).getBitmap().getPixel(5, 5)));
	}

	@Test
	public void paidItemEndsInTheUnpaidMessageAndNoDoesNothing() {
		AhR a = Host.loginToRack();
		openItem(a, R.id.shopModelButton, 1, "Hana");
		assertEquals(a.getString(R.string.shopinfo_input_buy), text(a, R.id.shopInfoBuyButton));
		Host.click(a, R.id.shopInfoBuyButton);
		assertEquals(a.getString(R.string.shopyesno_ask), text(a, R.id.shopQuestionTextView));
		Host.click(a, R.id.shopyesnoButtonNO);
		// NO closes the question with its YES button gone and no alert shown.
		Host.run(() -> assertNull(a.findViewById(R.id.shopyesnoButtonYES)));
		assertNull(Host.onMain(ShopInfoTest::dialogTitle));
		Host.click(a, R.id.shopInfoBuyButton);
		Host.click(a, R.id.shopyesnoButtonYES);
		// With the store not paid, YES ends in the billing-unavailable dialog: the item screen
		// stays and asset 102 is not stored.
		assertEquals(a.getString(R.string.billing_response_result_billing_unavailable), Host.onMain(ShopInfoTest::dialogTitle));
		assertTrue(Host.screen(a) instanceof CRShopInfoFragment);
		Host.run(() -> assertFalse(CRLocalCache.instance().isDownloadedWithAssetId(102)));
	}

	@Test
	public void paidItemDownloadsOnceTheStoreSaysPaid() {
		AhR a = Host.loginToRack();
		Host.store.setPaid(true);
		openItem(a, R.id.shopModelButton, 1, "Hana");
		Host.click(a, R.id.shopInfoBuyButton);
		Host.click(a, R.id.shopyesnoButtonYES);
		// the store's purchase screen answers as the device's store does
		int requestCode = Host.onMain(() -> Shadows.shadowOf(a).getLastIntentSenderRequest().requestCode);
		// The answer carries response code 0 and Hana's purchase data from Host.store; the app
		// then downloads model 102 and returns to the rack.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", Host.store.purchaseData(HANA));
		Host.run(() -> Shadows.shadowOf(a).callOnActivityResult(requestCode, Activity.RESULT_OK, result));
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.run(() -> assertTrue(CRLocalCache.instance().hasFigureWithModelId(102)));
	}

	@Test
	public void motionPreviewOpensTheViewerAndTheShopRemovesIt() {
		AhR a = Host.loginToRack();
		openItem(a, R.id.shopMotionButton, 2, "Jump");
		Host.run(() -> assertEquals(View.VISIBLE, a.findViewById(R.id.shopInfoTextViewMotionMes).getVisibility()));
		Host.click(a, R.id.shopInfoPreviewButton);
		Host.waitFor("the viewer", () -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = Host.onMain(() -> Shadows.shadowOf(a).getNextStartedActivity());
		// The preview starts the viewer directly, not for a result, with launch mode 2 and an
		// asset set in which model 101 plays motion 202, whose file is already downloaded.
		assertEquals(2, intent.getIntExtra(FigureViewActivity.EXTRA_LAUNCH_MODE, 0));
		AssetSet.Model model = ((AssetSet) intent.getSerializableExtra(FigureViewActivity.EXTRA_ASSETSET)).models.get(0);
		assertTrue(model.path.endsWith("/assets.101.zip/yuki.pmd"));
		assertTrue(model.motions.get(0).path.endsWith("/assets.202.zip/jump.vmd"));
		File motion = new File(a.getFilesDir(), CRLocalCache.instance().filenameWithAssetId(202));
		assertTrue(motion.exists());

		// the device starts the viewer and gives it a surface
		ActivityController<FigureViewActivity> viewer = Host.onMain(() -> Robolectric.buildActivity(FigureViewActivity.class, intent).setup());
		FigureViewActivity v = viewer.get();
		Host.surface(Host.onMain(() -> (SurfaceView) v.findViewById(R.id.ogreSurfaceView)));
		// The viewer opens on a motion list fragment that holds only the previewed motion, asset
		// 202.
		Host.waitFor("preview motion list", () -> v.getFragmentManager().findFragmentById(R.id.figureViewRelativeLayout) instanceof CRMotionListFragment
				&& ((ListView) v.findViewById(R.id.motionListView)).getCount() == 1);
		Host.run(() -> assertEquals(202, ((CRLocalCache.CRAssetZipFile) ((ListView) v.findViewById(R.id.motionListView)).getItemAtPosition(0)).AssetId));
		// The first back pops that list without finishing the viewer; the second back closes it.
		back(v);
		assertFalse(Host.onMain(() -> v.isFinishing()));
		back(v);
		Host.waitFor("viewer closed", () -> v.isFinishing());
		Host.run(() -> viewer.pause().stop().destroy());
		assertTrue(Host.screen(a) instanceof CRShopInfoFragment);
		// Leaving the item's screen removes the preview download: asset 202 and its file are gone
		// while model 101 stays.
		back(a);
		Host.waitScreen(a, CRShopFragment.class);
		Host.run(() -> {
			assertFalse(CRLocalCache.instance().isDownloadedWithAssetId(202));
			assertTrue(CRLocalCache.instance().isDownloadedWithAssetId(101));
		});
		assertFalse(motion.exists());
	}

	/**
	 * Rack to shop to purchase history, then the history's restore menu item, whose outcome
	 * depends on what Host.store owns.
	 */
	private static void restore(AhR a) {
		Host.click(a, R.id.rackShopButton);
		Host.waitScreen(a, CRShopFragment.class);
		Host.click(a, R.id.shopHistoryButton);
		Host.waitScreen(a, CRHistoryFragment.class);
		Host.menu(a, R.id.action_restore);
	}

	@Test
	public void restoreDownloadsAnOwnedItem() {
		AhR a = Host.loginToRack();
		// Host.store now reports Hana as owned.
		Host.store.own(HANA, null);
		restore(a);
		Host.waitFor("Hana restored", () -> CRLocalCache.instance().hasFigureWithModelId(102));
		assertTrue(Host.onMain(() -> CRLocalCache.instance().isDownloadedWithAssetId(102)));
	}

	@Test
	public void restoreWithNothingOwnedSaysSo() {
		AhR a = Host.loginToRack();
		restore(a);
		// With nothing owned, the restore ends in a dialog titled with the no-restore message.
		Host.waitFor("no restore", () -> a.getString(R.string.util_no_restore).equals(dialogTitle()));
	}
}
