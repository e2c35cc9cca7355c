/*
 * Checks that readings out of range or missing show markers instead of numbers: -H- above the
 * range, -L- below it and - for no value, on both the weather pager and the detail pages. Three
 * sensors are added. The pager puts the wind sensor's two pages first, then rain, then the
 * temperature and humidity sensor.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.page;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.row;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.text;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.waitText;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSensorMarkersTest extends WeatherSteps {
	@Test
	public void readingsOutOfRangeOrMissingShowMarkersNotNumbers() throws Exception {
		GatewayStandIn.Device hot = TestPhone.gateway.addSensor(1, 1);
		hot.temp = 725;
		hot.hum = 0;
		// Only this sensor's temperature is looked at; -512 tenths is expected to show as -L- on
		// page 0.
		TestPhone.gateway.addSensor(2, 1).temp = -512;
		GatewayStandIn.Device rain = TestPhone.gateway.addSensor(3, 1);
		// All-ones 16-bit and 24-bit rain counts, each expected to show as -.
		rain.rainToday = rain.rainWeek = 0xffff;
		rain.rainMonth = rain.rainTotal = 0xffffff;
		Weather w = steps.openWeather(TestPhone.start());
		steps.tap(R.id.bar_right_btn);
		steps.addSensor(1, "Sauna");
		steps.addSensor(2, "Summit");
		steps.addSensor(3, "Dry gauge");
		steps.back();
		ViewPager pager = (ViewPager) w.findViewById(R.id.sensor_fragment);
		waitText(page(pager, 0), R.id.value, "-L-");
		// Expected value per page; page 1, the wind speed page, is not checked, so the loop starts
		// at 2, and each page is made current before page() reads it.
		String[] shown = {"-L-", null, "-", "-H-"};
		for (int i = 2; i < 4; i++) {
			pager.setCurrentItem(i);
			WeatherSteps.idle();
			waitText(page(pager, i), R.id.value, shown[i]);
		}

		page(pager, 3).findViewById(R.id.view_bg).performClick();
		WeatherSensorDetail d = steps.open(w);
		ViewPager detail = (ViewPager) d.findViewById(R.id.sensor_fragment);
		View temp = page(detail, 3);
		// Row r1 holds temperature current, min and max, all -H- for 725; in row r2, humidity 0
		// shows - in all three fields.
		assertEquals("-H- -H- -H-", row(temp, R.id.r1));
		assertEquals("- - -", row(temp, R.id.r2));
		detail.setCurrentItem(2);
		WeatherSteps.idle();
		int[] rows = {R.id.r1, R.id.r2, R.id.r3, R.id.r4};
		// All four rain rows show - for the all-ones counts.
		for (int r : rows) {
			assertEquals("-", text(page(detail, 2), r, R.id.value));
		}
	}
}
