/*
 * Checks the shop grid tabs, the rack manager's paged shelves, the purchase history and the
 * WebView pages reached from the rack, all against the test catalog. Helpers turn the grid and
 * view tree into plain lists, and each test waits on Host until the asynchronously loaded screens
 * show the expected state.
 */
package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

/** The screens reached from the rack, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
	/**
	 * Host.Settle is applied around each test.
	 */
	@Rule
	public final Host.Settle settle = new Host.Settle();

	/** Each shown cell as "name|price|thumbnail|NEW|campaign", sorted; empty until every thumbnail shows. */
	private static List<String> cells(GridView grid) {
		// Returns an empty list while any thumbnail is still hidden, so a waitFor on this result
		// keeps retrying until every cell has loaded.
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			ImageView thumb = v.findViewById(R.id.gridview_shop_item_cell_imageview);
			if (thumb.getVisibility() != View.VISIBLE) {
				return Collections.emptyList();
			}
			// The name and price are always included, followed by "|new" when the new badge is
			// visible and "|campaign" when the background drawable holds a bitmap.
			cells.add(((TextView) v.findViewById(R.id.gridview_shop_item_cell_textview)).getText() + "|"
					+ ((TextView) v.findViewById(R.id.gridview_shop_item_cell_price)).getText()
					+ (v.findViewById(R.id.gridview_shop_item_cell_new).getVisibility() == View.VISIBLE ? "|new" : "")
					+ (((BitmapDrawable) ((ImageView) v.findViewById(R.id.gridview_shop_item_cell_bg)).getDrawable()).getBitmap() != null ? "|campaign" : ""));
		}
		// Sorting makes the result independent of grid order.
		Collections.sort(cells);
		return cells;
	}

	private static void expectCells(AhR a, int tab, String... expected) {
		// Clicks the tab, then waits until the sorted cells equal the expected list exactly, so
		// missing or extra cells both fail.
		Host.click(a, tab);
		GridView grid = Host.onMain(() -> a.findViewById(R.id.shopGridView));
		Host.waitFor(String.join(", ", expected), () -> cells(grid).equals(List.of(expected)));
	}

	@Test
	public void shopTabsListTheCatalog() {
		AhR a = Host.loginToRack();
		// Sets a store price for this product id before the shop opens, so Hana shows ¥240 instead
		// of a catalog default.
		Host.store.setPrice("jp.co.ixmevo.ahr.model.hana", "¥240");
		Host.click(a, R.id.rackShopButton);
		Host.waitScreen(a, CRShopFragment.class);
		// Only Yuki carries both the new badge and a campaign background, which shows that the two
		// markers are independent.
		expectCells(a, R.id.shopModelButton, "Hana|¥240", "Present figure|無料", "Yuki|無料|new|campaign");
		// Jump's price appears as "---", unlike the free items.
		expectCells(a, R.id.shopMotionButton, "Jump|---", "Wave|無料|new");
		expectCells(a, R.id.shopBGButton, "Sky|無料");
		expectCells(a, R.id.shopRackButton, "Blue rack|無料");
	}

	/** The views of type under v. */
	private static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Collects matches depth-first, with the root first, then each child's subtree in child
		// order.
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		// The instanceof test in the loop condition stops recursion at leaf views, which have no
		// children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) v).getChildAt(i), type));
		}
		return found;
	}

	@Test
	public void rackManagerShowsShelvesAndHistoryListsDownloads() {
		AhR a = Host.loginToRack();
		// four shelves: two pages of three
		Host.run(() -> {
			// Adds shelves until the last position is 3, making four shelves at positions 0 to 3,
			// which fill two pages of three.
			while (CRLocalCache.instance().lastPositionOfShelf() < 3) {
				CRLocalCache.instance().addShelfWithAssetId(0);
			}
		});
		Host.click(a, R.id.rackRackButton);
		Fragment rack = Host.waitScreen(a, CRRackFragment.class);
		Host.waitFor("shelves", () -> views(rack.getView(), CRShelfView.class).size() > 0);
		List<CRShelfView> shelves = Host.onMain(() -> views(rack.getView(), CRShelfView.class));
		// Every shelf in the database must appear as a CRShelfView.
		assertEquals(CRLocalCache.instance().shelvesFromDB().size(), shelves.size());
		// the next page's shelves get their pictures and the first page's let theirs go
		Host.run(() -> views(rack.getView(), CRFlingLayout.class).get(0).movePage(1, false));
		for (CRShelfView s : shelves) {
			// Shelves from position 3 on are on page 1 and must hold an image, while those on page
			// 0 must have released theirs.
			assertEquals("shelf " + s.info.position, s.info.position >= 3, Host.onMain(() -> s.shelfImage != null));
		}

		Host.menu(a, R.id.action_rack);
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.click(a, R.id.rackShopButton);
		Host.waitScreen(a, CRShopFragment.class);
		Host.click(a, R.id.shopHistoryButton);
		Host.waitScreen(a, CRHistoryFragment.class);
		// Reads the adapter instead of child views, so rows that are not laid out are still
		// counted.
		List<String> names = Host.onMain(() -> {
			ListView list = a.findViewById(R.id.historyListView);
			List<String> n = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				n.add(list.getAdapter().getItem(i).toString());
			}
			Collections.sort(n);
			return n;
		});
		// The history lists exactly the items the test account has downloaded, sorted by name.
		assertEquals(List.of("Sky", "Wave", "Yuki"), names);
	}

	/** The page the screen's WebView loaded; a link on the server stays in it, one off the server opens a browser. */
	private static void expectPage(AhR a, int webViewId, String page) {
		Host.run(() -> {
			WebView web = a.findViewById(webViewId);
			// Both the loaded page and the in-app link are built from the same host root the app
			// uses.
			String root = CRServerConnector.HOST_ROOT;
			assertEquals(root + "/Content/" + page, shadowOf(web).getLastLoadedUrl());
			// A link under the server root returns false, so the WebView itself follows it.
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, root + "/Content/help.html"));
			// The in-app link must not start another activity.
			assertNull(shadowOf(a).getNextStartedActivity());
			// Any other address returns true and is handed off instead of loading in the WebView.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/" + page));
			// The hand-off is an ACTION_VIEW intent carrying the same address, which opens it
			// outside the app.
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("https://example.com/" + page, i.getDataString());
		});
	}


	@Test
	public void infoHelpAndGuidanceLoadTheSettingsPages() {
		AhR a = Host.loginToRack();
		Host.click(a, R.id.rackInfoButton);
		Host.waitScreen(a, CRInfoFragment.class);
		expectPage(a, R.id.infoWebView, "info.html");

		Host.menu(a, R.id.action_rack);
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.click(a, R.id.rackHelpButton);
		Host.waitScreen(a, CRHelpFragment.class);
		expectPage(a, R.id.helpWebView, "help.html");

		Host.menu(a, R.id.action_rack);
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.click(a, R.id.rackShopButton);
		Host.waitScreen(a, CRShopFragment.class);
		Host.menu(a, R.id.action_present);
		Host.waitScreen(a, CRPresentGuidanceFragment.class);
		expectPage(a, R.id.presentguidanceWebView, "guidance.html");
	}
}
