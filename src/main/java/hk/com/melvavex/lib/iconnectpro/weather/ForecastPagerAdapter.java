/*
 * Supplies the three forecast pages in a fixed order: index 0 is daily, 1 is weekly and 2 is
 * detail. Each page is built for the location index the callback reports at the moment it is
 * created.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ForecastPagerAdapter extends FragmentStatePagerAdapter {
	private Callback _cb = null;

	public interface Callback {
		int getLocationIndex();
	}

	public ForecastPagerAdapter(FragmentManager fm, Callback cb) {
		super(fm);
		_cb = cb;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
			case 0:
				fragment = DailyFragment.newInstance(_cb.getLocationIndex());
				break;
			case 1:
				fragment = WeeklyFragment.newInstance(_cb.getLocationIndex());
				break;
			case 2:
				fragment = DetailFragment.newInstance(_cb.getLocationIndex());
				break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the switch cases in `getItem`; any position without a case yields null.
		return 3;
	}

	@Override
	public int getItemPosition(Object item) {
		// Lets the page refresh itself, then reports its stored index so the pager keeps it
		// instead of recreating it.
		ForecastFragment forecastFragment = (ForecastFragment) item;
		forecastFragment.refreshIfNeeded();

		return forecastFragment.getPosition();
	}
}
