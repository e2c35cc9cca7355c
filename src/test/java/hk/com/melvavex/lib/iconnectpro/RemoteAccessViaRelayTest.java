/*
 * Starts the app with the gateway's beacon off and an account saved on the phone, the gateway and
 * the relay, and picks remote access when the search on the LAN fails. While connected through the
 * relay, each of the three settings rows must answer ra_msg1 and open nothing.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Away from home (the gateway not found on the LAN, connected through the relay). */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessViaRelayTest {
	private static final int ID = 0x10000009;

	@Test
	public void settingsRefuseWhileConnectedThroughTheRelay() throws Exception {
		TestPhone.setUp();
		TestPhone.gateway.setBeacon(false);
		TestPhone.gateway.setAccount(ID, "secret77");
		TestPhone.relay.addAccount(ID, "secret77");
		// the phone activated remote access earlier and saved the password
		App.Init(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication());
		Gateway.getInstance().setGatewayID(ID);
		Gateway.getInstance().setPassword("secret77");

		Activity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg1, R.string.remote_access);
		TestPhone.answer(a, R.string.launch_msg5, R.string.ok);
		// Connecting through the relay finishes later, so the test waits for App.appStarted.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return App.appStarted;
			}
		});
		assertTrue(Gateway.getInstance().via_server);

		a.findViewById(R.id.bar_left_btn).performClick();
		Activity ra = InfoJobsTest.click(InfoJobsTest.next(a, InfoActivity.class), 0, RASetting.class);
		for (int row = 0; row < 3; row++) {
			InfoJobsTest.click(ra, row, null);
			TestPhone.answer(ra, R.string.ra_msg1, R.string.ok);
			assertNull(shadowOf(ra).getNextStartedActivity());
		}
		// The refusals leave the gateway's account as it was.
		assertEquals(ID, TestPhone.gateway.getAccountId());
	}
}
