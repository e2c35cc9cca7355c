/*
 * Exercises the launch screen once connected, starting from TestPhone.freshApp before each test.
 * Tests answer dialogs by their message and button strings and check which activity was started
 * next through Robolectric's shadow, which hands out each started intent once. The page number
 * saved in DBHelper links one start to the next: opening a section records it, and a later connect
 * reopens it unless an accepted update offer takes its place.
 */
package hk.com.braletia.bresserconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.InfoActivity;
import hk.com.melvavex.lib.iconnectpro.RFUpdate;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;
import hk.com.melvavex.lib.iconnectpro.emeter.EMeter;
import hk.com.melvavex.lib.iconnectpro.garden.Garden;
import hk.com.melvavex.lib.iconnectpro.network.UDPServer;
import hk.com.melvavex.lib.iconnectpro.socket.SocketActivity;
import hk.com.melvavex.lib.iconnectpro.weather.Weather;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch screen once connected: exit, the four sections, the return to the last one, update offers. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSectionsTest {

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		TestPhone.freshApp();
	}

	@Test
	public void backAsksToExitAndANewStartConnectsAgain() throws Exception {
		MainActivity a = TestPhone.start();
		back(a);
		// Declining the exit question must leave the activity running; only yes finishes it and
		// clears App.appStarted.
		TestPhone.answer(a, R.string.launch_msg14, R.string.no);
		assertFalse(a.isFinishing());
		back(a);
		TestPhone.answer(a, R.string.launch_msg14, R.string.yes);
		assertTrue(a.isFinishing());
		assertFalse(App.appStarted);
		// the discovery listener has ended; meanwhile the gateway got a new address
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return !UDPServer.getInstance().isAlive();
			}
		});
		// Stores an outdated gateway address so the assertion after the next start shows that
		// connecting replaced it with 127.0.0.1.
		DBHelper.getInstance().setConfigValue("GATEWAY_IP", "127.0.0.9");
		TestPhone.start();
		assertTrue(App.appStarted);
		assertEquals("127.0.0.1", DBHelper.getInstance().getConfigString("GATEWAY_IP"));
	}

	@Test
	public void panelsOpenTheSectionsAndALaterConnectReturnsToTheLastOne() throws Exception {
		MainActivity a = TestPhone.start();
		// Nothing is opened on its own on the first start, so each intent taken below comes from a
		// click.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertOpens(a, R.id.bar_left_btn, InfoActivity.class);
		assertOpens(a, R.id.c1, Weather.class);
		assertOpens(a, R.id.c2, Garden.class);
		assertOpens(a, R.id.c4, SocketActivity.class);
		assertOpens(a, R.id.c3, EMeter.class);
		assertEquals(3, DBHelper.getInstance().getPageNo());

		// a later start of the app (a new process) connects and reopens the energy meter
		App.appStarted = false;
		MainActivity b = TestPhone.start();
		assertEquals(EMeter.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declinedUpdateOffersGoOnToTheLastSection() throws Exception {
		DBHelper.getInstance().open(RuntimeEnvironment.getApplication());
		DBHelper.getInstance().setPageNo(2);
		// Versions one below the ASIX requirement and well below the PIC requirement, so both
		// offers appear in turn, launch_msg12 first and launch_msg13 second.
		TestPhone.gateway.setVersions(App.PRODUCT_ID_R, App.ASIX_NEED_VERSION_R - 1, App.PIC_NEED_VERSION - 100);
		MainActivity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg12, R.string.no);
		TestPhone.answer(a, R.string.launch_msg13, R.string.no);
		// With both offers declined, the saved page 2 leads to Garden.
		assertEquals(Garden.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAcceptedRFUpdateOpensItsScreenInstead() throws Exception {
		TestPhone.gateway.setVersions(App.PRODUCT_ID_R, App.ASIX_NEED_VERSION_R - 1, App.PIC_NEED_VERSION - 100);
		MainActivity a = TestPhone.start();
		TestPhone.answer(a, R.string.launch_msg12, R.string.yes);
		assertEquals(RFUpdate.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Accepting an offer leaves no dialog open and starts RFUpdate in place of the last
		// section.
		assertNull(TestPhone.dialog());
	}

	/**
	 * Clicks a view and checks the class of the activity it started; the intent is taken off the
	 * queue, so the next call sees only its own.
	 */
	private static void assertOpens(Activity a, int view, Class<?> screen) {
		a.findViewById(view).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}

	private static void back(MainActivity a) {
		// Sends the back key straight to onKeyDown, where MainActivity asks about exiting.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
