/*
 * Covers the three remote-access actions on the home network, each reached through screen(). That
 * helper starts the app, sets the phone's stored account, mirrors it on the test gateway and
 * relay, and taps through Info and the settings list to the row's screen. Tests then type
 * passwords with enter, answer dialogs by message and button, and compare what the gateway, relay,
 * Gateway singleton and DBHelper config hold afterwards. An id of -1 means no account throughout.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;
import standin.RelayStandIn;

/** Activate, deactivate and change the remote-access password on the home network. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {
	private static final int ID = 0x10000007;
	private final GatewayStandIn gateway = TestPhone.gateway;
	private final RelayStandIn relay = TestPhone.relay;

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
	}

	@Test
	public void activateCreatesTheAccountEverywhere() {
		// With no account, OK is not visible at once, so the test waits for it before typing.
		Activity s = screen(-1, null, 0);
		waitForOK(s);
		enter(s, "garden12", "garden12");
		TestPhone.answer(s, R.string.ra_msg6, R.string.ok);
		assertTrue(s.isFinishing());
		int id = gateway.getAccountId();
		assertEquals("garden12", gateway.getAccountPassword());
		// The new account's id comes from the gateway and must match at the relay and in the
		// phone's config.
		assertEquals("garden12", relay.getPassword(id));
		assertEquals(id, DBHelper.getInstance().getConfigInt("GATEWAY_ID"));
		assertEquals("garden12", DBHelper.getInstance().getConfigString("PASSWORD"));
	}

	@Test
	public void activateRefusesShortAndUnequalPasswords() {
		Activity s = screen(-1, null, 0);
		waitForOK(s);
		enter(s, "abcde", "abcde");
		TestPhone.answer(s, R.string.ra_msg3, R.string.retry);
		enter(s, "garden12", "garden13");
		TestPhone.answer(s, R.string.ra_msg2, R.string.retry);
		// After both retries the password box is empty and no account exists on the gateway, the
		// relay or the phone.
		assertEquals("", edit(s, R.id.password).getText().toString());
		assertEquals(-1, gateway.getAccountId());
		assertNull(relay.getPassword(0x10000001));
		assertEquals(-1, Gateway.getInstance().getGatewayID());
	}

	@Test
	public void activateWithThePhonesOwnAccountSaysSo() {
		// The gateway already holds the phone's own account, so activation only reports ra_msg8
		// and keeps the id.
		Activity s = screen(ID, "secret77", 0);
		TestPhone.answer(s, R.string.ra_msg8, R.string.ok);
		assertTrue(s.isFinishing());
		assertEquals(ID, DBHelper.getInstance().getConfigInt("GATEWAY_ID"));
	}

	@Test
	public void activateAdoptsTheGatewaysOtherAccount() {
		// Set before screen(), whose check then finds an account and keeps it, so the gateway's id
		// differs from the phone's.
		gateway.setAccount(0x2345, "other123");
		Activity s = screen(ID, "secret77", 0);
		TestPhone.answer(s, R.string.ra_msg11, R.string.ok);
		// The adopted id is shown in hex digits: 0x2345 appears as "2345".
		assertEquals("2345", ((TextView) s.findViewById(R.id.gateway_id)).getText().toString());
		TestPhone.answer(s, R.string.ra_msg6, R.string.ok);
		assertEquals(0x2345, DBHelper.getInstance().getConfigInt("GATEWAY_ID"));
		assertEquals("other123", DBHelper.getInstance().getConfigString("PASSWORD"));
		assertEquals(0x2345, gateway.getAccountId());
	}

	@Test
	public void deactivateRemovesTheAccountEverywhere() {
		Activity s = screen(ID, "secret77", 1);
		// The screen opens with ra_msg5; only the following OK tap removes the account, which
		// ra_msg12 confirms.
		TestPhone.answer(s, R.string.ra_msg5, R.string.ok);
		s.findViewById(R.id.btn_ok).performClick();
		TestPhone.answer(s, R.string.ra_msg12, R.string.ok);
		assertTrue(s.isFinishing());
		assertEquals(-1, gateway.getAccountId());
		assertNull(relay.getPassword(ID));
		assertEquals(-1, DBHelper.getInstance().getConfigInt("GATEWAY_ID"));
		assertEquals("", DBHelper.getInstance().getConfigString("PASSWORD"));
	}

	@Test
	public void changePasswordReachesRelayGatewayAndPhone() {
		Activity s = screen(ID, "secret77", 2);
		// The same checks as activation, in order: too short, then unequal, then a matching pair
		// that reaches ra_msg16.
		enter(s, "abcde", "abcde");
		TestPhone.answer(s, R.string.ra_msg3, R.string.retry);
		enter(s, "newpass1", "newpass2");
		TestPhone.answer(s, R.string.ra_msg2, R.string.retry);
		enter(s, "newpass1", "newpass1");
		TestPhone.answer(s, R.string.ra_msg16, R.string.ok);
		assertTrue(s.isFinishing());
		assertEquals("newpass1", relay.getPassword(ID));
		assertEquals("newpass1", gateway.getAccountPassword());
		assertEquals("newpass1", DBHelper.getInstance().getConfigString("PASSWORD"));
	}

	@Test
	public void deactivateAndChangeWithoutAccountSaySo() {
		// Rows 1 and 2 without an account both answer ra_msg4 and hide the OK button.
		for (int row = 1; row <= 2; row++) {
			Activity s = screen(-1, null, row);
			TestPhone.answer(s, R.string.ra_msg4, R.string.ok);
			assertTrue(s.isFinishing());
			assertEquals(View.INVISIBLE, s.findViewById(R.id.btn_ok).getVisibility());
		}
	}

	/**
	 * The phone keeps this account (-1: none; the gateway and relay then hold it too), the user
	 * opens Info, the remote-access settings and their row.
	 */
	private Activity screen(int id, String password, int row) {
		Activity a = TestPhone.start();
		Gateway.getInstance().setGatewayID(id);
		Gateway.getInstance().setPassword(password == null ? "" : password);
		// With an id, the gateway account is set only if it has none, so a test can set a
		// different one beforehand; the relay always gets this id and password.
		if (id != -1) {
			if (gateway.getAccountId() == -1) {
				gateway.setAccount(id, password);
			}
			relay.addAccount(id, password);
		}
		a.findViewById(R.id.bar_left_btn).performClick();
		Activity info = InfoJobsTest.next(a, InfoActivity.class);
		Activity ra = InfoJobsTest.click(info, 0, RASetting.class);
		return InfoJobsTest.click(ra, row, row == 0 ? RASettingActivate.class
				: row == 1 ? RASettingDeactivate.class : RASettingChangePassword.class);
	}

	private static void waitForOK(final Activity s) {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return s.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE;
			}
		});
	}

	private static void enter(Activity s, String password, String confirm) {
		edit(s, R.id.password).setText(password);
		edit(s, R.id.confirm).setText(confirm);
		s.findViewById(R.id.btn_ok).performClick();
	}

	private static EditText edit(Activity s, int box) {
		// Each password box is a container whose inner R.id.edit field holds the text.
		return (EditText) s.findViewById(box).findViewById(R.id.edit);
	}
}
