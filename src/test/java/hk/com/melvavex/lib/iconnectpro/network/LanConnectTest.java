/*
 * Starts the app's launch screen against gateways on loopback addresses and checks how it finds
 * one: the stored GATEWAY_IP first, then the choices in the launch dialogs, the scan for a
 * neighbouring address, and finally a typed address. Each dialog is answered with
 * TestPhone.answer, giving its message id and button id. waitConnected blocks until App.appStarted
 * turns true. The neighbour gateway is started only where a test needs it, and tearDown stops it
 * after each test.
 */
package hk.com.melvavex.lib.iconnectpro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import hk.com.braletia.bresserconnect.MainActivity;
import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;

/** Connecting to the gateway on the home LAN: discovery, the stored address, the scan, a typed address. */
@RunWith(RobolectricTestRunner.class)
public class LanConnectTest {
	// a second gateway at a neighbouring address of the phone (127.0.0.12)
	private final GatewayStandIn neighbour = new GatewayStandIn("127.0.0.11");

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		TestPhone.freshApp();
	}

	@After
	public void tearDown() {
		neighbour.stop();
	}

	@Test
	public void lanConnectSavesTheAddressAndUsesItFirstNextTime() throws Exception {
		MainActivity a = TestPhone.start();
		assertTrue(App.appStarted);
		// A successful LAN start stores the gateway's address in the config table as GATEWAY_IP.
		assertEquals("127.0.0.1", DBHelper.getInstance().getConfigString("GATEWAY_IP"));
		assertNotNull(TestPhone.gateway.getTimeSet());
		assertEquals(App.ASIX_NEED_VERSION_R, Gateway.getInstance().gatewayVersion);

		// next start: another gateway announces itself, the stored address still comes first
		exit(a);
		TestPhone.gateway.reset();
		TestPhone.gateway.setBeacon(false);
		neighbour.start();
		TestPhone.start();
		assertTrue(App.appStarted);
		assertEquals("127.0.0.1", Gateway.getInstance().server_ip.getHostAddress());
		assertNotNull(TestPhone.gateway.getTimeSet());
		// The app sets the time only on the gateway it connects to, so the neighbour's time stays
		// unset.
		assertNull(neighbour.getTimeSet());
	}

	@Test
	public void failedLanOffersRemoteHomeRouterExitAndHomeRouterTriesAgain() throws Exception {
		TestPhone.gateway.stop();
		MainActivity a = TestPhone.start();
		assertFalse(App.appStarted);
		// The gateway comes back before Home router is chosen, so the second LAN attempt finds it.
		TestPhone.gateway.start();
		TestPhone.answer(a, R.string.launch_msg1, R.string.home_router);
		waitConnected();
		assertEquals("127.0.0.1", DBHelper.getInstance().getConfigString("GATEWAY_IP"));
	}

	@Test
	public void secondFailureOffersTheScanWhichFindsANeighbour() throws Exception {
		TestPhone.wifi(true, "127.0.0.12");
		TestPhone.gateway.stop();
		neighbour.setBeacon(false);
		neighbour.start();
		MainActivity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg1, R.string.home_router);
		// launch_msg16 follows the second failed LAN attempt, and OK starts the scan.
		TestPhone.answer(a, R.string.launch_msg16, R.string.ok);
		waitConnected();
		assertEquals("127.0.0.11", DBHelper.getInstance().getConfigString("GATEWAY_IP"));
		assertNotNull(neighbour.getTimeSet());
	}

	@Test
	public void afterAFailedScanATypedAddressConnects() throws Exception {
		MainActivity a = toAddressDialog();
		// 300 is beyond 255 in the last part, so the address is refused and the field is cleared.
		type(a, "192.168.1.300");
		assertEquals("", input().getText().toString());
		// a host name is refused the same way, not looked up on the main thread
		type(a, "relay-a.example");
		assertEquals("", input().getText().toString());
		TestPhone.gateway.start();
		type(a, "127.0.0.1");
		waitConnected();
		assertEquals("127.0.0.1", DBHelper.getInstance().getConfigString("GATEWAY_IP"));
	}

	@Test
	public void aTypedAddressWithNoGatewayEndsInExit() throws Exception {
		MainActivity a = toAddressDialog();
		type(a, "127.0.0.9");
		TestPhone.answer(a, R.string.launch_msg20, R.string.exit_app);
		assertTrue(a.isFinishing());
		assertFalse(App.appStarted);
	}

	// no gateway anywhere: LAN, second LAN and scan fail, then the address dialog shows
	private MainActivity toAddressDialog() {
		TestPhone.gateway.stop();
		// The relay is stopped too, so that every way to a gateway fails before the address dialog
		// appears.
		TestPhone.relay.stop();
		MainActivity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg1, R.string.home_router);
		TestPhone.answer(a, R.string.launch_msg16, R.string.ok);
		TestPhone.answer(a, R.string.launch_msg18, R.string.ok);
		return a;
	}

	private static void type(MainActivity a, String text) {
		input().setText(text);
		TestPhone.answer(a, R.string.launch_msg19, R.string.ok);
	}

	// the address field of the dialog on screen
	private static EditText input() {
		return find(TestPhone.dialog().getWindow().getDecorView());
	}

	private static EditText find(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		// Depth-first search through child views, returning the first EditText found, or null if
		// there is none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = find(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	private static void waitConnected() {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return App.appStarted;
			}
		});
	}

	private static void exit(MainActivity a) {
		// The Back key brings up launch_msg14, and yes closes the app so the next start begins
		// anew.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestPhone.answer(a, R.string.launch_msg14, R.string.yes);
	}
}
