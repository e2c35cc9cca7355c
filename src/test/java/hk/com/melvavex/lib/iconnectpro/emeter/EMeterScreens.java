package hk.com.melvavex.lib.iconnectpro.emeter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.Meter;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.GatewayStandIn;

/**
 * Steps shared by the energy meter tests: the screens a user walks through (a stack on top of the
 * launch screen, each one stopped while another covers it, results handed back as on API 35:
 * onRestart, onStart, onActivityResult, onResume) and meters registered through the sensor screens.
 */
abstract class EMeterScreens {
	// sensor data is due 30 s (Robolectric's clock) after the last reply
	private static long clock = 0;

	/**
	 * The launch screen is never on the stack, so back() and leaveScreens() never remove it.
	 */
	protected Activity main;
	/**
	 * screens and started always have the same length, and started.get(i) is the request that
	 * created screens.get(i).
	 */
	private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final ArrayList<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();

	/** Leaves every screen, so that no polling task outlives the test. */
	@After
	public void leaveScreens() {
		while (!screens.isEmpty()) {
			// The top screen goes first, in the same order as Back.
			screens.remove(screens.size() - 1).pause().stop().destroy();
			started.remove(started.size() - 1);
		}
	}

	/** A meter on the gateway stand-in with these readings (kWh x100, W, mA, V, factor x100). */
	protected static GatewayStandIn.Device meter(int ch, int kwh, int today1, int today2, int week1, int week2,
			int month, int watts, int mA, int volts, int factor) {
		GatewayStandIn.Device d = TestPhone.gateway.addSensor(6, ch);
		d.kwhTotal = kwh;
		d.kwhToday1 = today1;
		d.kwhToday2 = today2;
		d.kwhWeek1 = week1;
		d.kwhWeek2 = week2;
		d.kwhMonth = month;
		d.watts = watts;
		d.milliAmps = mA;
		d.volts = volts;
		d.factor = factor;
		return d;
	}

	protected Activity top() {
		return screens.isEmpty() ? main : screens.get(screens.size() - 1).get();
	}

	/** Shows the screen that the top one started; the one below is stopped. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next() throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(top()).getNextStartedActivityForResult();
		assertNotNull("no screen started from " + top(), r);
		// Follows Android's order when one screen covers another: the old one pauses, the new one
		// is created, started and resumed, and only then is the old one stopped.
		ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		if (below != null) {
			below.pause();
		}
		// The class is read from the intent's component, so only explicit intents can be followed.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(r.intent.getComponent().getClassName());
		screens.add(Robolectric.buildActivity(c, r.intent).setup());
		started.add(r);
		if (below != null) {
			below.stop();
		}
		idle();
		return (T) top();
	}

	/** The top screen goes (Back, unless it finished itself); the one below returns with its result. */
	protected Activity back() {
		do {
			ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
			ShadowActivity.IntentForResult r = started.remove(started.size() - 1);
			Activity gone = c.get();
			// A screen that finished itself is not finished again, so the result it set is kept.
			if (!gone.isFinishing()) {
				gone.finish();
			}
			c.pause();
			if (!screens.isEmpty()) {
				ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
				below.restart();
				// A negative request code means the screen was started without asking for a
				// result, so nothing is handed back.
				if (r.requestCode >= 0) {
					shadowOf(below.get()).receiveResult(r.intent, shadowOf(gone).getResultCode(),
							shadowOf(gone).getResultIntent());
				}
				below.resume();
			}
			// The screen that went is stopped and destroyed only after the one below has resumed.
			c.stop().destroy();
			idle();
		} while (!screens.isEmpty() && top().isFinishing());
		return top();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets animations run to their end. */
	protected static void animate() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Moves the clock on, so that every meter's status and data are due again. */
	protected static void dataDue() {
		// Never goes backwards: each call lands 40 s past both the last value set and the current
		// uptime. That clears the 30 s wait for every meter.
		clock = Math.max(clock, SystemClock.uptimeMillis()) + 40000;
		SystemClock.setCurrentTimeMillis(clock);
		idle();
	}

	/** Opens the energy meter page from the launch screen, with the meters' data read anew. */
	protected EMeter openEMeter() throws Exception {
		// t0 is taken before the clock moves on, so only replies that come after the move count.
		long t0 = System.currentTimeMillis();
		dataDue();
		main.findViewById(R.id.c3).performClick();
		EMeter em = next();
		waitForData(t0);
		return em;
	}

	/** Waits until every meter has had a data reply since t0, and the screens have taken it. */
	protected static void waitForData(final long t0) {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				for (Meter m : AllSensors.getInstance().meter.list) {
					if (m.meter.updateDate.getTime() < t0) {
						return false;
					}
				}
				return true;
			}
		});
		// The screens take a reply only after it is stored. A further 300 ms gives them time to
		// show it before the caller reads views.
		final long t1 = System.currentTimeMillis() + 300;
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return System.currentTimeMillis() > t1;
			}
		});
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Subtitle of row rowId (r1..r5) of a detail panel. */
	protected static String row(View panel, int rowId) {
		return text(panel.findViewById(rowId), R.id.row_subtitle);
	}

	protected static String rowTitle(View panel, int rowId) {
		return text(panel.findViewById(rowId), R.id.row_title);
	}

	/** Taps the list row whose title is this text. */
	protected static void tapRow(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView t = (TextView) row.findViewById(R.id.row_title);
			if (t != null && title.equals(t.getText().toString())) {
				// The child index counts from the first visible row, so the list position adds
				// that row. Only visible rows can be found.
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	protected static ArrayList<ImageButton> iconButtons(View v, ArrayList<ImageButton> out) {
		// Depth-first in layout order, so a button's index is its place on the page.
		if (v instanceof ImageButton) {
			out.add((ImageButton) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				iconButtons(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/**
	 * From the meter settings: adds a meter on the sensor page (the gateway registers the next free
	 * channel), names it and gives it the icon at this place of the ten.
	 */
	protected void addMeter(String name, int icon) throws Exception {
		final Activity setting = top();
		// The first meter is added through a prompt answered OK. Later ones go through the sensor
		// list's add button.
		if (SensorHelper.getInstance().getNoOfSensors(6) == 0) {
			TestPhone.answer(setting, R.string.sensor_list_msg1, R.string.ok);
			next(); // the sensor list, which opens the add page at once
		} else {
			tapRow((ListView) setting.findViewById(R.id.base_list), setting.getString(R.string.sensor_list));
			next().findViewById(R.id.bar_right_btn).performClick();
		}
		final Activity page = next();
		page.findViewById(R.id.btn_connect).performClick();
		// The channel number appears once the gateway has answered the connect.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return text(page, R.id.channel_no).length() > 0;
			}
		});
		((EditText) page.findViewById(R.id.edit_box).findViewById(R.id.edit)).setText(name);
		iconButtons(page.findViewById(R.id.sensor_sv2), new ArrayList<ImageButton>()).get(icon).performClick();
		page.findViewById(R.id.bar_right_btn).performClick();
		// Back to the sensor list, then back to the settings.
		back();
		back(); // the sensor list
	}

	/** From the meter settings: a new group of the meters with these names. */
	protected void addGroup(String name, String... meters) throws Exception {
		Activity setting = top();
		tapRow((ListView) setting.findViewById(R.id.base_list), setting.getString(R.string.group_list));
		next().findViewById(R.id.bar_right_btn).performClick();
		Activity select = next();
		// Each tap selects one meter. Names must be rows visible in the list.
		for (String m : meters) {
			tapRow((ListView) select.findViewById(R.id.selectList), m);
		}
		select.findViewById(R.id.bar_right_btn).performClick();
		Activity detail = next();
		((EditText) detail.findViewById(R.id.edit_box).findViewById(R.id.edit)).setText(name);
		detail.findViewById(R.id.bar_right_btn).performClick();
		back();
		back(); // the group list
	}

	protected static LinearLayout panels(EMeter em) {
		return (LinearLayout) em.findViewById(R.id.sv_view);
	}
}
