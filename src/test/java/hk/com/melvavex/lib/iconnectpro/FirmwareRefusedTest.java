/*
 * Declines both update offers, then opens each update screen directly while the test gateway
 * refuses one command code. Each refusal must produce update_msg5, finish the screen and leave
 * that part of the gateway unchanged.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import hk.com.melvavex.lib.iconnectpro.network.Codes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Both updates declined after connecting, then each opened and refused by the gateway. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRefusedTest {

	@Test
	public void declinedOffersThenRefusedStepsShowTheFailure() throws Exception {
		TestPhone.setUp();
		TestPhone.gateway.setVersions('R', 909, 2803);
		Activity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg12, R.string.no);
		TestPhone.answer(a, R.string.launch_msg13, R.string.no);
		// With both offers declined nothing is started here, so the update screens below are built
		// directly.
		assertNull(shadowOf(a).getNextStartedActivity());

		// Refusing the RF write command must leave the RF version at 2803.
		TestPhone.gateway.refuse(Codes.CODE_RF_WRITE_CODE);
		refused(RFUpdate.class);
		assertEquals(2803, TestPhone.gateway.getRfVersion());

		TestPhone.gateway.refuse(Codes.CODE_ASIX_START_UPDATE_PROCESS);
		refused(ASIXUpdate.class);
		assertEquals(0, TestPhone.gateway.getAsixBytes());
		assertEquals(909, TestPhone.gateway.getGatewayVersion());
	}

	/**
	 * Builds the screen without an intent, taps OK and expects update_msg5 before the screen
	 * finishes.
	 */
	private static void refused(Class<? extends Activity> screen) {
		Activity u = Robolectric.buildActivity(screen).setup().get();
		u.findViewById(R.id.btn_ok).performClick();
		TestPhone.answer(u, R.string.update_msg5, R.string.ok);
		assertTrue(u.isFinishing());
	}
}
