/*
 * Checks the weather screen's sensor pager. Before any sensor is added there are no sensor pages
 * and no dots. After adding, there is one page per reading, each with the sensor's name, title,
 * value and photo, and the white dot follows each swipe. A later reading is shown without any user
 * action. The sensors are created on TestPhone.gateway in one order and added in another; the
 * pager order (wind, rain, then temperature) matches neither.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.page;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.text;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.waitText;
import static hk.com.melvavex.lib.iconnectpro.weather.WeatherSteps.whiteDot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;
import hk.com.melvavex.lib.iconnectpro.db.SensorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeatherSensorPanelsTest extends WeatherSteps {
	@Test
	public void weatherShowsOnePanelPerSensorWithItsReadingAndTheDotsFollowTheSwipes() throws Exception {
		// Values are in tenths: temp 124 is expected as 12.4° and wind speed 45 as 4.5 m/s.
		GatewayStandIn.Device wind = TestPhone.gateway.addSensor(2, 1);
		wind.temp = 124;
		wind.windSpeed = 45;
		// A rain count of 14 is expected as 3.5 mm, a quarter millimetre per count.
		TestPhone.gateway.addSensor(3, 1).rainToday = 14;
		GatewayStandIn.Device porch = TestPhone.gateway.addSensor(1, 1);
		porch.temp = -35;

		Weather w = steps.openWeather(TestPhone.start());
		assertEquals(w.getString(R.string.weather), text(w, R.id.bar_title));
		assertEquals(View.VISIBLE, w.findViewById(R.id.bar_right_btn).getVisibility());
		assertTrue(w.findViewById(R.id.location_fragment) instanceof ViewPager);
		// The location dots row starts empty, and so does the sensor one until sensors are added.
		assertEquals(0, ((ViewGroup) w.findViewById(R.id.location_panel).findViewById(R.id.dots_view)).getChildCount());
		ViewGroup sensorDots = (ViewGroup) w.findViewById(R.id.sensor_panel).findViewById(R.id.dots_view);
		assertEquals(0, sensorDots.getChildCount());

		steps.tap(R.id.bar_right_btn);
		steps.addSensor(1, "Porch");
		steps.addSensor(3, "Roof rain");
		steps.addSensor(2, "Garden mast");
		steps.back();

		ViewPager pager = (ViewPager) w.findViewById(R.id.sensor_fragment);
		// Three sensors make four pages because the wind sensor has both a temperature page and a
		// wind speed page.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, sensorDots.getChildCount());
		assertEquals(0, whiteDot(sensorDots));
		// Sensor name, title and value per page, in pager order.
		String[][] shown = {
				{"Garden mast", w.getString(R.string.current_temp), "12.4°"},
				{"Garden mast", "m/s", "4.5"},
				{"Roof rain", "mm", "3.5"},
				{"Porch", w.getString(R.string.current_temp), "-3.5°"}};
		for (int i = 0; i < shown.length; i++) {
			if (i > 0) {
				// Page 0 is current from the start; each later page is reached by a touch swipe
				// instead of setCurrentItem, so the dots are checked against the pager's own
				// paging.
				swipeLeft(pager);
			}
			assertEquals(i, pager.getCurrentItem());
			assertEquals(i, whiteDot(sensorDots));
			View p = page(pager, i);
			waitText(p, R.id.value, shown[i][2]);
			assertEquals(shown[i][0], text(p, R.id.sensor_name));
			assertEquals(shown[i][1], text(p, R.id.title));
			// Sensor type per page; assertSame requires the photo to be the very Bitmap that
			// SensorHelper's sensor of that type holds.
			int[] kind = {2, 2, 3, 1};
			assertSame(SensorHelper.getInstance().getSensorByIndex(kind[i], 0).getImage(),
					((BitmapDrawable) ((ImageView) p.findViewById(R.id.sensor_photo)).getDrawable()).getBitmap());
		}

		// the next data, due 30 s after the last, is fetched in the background and shown
		porch.temp = -12;
		// waitText polls through waitLong, which retries TestPhone.waitFor up to three times, so
		// the fetch after the 30 s period has time to arrive.
		waitText(page(pager, 3), R.id.value, "-1.2°");
	}

	/** A finger drawn from right to left over most of the pager. */
	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// The swipe starts at 90% of the width at mid-height; five moves of 14% each carry the
		// finger 70% of the width, to 20%.
		float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.9f, step = pager.getWidth() * 0.14f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Moves 20 ms apart give the pager a drag velocity as well as a distance.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - step * i, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - step * 5, y, 0));
		// Idling the main looper lets the page change finish before the caller checks the current
		// item.
		WeatherSteps.idle();
	}
}
