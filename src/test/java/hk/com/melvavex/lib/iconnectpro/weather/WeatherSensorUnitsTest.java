/*
 * Checks the unit settings reached through the general row of weather settings. Units chosen and
 * then left with Back change neither the gateway's units nor the shown values. Units chosen and
 * saved are stored in Gateway and in the database config, and they convert the values on the
 * weather pager and the detail pages. pick opens general settings and taps one button per unit
 * row, checking that only that button is selected.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.page;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.row;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.text;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import hk.com.melvavex.lib.iconnectpro.BaseItem;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSensorUnitsTest extends WeatherSteps {
	@Test
	public void savedUnitsConvertTheValuesOnReturnAndLeavingUnsavedKeepsTheOldUnits() throws Exception {
		// Tenths: temperature 150 is 15.0° and wind speed 100 is 10.0 m/s; the rain count of 254
		// is 63.5 mm at a quarter millimetre per count.
		GatewayStandIn.Device wind = TestPhone.gateway.addSensor(2, 1);
		wind.temp = 150;
		wind.windSpeed = 100;
		TestPhone.gateway.addSensor(3, 1).rainToday = 254;
		Weather w = steps.openWeather(TestPhone.start());
		Activity settings = steps.tap(R.id.bar_right_btn);
		ListView list = (ListView) settings.findViewById(R.id.base_list);
		// Weather settings titles in list order; entries holding 0 are not checked, and general
		// settings at position 6 is the entry pick opens.
		int[] rows = {R.string.temperature_humidity, R.string.wind_temperature_humidity, R.string.rainfall, 0,
				R.string.locations_setting, 0, R.string.general_setting};
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != 0) {
				assertEquals(settings.getString(rows[i]), ((BaseItem) list.getAdapter().getItem(i)).getTitle());
			}
		}
		steps.addSensor(2, "Mast");
		steps.addSensor(3, "Rain");
		steps.back();
		ViewPager pager = (ViewPager) w.findViewById(R.id.sensor_fragment);
		waitText(page(pager, 0), R.id.value, "15.0°");

		// chosen, then left with Back
		pick(R.string.degreeF, R.string.inch, R.string.kmph);
		// Leaves general settings without saving.
		steps.back();
		Gateway g = Gateway.getInstance();
		// Unit codes in the order temperature, rainfall, wind speed; leaving unsaved keeps them at
		// 1 0 0.
		assertEquals("1 0 0", g.getTempUnit() + " " + g.getRainfallUnit() + " " + g.getWindspeedUnit());
		steps.back();
		// The pager still shows the temperature in the old unit.
		assertEquals("15.0°", text(page(pager, 0), R.id.value));

		// chosen and saved
		Activity general = pick(R.string.degreeF, R.string.inch, R.string.knots);
		// The title bar's right button saves and finishes general settings, so the next back only
		// pops that finished screen.
		general.findViewById(R.id.bar_right_btn).performClick();
		assertTrue(general.isFinishing());
		steps.back();
		steps.back();
		// °F, inch and knots are stored as 0 1 3 in Gateway and under the TEMP_UNIT, RAINFALL_UNIT
		// and WINDSPEED_UNIT config keys.
		assertEquals("0 1 3", g.getTempUnit() + " " + g.getRainfallUnit() + " " + g.getWindspeedUnit());
		DBHelper db = DBHelper.getInstance();
		assertEquals("0 1 3", db.getConfigInt("TEMP_UNIT") + " " + db.getConfigInt("RAINFALL_UNIT") + " "
				+ db.getConfigInt("WINDSPEED_UNIT"));
		// 15.0° is 59.0°F, 10.0 m/s is 19.4 knots and 63.5 mm is 2.5 inch; each page is made
		// current before page() reads it.
		String[][] shown = {{w.getString(R.string.current_temp), "59.0°"}, {"knots", "19.4"}, {"inch", "2.5"}};
		for (int i = 0; i < shown.length; i++) {
			pager.setCurrentItem(i);
			WeatherSteps.idle();
			assertEquals(shown[i][0], text(page(pager, i), R.id.title));
			assertEquals(shown[i][1], text(page(pager, i), R.id.value));
		}

		page(pager, 2).findViewById(R.id.view_bg).performClick();
		WeatherSensorDetail d = steps.open(w);
		ViewPager detail = (ViewPager) d.findViewById(R.id.sensor_fragment);
		assertEquals("2.5", text(page(detail, 2), R.id.r1, R.id.value));
		// On the wind page, field c1 of row r1 shows the wind speed value with a separate unit
		// text.
		View average = page(detail, 1).findViewById(R.id.r1).findViewById(R.id.c1);
		assertEquals("19.4 knots", text(average, R.id.value) + " " + text(average, R.id.unit));
		detail.setCurrentItem(0);
		WeatherSteps.idle();
		// With only one reading so far, current, min and max are all 59.0°.
		assertEquals("59.0° 59.0° 59.0°", row(page(detail, 0), R.id.r1));
	}

	/** Opens general settings from Weather and taps these unit buttons; returns the screen. */
	private Activity pick(int... units) throws Exception {
		// Must be called with the weather screen on top, since the title bar button there opens
		// weather settings.
		Activity settings = steps.tap(R.id.bar_right_btn);
		((ListView) settings.findViewById(R.id.base_list)).performItemClick(null, 6, 0);
		Activity general = steps.open(settings);
		int[] rows = {R.id.layout_temp, R.id.layout_rainfall, R.id.layout_wind_speed};
		int[] buttons = {R.id.btn_left, R.id.btn_middle1, R.id.btn_middle2, R.id.btn_right};
		// Rows are temperature, rainfall and wind speed, matching units[0..2]; a row may lack some
		// of the four buttons, so the null ones are skipped.
		for (int r = 0; r < 3; r++) {
			View row = general.findViewById(rows[r]);
			for (int b : buttons) {
				View button = row.findViewById(b);
				// A button is tapped when its label equals the wanted unit's string.
				if (button != null && text(row, b).equals(general.getString(units[r]))) {
					button.performClick();
				}
			}
			for (int b : buttons) {
				if (row.findViewById(b) != null) {
					// Only the tapped button in a row may be selected; every other button present
					// must not be.
					assertEquals(text(row, b).equals(general.getString(units[r])), row.findViewById(b).isSelected());
				}
			}
		}
		return general;
	}
}
