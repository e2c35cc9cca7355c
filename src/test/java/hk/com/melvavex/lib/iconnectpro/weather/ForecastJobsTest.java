/*
 * Robolectric tests that drive the weather screens by clicking views and replaying each activity
 * start by hand, then check the texts and images on the forecast pages and location lists. A list
 * of Screen records acts as the back stack. open() builds the activity that the top screen asked
 * for with startActivityForResult. back() takes down the top screen and hands its result to the
 * one below, so every click that starts a screen must be followed by open() for that class. Saved
 * locations live in the LocationList singleton: startWeather() refills it, and waitLoaded() polls
 * it until each entry has forecast data.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.R;
import hk.com.melvavex.lib.iconnectpro.TestPhone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The forecast side of the weather screen against the forecast stand-in: the location pages, the
 * daily / weekly / detail forecast, and the saved locations with their pickers. The values shown
 * come from stubs/servers/standin/forecast.txt (degrees F there, shown in degrees C).
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastJobsTest {
	// continent, country index in it, region (-1 none), city in the country or region (Location
	// itself is loaded only once the app runs, as it takes the app's logger)
	private static final int[] THE_HAGUE = {2, 30, -1, 2};
	/**
	 * Nuremberg is one of the cases with a region (index 1), so its city index 1 counts within
	 * that region.
	 */
	private static final int[] NUREMBERG = {2, 14, 1, 1};

	/** An activity on the screen stack, with the request that started it. */
	private static class Screen {
		/**
		 * Null only for the launch screen, whose activity comes from TestPhone.start(). open()
		 * checks for that before pausing it.
		 */
		ActivityController<? extends Activity> c;
		Activity a;
		/**
		 * The Intent and request code this screen was started with. back() hands them to the
		 * caller's receiveResult so the result matches its request.
		 */
		Intent request;
		int code;
	}

	/**
	 * Index 0 is the launch screen and the last entry is the screen under test, which top()
	 * returns.
	 */
	private final List<Screen> stack = new ArrayList<Screen>();

	@Before
	public void setUp() throws Exception {
		TestPhone.setUp();
	}

	@After
	public void tearDown() {
		// stops the screens, so no forecast download runs on into the next test
		if (stack.size() > 1) {
			// Only when a screen above the launch one exists, since the launch screen has no
			// controller to pause.
			stack.get(stack.size() - 1).c.pause().stop();
		}
		// empty holds request paths a test adds (see dailyForecastWithoutThePartsOfTheDay).
		// Clearing it keeps them from reaching the next test.
		TestPhone.forecast.empty.clear();
	}

	@Test
	public void locationPagesShowEachCitysForecast() {
		startWeather(THE_HAGUE, NUREMBERG);
		waitLoaded();
		ViewPager pager = (ViewPager) top().findViewById(R.id.location_fragment);
		// Two saved locations give two pages and two page-indicator dots.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((android.view.ViewGroup) top().findViewById(R.id.dots_view)).getChildCount());
		String[] names = {"The Hague", "Nuremberg"};
		for (int i = 0; i < 2; i++) {
			pager.setCurrentItem(i);
			idle();
			// The page is checked only after the pager has moved to it and idle() has run.
			View page = page(pager, i);
			assertEquals(names[i], text(page, R.id.city_name));
			// Both cities expect the same values, so per page only the name differs.
			assertEquals("17°", text(page, R.id.current_temp));
			assertEquals("L: 12°", text(page, R.id.low_temp));
			assertEquals("H: 20°", text(page, R.id.high_temp));
			assertTrue(drawn((ImageView) page.findViewById(R.id.view_bg)).contains("d200_day_arrow_2"));
		}
	}

	@Test
	public void forecastPagesDailyWeeklyDetailAndSwiping() {
		startWeather(THE_HAGUE);
		waitLoaded();
		top().findViewById(R.id.btn_middle1).performClick();
		WeatherForecast f = open(WeatherForecast.class);
		ViewPager pager = (ViewPager) f.findViewById(R.id.forecast_fragment);
		// btn_middle1 opens the forecast pager on its middle page, the weekly one. btn_left, used
		// in later tests, opens page 0.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Weekly forecast", text(f.getWindow().getDecorView(), R.id.title));
		View weekly = page(pager, 1);
		assertEquals("The Hague", text(weekly, R.id.city_name));
		SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.US);
		// Starts at the current day, so row 0 reads Today and row i reads the weekday i days
		// later. For example, on a Monday row 1 expects Tuesday.
		Calendar c = Calendar.getInstance();
		String[] hiLo = {"20°/12°", "21°/13°", "23°/14°", "18°/11°", "16°/10°", "19°/12°", "22°/13°"};
		String[] precip = {"20%", "10%", "30%", "60%", "80%", "40%", "0%"};
		int[] rows = {R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7};
		for (int i = 0; i < 7; i++) {
			View r = weekly.findViewById(rows[i]);
			assertEquals(i == 0 ? "Today" : day.format(c.getTime()), text(r, R.id.c1));
			assertEquals(hiLo[i], text(r, R.id.c3));
			assertEquals(precip[i], text(r, R.id.c4));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}

		pager.setCurrentItem(0);
		idle();
		assertEquals("Daily forecast", text(f.getWindow().getDecorView(), R.id.title));
		View daily = page(pager, 0);
		assertEquals("17°", text(daily, R.id.current_temp));
		assertEquals("L: 12°", text(daily, R.id.low_temp));
		assertEquals("H: 20°", text(daily, R.id.high_temp));
		assertTrue(drawn((ImageView) daily.findViewById(R.id.wcode_image)).contains("no_bg_d200_day"));
		String[][] parts = {{"Morning", "14°", "10%"}, {"Afternoon", "19°", "20%"}, {"Evening", "17°", "20%"},
				{"Night", "13°", "5%"}};
		for (int i = 0; i < 4; i++) {
			View r = daily.findViewById(rows[i]);
			// Comparing whole rows as lists makes a failure show label, temperature and
			// precipitation together.
			assertEquals(Arrays.asList(parts[i]), Arrays.asList(text(r, R.id.c1), text(r, R.id.c3), text(r, R.id.c4)));
		}

		pager.setCurrentItem(2);
		idle();
		assertEquals("Detailed forecast", text(f.getWindow().getDecorView(), R.id.title));
		View detail = page(pager, 2);
		assertEquals("Partly cloudy", text(detail, R.id.status_msg));
		String[][] details = {{"Feels like", "16°"}, {"UV index", "5 Moderate"}, {"Dew point", "12°"},
				{"Visibility", "10 km"}, {"Sunrise", "5:22 AM"}, {"Sunset", "9:58 PM"}};
		for (int i = 0; i < 6; i++) {
			View r = detail.findViewById(rows[i]);
			assertEquals(Arrays.asList(details[i]), Arrays.asList(text(r, R.id.c1), text(r, R.id.c2)));
		}
	}

	@Test
	public void forecastThatFailedOpensWithPlaceholders() {
		// With the forecast source stopped, temperatures show as ?°. The detail page still shows
		// the city name.
		TestPhone.forecast.stop();
		startWeather(THE_HAGUE);
		waitLoaded();
		View page = page((ViewPager) top().findViewById(R.id.location_fragment), 0);
		assertEquals("?°", text(page, R.id.current_temp));
		page.findViewById(R.id.btn_left).performClick();
		WeatherForecast f = open(WeatherForecast.class);
		ViewPager pager = (ViewPager) f.findViewById(R.id.forecast_fragment);
		assertEquals("?°", text(page(pager, 0), R.id.current_temp));
		pager.setCurrentItem(2);
		idle();
		assertEquals("Detailed forecast", text(f.getWindow().getDecorView(), R.id.title));
		assertEquals("The Hague", text(page(pager, 2), R.id.city_name));
	}

	@Test
	public void dailyForecastWithoutThePartsOfTheDay() {
		// The day-part request answers empty, so the daily page keeps its temperatures while the
		// part rows show labels only.
		TestPhone.forecast.empty.add("/ExtraWeather/Getsession.php");
		startWeather(THE_HAGUE);
		waitLoaded();
		top().findViewById(R.id.btn_left).performClick();
		WeatherForecast f = open(WeatherForecast.class);
		View daily = page((ViewPager) f.findViewById(R.id.forecast_fragment), 0);
		assertEquals("17°", text(daily, R.id.current_temp));
		View r = daily.findViewById(R.id.r1);
		// text() gives "" both for an empty TextView and for a missing one, so either case passes
		// here.
		assertEquals(Arrays.asList("Morning", "", ""), Arrays.asList(text(r, R.id.c1), text(r, R.id.c3), text(r, R.id.c4)));
	}

	@Test
	public void locationListShowsSavedCities() {
		startWeather(THE_HAGUE, NUREMBERG);
		toLocationList();
		assertEquals(Arrays.asList("The Hague", "Nuremberg"), titles());
		// With fewer than five locations the add button stays visible (compare
		// atMostFiveLocations).
		assertEquals(View.VISIBLE, top().findViewById(R.id.bar_right_btn).getVisibility());
	}

	@Test
	public void addCountryWithoutRegionsAndOneWithRegions() {
		startWeather();
		toLocationList();
		rightButton();
		open(WeatherLocation.class);
		// The delete button is hidden when adding a new location and visible when editing one (see
		// editLocationLoadsTheNewCity).
		assertEquals(View.INVISIBLE, top().findViewById(R.id.btn_delete).getVisibility());
		pick(0, Continent.class, 2);
		pick(1, Country.class, 30);
		// A country without regions leaves row 2 blank and puts City at row 3.
		assertEquals(Arrays.asList("Continent", "Country", "", "City"), titles());
		pick(3, City.class, 2);
		rightButton();
		back();
		assertEquals(Arrays.asList("The Hague"), titles());

		rightButton();
		open(WeatherLocation.class);
		pick(0, Continent.class, 0);
		pick(1, Country.class, 16);
		// A country with regions adds a Region row at 3, which moves City to row 4.
		assertEquals(Arrays.asList("Continent", "Country", "", "Region", "City"), titles());
		// Opened by hand instead of with pick(), so the region list can be checked before
		// choosing.
		row(3);
		open(Region.class);
		assertEquals(16, titles().size());
		assertEquals("Bavaria", titles().get(1));
		row(1);
		rightButton();
		back();
		row(4);
		open(City.class);
		// Only the cities of the chosen region (index 1) are offered.
		assertEquals(Arrays.asList("Munich", "Nuremberg"), titles());
		row(1);
		rightButton();
		back();
		rightButton();
		back();
		assertEquals(Arrays.asList("The Hague", "Nuremberg"), titles());

		// Two steps back lead through settings to the weather screen, which must fetch the new
		// location's forecast.
		back();
		back();
		waitLoaded();
		ViewPager pager = (ViewPager) top().findViewById(R.id.location_fragment);
		pager.setCurrentItem(1);
		idle();
		View page = page(pager, 1);
		assertEquals("Nuremberg", text(page, R.id.city_name));
		assertEquals("17°", text(page, R.id.current_temp));
	}

	@Test
	public void saveWithoutCityIsRefused() {
		startWeather();
		toLocationList();
		rightButton();
		WeatherLocation w = open(WeatherLocation.class);
		pick(0, Continent.class, 2);
		pick(1, Country.class, 30);
		rightButton();
		// Saving without a city brings up the w_msg1 dialog. After it is dismissed, the screen
		// stays open and nothing is saved.
		TestPhone.answer(w, R.string.w_msg1, R.string.ok);
		assertFalse(w.isFinishing());
		assertEquals(0, LocationList.getInstance().size());
		pick(3, City.class, 0);
		rightButton();
		assertTrue(w.isFinishing());
		assertEquals(1, LocationList.getInstance().size());
	}

	@Test
	public void atMostFiveLocations() {
		// Four saved locations, so the one added here is the fifth.
		startWeather(THE_HAGUE, NUREMBERG, new int[] {1, 1, -1, 0}, new int[] {3, 1, 4, 0});
		toLocationList();
		assertEquals(View.VISIBLE, top().findViewById(R.id.bar_right_btn).getVisibility());
		rightButton();
		open(WeatherLocation.class);
		// Australia without choosing a region: the city list of the whole country
		pick(0, Continent.class, 1);
		pick(1, Country.class, 0);
		// City is row 4 because this country has a Region row at 3.
		pick(4, City.class, 3);
		rightButton();
		back();
		assertEquals(Arrays.asList("The Hague", "Nuremberg", "Tokyo", "Los Angeles", "Brisbane"), titles());
		// At five locations the add button is hidden.
		assertEquals(View.INVISIBLE, top().findViewById(R.id.bar_right_btn).getVisibility());
	}

	@Test
	public void editLocationLoadsTheNewCity() {
		startWeather(THE_HAGUE);
		waitLoaded();
		toLocationList();
		row(0);
		open(WeatherLocation.class);
		assertEquals(View.VISIBLE, top().findViewById(R.id.btn_delete).getVisibility());
		// Subtitles show the stored choices, blank for the region this country lacks.
		assertEquals(Arrays.asList("Europe", "Netherlands", "", "The Hague"), subtitles());
		pick(3, City.class, 3);
		rightButton();
		back();
		assertEquals(Arrays.asList("Utrecht"), titles());
		back();
		back();
		waitLoaded();
		View page = page((ViewPager) top().findViewById(R.id.location_fragment), 0);
		assertEquals("Utrecht", text(page, R.id.city_name));
		assertEquals("17°", text(page, R.id.current_temp));
	}

	@Test
	public void continentChangedThenLeftKeepsTheLocation() {
		startWeather(THE_HAGUE);
		toLocationList();
		row(0);
		open(WeatherLocation.class);
		pick(0, Continent.class, 3);
		// Leaving with Back without saving must not write the changed continent.
		back();
		assertEquals(Arrays.asList("The Hague"), titles());
		Location l = LocationList.getInstance().get(0);
		// Compared as strings so a failure prints all four indices.
		assertEquals(Arrays.toString(THE_HAGUE), Arrays.toString(new int[] {l.continent, l.country, l.region, l.city}));
	}

	@Test
	public void removeLocation() {
		startWeather(THE_HAGUE, NUREMBERG);
		toLocationList();
		row(0);
		open(WeatherLocation.class);
		top().findViewById(R.id.btn_delete).performClick();
		back();
		assertEquals(Arrays.asList("Nuremberg"), titles());
		back();
		back();
		// Deleting leaves one page and one dot on the weather screen.
		assertEquals(1, ((ViewPager) top().findViewById(R.id.location_fragment)).getAdapter().getCount());
		assertEquals(1, ((android.view.ViewGroup) top().findViewById(R.id.dots_view)).getChildCount());
	}

	// --- steps ---

	/** Starts the app with these saved locations (and no others) and opens the weather screen. */
	private void startWeather(int[]... saved) {
		Screen launch = new Screen();
		launch.a = TestPhone.start();
		stack.add(launch);
		LocationList list = LocationList.getInstance();
		// Empties the singleton whatever it held, so only the given locations are saved.
		while (list.size() > 0) {
			list.remove(0);
		}
		for (int[] l : saved) {
			list.add(new Location(l[0], l[1], l[2], l[3]));
		}
		// The c1 entry of the launch screen starts the weather screen.
		launch.a.findViewById(R.id.c1).performClick();
		open(Weather.class);
	}

	/** Weather: settings, then its forecast locations row. */
	private void toLocationList() {
		rightButton();
		open(WeatherSetting.class);
		// Row 4 of the settings list is the forecast locations entry.
		row(4);
		open(WeatherLocationList.class);
	}

	/** Opens the picker of this row, picks the entry at pos and saves it. */
	private void pick(int row, Class<? extends Activity> picker, int pos) {
		row(row);
		open(picker);
		row(pos);
		// The right button saves the choice in the picker, and back() hands the result to the
		// location screen below.
		rightButton();
		back();
	}

	private Activity top() {
		return stack.get(stack.size() - 1).a;
	}

	/** The screen that the top one started comes up (its Intent parcelled, as the system does). */
	private <T extends Activity> T open(Class<T> cls) {
		// Follows the system's order: the caller is paused, the new screen is set up and resumed,
		// and only then is the caller stopped.
		Screen from = stack.get(stack.size() - 1);
		ShadowActivity.IntentForResult r = shadowOf(from.a).getNextStartedActivityForResult();
		// Fails fast if the top screen started a different screen than the test expects.
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		if (from.c != null) {
			from.c.pause();
		}
		Screen s = new Screen();
		// The parcelled copy gives the new activity its extras as if they had passed through the
		// system.
		s.c = Robolectric.buildActivity(cls, parcel(r.intent)).setup();
		s.a = s.c.get();
		s.request = r.intent;
		s.code = r.requestCode;
		if (from.c != null) {
			from.c.stop();
		}
		stack.add(s);
		idle();
		return cls.cast(s.a);
	}

	/** Leaves the top screen (Back unless it finished itself); the one below gets its result. */
	private void back() {
		Screen s = stack.remove(stack.size() - 1);
		// A screen that already finished itself, such as after a save, gets no extra Back press.
		if (!s.a.isFinishing()) {
			s.a.onBackPressed();
		}
		s.c.pause();
		Screen to = stack.get(stack.size() - 1);
		// A started-for-result screen has a code of 0 or more. A plain start has a negative code,
		// and then no result is delivered.
		if (s.code >= 0) {
			Intent result = shadowOf(s.a).getResultIntent();
			shadowOf(to.a).receiveResult(s.request, shadowOf(s.a).getResultCode(), result == null ? null : parcel(result));
		}
		// The screen below comes back to the foreground before the popped one is stopped and
		// destroyed.
		to.c.restart().resume();
		s.c.stop().destroy();
		idle();
	}

	private static Intent parcel(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// Rewinds to the start so the Intent is read back from its first byte.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	private void rightButton() {
		top().findViewById(R.id.bar_right_btn).performClick();
		idle();
	}

	private ListView list() {
		ListView l = (ListView) top().findViewById(R.id.base_list);
		// List screens use one of two list ids. base_list is tried first.
		return l != null ? l : (ListView) top().findViewById(R.id.selectList);
	}

	private void row(int pos) {
		ListView l = list();
		// Child views exist only for visible rows. For example, with the first visible position at
		// 2, pos 4 is child 2. An off-screen row gets a view built by the adapter.
		View v = l.getChildAt(pos - l.getFirstVisiblePosition());
		l.performItemClick(v != null ? v : l.getAdapter().getView(pos, null, l), pos, pos);
		idle();
	}

	private List<String> titles() {
		return column(R.id.row_title);
	}

	private List<String> subtitles() {
		return column(R.id.row_subtitle);
	}

	private List<String> column(int id) {
		ListView l = list();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Builds each row's view from the adapter, so rows off screen are counted too.
			r.add(text(l.getAdapter().getView(i, null, l), id));
		}
		return r;
	}

	private static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t == null ? "" : t.getText().toString();
	}

	/** The description of the bitmap an image view shows (it names the resource it came from). */
	private static String drawn(ImageView v) {
		// Reads the Robolectric shadow description of the bitmap, which the image assertions
		// search for a resource name.
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getDescription();
	}

	private static View page(ViewPager pager, int pos) {
		// Takes the fragment the adapter returns for pos and reads its view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pos)).getView();
	}

	/** Waits until every saved location has its forecast, then lets the pages redraw. */
	private static void waitLoaded() {
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				LocationList list = LocationList.getInstance();
				for (int i = 0; i < list.size(); i++) {
					// data stays null until that location's forecast has arrived.
					if (list.get(i).data == null) {
						return false;
					}
				}
				return true;
			}
		});
		idle();
	}

	private static void idle() {
		// The condition is already true, so waitFor returns at its first check. Steps call this
		// after each click or page change before reading views.
		TestPhone.waitFor(new TestPhone.Condition() {
			public boolean holds() {
				return true;
			}
		});
	}
}
