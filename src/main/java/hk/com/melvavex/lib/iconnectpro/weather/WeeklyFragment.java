/*
 * Shows a seven-day forecast for the location at the list position passed in the fragment
 * arguments. onCreateView inflates the layout, reads that position and sets up the inherited
 * fields root, pos, toShow and unit. setupView then shows the city name and registers a callback
 * that calls refreshIfNeeded once the background view is ready. refreshIfNeeded redraws the
 * background and seven day rows only when the fragment is first shown, when the location at pos
 * has changed, or when the temperature unit has changed. fillSessionData writes one row.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.melvavex.lib.iconnectpro.Common;
import hk.com.melvavex.lib.iconnectpro.Gateway;
import hk.com.melvavex.lib.iconnectpro.R;

public class WeeklyFragment extends ForecastFragment {
	/**
	 * Bundle key under which newInstance stores the location position.
	 */
	private static final String ARGS = "args";

	// return a new instance of WeeklyFragment
	static public WeeklyFragment newInstance(int position) {
		WeeklyFragment f = new WeeklyFragment();

		Bundle args = new Bundle();
		args.putInt(ARGS, position);
		f.setArguments(args);
		f.fragment_index = 0; // weekly view always uses index 0
		return f;
	}

	private String[] day_names;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Indexes match Time.weekDay, where 0 is Sunday and 6 is Saturday, so refreshIfNeeded can
		// look names up directly.
		day_names = new String[7];
		day_names[0] = "Sunday";
		day_names[1] = "Monday";
		day_names[2] = "Tuesday";
		day_names[3] = "Wednesday";
		day_names[4] = "Thursday";
		day_names[5] = "Friday";
		day_names[6] = "Saturday";

		root = (ViewGroup) inflater.inflate(R.layout.weekly_fragment, null);
		pos = 0;
		if (getArguments() != null)
			pos = getArguments().getInt(ARGS);

		// Forces the first refreshIfNeeded call to redraw whatever the location or unit.
		toShow = true;
		unit = Gateway.getInstance().getTempUnit();
		setupView(root);
		return root;
	}

	private void setupView(ViewGroup root) {
		LocationList locations = LocationList.getInstance();
		loc = locations.get(pos);
		// Keeps a separate Location built from the four place fields rather than the list's own
		// entry, and refreshIfNeeded compares against it.
		loc = new Location(loc.continent, loc.country, loc.region, loc.city);

		TextView text = (TextView) root.findViewById(R.id.city_name);
		text.setText(loc.getCityName());

		ImageView bg = (ImageView) root.findViewById(R.id.view_bg);
		Common.setupViewWhenReady(bg, new Common.OnReturnListener() {
			@Override
			public void onReturn(Object object) {
				refreshIfNeeded();
			}
		});

	}

	@Override
	public void refreshIfNeeded() {
		LocationList locations = LocationList.getInstance();
		// True only while the list still has an entry at pos and that entry equals the kept
		// location.
		boolean notChanged = (locations.size() > pos && loc.equal(locations
				.get(pos)));
		if (toShow || !notChanged
				|| unit != Gateway.getInstance().getTempUnit()) {

			// Switches to the list's entry, which carries the forecast data.
			loc = locations.get(pos);
			ForecaData data = loc.data;
			ForecaData.DData d = data.getCurrent();
			// A forecast that failed or has no rows has no current day: the rows stay empty.
			if (d == null)
				return;

			ImageView bg = (ImageView) root.findViewById(R.id.view_bg);
			// The bitmap is sized to the background view's current width and height.
			Bitmap img = Common.getDrawable(getActivity(), WCodeTable
					.getInstance().getWeeklyFilename(d.wcode, d.isDay), bg
					.getWidth(), bg.getHeight());
			bg.setImageBitmap(img);

			// current date
			Time time = new Time();
			time.setToNow();
			int day = time.weekDay;
			ViewGroup vg;
			vg = (ViewGroup) root.findViewById(R.id.r1);
			// The first row is labelled with the "today" string rather than a day name, and rows
			// r1 to r7 take forecast rows 0 to 6 in order.
			fillSessionData(vg, getString(R.string.today), data.getData(0));
			vg = (ViewGroup) root.findViewById(R.id.r2);
			// Advances one weekday, wrapping 6 back to 0: on a Friday (5), r2 gets Saturday and r3
			// gets Sunday.
			day = (day + 1 == 7) ? 0 : day + 1;
			fillSessionData(vg, day_names[day], data.getData(1));
			vg = (ViewGroup) root.findViewById(R.id.r3);
			day = (day + 1 == 7) ? 0 : day + 1;
			fillSessionData(vg, day_names[day], data.getData(2));
			vg = (ViewGroup) root.findViewById(R.id.r4);
			day = (day + 1 == 7) ? 0 : day + 1;
			fillSessionData(vg, day_names[day], data.getData(3));
			vg = (ViewGroup) root.findViewById(R.id.r5);
			day = (day + 1 == 7) ? 0 : day + 1;
			fillSessionData(vg, day_names[day], data.getData(4));
			vg = (ViewGroup) root.findViewById(R.id.r6);
			day = (day + 1 == 7) ? 0 : day + 1;
			fillSessionData(vg, day_names[day], data.getData(5));
			vg = (ViewGroup) root.findViewById(R.id.r7);
			day = (day + 1 == 7) ? 0 : day + 1;
			fillSessionData(vg, day_names[day], data.getData(6));

			// Clears the first-show flag and records the unit shown, so later calls redraw only on
			// a real change.
			toShow = false;
			unit = Gateway.getInstance().getTempUnit();

		}

	}

	/**
	 * Fills one row: the title in c1, a small weather icon sized to c2 in c2, high then low
	 * temperature joined by "/" in c3, and the precipitation percentage in c4.
	 */
	private void fillSessionData(ViewGroup vg, String title, ForecaData.DData d) {
		WeatherHelper helper = WeatherHelper.getInstance();
		TextView titleTxt;

		titleTxt = (TextView) vg.findViewById(R.id.c1);
		titleTxt.setText(title);

		ImageView view = (ImageView) vg.findViewById(R.id.c2);
		Bitmap img = Common
				.getRaw(getActivity(), WCodeTable.getInstance()
						.getWeatherCodeSmallFilename(d.wcode, d.isDay), view
						.getWidth(), view.getHeight());
		view.setImageBitmap(img);

		TextView temp = (TextView) vg.findViewById(R.id.c3);
		temp.setText(helper.getTempInString(getActivity(), d.htemp) + "/"
				+ helper.getTempInString(getActivity(), d.ltemp));

		TextView precip = (TextView) vg.findViewById(R.id.c4);
		precip.setText(helper.getPercentInString(d.precip));

	}
}
