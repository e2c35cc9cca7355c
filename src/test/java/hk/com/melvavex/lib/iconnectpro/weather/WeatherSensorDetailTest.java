/*
 * Robolectric test of the sensor detail screen. It adds a wind sensor and a rain sensor on the
 * gateway and in the app, changes their readings, then taps the wind panel so the detail screen
 * fetches the new ones. It checks the page it opens on, the dot indicator, wind speed and gust
 * with their minimum and maximum, the temperature and humidity rows, and the rain rows, using the
 * WeatherSteps helpers.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.page;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.row;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.text;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.waitText;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.whiteDot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.Sensor;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSensorDetailTest extends WeatherSteps {
	@Test
	public void tappedPanelOpensTheDetailPagesWithTheReadingsAndTheirMinMax() throws Exception {
		GatewayStandIn.Device wind = TestPhone.gateway.addSensor(2, 1);
		wind.temp = 84;
		wind.hum = 71;
		wind.windSpeed = 62;
		wind.gust = 97;
		GatewayStandIn.Device rain = TestPhone.gateway.addSensor(3, 1);
		Weather w = steps.openWeather(TestPhone.start());
		steps.tap(R.id.bar_right_btn);
		steps.addSensor(2, "Mast");
		steps.addSensor(3, "Rain");
		steps.back();
		final SensorHelper helper = SensorHelper.getInstance();
		final Sensor appWind = helper.getSensorByIndex(2, 0);
		final Sensor appRain = helper.getSensorByIndex(3, 0);
		ViewPager pager = (ViewPager) w.findViewById(R.id.sensor_fragment);
		pager.setCurrentItem(1);
		WeatherSteps.idle();
		// Waits until the panel shows the first wind speed. A raw 62 shows as 6.2, which confirms
		// the first readings arrived.
		waitText(page(pager, 1), R.id.value, "6.2");
		// Waits for the rain sensor's first reading to be stored before the readings change.
		WeatherSteps.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return helper.getTodayRainfall(appRain) == 2.0f;
			}
		});

		// new readings, fetched when the detail screen starts
		wind.temp = 119;
		wind.hum = 64;
		wind.windDir = 2;
		wind.windSpeed = 41;
		wind.gust = 75;
		rain.rainToday = 20;
		rain.rainWeek = 60;
		rain.rainMonth = 200;
		rain.rainTotal = 1000;
		WeatherSteps.due(appWind);
		WeatherSteps.due(appRain);
		page(pager, 1).findViewById(R.id.view_bg).performClick();
		WeatherSensorDetail d = steps.open(w);

		ViewPager detail = (ViewPager) d.findViewById(R.id.sensor_fragment);
		ViewGroup dots = (ViewGroup) d.findViewById(R.id.dots_view);
		// The detail screen opens on the tapped sensor's page. There is one dot per page, three in
		// all, and whiteDot gives the index of the highlighted one.
		assertEquals(1, detail.getCurrentItem());
		assertEquals(3, dots.getChildCount());
		assertEquals(1, whiteDot(dots));
		View p = page(detail, 1);
		waitText(p, R.id.direction, d.getString(R.string.dir_ne));
		assertEquals("Mast", text(p, R.id.sensor_name));
		assertNotNull(((ImageView) p.findViewById(R.id.needle)).getDrawable());
		// Row r1 holds the minimum and row r2 the maximum. Column c1 is speed (new 41 gives 4.1,
		// earlier 62 gives 6.2) and column c2 is gust (75 gives 7.5, 97 gives 9.7).
		String[][] wind_ = {{"4.1", "7.5"}, {"6.2", "9.7"}};
		int[] rows = {R.id.r1, R.id.r2}, cells = {R.id.c1, R.id.c2};
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 2; c++) {
				View cell = p.findViewById(rows[r]).findViewById(cells[c]);
				assertEquals(wind_[r][c], text(cell, R.id.value));
				assertEquals("m/s", text(cell, R.id.unit));
			}
		}

		detail.setCurrentItem(0, true);
		WeatherSteps.idle();
		assertEquals(0, whiteDot(dots));
		p = page(detail, 0);
		assertEquals(d.getString(R.string.current_temp), text(p, R.id.r1, R.id.title));
		// Current, minimum and maximum temperature: raw 119 shows 11.9° and the earlier 84 shows
		// 8.4°. Humidity works the same way with 64 and 71.
		assertEquals("11.9° 8.4° 11.9°", row(p, R.id.r1));
		assertEquals("64% 64% 71%", row(p, R.id.r2));

		detail.setCurrentItem(2, true);
		WeatherSteps.idle();
		assertEquals(2, whiteDot(dots));
		p = page(detail, 2);
		waitText(p.findViewById(R.id.r1), R.id.value, "5.0");
		assertEquals("Rain", text(p, R.id.sensor_name));
		int[] rainRows = {R.id.r1, R.id.r2, R.id.r3, R.id.r4};
		// Each expected value is a quarter of the raw count set above. For example, rainToday 20
		// shows 5.0 and rainTotal 1000 shows 250.0.
		String[] rainShown = {"5.0", "15.0", "50.0", "250.0"};
		for (int i = 0; i < 4; i++) {
			assertEquals(rainShown[i], text(p, rainRows[i], R.id.value));
		}
	}
}
