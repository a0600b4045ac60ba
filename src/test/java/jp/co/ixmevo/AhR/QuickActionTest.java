/*
 * Checks where the rack's popups appear and when. After login the first popup points at the info
 * button with an icon; a second visit through Info shows a new popup at the shop button with the
 * shop tutorial text; a third visit shows none. Each popup is taken as the application's latest
 * PopupWindow, and its screen position is compared with its anchor button.
 */
package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

// The rack's popups (QuickAction): the banner on the first visit, the shop tip once on a later one.
@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {
	@Rule
	public final Host.Settle settle = new Host.Settle();

	/**
	 * The latest popup window Robolectric recorded for the application.
	 */
	private static PopupWindow latest(AhR a) {
		return shadowOf(a.getApplication()).getLatestPopupWindow();
	}

	/** The popup stands above the button with its arrow's tip at the button's centre. */
	private static void assertAnchoredAt(AhR a, PopupWindow p, int buttonId) {
		// Positions mean something only once the popup's content has been laid out, so a width
		// above 0 is awaited first.
		Host.waitFor("popup layout", () -> p.getContentView().getWidth() > 0);
		Host.run(() -> {
			View button = a.findViewById(buttonId);
			View arrow = p.getContentView().findViewById(R.id.arrow_down);
			int[] b = new int[2], w = new int[2], r = new int[2];
			button.getLocationOnScreen(b);
			arrow.getLocationOnScreen(r);
			p.getContentView().getLocationOnScreen(w);
			assertEquals(View.VISIBLE, arrow.getVisibility());
			assertEquals(View.INVISIBLE, p.getContentView().findViewById(R.id.arrow_up).getVisibility());
			// The arrow's centre must lie within 1 px of the button's centre, since halving odd
			// widths in integers can differ by one.
			assertEquals(b[0] + button.getWidth() / 2, r[0] + arrow.getWidth() / 2, 1);
			// The popup's bottom edge must sit exactly on the button's top.
			assertEquals(b[1], w[1] + p.getContentView().getHeight());
		});
	}

	/** Rack → Info → its rack menu item. */
	private static void visitAgain(AhR a) {
		Host.click(a, R.id.rackInfoButton);
		Host.waitScreen(a, CRInfoFragment.class);
		Host.menu(a, R.id.action_rack);
		Host.waitScreen(a, CRModelRackFragment.class);
		Host.run(() -> {});	// the rack's posted popup has run
	}

	@Test
	public void bannerFirstThenShopTipOnce() {
		AhR a = Host.loginToRack();
		Host.waitFor("banner", () -> latest(a) != null && latest(a).isShowing());
		PopupWindow banner = latest(a);
		assertAnchoredAt(a, banner, R.id.rackInfoButton);
		Host.run(() -> assertTrue(((ImageView) banner.getContentView().findViewById(R.id.icon)).getDrawable() != null));

		visitAgain(a);
		// A new latest popup means the second visit showed the shop tip.
		Host.waitFor("shop tip", () -> latest(a) != banner);
		PopupWindow tip = latest(a);
		assertAnchoredAt(a, tip, R.id.rackShopButton);
		assertEquals(a.getString(R.string.tutorial_shop), Host.onMain(() -> ((TextView) tip.getContentView().findViewById(R.id.title)).getText().toString()));

		visitAgain(a);
		// The third visit leaves the tip as the latest popup, so no new one was shown.
		assertSame(tip, latest(a));
	}
}
