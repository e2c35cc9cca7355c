/*
 * Checks a gateway whose second version is one below what the app needs: tapping the reset row on
 * the wind sensor's dew point screen opens no dialog and leaves the gateway's min/max uncleared.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.page;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import hk.com.melvavex.lib.iconnectpro.App;
import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherSensorResetOldGatewayTest extends WeatherSteps {
	@Test
	public void resetTapWithAGatewayBelowTheAppsNeedDoesNothing() throws Exception {
		// The second version is set to App.ASIX_NEED_VERSION_R - 1, and the third to
		// App.PIC_NEED_VERSION.
		TestPhone.gateway.setVersions(App.PRODUCT_ID_R, App.ASIX_NEED_VERSION_R - 1, App.PIC_NEED_VERSION);
		GatewayStandIn.Device wind = TestPhone.gateway.addSensor(2, 1);
		Activity launch = TestPhone.start();
		// With these versions the launch screen shows a dialog with launch_msg13, answered No
		// before the weather panel is tapped.
		TestPhone.answer(launch, R.string.launch_msg13, R.string.no);
		Weather w = steps.openWeather(launch);
		steps.tap(R.id.bar_right_btn);
		steps.addSensor(2, "Mast");
		steps.back();
		ViewPager pager = (ViewPager) w.findViewById(R.id.sensor_fragment);
		// No temperature is set on this device, so 21.5° is the reading it starts with.
		waitText(page(pager, 0), R.id.value, "21.5°");
		page(pager, 0).findViewById(R.id.view_bg).performClick();
		WeatherSensorDetail d = steps.open(w);
		page((ViewPager) d.findViewById(R.id.sensor_fragment), 0).findViewById(R.id.temp_panel).performClick();
		Activity s = steps.open(d);
		assertEquals(SensorDewpointHeatindexWindchill.class, s.getClass());

		// r4 is the reset row of the four-row wind sensor screen.
		s.findViewById(R.id.r4).findViewById(R.id.title).performClick();
		WeatherSteps.idle();
		// No confirmation dialog opens, and the device's min/max is still held.
		assertNull(TestPhone.dialog());
		assertFalse(WeatherSteps.cleared(wind));
	}
}
