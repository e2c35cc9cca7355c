/*
 * Checks resetting min/max for a temperature and humidity sensor. The detail page shows current,
 * min and max for each reading. Tapping the reset row asks for confirmation, and OK clears the
 * values in TestPhone.gateway's device. The next data fetched then starts a new min and max from
 * the current reading.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.page;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.row;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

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
public class WeatherSensorResetTest extends WeatherSteps {
	@Test
	public void confirmedResetClearsMinMaxInTheGatewayAndTheNextDataShowsNewOnes() throws Exception {
		final GatewayStandIn.Device th = TestPhone.gateway.addSensor(1, 1);
		th.temp = 180;
		th.hum = 60;
		Weather w = steps.openWeather(TestPhone.start());
		steps.tap(R.id.bar_right_btn);
		steps.addSensor(1, "Shed");
		steps.back();
		ViewPager pager = (ViewPager) w.findViewById(R.id.sensor_fragment);
		waitText(page(pager, 0), R.id.value, "18.0°");

		th.temp = 240;
		th.hum = 50;
		// Clears the sensor's last update time so the next fetch does not wait out the 30 s data
		// period, and the detail page gets the second reading right away.
		WeatherSteps.due(SensorHelper.getInstance().getSensorByIndex(1, 0));
		page(pager, 0).findViewById(R.id.view_bg).performClick();
		WeatherSensorDetail d = steps.open(w);
		View temp = page((ViewPager) d.findViewById(R.id.sensor_fragment), 0);
		waitText(temp.findViewById(R.id.r1), R.id.value, "24.0°");
		// The min of 18.0° comes from the first reading and the max of 24.0° from the second;
		// humidity falls from 60% to 50%, so its min and max come from the readings the other way
		// round.
		assertEquals("24.0° 18.0° 24.0°", row(temp, R.id.r1));
		assertEquals("50% 50% 60%", row(temp, R.id.r2));

		temp.findViewById(R.id.temp_panel).performClick();
		SensorDewpointHeatindex s = steps.open(d);
		// On this three-row screen, r3 is the reset row.
		s.findViewById(R.id.r3).findViewById(R.id.title).performClick();
		AlertDialog ask = TestPhone.dialog();
		assertEquals(s.getString(R.string.reset_min_max) + "?", shadowOf(ask).getMessage().toString());
		assertEquals(s.getString(R.string.ok), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Nothing is cleared before OK is pressed.
		assertFalse(WeatherSteps.cleared(th));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The clear reaches the gateway only after the tap, so the test polls instead of checking
		// at once.
		WeatherSteps.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return WeatherSteps.cleared(th);
			}
		});

		th.temp = 210;
		th.hum = 55;
		// Returning restarts the detail screen, which fetches again; temp is still that screen's
		// page view, so it shows the new data.
		steps.back();
		waitText(temp.findViewById(R.id.r1), R.id.value, "21.0°");
		// With min/max cleared, the one reading since then gives 21.0° and 55% as current, min and
		// max alike.
		assertEquals("21.0° 21.0° 21.0°", row(temp, R.id.r1));
		assertEquals("55% 55% 55%", row(temp, R.id.r2));
	}
}
