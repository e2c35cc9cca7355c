package hk.com.melvavex.lib.iconnectpro.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.GatewayStandIn;

/**
 * Steps the weather sensor tests share (each test class extends it): the phone set up before each
 * test and its screens closed after, screens opened and left the way a user does (the screen below
 * is paused and stopped, and restarted on return), and weather sensors added through weather
 * settings and the sensor screens.
 */
abstract class WeatherSteps {
	/**
	 * This lets tests write steps.open(...) and similar calls; it is the same object.
	 */
	final WeatherSteps steps = this;

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/**
	 * These are the open screens, bottom first. top() needs at least one, and back() needs two.
	 */
	private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/** Taps the launch screen's weather panel. */
	Weather openWeather(Activity launch) throws Exception {
		launch.findViewById(R.id.c1).performClick();
		return open(launch);
	}

	/** Opens the screen that `from` has just started. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Activity from) throws Exception {
		// Reading the started intent takes it off the queue, so each started screen is opened
		// once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", i);
		Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
		// The screen below is paused, the new one is set up, and then the one below is stopped.
		// This is the order Android runs these steps in.
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).pause();
		}
		ActivityController<T> next = Robolectric.buildActivity(c, i).setup();
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).stop();
		}
		screens.add(next);
		idle();
		return next.get();
	}

	/** Taps a view of the top screen and opens the screen it starts. */
	<T extends Activity> T tap(int id) throws Exception {
		Activity a = top();
		a.findViewById(id).performClick();
		return open(a);
	}

	/** Leaves the top screen (back, or it finished itself); the screen below comes back. */
	Activity back() {
		// The order is kept on the way back: the top pauses, the one below restarts and resumes,
		// then the top stops and is destroyed.
		ActivityController<? extends Activity> gone = screens.remove(screens.size() - 1);
		gone.pause();
		screens.get(screens.size() - 1).restart().resume();
		gone.stop().destroy();
		idle();
		return top();
	}

	/** Leaves every screen, so no polling task outlives the test. */
	void closeAll() {
		// This goes down to the first screen, which has nothing below to restart, so it is closed
		// on its own.
		while (screens.size() > 1) {
			back();
		}
		if (!screens.isEmpty()) {
			screens.remove(0).pause().stop().destroy();
		}
	}

	/**
	 * On weather settings: the sensor list of this type, add, connect, wait for the registration,
	 * name it and save; back on weather settings.
	 */
	void addSensor(int type, String name) throws Exception {
		ListView list = (ListView) top().findViewById(R.id.base_list);
		// List rows start at 0 for type 1.
		list.performItemClick(null, type - 1, 0);
		// This opens that type's sensor list, where the bar button starts adding a sensor.
		open(top());
		final Activity s = tap(R.id.bar_right_btn);
		final Button connect = (Button) s.findViewById(R.id.btn_connect);
		connect.performClick();
		waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return connect.getText().toString().equals(s.getString(R.string.reconnect));
			}
		});
		((TextView) s.findViewById(R.id.edit_box).findViewById(R.id.edit)).setText(name);
		s.findViewById(R.id.bar_right_btn).performClick();
		// Saving must finish the screen. The two backs then leave it and the sensor list.
		assertTrue(s.isFinishing());
		back();
		back();
	}

	/** Makes the app's copy of this sensor due for new data now (skips the 30 s data period). */
	static void due(Sensor s) {
		// 0 makes the last update look long past.
		s.dataUpdateTime.set(0L);
	}

	/** The view of the pager's page at this position (the page must be current or next to it). */
	static View page(ViewPager pager, int position) {
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of view `id` inside row (or field) `row` of root. */
	static String text(View root, int row, int id) {
		return text(root.findViewById(row), id);
	}

	/** Current, min and max of a temperature page row. */
	static String row(View page, int row) {
		return text(page, row, R.id.value) + " " + text(page, row, R.id.min_value) + " " + text(page, row, R.id.max_value);
	}

	/** Waits until view `id` of root shows this text. */
	static void waitText(final View root, final int id, final String expected) {
		try {
			waitLong(new TestPhone.Condition() {
				public boolean holds() {
					return expected.equals(text(root, id));
				}
			});
		} catch (AssertionError e) {
			assertEquals(expected, text(root, id));
		}
	}

	/** Index of the white dot in a dots row, -1 when none; fails when a dot is neither colour. */
	static int whiteDot(ViewGroup dots) {
		int white = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			// The dot's drawable id is read from its private mResource field.
			int res = ReflectionHelpers.<Integer>getField(dots.getChildAt(i), "mResource");
			assertTrue(res == R.drawable.page_dot_white || res == R.drawable.page_dot_black);
			if (res == R.drawable.page_dot_white) {
				white = i;
			}
		}
		return white;
	}

	/**
	 * This is static, so all tests in the JVM share it; it starts at class load.
	 */
	private static long clock = System.currentTimeMillis();

	/**
	 * TestPhone.waitFor with the phone's clock running: the framework's clock (Time.setToNow, which
	 * the app's data and list times use) stands still under Robolectric unless moved, so it is
	 * moved on by the real time passed.
	 */
	static void waitFor(final TestPhone.Condition c) {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				long now = System.currentTimeMillis();
				// max keeps the clock from moving back if the system time steps back.
				ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, now - clock)));
				clock = now;
				return c.holds();
			}
		});
	}

	/** waitFor for up to a minute: long enough for the next data after the 30 s data period. */
	static void waitLong(TestPhone.Condition c) {
		// TestPhone.waitFor is tried three times, and the third failure is thrown.
		for (int i = 0;; i++) {
			try {
				waitFor(c);
				return;
			} catch (AssertionError e) {
				if (i == 2) {
					throw e;
				}
			}
		}
	}

	/** Whether the stand-in holds no min/max for this sensor (cleared and no data asked since). */
	static boolean cleared(GatewayStandIn.Device d) {
		return !ReflectionHelpers.<boolean[]>getField(d, "seen")[0];
	}

	static void idle() {
		// This runs the tasks queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
