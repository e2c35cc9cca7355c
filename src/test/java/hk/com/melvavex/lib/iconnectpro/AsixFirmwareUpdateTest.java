/*
 * Checks the gateway (ASIX) update path: a gateway at 909, shown as R0.9.9, gets the offer, the
 * update screen shows the old and the target version, and OK sends the whole 80_pin.bin asset
 * before the screen finishes.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway (ASIX) update offered after connecting to a gateway older than 1.0.0. */
@RunWith(RobolectricTestRunner.class)
public class AsixFirmwareUpdateTest {

	@Test
	public void asixUpdateSendsTheFileAndExits() throws Exception {
		TestPhone.setUp();
		TestPhone.gateway.setVersions('R', 909, 2900);
		Activity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg13, R.string.yes);
		Activity u = InfoJobsTest.next(a, ASIXUpdate.class);
		assertEquals("R0.9.9", FirmwareUpdateTest.text(u, R.id.value1));
		assertEquals("R1.0.0", FirmwareUpdateTest.text(u, R.id.value2));

		u.findViewById(R.id.btn_ok).performClick();
		TestPhone.answer(u, R.string.update_msg4, R.string.ok);
		assertTrue(u.isFinishing());
		assertEquals(new File("src/main/assets/80_pin.bin").length(), TestPhone.gateway.getAsixBytes());
		// After receiving the file, the gateway reports 10000, the version that the screen showed
		// as R1.0.0.
		assertEquals(10000, TestPhone.gateway.getGatewayVersion());
	}
}
