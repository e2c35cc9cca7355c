/*
 * Drives the garden section of the app through its screens under Robolectric, with soil sensors
 * placed in the test gateway by soil() and read by the app as it polls. The app never gets a real
 * activity stack here: open() takes the last start request of the top screen, builds that activity
 * from the request's intent and pushes it, and back() pops it and hands its result to the screen
 * below. The launch screen sits at the bottom of that stack. The checks find panels as children of
 * the garden page's sv_view layout and read text, visibility, selection and the resource ids that
 * images were created from.
 */
package hk.com.melvavex.lib.iconnectpro.garden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.SensorListActivity;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;
import hk.com.melvavex.lib.iconnectpro.db.RefPlantList;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;
import hk.com.melvavex.lib.iconnectpro.db.Soil;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.GatewayStandIn.Device;

/** The garden jobs, from the launch screen's garden panel, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GardenJobsTest {
	/**
	 * The launch screen from TestPhone.start(). It has no controller in screens, so top() falls
	 * back to it once screens is empty.
	 */
	private Activity main;
	// the screens opened over the launch screen, with the request each was started with
	private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Kept in step with screens: entry i is the start request that opened screens[i]. back() needs
	 * it to deliver the result with that request's intent and code.
	 */
	private final ArrayList<IntentForResult> requests = new ArrayList<IntentForResult>();

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		main = TestPhone.start();
		// no soil sensor and degree C left over from an earlier test of this class
		SensorHelper sh = SensorHelper.getInstance();
		// Each pass deletes the first remaining soil sensor (type 5, as soil() adds them) by its
		// channel, so the loop runs once per leftover sensor and ends at zero.
		while (sh.getNoOfSensors(5) > 0) {
			sh.deleteSensor(5, sh.getSensorByIndex(5, 0).channel_no);
		}
		// In these tests 1 means degree C and 0 degree F, which is how
		// soilTemperatureUnitIsSavedAndPanelsConvertOnReturn reads the stored value.
		Gateway.getInstance().setSoilTempUnit(1);
	}

	/** Leaves every screen as Back would, so that no polling loop of this test outlives it. */
	@After
	public void tearDown() {
		// back() pops one screen per call, so this loop makes one pass per screen still open.
		while (!screens.isEmpty()) {
			back();
		}
	}

	@Test
	public void panelPerSoilSensorShowsLevelAndWarnsAtTheWarningLevel() {
		soil(1, 1, 200, 180); // semi-dry = level 2, the default warning level
		soil(2, 2, 200, 180); // moist
		// A panel exists only for a sensor that has been added on the settings and sensor-list
		// screens and saved there. backTo then returns to the garden page, and its polling fills
		// in the panels.
		Garden g = garden();
		save(addFirst(g));
		save(addAnother());
		backTo(Garden.class);
		waitForReadings(g, 2);
		GardenPanel p1 = panel(g, 0), p2 = panel(g, 1);
		assertEquals("Soil sensor - Channel 1", text(p1, R.id.name));
		assertEquals("Soil sensor - Channel 2", text(p2, R.id.name));
		assertEquals(R.drawable.semi_dry, res(p1, R.id.status_image));
		assertEquals(R.drawable.color_bar_2, res(p1, R.id.color_bar));
		assertEquals(R.drawable.moist, res(p2, R.id.status_image));
		assertEquals(R.drawable.color_bar_3, res(p2, R.id.color_bar));
		// Sensor 1 reads level 2, which equals a new sensor's warning level, so it warns. Sensor 2
		// reads level 3 and does not warn.
		assertTrue(warns(p1));
		assertEquals(g.getString(R.string.water_plant), text(p1, R.id.warning));
		assertFalse(warns(p2));
	}

	@Test
	public void tapOnPanelSlidesOutSoilAndAirTemperature() {
		soil(1, 2, 185, 250);
		soil(2, 2, 755, -605); // out of range: above 70.0 and below -50.0
		Garden g = garden();
		save(addFirst(g));
		save(addAnother());
		backTo(Garden.class);
		waitForReadings(g, 2);
		GardenPanel p = panel(g, 0);
		// The detail part starts hidden and only a tap on the panel shows it.
		View detail = p.findViewById(R.id.detail_panel);
		assertEquals(View.INVISIBLE, detail.getVisibility());
		p.findViewById(R.id.panel).performClick();
		// Advances the paused main looper by 900 ms so that the slide can finish before visibility
		// is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(g.getString(R.string.socket_panel_msg2), text(p, R.id.label1));
		assertEquals(R.drawable.black_arrow_up, res(p, R.id.arrow));
		// Temperatures come in tenths of a degree: soil 185 shows as 18.5° in c1, and air 250
		// shows as 25.0° in c2.
		assertEquals("18.5°", temp(p, R.id.c1));
		assertEquals("25.0°", temp(p, R.id.c2));
		// Sensor 2 sends 755 for soil and -605 for air. Both are out of range, so c1 shows -H- and
		// c2 shows -L-.
		assertEquals("-H-", temp(panel(g, 1), R.id.c1));
		assertEquals("-L-", temp(panel(g, 1), R.id.c2));
		// A second tap slides the detail back in and the label goes back to socket_panel_msg1.
		p.findViewById(R.id.panel).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(View.INVISIBLE, detail.getVisibility());
		assertEquals(g.getString(R.string.socket_panel_msg1), text(p, R.id.label1));
	}

	@Test
	public void settingsWithNoSoilSensorOfferToAddOneAndOpenListAndGeneral() {
		Garden g = garden();
		g.findViewById(R.id.bar_right_btn).performClick();
		GardenSetting s = open(GardenSetting.class);
		assertEquals(g.getString(R.string.no_sensor), shadowOf(TestPhone.dialog()).getTitle().toString());
		// Cancel on the no-sensor prompt starts no screen. The settings list with its three rows
		// stays on screen.
		TestPhone.answer(s, R.string.sensor_list_msg1, R.string.cancel);
		assertNull(started());
		ListView list = (ListView) s.findViewById(R.id.base_list);
		assertEquals(3, list.getCount());
		// Row 0 opens the sensor list. It is empty because setUp removed every soil sensor.
		click(list, 0);
		SensorListActivity l = open(SensorListActivity.class);
		assertEquals(0, ((ListView) l.findViewById(R.id.base_list)).getCount());
		back();
		// Row 2 opens the general settings, the same row that openGeneral uses.
		click(list, 2);
		open(GardenSettingGeneral.class);
	}

	@Test
	public void warningLevelButtonsAreSavedWithTheSensor() {
		soil(1, 0, 200, 180); // dry
		GardenSensor page = addFirst(garden());
		assertEquals("1100", levelButtons(page)); // level 2 for a new sensor
		// Touching rect3 selects rects 1 to 3 (level 3). Touching rect4 then selects only itself,
		// which stands for level 4.
		page.findViewById(R.id.view_rect3).performClick();
		assertEquals("1110", levelButtons(page));
		page.findViewById(R.id.view_rect4).performClick();
		assertEquals("0001", levelButtons(page));
		save(page);
		Garden g = backTo(Garden.class);
		waitForReadings(g, 1);
		assertEquals(R.drawable.dry, res(panel(g, 0), R.id.status_image));
		assertFalse(warns(panel(g, 0))); // 4 = off, even when dry
		// storedSoil reloads from the database, so this shows that level 4 was written on save and
		// is not only shown on the page.
		assertEquals(4, storedSoil().set_warning_level);
	}

	@Test
	public void referencePlantFromListAndNoteSetsThePlantAndItsLevel() {
		soil(1, 0, 200, 180);
		GardenSensor page = addFirst(garden());
		// A new sensor has no reference plant, so its plant name is empty.
		assertEquals("", text(page, R.id.plant_name));
		page.findViewById(R.id.view_right).performClick();
		GardenRefPlantList plants = open(GardenRefPlantList.class);
		ListView list = (ListView) plants.findViewById(R.id.selectList);
		// The list has one row per entry in RefPlantList, so a row number is also the plant's
		// index.
		assertEquals(RefPlantList.getInstance().list.size(), list.getCount());
		// save before choosing a plant: nothing to note yet, the list stays
		plants.findViewById(R.id.bar_right_btn).performClick();
		assertNull(started());
		int bromeliad = plantIndex("Bromeliad");
		click(list, bromeliad);
		// With a plant chosen, save on the list opens the note for that plant.
		plants.findViewById(R.id.bar_right_btn).performClick();
		GardenNote note = open(GardenNote.class);
		assertEquals("Bromeliad", text(note, R.id.name));
		// ref_value shows the plant's level, 1 for Bromeliad, which later replaces the sensor's
		// warning level.
		assertEquals("1", text(note, R.id.ref_value));
		// Back on the note: the plant list stays
		assertEquals(plants, back());
		assertFalse(plants.isFinishing());
		click(list, bromeliad);
		plants.findViewById(R.id.bar_right_btn).performClick();
		note = open(GardenNote.class);
		// OK on the note finishes it. Popping it hands its result to the plant list, which then
		// finishes too, as the next check shows.
		note.findViewById(R.id.btn_ok).performClick();
		back();
		assertTrue(plants.isFinishing());
		// Popping the finished plant list returns its choice to the add page.
		back();
		assertEquals("Bromeliad", text(page, R.id.plant_name));
		assertEquals("1", text(page, R.id.reminder_value));
		assertEquals("1000", levelButtons(page)); // the plant's level replaces level 2
		save(page);
		Soil stored = storedSoil();
		// The stored index is the plant's position in RefPlantList, the same number plantIndex
		// found.
		assertEquals(bromeliad, stored.set_ref_plant_index);
		assertEquals(1, stored.set_warning_level);
	}

	@Test
	public void soilTemperatureUnitIsSavedAndPanelsConvertOnReturn() {
		// Soil at 185 and air at 250 tenths give 18.5° and 25.0° while the unit is degree C.
		soil(1, 2, 185, 250);
		Garden g = garden();
		save(addFirst(g));
		backTo(Garden.class);
		waitForReadings(g, 1);
		assertEquals("18.5°", temp(panel(g, 0), R.id.c1));
		// degree F chosen, then left with Back instead of save: still degree C
		GardenSettingGeneral general = openGeneral(g);
		// btn_left picks degree F on the page only. backTo leaves through onBackPressed, so
		// nothing is saved.
		general.findViewById(R.id.btn_left).performClick();
		backTo(Garden.class);
		assertEquals(1, Gateway.getInstance().getSoilTempUnit());
		assertEquals("18.5°", temp(panel(g, 0), R.id.c1));
		// now saved
		general = openGeneral(g);
		// A fresh general page selects btn_right, the degree C button, because the stored unit is
		// still 1.
		assertTrue(general.findViewById(R.id.btn_right).isSelected());
		general.findViewById(R.id.btn_left).performClick();
		assertTrue(general.findViewById(R.id.btn_left).isSelected());
		assertFalse(general.findViewById(R.id.btn_right).isSelected());
		// bar_right_btn saves the choice. The garden page converts its panels when it comes back
		// on screen.
		general.findViewById(R.id.bar_right_btn).performClick();
		backTo(Garden.class);
		assertEquals(0, DBHelper.getInstance().getConfigInt("SOIL_TEMP_UNIT"));
		// 18.5 × 9/5 + 32 = 65.3 for the soil, and 25.0 × 9/5 + 32 = 77.0 for the air.
		assertEquals("65.3°", temp(panel(g, 0), R.id.c1));
		assertEquals("77.0°", temp(panel(g, 0), R.id.c2));
	}

	// ---- steps

	/** A soil sensor in the gateway: moisture 0 dry .. 3 wet, temperatures in 0.1 degree C. */
	private static void soil(int ch, int moisture, int soilTemp, int airTemp) {
		// The readings are set on the Device that the gateway returns for type 5 on this channel,
		// and the app reads them from there.
		Device d = TestPhone.gateway.addSensor(5, ch);
		d.moisture = moisture;
		d.soilTemp = soilTemp;
		d.temp = airTemp;
	}

	private Garden garden() {
		// c2 on the launch screen starts the garden page.
		main.findViewById(R.id.c2).performClick();
		return open(Garden.class);
	}

	/** Garden -> settings -> the no-sensor prompt's OK -> the add page, connected. */
	private GardenSensor addFirst(Garden g) {
		g.findViewById(R.id.bar_right_btn).performClick();
		// OK on the no-sensor prompt starts the sensor list, and the list in turn starts the add
		// page.
		TestPhone.answer(open(GardenSetting.class), R.string.sensor_list_msg1, R.string.ok);
		open(SensorListActivity.class);
		return connect(open(GardenSensor.class));
	}

	/** From the sensor list: add -> the add page, connected. */
	private GardenSensor addAnother() {
		// After the previous save, top() is the sensor list again. Its right bar button starts
		// another add page.
		top().findViewById(R.id.bar_right_btn).performClick();
		return connect(open(GardenSensor.class));
	}

	private GardenSensor connect(final GardenSensor page) {
		page.findViewById(R.id.btn_connect).performClick();
		// The test takes the save button becoming visible as the sign that the connect has
		// finished.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return page.findViewById(R.id.bar_right_btn).getVisibility() == View.VISIBLE;
			}
		});
		return page;
	}

	private void save(GardenSensor page) {
		page.findViewById(R.id.bar_right_btn).performClick();
		// Saving must finish the page. back() then pops it and hands its result to the sensor list
		// below.
		assertTrue(page.isFinishing());
		back();
	}

	private GardenSettingGeneral openGeneral(Garden g) {
		g.findViewById(R.id.bar_right_btn).performClick();
		GardenSetting s = open(GardenSetting.class);
		click((ListView) s.findViewById(R.id.base_list), 2);
		return open(GardenSettingGeneral.class);
	}

	private void waitForReadings(final Garden g, final int panels) {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				LinearLayout sv = (LinearLayout) g.findViewById(R.id.sv_view);
				for (int i = 0; i < panels; i++) {
					// Holds only when sv_view has exactly this many children and each has a
					// visible status image. Checking the count first keeps getChildAt within
					// range. With panels 0 the loop does not run and the condition holds at once.
					if (sv.getChildCount() != panels || sv.getChildAt(i).findViewById(R.id.status_image).getVisibility() != View.VISIBLE) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** The first soil sensor as the app loads it from its database at start. */
	private Soil storedSoil() {
		// Rebuilds the sensor lists and loads them from the database the way the app does at
		// start. The returned Soil therefore carries what was saved.
		AllSensors.getInstance().init(main);
		DBHelper.getInstance().loadSensors(main);
		return (Soil) SensorHelper.getInstance().getSensorByIndex(5, 0);
	}

	// ---- screens: started as the app starts them; Back/finish hands the result to the one below

	private Activity top() {
		// Falls back to the launch screen when no screen of the test is open.
		return screens.isEmpty() ? main : screens.get(screens.size() - 1).get();
	}

	/** The last screen started since the last look, or null. */
	private IntentForResult started() {
		IntentForResult started = null;
		// Keeps only the last request in the queue. Plain startActivity calls appear here with
		// request code -1, which back() uses to skip the result.
		for (IntentForResult i; (i = shadowOf(top()).getNextStartedActivityForResult()) != null;) {
			started = i;
		}
		// Drains the second queue as well, so that a later call does not see these starts again.
		while (shadowOf(top()).getNextStartedActivity() != null) {
			// the same starts, listed without their request codes
		}
		return started;
	}

	private <T extends Activity> T open(Class<T> c) {
		IntentForResult started = started();
		// Fails unless the last start was for exactly this class.
		assertEquals(c.getName(), started.intent.getComponent().getClassName());
		if (!screens.isEmpty()) {
			// Pauses and stops the screen below, as the framework does when a new screen covers
			// it.
			screens.get(screens.size() - 1).pause().stop();
		}
		// Built from the request's intent so that its extras reach the new screen. setup() runs it
		// through create, start and resume.
		ActivityController<T> n = Robolectric.buildActivity(c, started.intent).setup();
		screens.add(n);
		requests.add(started);
		return n.get();
	}

	private Activity back() {
		ActivityController<? extends Activity> done = screens.remove(screens.size() - 1);
		IntentForResult request = requests.remove(requests.size() - 1);
		// A screen that has already finished is not sent Back again. Any other screen goes through
		// onBackPressed, so it sets its result as on the user's Back.
		if (!done.get().isFinishing()) {
			done.get().onBackPressed();
		}
		// The result is read before destroy so the screen below receives it.
		int code = shadowOf(done.get()).getResultCode();
		Intent data = shadowOf(done.get()).getResultIntent();
		done.pause().stop().destroy();
		if (screens.isEmpty()) {
			return main;
		}
		ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
		// Restart comes first, then the result, then resume. This is the order in which the
		// framework calls onActivityResult ahead of onResume.
		below.restart();
		// A request code of -1 marks a start without result, so nothing is delivered.
		if (request.requestCode >= 0) {
			shadowOf(below.get()).receiveResult(request.intent, code, data);
		}
		below.resume();
		return below.get();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T backTo(Class<T> c) {
		// Pops one screen at a time, so each one below receives the result of the one above it.
		while (!c.isInstance(top())) {
			back();
		}
		return (T) top();
	}

	// ---- looking at views

	private static GardenPanel panel(Garden g, int i) {
		return (GardenPanel) ((LinearLayout) g.findViewById(R.id.sv_view)).getChildAt(i);
	}

	private static String text(Object parent, int id) {
		// Takes either an activity or a view as the parent, since pages and panels are both
		// searched.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static String temp(GardenPanel p, int field) {
		// Each temperature field c1 and c2 holds its own value TextView.
		return text(p.findViewById(field), R.id.value);
	}

	private static int res(View parent, int id) {
		// Robolectric's shadow reports the resource id the drawable was created from. This is
		// compared with R.drawable ids.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean warns(GardenPanel p) {
		View w = p.findViewById(R.id.warning);
		// A warning row that is visible but has zero height counts as no warning.
		return w.getVisibility() == View.VISIBLE && w.getLayoutParams().height > 0;
	}

	/**
	 * One character per rect from 1 to 4, "1" where selected. For example, level 2 gives "1100".
	 */
	private static String levelButtons(Activity page) {
		String s = "";
		for (int id : new int[] {R.id.view_rect1, R.id.view_rect2, R.id.view_rect3, R.id.view_rect4}) {
			s += page.findViewById(id).isSelected() ? "1" : "0";
		}
		return s;
	}

	private static void click(ListView list, int pos) {
		// The row view is built from the adapter, and pos is passed as both the position and the
		// id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private static int plantIndex(String name) {
		for (int i = 0; i < RefPlantList.getInstance().list.size(); i++) {
			if (RefPlantList.getInstance().list.get(i).name.equals(name)) {
				return i;
			}
		}
		// The AssertionError names the plant that was not found.
		throw new AssertionError(name);
	}
}
