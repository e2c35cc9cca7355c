/*
 * Checks logging in to the gateway through a relay when the LAN is of no use. setUp stops
 * TestPhone's own gateway and relay, then starts a home gateway with its beacon off and a relay
 * that holds the same gateway id and password. knownGateway writes a gateway id and password into
 * the app's config table and reloads them into the Gateway singleton before the app starts. Each
 * test then answers the launch dialogs and the password dialog with TestPhone.answer and waits for
 * App.appStarted.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import hk.com.braletia.bresserconnect.MainActivity;
import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.GatewayHelper;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayStandIn;
import standin.RelayStandIn;

/**
 * Remote login through the relay when the gateway is not on the phone's LAN, and the start
 * without Wi-Fi. The home gateway sits at 127.0.0.11, out of the phone's reach except through the
 * relay (a relay of this test's own, in place of TestPhone's).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoginTest {
	/**
	 * The gateway id shared by the home gateway and the relay account. GID + 1 gives the phone an
	 * id the relay does not know.
	 */
	private static final int GID = 0x10000042;
	private final GatewayStandIn home = new GatewayStandIn("127.0.0.11");
	/**
	 * The relay is built on home, which is the phone's only route to that gateway.
	 */
	private final RelayStandIn relay = new RelayStandIn(home);

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		// With TestPhone's own gateway and relay down, the only reachable gateway is home, and
		// only through relay.
		TestPhone.gateway.stop();
		TestPhone.relay.stop();
		// With the beacon off, the home gateway does not announce itself on the LAN.
		home.setBeacon(false);
		home.setAccount(GID, "secret1");
		home.start();
		relay.addAccount(GID, "secret1");
		relay.start();
		TestPhone.freshApp();
	}

	@After
	public void tearDown() {
		relay.stop();
		home.stop();
	}

	@Test
	public void remoteAccessAfterAFailedLanConnectsAndATickedBoxStoresThePassword() throws Exception {
		knownGateway(GID, "");
		MainActivity a = TestPhone.start();
		// After the failed LAN attempt, Remote access opens the password dialog, empty and
		// unticked because no password is stored.
		TestPhone.answer(a, R.string.launch_msg1, R.string.remote_access);
		assertEquals("", password().getText().toString());
		assertFalse(saveBox().isChecked());
		login(a, "secret1", true);
		waitConnected();
		// via_server and the connected flag show that the session runs through the relay.
		assertTrue(Gateway.getInstance().via_server);
		assertTrue(ConnectionManager.getInstance().connected);
		// The ticked box stores the password both in the config table and in the Gateway
		// singleton.
		assertEquals("secret1", DBHelper.getInstance().getConfigString("PASSWORD"));
		assertEquals("secret1", Gateway.getInstance().getPassword());
	}

	@Test
	public void noWifiWithAKnownGatewayAsksThePasswordPrefilledAndAnUntickedBoxClearsIt() throws Exception {
		knownGateway(GID, "secret1");
		MainActivity a = awayFromHome();
		// The stored password fills the field and the box starts ticked.
		assertEquals("secret1", password().getText().toString());
		assertTrue(saveBox().isChecked());
		saveBox().setChecked(false);
		TestPhone.answer(a, R.string.launch_msg5, R.string.ok);
		waitConnected();
		// OK with the box unticked clears the stored password to an empty string.
		assertEquals("", DBHelper.getInstance().getConfigString("PASSWORD"));
	}

	@Test
	public void noWifiAndNoGatewayIdGivesTwoNoticesThenExits() throws Exception {
		// With Wi-Fi off and no gateway id stored, the start shows two notices and then finishes.
		TestPhone.wifi(false, "0.0.0.0");
		MainActivity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg9, R.string.ok);
		TestPhone.answer(a, R.string.launch_msg9_1, R.string.ok);
		assertTrue(a.isFinishing());
	}

	@Test
	public void remoteAccessWithoutAGatewayIdSaysSoAndExits() throws Exception {
		MainActivity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg1, R.string.remote_access);
		// Without knownGateway no id is stored, so launch_msg3 follows and OK ends the app.
		TestPhone.answer(a, R.string.launch_msg3, R.string.ok);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aWrongPasswordOffersRetry() throws Exception {
		knownGateway(GID, "");
		MainActivity a = awayFromHome();
		// The relay refuses secret2 and launch_msg7 offers a retry. The second attempt has the box
		// unticked, so PASSWORD stays empty.
		login(a, "secret2", true);
		TestPhone.answer(a, R.string.launch_msg7, R.string.retry);
		login(a, "secret1", false);
		waitConnected();
		assertEquals("", DBHelper.getInstance().getConfigString("PASSWORD"));
	}

	@Test
	public void aGatewayIdUnknownToTheRelayGivesTwoNoticesThenExits() throws Exception {
		// The relay has no account for GID + 1, so the login gets two notices and then exit.
		knownGateway(GID + 1, "");
		MainActivity a = awayFromHome();
		login(a, "secret1", true);
		TestPhone.answer(a, R.string.launch_msg8, R.string.ok);
		TestPhone.answer(a, R.string.launch_msg8_1, R.string.ok);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aSecondLoginEndsInExit() throws Exception {
		knownGateway(GID, "");
		MainActivity a = awayFromHome();
		// meanwhile another session logs in with this gateway id
		ConnectionManager.getInstance().connectViaWeb();
		assertEquals(Codes.CODE_LOGIN_SERVER, GatewayHelper.getInstance().loginServer("secret1").getCommand());
		login(a, "secret1", true);
		TestPhone.answer(a, R.string.launch_msg15, R.string.exit_app);
		assertTrue(a.isFinishing());
	}

	@Test
	public void exitThenStartAgainAwayFromHomeLogsInAgain() throws Exception {
		knownGateway(GID, "secret1");
		MainActivity a = awayFromHome();
		TestPhone.answer(a, R.string.launch_msg5, R.string.ok);
		waitConnected();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Yes on the exit prompt closes the app. The restart finds the stored password and needs
		// only OK.
		TestPhone.answer(a, R.string.launch_msg14, R.string.yes);
		a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg5, R.string.ok);
		waitConnected();
		assertTrue(Gateway.getInstance().via_server);
	}

	@Test
	public void anUnreachableRelayOffersRetry() throws Exception {
		knownGateway(GID, "");
		// With the relay down, the login gets launch_msg6. The relay is back before the retry, so
		// the second login connects.
		relay.stop();
		MainActivity a = awayFromHome();
		login(a, "secret1", true);
		TestPhone.answer(a, R.string.launch_msg6, R.string.retry);
		relay.start();
		login(a, "secret1", true);
		waitConnected();
	}

	private static MainActivity awayFromHome() throws Exception {
		// With Wi-Fi off and a gateway id stored, the start skips the LAN and opens the password
		// dialog.
		TestPhone.wifi(false, "0.0.0.0");
		return TestPhone.start();
	}

	private static void login(MainActivity a, String pwd, boolean save) {
		// The dialog appears only after the app's earlier steps, so the password field is looked
		// up inside a wait.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return TestPhone.dialog() != null && password() != null;
			}
		});
		password().setText(pwd);
		saveBox().setChecked(save);
		TestPhone.answer(a, R.string.launch_msg5, R.string.ok);
	}

	private static EditText password() {
		return find(TestPhone.dialog().getWindow().getDecorView(), EditText.class);
	}

	private static CheckBox saveBox() {
		return find(TestPhone.dialog().getWindow().getDecorView(), CheckBox.class);
	}

	/**
	 * Depth-first search for the first view of the given type, or null if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	// remote access was activated earlier: the phone has the gateway id (and maybe a password)
	private static void knownGateway(int id, String pwd) throws Exception {
		DBHelper db = DBHelper.getInstance();
		// The database is opened with the application context so these values are in place before
		// TestPhone.start.
		db.open(RuntimeEnvironment.getApplication());
		db.setConfigValue("GATEWAY_ID", String.valueOf(id));
		db.setConfigValue("PASSWORD", pwd);
		// The Gateway singleton keeps the values it loaded before, so they are reloaded after each
		// write.
		Gateway.getInstance().loadGatewayID();
		Gateway.getInstance().loadPassword();
	}

	private static void waitConnected() {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return App.appStarted;
			}
		});
	}
}
