/*
 * Runs the app under Robolectric and checks that opening the terms from the registration screen
 * shows the agreement text read-only, and that coming back leaves the typed registration fields
 * intact. Host helpers drive the main thread and wait for screens to settle.
 */
package jp.co.ixmevo.AhR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CRAgreementFragmentTest {
	/**
	 * Host.Settle is applied around every test in this class.
	 */
	@Rule
	public final Host.Settle settle = new Host.Settle();


	/** 登録 → 規約 → 戻ると登録画面に入力が残っている */
	@Test
	public void termsAndBackKeepRegisterInput() {
		// The activity is built and set up on the main thread through Host.onMain, and the test
		// then waits for the register screen as the first screen.
		AhR a = Host.onMain(() -> Robolectric.buildActivity(AhR.class).setup().get());
		Host.waitScreen(a, CRRegisterFragment.class);
		// Typing happens on the main thread before leaving, so the register fields hold values
		// that the return trip must preserve.
		Host.run(() -> {
			((EditText) a.findViewById(R.id.register_editText01)).setText("23");
			((EditText) a.findViewById(R.id.register_editText02)).setText("Tokyo");
		});
		Host.click(a, R.id.register_agreementButton);

		Host.waitScreen(a, CRAgreementFragment.class);
		EditText terms = Host.onMain(() -> (EditText) a.findViewById(R.id.agreement_editText));
		// The text comes from the agreement.txt asset, so this assertion depends on that asset
		// starting with the expected heading.
		assertTrue(Host.onMain(() -> terms.getText().toString()).startsWith("利用規約"));
		// False here shows that clearing the key listener made the field non-editable.
		assertFalse(Host.onMain(() -> terms.onCheckIsTextEditor()));

		Host.click(a, R.id.agreement_button);
		Host.waitScreen(a, CRRegisterFragment.class);
		// Waits for the register view to exist again before reading it, since returning to the
		// register screen may rebuild its views.
		Host.waitFor("register view", () -> a.findViewById(R.id.register_editText01) != null);
		assertEquals("23", Host.onMain(() -> ((EditText) a.findViewById(R.id.register_editText01)).getText().toString()));
		assertEquals("Tokyo", Host.onMain(() -> ((EditText) a.findViewById(R.id.register_editText02)).getText().toString()));
	}
}
