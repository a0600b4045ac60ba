/*
 * Builds the launch activity without logging in and checks that it settles on the registration
 * fragment. The title and the agreement and done buttons must read their string resources, and the
 * screen must hold a radio button and two text fields.
 */
package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest {
	@Rule
	public final Host.Settle settle = new Host.Settle();

	@Test
	public void freshInstallShowsRegisterScreen() {
		// Built directly instead of through Host.loginToRack, so the app starts with no login and
		// must land on registration.
		AhR a = Host.onMain(() -> Robolectric.buildActivity(AhR.class).setup().get());
		Host.waitScreen(a, CRRegisterFragment.class);
		Host.run(() -> {
			assertEquals(a.getString(R.string.resist_title), ((TextView) a.findViewById(R.id.register_textView00)).getText().toString());
			assertEquals(a.getString(R.string.resist_button1), ((Button) a.findViewById(R.id.register_agreementButton)).getText().toString());
			assertEquals(a.getString(R.string.resist_button2), ((Button) a.findViewById(R.id.register_doneButton)).getText().toString());
			assertTrue(a.findViewById(R.id.register_radio0) instanceof RadioButton);
			assertTrue(a.findViewById(R.id.register_editText01) instanceof EditText);
			assertTrue(a.findViewById(R.id.register_editText02) instanceof EditText);
		});
	}
}
