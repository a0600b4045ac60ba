// The start: runs the app as a user would, in its host (Robolectric as the device). It starts the
// server stand-in, binds the store stand-in, starts AhR, takes it through the register screen, the
// splash's login and sync, to the figure rack, prints each screen and saves screenshots.
package stub.host;

import android.app.Fragment;
import android.view.ViewGroup;

import jp.co.ixmevo.AhR.AhR;
import jp.co.ixmevo.AhR.CRModelRackFragment;
import jp.co.ixmevo.AhR.CRRegisterFragment;
import jp.co.ixmevo.AhR.CRSplashFragment;
import jp.co.ixmevo.AhR.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AhRStart {
	private static void reached(AhR a, Class<? extends Fragment> type) {
		Host.waitScreen(a, type);
		System.out.println("screen: " + type.getSimpleName() + " -> " + Host.screenshot(a, type.getSimpleName()));
	}

	@Test
	public void start() {
		System.out.println("server: https://" + "127.0.0.1:" + Host.server().getPort());
		AhR a = Host.launch();
		reached(a, CRRegisterFragment.class);
		Host.click(a, R.id.register_doneButton);
		Host.waitScreen(a, CRSplashFragment.class);
		// the splash draws its images once laid out
		Host.waitFor("splash images", () -> ((ViewGroup) a.findViewById(R.id.splashLayout)).getChildCount() > 0);
		reached(a, CRSplashFragment.class);
		reached(a, CRModelRackFragment.class);
	}
}
