/*
 * Checks the energy meter page, and the screens reached from it, against readings set on
 * TestPhone.gateway. Each setUp gives three meters fixed readings, registers them through the
 * settings screens when none are stored, and opens the page so that every meter has replied once.
 * The tests then read texts, bar widths and panel margins from the page, the detail screen of a
 * meter or of the house total, and the meter settings. They compare these with figures worked out
 * from those readings. Screens are stacked with next() and left with back() or leaveScreens() from
 * EMeterScreens, so each step acts on the screen on top.
 */
package hk.com.melvavex.lib.iconnectpro.emeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.AllSensors;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The energy meter page, a group, the detail of one meter and of the whole house, and the meter
 * settings, with three meters (600, 300 and 100 kWh) and the group "Laundry" of the last two, at
 * the stored tariff of 0.20 all day.
 */
@RunWith(RobolectricTestRunner.class)
public class EMeterPanelsTest extends EMeterScreens {

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
		// kWh x100: in all, today at rate 1 and 2, week at rate 1 and 2, month; W, mA, V, factor x100
		meter(1, 60000, 300, 200, 2000, 1000, 8000, 1200, 5200, 230, 95);
		// Meters 2 and 3, at 300 and 100 kWh in all, are the two put in the group below, which
		// adds up to the 400 kWh shown for it.
		meter(2, 30000, 100, 50, 700, 300, 4000, 500, 2300, 228, 80);
		meter(3, 10000, 40, 10, 200, 100, 1000, 2000, 8800, 232, 100);
		main = TestPhone.start();
		// The meters are registered through the screens only when no sensor of kind 6, the kind
		// meter() adds, is stored; otherwise the stored ones are used as they are.
		if (SensorHelper.getInstance().getNoOfSensors(6) == 0) {
			// The right bar button of the meter page opens the meter settings, the screen addMeter
			// and addGroup start from.
			openEMeter().findViewById(R.id.bar_right_btn).performClick();
			next();
			// addMeter takes the next free channel, so Kitchen, Washer and Heater become meters 1,
			// 2 and 3 in this order, with the icons at places 0, 1 and 2.
			addMeter("Kitchen", 0);
			addMeter("Washer", 1);
			addMeter("Heater", 2);
			addGroup("Laundry", "Washer", "Heater");
			// Every screen is left before the page is opened again, since openEMeter starts from
			// the launch screen.
			leaveScreens();
			// a panel's share is worked out when its own meter replies: every meter has replied once
			openEMeter();
			leaveScreens();
		}
	}

	/**
	 * Checks the three texts of a page panel: its name, its kWh figure and its share line.
	 */
	private static void assertPanel(View panel, String name, String kwh, String share) {
		assertEquals(name, text(panel, R.id.name));
		assertEquals(kwh, text(panel, R.id.value));
		assertEquals(share, text(panel, R.id.title));
	}

	/**
	 * Taps a panel or list row, shows the detail screen it starts and runs its opening animation
	 * before anything is read.
	 */
	private EMeterPanelDetail detail(View tapped) throws Exception {
		tapped.performClick();
		EMeterPanelDetail d = next();
		animate();
		return d;
	}

	/** Width of the colour bar shown, as a share of the full bar. */
	private static float barShare(Activity a) {
		// Compares the width of the bitmap on the bar with that of the full color_bar_blue
		// drawable, and gives 0 when the bar has no drawable; the kitchen's 600 of 1000 kWh gives
		// 0.60.
		Bitmap full = BitmapFactory.decodeResource(a.getResources(), R.drawable.color_bar_blue);
		ImageView bar = (ImageView) a.findViewById(R.id.color_bar);
		Bitmap shown = bar.getDrawable() == null ? null : ((android.graphics.drawable.BitmapDrawable) bar.getDrawable()).getBitmap();
		return shown == null ? 0 : (float) shown.getWidth() / full.getWidth();
	}

	private static int top(View v) {
		// The detail panels slide by changing their top margin, so this margin is read as their
		// position.
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin;
	}

	@Test
	public void pageShowsTotalMetersAndGroupWithShares() throws Exception {
		// the kitchen meter has counted 100 kWh more since the last visit
		meter(1, 70000, 300, 200, 2000, 1000, 8000, 1200, 5200, 230, 95);
		EMeter em = openEMeter();
		// The page holds the total, the kitchen meter and the group; the grouped meters get no
		// panel of their own.
		assertEquals(3, panels(em).getChildCount());
		assertPanel(panels(em).getChildAt(0), "Total", "1100.00", "Total usage");
		assertPanel(panels(em).getChildAt(1), "Kitchen", "700.00", "64% of total");
		assertPanel(panels(em).getChildAt(2), "Laundry", "400.00", "36% of total");
	}

	@Test
	public void groupOpensToItsMetersWithTheirShares() throws Exception {
		EMeter em = openEMeter();
		View group = panels(em).getChildAt(2);
		// Tapping the group's header opens its list of meters and turns its label to "Hide
		// details".
		group.findViewById(R.id.group_panel).performClick();
		animate();
		assertEquals("Hide details", text(group, R.id.label1));
		ListView members = (ListView) group.findViewById(R.id.node_list);
		assertEquals(View.VISIBLE, members.getVisibility());
		assertEquals(2, members.getChildCount());
		// Shares inside the group are still of the 1000 kWh house total: 300 and 100 kWh give 30%
		// and 10%.
		assertPanel(members.getChildAt(0), "Washer", "300.00", "30% of total");
		assertPanel(members.getChildAt(1), "Heater", "100.00", "10% of total");

		EMeterPanelDetail d = detail(members.getChildAt(1).findViewById(R.id.panel_row));
		assertEquals("Heater", text(d, R.id.name));
	}

	@Test
	public void meterDetailShowsEnergyStatusAndCostAndSlides() throws Exception {
		EMeter em = openEMeter();
		// Child 1 is the kitchen panel; child 0 is the total.
		EMeterPanelDetail d = detail(panels(em).getChildAt(1).findViewById(R.id.panel));
		assertEquals("Kitchen", text(d, R.id.name));
		assertEquals("600.0", text(d, R.id.value));
		assertEquals("60% of total", text(d, R.id.title));
		assertEquals(0.60f, barShare(d), 0.02f);

		String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
		View energy = d.findViewById(R.id.panel1);
		// Rows r1 to r3 are today 3 + 2 = 5 kWh, this week 20 + 10 = 30 kWh and this month 80 kWh,
		// from the readings given x100.
		assertEquals("5.00 kWh", row(energy, R.id.r1));
		assertEquals("30.00 kWh", row(energy, R.id.r2));
		assertEquals("80.00 kWh", row(energy, R.id.r3));
		assertEquals("Energy since " + today, rowTitle(energy, R.id.r4));
		assertEquals("600.00 kWh", row(energy, R.id.r4));
		assertEquals("1200 w", row(energy, R.id.r5));
		View status = d.findViewById(R.id.panel2);
		assertEquals("1200 W", row(status, R.id.r1));
		// The 5200 mA reading is shown in amps with three places.
		assertEquals("5.200 A", row(status, R.id.r2));
		assertEquals("230 V", row(status, R.id.r3));
		assertEquals("0.95", row(status, R.id.r4));
		// 5 kWh at 0.20
		assertEquals("1.00", row(status, R.id.r5));
		View cost = d.findViewById(R.id.panel3);
		// today's cost + the rest of the week (30 - 5 kWh), month (80 - 5) and all (600 - 5) at 0.20
		assertEquals("6.00", row(cost, R.id.r1));
		assertEquals("16.00", row(cost, R.id.r2));
		assertEquals("Cost since " + today, rowTitle(cost, R.id.r3));
		assertEquals("120.00", row(cost, R.id.r3));

		// the header opens the energy panel, its last row the status panel, whose last row the cost
		int y1 = top(energy), y2 = top(status), y3 = top(cost);
		// 104 dp turned into pixels and rounded to the nearest is how far each opened panel pushes
		// the ones below it.
		int step = (int) (104 * d.getResources().getDisplayMetrics().density + 0.5f);
		d.findViewById(R.id.group_panel).performClick();
		animate();
		assertEquals("Hide details", text(d, R.id.label1));
		assertEquals(y1 + step, top(energy));
		assertEquals(y2 + step, top(status));
		energy.findViewById(R.id.r5).performClick();
		animate();
		assertEquals(y2 + 2 * step, top(status));
		status.findViewById(R.id.r5).performClick();
		animate();
		// The cost panel is only checked to have moved further than two steps.
		assertTrue(top(cost) > y3 + 2 * step);
		d.findViewById(R.id.group_panel).performClick();
		animate();
		assertEquals("Show details", text(d, R.id.label1));
		// Closing the header puts the energy panel back at its first margin.
		assertEquals(y1, top(energy));
	}

	@Test
	public void houseDetailAddsUpAllMeters() throws Exception {
		EMeter em = openEMeter();
		EMeterPanelDetail d = detail(panels(em).getChildAt(0).findViewById(R.id.panel));
		assertEquals("Total", text(d, R.id.name));
		// The house value is 600 + 300 + 100 = 1000 kWh, and its bar is full.
		assertEquals("1000.0", text(d, R.id.value));
		assertEquals("Total usage", text(d, R.id.title));
		assertEquals(1f, barShare(d), 0.02f);

		View energy = d.findViewById(R.id.panel1);
		// Sums over the three meters: today 5 + 1.5 + 0.5 = 7, week 30 + 10 + 3 = 43 and month 80
		// + 40 + 10 = 130 kWh, and power 1200 + 500 + 2000 = 3700 W.
		assertEquals("7.00 kWh", row(energy, R.id.r1));
		assertEquals("43.00 kWh", row(energy, R.id.r2));
		assertEquals("130.00 kWh", row(energy, R.id.r3));
		assertEquals("1000.00 kWh", row(energy, R.id.r4));
		assertEquals("3700 w", row(energy, R.id.r5));
		View status = d.findViewById(R.id.panel2);
		assertEquals("-", row(status, R.id.r1));
		// Currents add up: 5.2 + 2.3 + 8.8 = 16.3 A, while the house's first status row shows "-".
		assertEquals("16.300 A", row(status, R.id.r2));
		assertEquals("230 V", row(status, R.id.r3));
		// 3700 W of 1200/0.95 + 500/0.80 + 2000/1.00 = 3888 VA
		assertEquals("0.95", row(status, R.id.r4));
		// 7 kWh today at 0.20 gives 1.40.
		assertEquals("1.40", row(status, R.id.r5));
		View cost = d.findViewById(R.id.panel3);
		// 1.00 + 25 kWh, 0.30 + 8.5 kWh, 0.10 + 2.5 kWh at 0.20
		assertEquals("8.60", row(cost, R.id.r1));
		// Month: 16.00 for the kitchen, 0.30 + 38.5 x 0.20 = 8.00 for the washer and 0.10 + 9.5 x
		// 0.20 = 2.00 for the heater give 26.00; over all time, 120 + 60 + 20 = 200.00.
		assertEquals("26.00", row(cost, R.id.r2));
		assertEquals("200.00", row(cost, R.id.r3));
	}

	@Test
	public void settingsListMetersWithTheirIconsAndGroups() throws Exception {
		EMeter em = openEMeter();
		em.findViewById(R.id.bar_right_btn).performClick();
		Activity setting = next();
		ListView rows = (ListView) setting.findViewById(R.id.base_list);
		tapRow(rows, "Sensor list");
		Activity list = next();
		ListView meters = (ListView) list.findViewById(R.id.base_list);
		tapRow(meters, "Kitchen");
		Activity page = next();
		ArrayList<ImageButton> icons = iconButtons(page.findViewById(R.id.sensor_sv2), new ArrayList<ImageButton>());
		// The sensor page offers ten icon buttons, and tapping the fourth sets the photo to
		// R.drawable.icon_6.
		assertEquals(10, icons.size());
		icons.get(3).performClick();
		ImageView photo = (ImageView) page.findViewById(R.id.sensor_photo);
		assertEquals(R.drawable.icon_6, shadowOf(photo.getDrawable()).getCreatedFromResId());
		page.findViewById(R.id.bar_right_btn).performClick();
		// Saving and going back twice returns to the meter settings, and the stored kitchen meter
		// carries the new icon.
		back();
		back();
		assertEquals(R.drawable.icon_6, AllSensors.getInstance().meter.list.get(0).getImageResource());

		// rows still belongs to the meter settings screen, which is on top again.
		tapRow(rows, "Group list");
		Activity groups = next();
		tapRow((ListView) groups.findViewById(R.id.base_list), "Laundry");
		// The group's row opens its screen, whose right bar button opens the page with the delete
		// button.
		next().findViewById(R.id.bar_right_btn).performClick();
		Activity group = next();
		group.findViewById(R.id.btn_delete).performClick();
		// Deleting asks first, and yes is given through TestPhone.answer.
		TestPhone.answer(group, R.string.delete_group, R.string.yes);
		back();
		back();
		back();
		// the meters of the deleted group have their own panels again
		assertEquals(4, panels(em).getChildCount());
		assertPanel(panels(em).getChildAt(2), "Washer", "300.00", "30% of total");
		assertPanel(panels(em).getChildAt(3), "Heater", "100.00", "10% of total");

		em.findViewById(R.id.bar_right_btn).performClick();
		setting = next();
		addGroup("Laundry", "Washer", "Heater");
		tapRow((ListView) setting.findViewById(R.id.base_list), "General settings");
		assertEquals(EMeterSettingGeneral.class, next().getClass());
		back();
		back();
		// With the group added again and the settings left, the page is back to its three panels
		// from setUp.
		assertEquals(3, panels(em).getChildCount());
	}
}
