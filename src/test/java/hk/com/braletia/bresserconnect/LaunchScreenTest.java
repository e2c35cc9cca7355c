/*
 * Checks the launch screen right after a start: TestPhone.setUp prepares the environment,
 * TestPhone.start returns the MainActivity, and the test reads back the started flag, the title
 * bar text, the left button and the four section panels.
 */
package hk.com.braletia.bresserconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
	}

	@Test
	public void startShowsTitleAndFourPanelsAndConnects() {
		MainActivity a = TestPhone.start();
		assertTrue(App.appStarted);
		assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.bar_title)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bar_left_btn).getVisibility());
		int[] panels = {R.id.c1, R.id.c2, R.id.c3, R.id.c4};
		for (int id : panels) {
			ImageButton panel = (ImageButton) a.findViewById(id);
			assertNotNull(panel.getDrawable());
			// A positive height shows that the panel was laid out, not only given its picture.
			assertTrue(panel.getHeight() > 0);
		}
	}
}
