/*
 * Checks that tapping the temperature panel on a sensor's detail page opens a screen of derived
 * values, and that the screen's kind depends on the sensor. The wind sensor (type 2) gets dew
 * point, heat index and wind chill rows. The temperature and humidity sensor (type 1) gets only
 * dew point and heat index. Readings are set on TestPhone.gateway before the app starts, the
 * sensors are added through weather settings, and each new screen is picked up with steps.open.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.page;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.text;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.waitText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSensorDewpointTest extends WeatherSteps {
	@Test
	public void temperaturePageOpensDewPointHeatIndexAndForAWindSensorWindChill() throws Exception {
		// a hot, humid greenhouse and a freezing, dry, windy mast
		GatewayStandIn.Device th = TestPhone.gateway.addSensor(1, 1);
		// Readings are in tenths: 302 is expected as 30.2°, and -400 below as -40.0°.
		th.temp = 302;
		th.hum = 70;
		GatewayStandIn.Device wind = TestPhone.gateway.addSensor(2, 1);
		wind.temp = -400;
		wind.hum = 15;
		wind.windSpeed = 70;
		Weather w = steps.openWeather(TestPhone.start());
		steps.tap(R.id.bar_right_btn);
		steps.addSensor(1, "Greenhouse");
		steps.addSensor(2, "Mast");
		steps.back();
		ViewPager pager = (ViewPager) w.findViewById(R.id.sensor_fragment);
		// The wind sensor's pages come first in the pager, so page 0 is the Mast's temperature;
		// waiting for its value also waits for the first data to arrive.
		waitText(page(pager, 0), R.id.value, "-40.0°");
		page(pager, 0).findViewById(R.id.view_bg).performClick();
		WeatherSensorDetail d = steps.open(w);
		ViewPager detail = (ViewPager) d.findViewById(R.id.sensor_fragment);

		page(detail, 0).findViewById(R.id.temp_panel).performClick();
		Activity s = steps.open(d);
		assertEquals(SensorDewpointHeatindexWindchill.class, s.getClass());
		assertEquals("Mast", text(s, R.id.sensor_name));
		// Four rows in whole degrees: the Mast at -40.0° with 15% humidity and wind 70 gives dew
		// point -57°, heat index equal to the temperature (-40°) and wind chill -57°; the fourth
		// row is the reset row.
		assertEquals(s.getString(R.string.dew_point1) + " -57° " + s.getString(R.string.heat_index) + " -40° "
				+ s.getString(R.string.wind_chill) + " -57° " + s.getString(R.string.reset_min_max), rows(s, 4));
		steps.back();

		// page() only reaches the current page or a neighbour, so the pager is moved to page 2
		// (the Greenhouse) and the main looper is idled first.
		detail.setCurrentItem(2, true);
		WeatherSteps.idle();
		waitText(page(detail, 2).findViewById(R.id.r1), R.id.value, "30.2°");
		page(detail, 2).findViewById(R.id.temp_panel).performClick();
		s = steps.open(d);
		assertEquals(SensorDewpointHeatindex.class, s.getClass());
		assertEquals("Greenhouse", text(s, R.id.sensor_name));
		// 30.2° at 70% gives dew point 24° and heat index 36°; this sensor's screen has no wind
		// chill row, so the reset row is third.
		assertEquals(s.getString(R.string.dew_point1) + " 24° " + s.getString(R.string.heat_index) + " 36° "
				+ s.getString(R.string.reset_min_max), rows(s, 3));
	}

	/** Titles and values of rows r1..rn, trimmed. */
	private static String rows(Activity a, int n) {
		// Only four row ids are held, so an n above 4 throws ArrayIndexOutOfBoundsException.
		int[] ids = {R.id.r1, R.id.r2, R.id.r3, R.id.r4};
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(text(a.findViewById(ids[i]), R.id.title)).append(' ').append(text(a.findViewById(ids[i]), R.id.value)).append(' ');
		}
		// trim removes the space left after the last value, which is empty on the reset row, so
		// the string ends with that row's title.
		return b.toString().trim();
	}
}
