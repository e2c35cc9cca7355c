package hk.com.melvavex.lib.iconnectpro.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorListActivity;
import hk.com.melvavex.lib.iconnectpro.SettingGroupDetailActivity;
import hk.com.melvavex.lib.iconnectpro.SettingGroupListActivity;
import hk.com.melvavex.lib.iconnectpro.SettingGroupSelectActivity;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Socket;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayStandIn;

/**
 * The socket section: its page from the launch screen, single sockets, a group and the master
 * panel switched by touch, and the socket settings. The app's sockets live on from one test to the
 * next (static state): the first test to open the page registers Lamp (channel 1, own panel),
 * Fan (2, no own panel) and Radio (3, own panel) and the group Living (Lamp, Fan) on the settings
 * screens; later ones find them.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest {
	/**
	 * One gateway, shared with TestPhone and with every test of this class.
	 */
	private static final GatewayStandIn gateway = TestPhone.gateway;
	// the phone's clock: an hour later in each test, so every socket's reading is due on the page
	private static long clock = System.currentTimeMillis();

	// the screens the test has opened, from the launch screen (no controller) up
	private final ArrayList<Activity> screens = new ArrayList<Activity>();
	/**
	 * Index 0 is null for the launch screen, which this test does not build; screens, controllers
	 * and requests stay index-aligned.
	 */
	private final ArrayList<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private final ArrayList<Intent> requests = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		clock += 3600000L;
		// The clock is shared between tests, so it must move forward each time rather than being
		// reset.
		SystemClock.setCurrentTimeMillis(clock);
	}

	@After
	public void tearDown() {
		// Stops before index 0, the null launch entry; only the top screen is still running,
		// because open() has already stopped the ones below.
		for (int i = controllers.size() - 1; i > 0; i--) {
			if (i == controllers.size() - 1) {
				controllers.get(i).pause().stop();
			}
			controllers.get(i).destroy();
		}
	}

	@Test
	public void pageShowsTheGatewaysStates() {
		// the gateway's sockets switched the other way from what the app last saw
		boolean[] was = new boolean[3];
		// On the first run the app has no sockets yet, so was stays all false and the gateway is
		// switched all on.
		if (AllSensors.getInstance().socket != null && AllSensors.getInstance().socket.list.size() == 3) {
			for (int i = 0; i < 3; i++) {
				was[i] = AllSensors.getInstance().socket.list.get(i).on;
			}
		}
		SocketActivity a = socketPage(!was[0], !was[1], !was[2]);
		LinearLayout sv = (LinearLayout) a.findViewById(R.id.sv_view);
		// Four children: Lamp, Radio, the Living group and the master panel; Fan has no panel of
		// its own.
		assertEquals(4, sv.getChildCount());
		assertSame(node(a, "Lamp"), sv.getChildAt(0));
		assertSame(node(a, "Radio"), sv.getChildAt(1));
		assertNull(node(a, "Fan"));
		assertEquals("Living", ((TextView) group(a).findViewById(R.id.group_panel).findViewById(R.id.name)).getText().toString());
		assertTrue(sv.getChildAt(3) instanceof SocketPanelMaster);
		assertTrue(switchOf(node(a, "Radio")).isEnabled());
	}

	@Test
	public void switchOneSocket() {
		SocketActivity a = socketPage(false, true, true);
		View radio = switchOf(node(a, "Radio"));
		switchBy(radio);
		// Only Radio changes; Lamp and Fan are left as they were.
		assertGateway(false, true, false);
		assertFalse(isOn(radio));
		assertFalse(isOn(switchOf(node(a, "Lamp"))));
	}

	@Test
	public void switchGroup() {
		SocketActivity a = socketPage(false, true, true);
		View header = group(a).findViewById(R.id.group_panel).findViewById(R.id.switch_button);
		// The header shows off while any member is off, here Lamp; switching it turns every member
		// on.
		assertFalse(isOn(header));
		switchBy(header);
		assertGateway(true, true, true);
		assertTrue(isOn(header));
		assertTrue(isOn(switchOf(node(a, "Lamp"))));
	}

	@Test
	public void expandGroupAndSwitchAMember() {
		SocketActivity a = socketPage(false, true, true);
		SocketPanelGroup g = group(a);
		ListView members = (ListView) g.findViewById(R.id.node_list);
		TextView label = (TextView) g.findViewById(R.id.label1);
		assertEquals(View.INVISIBLE, members.getVisibility());
		tap(g.findViewById(R.id.panel));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, members.getVisibility());
		assertEquals(a.getString(R.string.socket_panel_msg2), label.getText().toString());
		// Members are listed in the order they were picked for the group: Lamp, then Fan.
		assertEquals(2, members.getChildCount());
		View lamp = members.getChildAt(0).findViewById(R.id.item);
		View fan = members.getChildAt(1).findViewById(R.id.item);
		assertEquals("Lamp", ((TextView) lamp.findViewById(R.id.name)).getText().toString());
		assertEquals("Fan", ((TextView) fan.findViewById(R.id.name)).getText().toString());
		assertFalse(isOn(switchOf(lamp)));
		assertTrue(isOn(switchOf(fan)));

		switchBy(switchOf(fan));
		// Switching a member inside the group changes only that socket.
		assertGateway(false, false, true);
		assertFalse(isOn(switchOf(fan)));

		tap(g.findViewById(R.id.panel));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, members.getVisibility());
		assertEquals(a.getString(R.string.socket_panel_msg1), label.getText().toString());
	}

	@Test
	public void masterPanelSwitchesAllOnlyWhileUnlocked() {
		SocketActivity a = socketPage(false, true, true);
		LinearLayout sv = (LinearLayout) a.findViewById(R.id.sv_view);
		SocketPanelMaster master = (SocketPanelMaster) sv.getChildAt(sv.getChildCount() - 1);
		View on = master.findViewById(R.id.btn_on);
		View off = master.findViewById(R.id.btn_off);
		View lock = master.findViewById(R.id.switch_button);
		// switch_body means locked and switch_body_1 means unlocked.
		assertEquals(R.drawable.switch_body, shows(lock));

		// the mistake: on, pressed while locked, does nothing
		nothingSentBy(on);
		assertGateway(false, true, true);

		tap(lock);
		assertEquals(R.drawable.switch_body_1, shows(lock));
		assertTrue(on.isEnabled() && off.isEnabled());
		switchBy(off);
		assertGateway(false, false, false);
		assertFalse(isOn(switchOf(node(a, "Radio"))));

		// it locks again by itself five seconds after the unlock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(on.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(R.drawable.switch_body, shows(lock));
		assertFalse(on.isEnabled() || off.isEnabled());
		nothingSentBy(on);
		assertGateway(false, false, false);
	}

	@Test
	public void lostSocketCannotBeSwitched() {
		socketPage(false, true, true);
		back();
		gateway.sensor(7, 3).status = 2;
		SystemClock.setCurrentTimeMillis(clock + 1800000L);
		// After back(), screens holds only the launch screen.
		tap(screens.get(0).findViewById(R.id.c4));
		SocketActivity a = open(SocketActivity.class);
		final View radio = switchOf(node(a, "Radio"));
		// The new reading disables Radio's switch only once it has been taken, so wait for it.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return !radio.isEnabled();
			}
		});
		assertTrue(switchOf(node(a, "Lamp")).isEnabled());
		nothingSentBy(radio);
		assertGateway(false, true, true);
	}

	@Test
	public void pageLeftWhileSwitchingHasNoMessageLeftOnReturn() {
		SocketActivity a = socketPage(false, true, true);
		ActivityController<? extends Activity> page = controllers.get(controllers.size() - 1);
		final Dialog before = ShadowDialog.getLatestDialog();
		// the gateway is slow to answer: the user leaves the page while "please wait" is up
		synchronized (gateway) {
			tap(switchOf(node(a, "Radio")));
			TestPhone.waitFor(new TestPhone.Condition() {
				public boolean holds() {
					return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing();
				}
			});
			// The page is stopped while the progress message is showing and the switch is still
			// pending.
			page.pause().stop();
		}
		final Dialog message = ShadowDialog.getLatestDialog();
		assertTrue(message instanceof ProgressDialog);
		// On return, the message left over from before must close by itself.
		page.restart().resume();
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return !message.isShowing();
			}
		});
	}

	@Test
	public void socketPageAsksForItsOwnPanel() {
		SocketActivity a = socketPage(false, true, true);
		tap(a.findViewById(R.id.bar_right_btn));
		Activity settings = open(SocketSetting.class);
		// Row 2 of the socket settings opens the group list.
		click(settings, R.id.base_list, 2);
		ListView groups = (ListView) open(SettingGroupListActivity.class).findViewById(R.id.base_list);
		assertEquals(1, groups.getCount());
		assertEquals("Living", ((TextView) groups.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		back();

		ownPanel("Fan", false, true);
		assertTrue(node(a, "Fan") != null);
		ownPanel("Fan", true, false);
		assertNull(node(a, "Fan"));
	}

	/** From the settings: the socket's page shows the panel choice it had; the user picks another and saves. */
	private void ownPanel(String name, boolean had, boolean choice) {
		click(top(), R.id.base_list, 0);
		SensorListActivity list = open(SensorListActivity.class);
		// Rows follow the order of registration: Lamp, Fan, Radio.
		click(list, R.id.base_list, name.equals("Lamp") ? 0 : name.equals("Fan") ? 1 : 2);
		SocketSensor page = open(SocketSensor.class);
		assertEquals(name, ((TextView) page.findViewById(R.id.sensor_name)).getText().toString());
		View yes = page.findViewById(R.id.layout_show_socket).findViewById(R.id.btn_left);
		View no = page.findViewById(R.id.layout_show_socket).findViewById(R.id.btn_right);
		assertEquals(page.getString(R.string.yes), ((TextView) yes).getText().toString());
		assertTrue(yes.isSelected() == had && no.isSelected() == !had);
		tap(choice ? yes : no);
		assertTrue(yes.isSelected() == choice && no.isSelected() == !choice);
		tap(page.findViewById(R.id.bar_right_btn));
		// Back from the page, then the sensor list, then the settings; the settings are opened
		// again so the caller stays on them.
		back();
		back();
		back();
		tap(top().findViewById(R.id.bar_right_btn));
		open(SocketSetting.class);
	}

	// --- the user's steps ---

	/**
	 * The socket page from the launch screen, the gateway's Lamp, Fan and Radio switched as given;
	 * the first time, the user registers them and the group on the settings screens. Waits until
	 * the page shows the gateway's states.
	 */
	private SocketActivity socketPage(final boolean lamp, final boolean fan, final boolean radio) {
		gateway.addSensor(7, 1).on = lamp;
		gateway.addSensor(7, 2).on = fan;
		gateway.addSensor(7, 3).on = radio;
		Activity launch = TestPhone.start();
		screens.add(launch);
		// A null controller for the launch screen, so open() and back() leave it as it is.
		controllers.add(null);
		requests.add(null);
		tap(launch.findViewById(R.id.c4));
		final SocketActivity a = open(SocketActivity.class);
		// Sockets outlive the test, so only the first run registers them.
		if (AllSensors.getInstance().socket.list.isEmpty()) {
			tap(a.findViewById(R.id.bar_right_btn));
			open(SocketSetting.class);
			addSocket("Lamp", true);
			addSocket("Fan", false);
			addSocket("Radio", true);
			addGroup("Living", 0, 1);
			// Back from the settings to the socket page.
			back();
		}
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				ArrayList<Socket> s = AllSensors.getInstance().socket.list;
				// Waits for both the app's state and the switches on screen, which are updated
				// separately.
				return s.get(0).on == lamp && s.get(1).on == fan && s.get(2).on == radio
						&& isOn(switchOf(node(a, "Lamp"))) == lamp && isOn(switchOf(node(a, "Radio"))) == radio;
			}
		});
		return a;
	}

	/** On the socket settings: a new socket through the sensor list and its page. */
	private void addSocket(String name, boolean ownPanel) {
		Activity settings = top();
		// A dialog on the settings means no socket has been registered yet.
		if (TestPhone.dialog() != null) {
			// no socket yet: the settings offer the sensor list, which opens the new socket's page
			TestPhone.answer(settings, R.string.sensor_list_msg1, R.string.ok);
			open(SensorListActivity.class);
		} else {
			click(settings, R.id.base_list, 0);
			tap(open(SensorListActivity.class).findViewById(R.id.bar_right_btn));
		}
		final SocketSensor page = open(SocketSensor.class);
		tap(page.findViewById(ownPanel ? R.id.btn_left : R.id.btn_right));
		tap(page.findViewById(R.id.btn_connect));
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return page.findViewById(R.id.bar_right_btn).getVisibility() == View.VISIBLE;
			}
		});
		((EditText) ((ViewGroup) page.findViewById(R.id.edit_box)).findViewById(R.id.edit)).setText(name);
		tap(page.findViewById(R.id.bar_right_btn));
		// Back from the socket page, then from the sensor list, to the settings.
		back();
		back();
	}

	/** On the socket settings: a new group of the sockets in these rows, through the group screens. */
	private void addGroup(String name, int... rows) {
		click(top(), R.id.base_list, 2);
		tap(open(SettingGroupListActivity.class).findViewById(R.id.bar_right_btn));
		Activity select = open(SettingGroupSelectActivity.class);
		for (int row : rows) {
			click(select, R.id.selectList, row);
		}
		tap(select.findViewById(R.id.bar_right_btn));
		Activity detail = open(SettingGroupDetailActivity.class);
		((EditText) ((ViewGroup) detail.findViewById(R.id.edit_box)).findViewById(R.id.edit)).setText(name);
		tap(detail.findViewById(R.id.bar_right_btn));
		// Back from the detail, the selection and the group list, to the settings.
		back();
		back();
		back();
	}

	/** Touches a switch or button and waits until the app has switched and closed its progress message. */
	private void switchBy(View v) {
		final Dialog before = ShadowDialog.getLatestDialog();
		tap(v);
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The dialog must be a new one, so a message left over from an earlier switch does
				// not count.
				return d != before && d instanceof ProgressDialog && !d.isShowing();
			}
		});
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(v.getContext().getString(R.string.socket_msg2), shadowOf(d).getMessage().toString());
	}

	/** Touches it; the page's loop takes a command within 200 ms: a second later none has come. */
	private void nothingSentBy(View v) {
		Dialog before = ShadowDialog.getLatestDialog();
		tap(v);
		// Real time, not the phone's clock, because the page's loop runs on its own thread.
		final long end = System.currentTimeMillis() + 1000;
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return System.currentTimeMillis() >= end;
			}
		});
		// No new dialog appeared, so no switch was made.
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/** A finger's touch: down, then up. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The events are dispatched directly, not queued; idling runs whatever the touch posted to
		// the main looper.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int listId, int row) {
		ListView list = (ListView) a.findViewById(listId);
		// Idles first so the list is laid out; a child's index is counted from the first visible
		// row, so the row must be on screen.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// --- screens: what the framework does when one starts or closes another ---

	private Activity top() {
		return screens.get(screens.size() - 1);
	}

	/** The screen the top one has just started; the top one stops. */
	private <T extends Activity> T open(Class<T> cls) {
		// Null if nothing was started, which fails with a NullPointerException.
		Intent request = shadowOf(top()).getNextStartedActivity();
		assertEquals(cls.getName(), request.getComponent().getClassName());
		ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
		if (below != null) {
			below.pause().stop();
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, request).setup();
		screens.add(c.get());
		controllers.add(c);
		requests.add(request);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** The top screen closes (it finished, or the user pressed Back); the one below comes back with its result. */
	private void back() {
		int n = screens.size() - 1;
		Activity done = screens.remove(n);
		ActivityController<? extends Activity> c = controllers.remove(n);
		Intent request = requests.remove(n);
		if (!done.isFinishing()) {
			done.onBackPressed();
		}
		// The top screen pauses, the one below restarts, gets its result and resumes, and only
		// then does the top one stop: the order used on a device.
		c.pause();
		ActivityController<? extends Activity> below = controllers.get(n - 1);
		if (below != null) {
			below.restart();
			// Only RESULT_OK results are passed on; any other result is dropped.
			if (shadowOf(done).getResultCode() == Activity.RESULT_OK) {
				shadowOf(below.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(done).getResultIntent());
			}
			below.resume();
		}
		c.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// --- what the page shows ---

	/** The panel of its own of the socket with this name, or null. */
	private static SocketPanelNode node(SocketActivity a, String name) {
		LinearLayout sv = (LinearLayout) a.findViewById(R.id.sv_view);
		for (int i = 0; i < sv.getChildCount(); i++) {
			View v = sv.getChildAt(i);
			if (v instanceof SocketPanelNode && name.equals(((TextView) v.findViewById(R.id.name)).getText().toString())) {
				return (SocketPanelNode) v;
			}
		}
		return null;
	}

	private static SocketPanelGroup group(SocketActivity a) {
		LinearLayout sv = (LinearLayout) a.findViewById(R.id.sv_view);
		for (int i = 0; i < sv.getChildCount(); i++) {
			if (sv.getChildAt(i) instanceof SocketPanelGroup) {
				return (SocketPanelGroup) sv.getChildAt(i);
			}
		}
		return null;
	}

	private static View switchOf(View panel) {
		return panel.findViewById(R.id.switch_button);
	}

	private static int shows(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static boolean isOn(View socketSwitch) {
		// switch_button_a is the background of a switch that is on.
		return shows(socketSwitch) == R.drawable.switch_button_a;
	}

	private static void assertGateway(boolean lamp, boolean fan, boolean radio) {
		assertEquals("lamp", lamp, gateway.sensor(7, 1).on);
		assertEquals("fan", fan, gateway.sensor(7, 2).on);
		assertEquals("radio", radio, gateway.sensor(7, 3).on);
	}
}
