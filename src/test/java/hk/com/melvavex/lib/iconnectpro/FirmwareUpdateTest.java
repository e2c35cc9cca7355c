/*
 * Checks the RF update path: RF version 2803, shown as 0.28, gets the offer, and OK sends the RF
 * asset, after which the gateway reports 2900 (0.29). The screen then finishes and App.appStarted
 * is cleared. The text helper is also used by other screen tests.
 */
package hk.com.melvavex.lib.iconnectpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RF update offered after connecting to a gateway whose RF module is older than 0.29. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

	@Test
	public void rfUpdateSendsTheFileAndExits() throws Exception {
		TestPhone.setUp();
		TestPhone.gateway.setVersions('R', 10000, 2803);
		Activity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg12, R.string.yes);
		Activity u = InfoJobsTest.next(a, RFUpdate.class);
		assertEquals("0.28", text(u, R.id.value1));
		assertEquals("0.29", text(u, R.id.value2));
		assertTrue(u.findViewById(R.id.btn_ok).isEnabled());

		u.findViewById(R.id.btn_ok).performClick();
		TestPhone.answer(u, R.string.update_msg4, R.string.ok);
		assertTrue(u.isFinishing());
		assertFalse(App.appStarted);
		assertEquals(rfBytes(), TestPhone.gateway.getRfBytes());
		assertEquals(2900, TestPhone.gateway.getRfVersion());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the gateway must get of the RF file: each line's bytes after a 2-byte length. */
	static int rfBytes() throws IOException {
		// Counts two length bytes plus one byte per space-separated token on each line, so "0A 1B
		// 2C" gives 2 + 3 = 5.
		BufferedReader r = new BufferedReader(new FileReader("src/main/assets/PIC_hex00_txt.bin"));
		int n = 0;
		for (String line; (line = r.readLine()) != null; ) {
			// A blank line still counts 3, because splitting an empty string yields one empty
			// token.
			n += 2 + line.trim().split(" +").length;
		}
		r.close();
		return n;
	}
}
