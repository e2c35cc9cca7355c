/*
 * Pager adapter over WeatherSensorList that makes one SensorFragment per list index. When the
 * pager rechecks its pages, each page is refreshed in place or dropped if its sensor is gone.
 */
package hk.com.melvavex.lib.iconnectpro.weather;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hk.com.melvavex.lib.iconnectpro.Common;

public class SensorPagerAdapter extends FragmentStatePagerAdapter {
	private final String TAG = "SensorPagerAdapter";
	public SensorPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return SensorFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		WeatherSensorList sensors = WeatherSensorList.getInstance();
		return sensors.size();
	}
	
	@Override
	public int getItemPosition(Object item) {
		Common.logWithTID(TAG, "getItemPosition ...");
		SensorFragment fragment = (SensorFragment)item;
		// POSITION_NONE makes FragmentStatePagerAdapter drop the page; otherwise the page keeps
		// its own index after sensorChanged has refreshed it.
		return fragment.sensorChanged() ? POSITION_NONE : fragment.getPosition();
	}
}
